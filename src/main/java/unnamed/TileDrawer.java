package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileDrawer {
    private final Animation world;
    private int startTime;
    private SpriteMoveData move;
    private AnimSprite sprite;

    public TileDrawer(Animation world, int startTime, SpriteMoveData move, AnimSprite sprite) {
        this.world = world;
        this.startTime = startTime;
        this.move = move;
        this.sprite = sprite;
        this.sprite.blendEnabled = true;
    }

    /**
     * Draws the sprite at the move's step for world.elapsedTime; a step whose frame has a shakeMode
     * above 0 queues a new ShakeEffect on every draw.
     */
    public final void draw(Graphics graphics) {
        if (!isEmpty()) {
            int x = sprite.getLeft();
            int y = sprite.getTop();
            int step = move.stepAt(startTime, world.elapsedTime);
            Bounds bounds = move.steps[step];
            if (step >= 0) {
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
     * stepAt returning -1 means the move has no step at the current elapsed time, and draw then
     * does nothing.
     */
    public final boolean isEmpty() {

        return move.stepAt(startTime, world.elapsedTime) == -1;
    }
}
