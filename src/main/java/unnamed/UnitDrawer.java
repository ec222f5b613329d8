package unnamed;

import javax.microedition.lcdui.Graphics;

final class UnitDrawer {
   private final Animation world;
   private int lastFrame;
   private int startTime;
   private SpriteRef part;
   private AnimSprite[] units;

   public UnitDrawer(Animation world, int startTime, SpriteRef part, AnimSprite[] units) {
      this.world = world;
      this.lastFrame = -1;
      this.startTime = startTime;
      this.part = part;
      // With facing 0 the world's sprites are used, and the units argument is ignored.
      if (part.facing == 0) {
         this.units = world.sprites;
      } else {
         this.units = units;
      }

   }

   public final void draw(Graphics graphics) {
      // -1 means the sprite has no frame from startTime at the current time, so nothing is drawn.
      if (!(this.part.sprite.findFrameAt(this.startTime, this.world.elapsedTime) == -1)) {
         int frame = this.part.sprite.findFrameAt(this.startTime, this.world.elapsedTime);

         // draws the current frame centred on each targeted unit
         for(int i = 0; i < this.units.length; ++i) {
            int x = this.units[i].anchorX;
            int y = this.units[i].anchorY;
            x -= this.part.sprite.width / 2;
            y -= this.part.sprite.height / 2;
            // Only targeted units are painted, each with the sprite centred on its anchor.
            if (this.units[i].targeted) {
               this.part.sprite.frameIndex = frame;
               this.part.sprite.setPosition(x, y);
               this.part.sprite.paint(graphics);
            }
         }

         MapTileLayer tile = this.part.sprite.frames[frame];
         // A shake effect is added on every draw while the frame's shakeMode is positive.
         if (tile.shakeMode > 0) {
            this.world.shakes.addElement(new ShakeEffect(tile.shakeMode));
         }

         if (frame != this.lastFrame) {
            this.world.setBackground(tile);
         }
      }

   }
}
