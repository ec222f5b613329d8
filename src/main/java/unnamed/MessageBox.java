package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox extends ScreenEffects
{
    String text;
    int boxWidth;
    int topY;
    int boxX;
    int boxY;
    int drawX;
    int drawY;
    int labelY;
    int line0Y;
    int line1Y;
    int line2Y;
    int line0Columns;
    int line1Columns;
    int line2Columns;
    AnimSprite animation;
    long lastAnimTime;
    Image frameImage;
    Image overlayImage;
    long currentTime;
    int maxLines = 3;
    int[][] colorRanges;
    String message;
    int lineLimit;
    boolean hasBackground;
    private boolean showTopBar;
    int unused1;
    int kind;
    boolean flipOverlay;
    int decorType;
    boolean hasLabel;
    String label;
    private int labelFillColor;
    private int labelShadowColor;
    int labelStyle;
    int value;
    boolean flag;
    String caption;
    boolean hasSubCaption;
    String subCaption;
    private int subCaptionX;
    private int subCaptionY;
    String imageName;
    private boolean repeatAnimation;
    int labelX;
    int labelY2;

    MessageBox(final DataInputStream stream) {
        super.type = 1;
        try {
            // Read order must match the writer field for field. The count is a signed byte, so a
            // negative value throws NegativeArraySizeException, which the catch below does not
            // handle. Each row is {color, first char index inclusive, last char index exclusive},
            // as drawTextPage uses it.
            this.colorRanges = new int[stream.readByte()][3];
            for (int row = 0; row < this.colorRanges.length; ++row) {
                this.colorRanges[row][0] = stream.readInt();
                this.colorRanges[row][1] = stream.readInt();
                this.colorRanges[row][2] = stream.readInt();
            }

            this.message = stream.readUTF();
            this.lineLimit = stream.readInt();
            this.hasBackground = stream.readBoolean();
            this.showTopBar = stream.readBoolean();
            this.unused1 = stream.readInt();
            this.kind = stream.readInt();
            // Kind 2 carries a value, kinds 3 and 4 carry a value and a flag, and every other kind
            // carries nothing here.
            switch (this.kind) {
                case 1:
                default:
                    break;
                case 2:
                    this.value = stream.readInt();
                    break;
                case 3:
                case 4:
                    this.value = stream.readInt();
                    this.flag = stream.readBoolean();
            }

            // Kind 0 has no decoration block in the stream at all.
            if (this.kind != 0) {
                this.flipOverlay = stream.readBoolean();
                this.decorType = stream.readInt();
                // An unknown decorType reads no further fields.
                switch (this.decorType) {
                    case 0:
                        this.caption = stream.readUTF();
                        if (this.hasSubCaption = stream.readBoolean()) {
                            this.subCaption = stream.readUTF();
                            this.subCaptionX = stream.readInt();
                            this.subCaptionY = stream.readInt();
                        }
                        break;
                    case 1:
                    case 2:
                        this.imageName = stream.readUTF();
                        this.repeatAnimation = stream.readBoolean();
                    default:
                }
            }

            if (this.hasLabel = stream.readBoolean()) {
                this.label = stream.readUTF();
                this.labelFillColor = stream.readInt();
                this.labelShadowColor = stream.readInt();
                this.labelStyle = stream.readInt();
                // Style 0 reads an x offset and style 1 reads a y offset. Any other style reads
                // nothing.
                switch (this.labelStyle) {
                    case 0:
                        this.labelX = stream.readInt();
                    default:
                        break;
                    case 1:
                        this.labelY2 = stream.readInt();
                }
            }
        } catch (IOException e) {
            // A short or corrupt stream is only logged. Fields not yet reached keep their
            // defaults, and the object is still built.
            e.printStackTrace();
        }
    }

    /**
     * Draws left cap (frame 0), repeated middle tiles (frame 1) and right cap (frame 2). All three
     * frames are assumed to share one width. With tile width 10 and width 100: middles at
     * x+10..x+80, cap at x+90, covering x..x+100. A width that isn't a multiple of the tile width
     * overshoots the right end. Leaves speakFrame on frame 2.
     */
    public static void paintHorizontalBar(int x, int y, int width) {
        GameScreen.instance.speakFrame.setFrame(0);
        GameScreen.instance.speakFrame.setPosition(x, y);
        GameScreen.instance.speakFrame.paint(GameScreen.instance.graphics);
        GameScreen.instance.speakFrame.setFrame(1);
        int lastX = x + width - (GameScreen.instance.speakFrame.getWidth() << 1);
        while (x < lastX) {
            x += GameScreen.instance.speakFrame.getWidth();
            GameScreen.instance.speakFrame.setPosition(x, y);
            GameScreen.instance.speakFrame.paint(GameScreen.instance.graphics);
        }

        GameScreen.instance.speakFrame.setFrame(2);
        int endX = x + GameScreen.instance.speakFrame.getWidth();
        GameScreen.instance.speakFrame.setPosition(endX, y);
        GameScreen.instance.speakFrame.paint(GameScreen.instance.graphics);
    }

    // Sleeps for the rest of a 33 ms frame that started at frameStart.
    static void limitFrameRate(long frameStart) {
        // If the frame already took 33 ms or more, this returns at once and makes no attempt to
        // catch up. For example, 20 ms elapsed sleeps 13.
        long elapsed = System.currentTimeMillis() - frameStart;
        if (elapsed < 33L) {
            TitleScreen.sleep((int) (33L - elapsed));
        }

    }

    // Returns true once the visible lines are filled.
    final boolean drawTextPage(String string, Graphics g, int x, int start, int end, int firstLineColumns) {
        // start and end are char indices into string, end exclusive, and end must not exceed
        // string.length(). The whole scene is repainted first, so each call redraws the full
        // screen.
        int lineCount = 0;
        int column = 0;
        // In two-line mode both widths come from the argument, and the second line is one column
        // shorter.
        if (this.maxLines == 2) {
            this.line0Columns = firstLineColumns;
            this.line1Columns = firstLineColumns - 1;
        }

        int charWidth = TitleScreen.fontCharWidth;
        GameScreen.instance.drawScene();
        // Kind 4 draws the bar after its decoration instead of before, so the bar ends up on top.
        if (this.showTopBar && this.kind != 4) {
            paintHorizontalBar(0, this.topY, TitleScreen.designWidth);
        }

        if (this.kind != 0) {
            switch (this.decorType) {
            case 0:
                g.drawImage(this.frameImage, this.drawX, this.drawY, 0);
                if (this.overlayImage != null) {
                    if (this.flipOverlay) {
                        g.drawImage(this.overlayImage, this.drawX + this.frameImage.getWidth() - this.subCaptionX - this.overlayImage.getWidth(), this.drawY + this.subCaptionY, 0);
                    } else {
                        g.drawImage(this.overlayImage, this.drawX + this.subCaptionX, this.drawY + this.subCaptionY, 0);
                    }
                }
                break;
            case 1:
            case 2:
                this.animation.setPosition(this.drawX, this.drawY);
                this.animation.paint(g);
                // Moves on only after the current frame's duration has passed. A non-repeating
                // animation stops on its last frame.
                if (this.currentTime - this.lastAnimTime > this.animation.getCurrentFrame().spriteMoveId && (this.repeatAnimation || this.animation.frameIndex != this.animation.frames.length - 1)) {
                    this.animation.advanceFrame();
                    this.lastAnimTime = System.currentTimeMillis();
                }
            }
        }

        if (this.showTopBar && this.kind == 4) {
            paintHorizontalBar(0, this.topY, TitleScreen.designWidth);
        }

        if (this.hasLabel) {
            if (this.labelStyle == 0) {
                // Same cap, tile and cap layout as paintHorizontalBar, drawn with nameFrame across
                // boxWidth.
                int barX = this.boxX;
                int barY = this.boxY;
                int barWidth = this.boxWidth;
                GameScreen.instance.nameFrame.setFrame(0);
                GameScreen.instance.nameFrame.setPosition(barX, barY);
                GameScreen.instance.nameFrame.paint(GameScreen.instance.graphics);
                GameScreen.instance.nameFrame.setFrame(1);
                int barLastX = barWidth + barX - (GameScreen.instance.nameFrame.getWidth() << 1);
                while (barX < barLastX) {
                    barX += GameScreen.instance.nameFrame.getWidth();
                    GameScreen.instance.nameFrame.setPosition(barX, barY);
                    GameScreen.instance.nameFrame.paint(GameScreen.instance.graphics);
                }

                GameScreen.instance.nameFrame.setFrame(2);
                int barEndX = barX + GameScreen.instance.nameFrame.getWidth();
                GameScreen.instance.nameFrame.setPosition(barEndX, barY);
                GameScreen.instance.nameFrame.paint(GameScreen.instance.graphics);
            }

            switch (this.labelStyle) {
            case 0:
                // Four one-pixel offset copies in the shadow color, then the fill color on top,
                // give the label an outline.
                g.setColor(this.labelShadowColor);
                g.drawString(this.label, this.boxX + GameScreen.instance.nameFrame.getWidth(), this.boxY + 3 - 1, 0);
                g.drawString(this.label, this.boxX + GameScreen.instance.nameFrame.getWidth(), this.boxY + 3 + 1, 0);
                g.drawString(this.label, this.boxX + GameScreen.instance.nameFrame.getWidth() - 1, this.boxY + 3, 0);
                g.drawString(this.label, this.boxX + GameScreen.instance.nameFrame.getWidth() + 1, this.boxY + 3, 0);
                g.setColor(this.labelFillColor);
                g.drawString(this.label, this.boxX + GameScreen.instance.nameFrame.getWidth(), this.boxY + 3, 0);
                break;
            case 1:
                g.setColor(this.labelShadowColor);
                g.drawString(this.label, this.drawX + 3, this.labelY - 1, 0);
                g.drawString(this.label, this.drawX + 3, this.labelY + 1, 0);
                g.drawString(this.label, this.drawX + 3 - 1, this.labelY, 0);
                g.drawString(this.label, this.drawX + 3 + 1, this.labelY, 0);
                g.setColor(this.labelFillColor);
                g.drawString(this.label, this.drawX + 3, this.labelY, 0);
            }
        }

        while (start < end) {
            // Checked for every character. When ranges overlap, the last matching row wins. The
            // color is never reset, so it carries past a range's end until another range matches.
            for (int range = 0; range < this.colorRanges.length; ++range) {
                if (start >= this.colorRanges[range][1] && start < this.colorRanges[range][2]) {
                    g.setColor(this.colorRanges[range][0]);
                }
            }

            // A newline starts the next line without drawing anything. Characters after maxLines
            // lines are skipped, but the loop still runs to end.
            if (string.charAt(start) != '\n') {
                if (lineCount < this.maxLines) {
                    switch (lineCount) {
                    case 0:
                        // Fixed advance per character, so a proportional font would misplace
                        // glyphs.
                        g.drawChar(string.charAt(start), column * charWidth + x, this.line0Y, 0);
                        ++column;
                        if (column >= this.line0Columns) {
                            ++lineCount;
                            column = 0;
                        }
                        break;
                    case 1:
                        g.drawChar(string.charAt(start), column * charWidth + x, this.line1Y, 0);
                        ++column;
                        if (column >= this.line1Columns) {
                            ++lineCount;
                            column = 0;
                        }
                        break;
                    case 2:
                        g.drawChar(string.charAt(start), column * charWidth + x, this.line2Y, 0);
                        ++column;
                        if (column >= this.line2Columns) {
                            ++lineCount;
                        }
                    }
                }
            } else {
                ++lineCount;
                column = 0;
            }

            ++start;
        }

        return lineCount >= this.maxLines;
    }
}
