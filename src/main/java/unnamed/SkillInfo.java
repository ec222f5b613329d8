/*
 * Holds display data for a skill animation: image name, drawing offset, frame count and per-frame
 * delays. The delay array is stored as passed.
 */
package unnamed;

public final class SkillInfo {

    public String imageName;
    public int offsetX;
    public int offsetY;
    public int frameCount;
    public int[] frameDelays;

    public SkillInfo(String imageName, int offsetX, int offsetY, int frameCount, int[] frameDelays) {
        this.imageName = imageName;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameCount = frameCount;
        this.frameDelays = frameDelays;
    }
}
