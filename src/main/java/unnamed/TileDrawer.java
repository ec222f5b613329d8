package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileDrawer {
    private final Animation world;
    private int slotIndex;
    private SpriteMoveData grid;
    private AnimSprite sprite;

    public TileDrawer(Animation world, int slotIndex, SpriteMoveData grid, AnimSprite sprite) {
        this.world = world;
        this.slotIndex = slotIndex;
        this.grid = grid;
        this.sprite = sprite;
        this.sprite.blendEnabled = true;
    }

    /**
     * Draws the grid part for this slot at world.elapsedTime; a part whose frame has a layer above
     * 0 queues a new ShakeEffect on every draw.
     */
    public final void draw(Graphics graphics) {
        if (!isEmpty()) {
            int x = sprite.getLeft();
            int y = sprite.getTop();
            SpriteMoveData grid = this.grid;
            int frame = grid.frameAt(slotIndex, world.elapsedTime);
            Bounds bounds = grid.parts[frame];
            AnimSprite sprite = this.sprite;
            if (frame >= 0) {
                bounds = grid.parts[frame];
                if (sprite != null) {
                    sprite.frameIndex = bounds.frame;
                    sprite.setPosition(x + bounds.offsetX, y + bounds.offsetY);
                    sprite.paint(graphics);
                }
            }
            MapTileLayer tile = this.sprite.frames[bounds.frame];
            if (tile.shakeMode > 0) {
                world.shakes.addElement(new ShakeEffect(tile.shakeMode));
            }
        }
    }

    /**
     * frameAt returning -1 means this slot has no part at the current elapsed time, and draw then
     * does nothing.
     */
    public final boolean isEmpty() {

        return grid.frameAt(slotIndex, world.elapsedTime) == -1;
    }
}
