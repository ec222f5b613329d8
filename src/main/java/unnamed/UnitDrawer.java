package unnamed;

import javax.microedition.lcdui.Graphics;

final class UnitDrawer {
   private final Animation world;
   private int lastIndex;
   private int index;
   private SpriteRef info;
   private AnimSprite[] units;

   public UnitDrawer(Animation world, int index, SpriteRef info, AnimSprite[] units) {
      this.world = world;
      this.lastIndex = -1;
      this.index = index;
      this.info = info;
      // With facing 0 the world's sprites are used, and the units argument is ignored.
      if (info.facing == 0) {
         this.units = world.sprites;
      } else {
         this.units = units;
      }

   }

   public final void draw(Graphics graphics) {
      // -1 means the sprite has no frame at this index at the current time, so nothing is drawn.
      if (!(this.info.sprite.findFrameAt(this.index, this.world.elapsedTime) == -1)) {
         int frame = this.info.sprite.findFrameAt(this.index, this.world.elapsedTime);

         // draws the current frame centred on each targeted unit
         for(int i = 0; i < this.units.length; ++i) {
            int x = this.units[i].anchorX;
            int y = this.units[i].anchorY;
            x -= this.info.sprite.width / 2;
            y -= this.info.sprite.height / 2;
            // Only targeted units are painted, each with the sprite centred on its anchor.
            if (this.units[i].targeted) {
               this.info.sprite.frameIndex = frame;
               this.info.sprite.setPosition(x, y);
               this.info.sprite.paint(graphics);
            }
         }

         MapTileLayer tile = this.info.sprite.frames[frame];
         // A shake effect is added on every draw while the frame's shakeMode is positive.
         if (tile.shakeMode > 0) {
            this.world.shakes.addElement(new ShakeEffect(tile.shakeMode));
         }

         if (frame != this.lastIndex) {
            this.world.setBackground(tile);
         }
      }

   }
}
