package unnamed;

import current.Hero;
import current.HeroRoster;
import current.RPGMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

import org.pelbelix.MIDletBridge;

/**
 * An event page of a map object. It holds the conditions that activate it, the look it gives its
 * owner, and a list of actions run as a script.
 */
public final class ActionHandler {
   /**
    * Shared by all handlers. Once true, runActions performs no actions.
    */
   public static boolean halted = false;
   private byte actionType = -1;
   Vector subActions = new Vector();
   private String imageName = "";
   private byte frame = 0;
   private byte speed = 4;
   private byte delay = 4;
   private boolean mapChanged = false;
   private short flagIndex;
   private MapObject owner;
   private Vector script;
   private short secondFlagIndex;
   private short valueIndex;
   private short threshold;
   private byte flagBit;
   private byte slot;
   private byte behavior;
   private boolean loopScript;
   private boolean fastMove;
   private boolean animateWalk;
   private boolean repeatScript;
   private boolean hidden;
   private boolean animationLocked;
   private byte targetList;
   private boolean stuck;

   /**
    * Builds a handler with no owner. run() needs no owner for type 0, and for type 3 only the
    * flag.
    */
   public ActionHandler(byte actionType, short flagIndex) {
      this.actionType = actionType;
      this.flagIndex = flagIndex;
   }

   /**
    * Fields are read in the order stored in the map data stream, so this order must match the
    * writer. If a read fails, the fields not yet read keep their defaults.
    */
   public ActionHandler(MapObject owner, Vector script) {
      try {
         this.owner = owner;
         this.script = script;
         boolean hasAppearance = GameScreen.instance.stream.readBoolean();
         this.actionType = GameScreen.instance.stream.readByte();
         this.flagIndex = GameScreen.instance.stream.readShort();
         this.secondFlagIndex = GameScreen.instance.stream.readShort();
         this.valueIndex = GameScreen.instance.stream.readShort();
         this.threshold = GameScreen.instance.stream.readShort();
         this.flagBit = GameScreen.instance.stream.readByte();
         // slot is the size of owner.actions at construction time. evaluate compares it with
         // owner.slot.
         this.slot = (byte) owner.actions.size();
         // Without appearance data the defaults stay: no image, speed 4, delay 4, frame 0.
         if (hasAppearance) {
            this.speed = GameScreen.instance.stream.readByte();
            this.delay = GameScreen.instance.stream.readByte();
            this.behavior = GameScreen.instance.stream.readByte();
            this.loopScript = GameScreen.instance.stream.readBoolean();
            this.fastMove = GameScreen.instance.stream.readBoolean();
            this.imageName = GameScreen.instance.stream.readUTF();
            this.frame = GameScreen.instance.stream.readByte();
            this.animateWalk = GameScreen.instance.stream.readBoolean();
            this.repeatScript = GameScreen.instance.stream.readBoolean();
            this.hidden = GameScreen.instance.stream.readBoolean();
            this.animationLocked = GameScreen.instance.stream.readBoolean();
            this.targetList = GameScreen.instance.stream.readByte();
            this.stuck = GameScreen.instance.stream.readBoolean();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Type 0 always runs its actions, and type 3 only while its flag is set. A negative flag index
    * never runs. Other types do nothing here.
    */
   public final void run() {
      switch (this.actionType) {
      case 0:
         this.runActions(this.subActions);
         break;
      case 3:
         if (this.flagIndex >= 0 && GameScreen.instance.config.flags[this.flagIndex]) {
            this.runActions(this.subActions);
         }
         break;
      default:
         break;
      }
   }

   /**
    * A null list does nothing. Actions run in order until one ends the script: a map change, a
    * lost battle, type 37 or the exit hint.
    */
   public final void runActions(Vector actions) {
      if (actions != null) {
         // -1 means no facing to restore. This happens when the handler has no owner or the owner
         // has no layer.
         byte savedFacing = this.owner != null && this.owner.layer != null ? this.owner.layer.facing : (byte) -1;
         actionLoop:
         for (int index = 0; index < actions.size(); index++) {
            // Each type number implies the subclass cast in its case. A mismatch throws
            // ClassCastException.
            ScreenEffects effect = (ScreenEffects) actions.elementAt(index);
            // Once halted is set, every later script skips all its actions. Nothing in this class
            // sets it back to false.
            if (!halted) {
               dispatch:
               switch (effect.type) {
               case 0: {
                  Trigger trigger = (Trigger) effect;
                  int mapId = trigger.tag;
                  byte targetX = trigger.kind;
                  byte targetY = trigger.rowOffset;
                  byte direction = trigger.layer;
                  boolean stopsMusic = trigger.solid;
                  boolean fades = trigger.visible;
                  if (fades) {
                     ScreenEffects.fadeOut(5);
                     TitleScreen.fillBackground(GameScreen.instance.graphics, 0);
                     GameScreen.instance.canvas.flushGraphics();
                  }

                  if (stopsMusic) {
                     MapData.stopMusic(false, 0);
                  }

                  // Every reference to the old map is cleared before System.gc(), so its memory
                  // can be reclaimed before the new map loads.
                  GameScreen.instance.map = null;
                  GameScreen.instance.overlayPixels = null;
                  GameScreen.instance.frontSprite = null;
                  GameScreen.instance.layers = null;
                  GameScreen.instance.effectSprite = null;
                  GameScreen.instance.effectDelays = null;
                  GameScreen.instance.imageCache.clear();
                  GameScreen.instance.effectType = 0;
                  GameScreen.instance.snowSprite = null;
                  GameScreen.instance.rainSprite = null;
                  GameScreen.instance.particleFrame = null;
                  GameScreen.instance.particleStep = null;
                  GameScreen.instance.particleSpeed = null;
                  GameScreen.instance.particleX = null;
                  GameScreen.instance.particleY = null;
                  System.gc();
                  // The stream must be open before MapData is built. The ActionHandler constructor
                  // reads every event field from GameScreen.instance.stream.
                  GameScreen.instance.stream = GameScreen.instance.openTextStream(mapId);
                  GameScreen.instance.map = new MapData(mapId);
                  GameScreen.instance.player.world = GameScreen.instance.map;
                  GameScreen.instance.player.spawnTile = GameScreen.instance.map.spriteLayer;
                  GameScreen.instance.player.world.registerSprite(GameScreen.instance.player);
                  GameScreen.instance.player.chooseRandomAction();
                  GameScreen.instance.map.selfSwitches = GameScreen.instance.config.tableFor(mapId);
                  // The player is placed only after selfSwitches is set for the new map.
                  GameScreen.instance.player.setTilePosition(targetX, targetY);
                  if (direction >= 0) {
                     switch (direction) {
                     case 0:
                        GameScreen.instance.player.setFaceUp();
                        break;
                     case 1:
                        GameScreen.instance.player.setFaceDown();
                        break;
                     case 2:
                        GameScreen.instance.player.setFaceLeft();
                        break;
                     case 3:
                        GameScreen.instance.player.setFaceRight();
                        break;
                     default:
                        break;
                     }
                  }

                  try {
                     GameScreen.instance.stream.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  // The stream is only needed while the map is being built. It is closed and
                  // cleared so later reads cannot use a stale map file.
                  GameScreen.instance.stream = null;
                  GameScreen.instance.updateCamera();
                  // Music stopped by this trigger restarts with the new map's BGM; otherwise the
                  // current music keeps playing.
                  if (stopsMusic) {
                     GameScreen.instance.map.playBgm();
                  }

                  RPGMIDlet.instance.inventory.loadedItems.clear();
                  RPGMIDlet.instance.inventory.loadedEquips.clear();
                  System.gc();
                  GameScreen.instance.resetObjects();
                  if (fades) {
                     ScreenEffects.fadeIn(5);
                  }

                  GameScreen.instance.pendingRedraw = true;
                  // mapChanged is never cleared here. From now on evaluate no longer calls update
                  // on this handler's owner.
                  this.mapChanged = true;
                  // The remaining actions belong to the map that was unloaded, so the loop ends
                  // here. The owner's facing is still restored below.
                  break actionLoop;
               }
               case 1: {
                  // Only handlers with actionType 2 turn the owner toward the player before a
                  // message. In evaluate, player facing 0 pairs with the owner one tile further in
                  // Y, and the owner is turned with setFaceUp.
                  if (this.owner != null && this.owner.layer != null && this.actionType == 2) {
                     switch (GameScreen.instance.player.facing) {
                     case 0:
                        this.owner.layer.setFaceUp();
                        break;
                     case 3:
                        this.owner.layer.setFaceDown();
                        break;
                     case 6:
                        this.owner.layer.setFaceRight();
                        break;
                     case 9:
                        this.owner.layer.setFaceLeft();
                        break;
                     default:
                        break;
                     }
                  }

                  MessageBox box = (MessageBox) effect;
                  int height;
                  int width;
                  // Placement 0 means no picture. width and height stay 0, so the text uses the
                  // full width.
                  if (box.kind != 0) {
                     switch (box.decorType) {
                     case 0:
                        // ScreenEffects.sb is shared, so it is emptied before each path is
                        // built.
                        ScreenEffects.sb.delete(0, ScreenEffects.sb.length());
                        ScreenEffects.sb.append("/images/");
                        ScreenEffects.sb.append(box.caption);
                        box.frameImage = GameScreen.instance.getImage(ScreenEffects.sb.toString());
                        if (box.flipOverlay) {
                           // Transform 2 is Sprite.TRANS_MIRROR. The picture is flipped
                           // horizontally when flipOverlay is set.
                           box.frameImage = Image.createImage(box.frameImage, 0, 0, box.frameImage.getWidth(), box.frameImage.getHeight(), 2);
                        }

                        if (box.hasSubCaption) {
                           ScreenEffects.sb.delete(0, ScreenEffects.sb.length());
                           ScreenEffects.sb.append("/images/");
                           ScreenEffects.sb.append(box.subCaption);
                           box.overlayImage = GameScreen.instance.getImage(ScreenEffects.sb.toString());
                           if (box.flipOverlay) {
                              box.overlayImage = Image.createImage(box.overlayImage, 0, 0, box.overlayImage.getWidth(), box.overlayImage.getHeight(), 2);
                           }
                        }
                        break;
                     case 1:
                        if (box.flipOverlay) {
                           box.animation = AnimSprite.loadSpriteFile(box.imageName, "/file/newsprite/");
                           box.animation.transform = 2;
                        } else {
                           box.animation = AnimSprite.loadSpriteFile(box.imageName, "/file/newsprite/");
                        }
                        break;
                     case 2:
                        if (box.flipOverlay) {
                           box.animation = AnimSprite.loadSpriteFile(box.imageName, "/file2/newsprite/");
                           box.animation.transform = 2;
                        } else {
                           box.animation = AnimSprite.loadSpriteFile(box.imageName, "/file2/newsprite/");
                        }
                        break;
                     default:
                        break;
                     }

                     switch (box.decorType) {
                     case 0:
                        // The picture's size comes from the image (type 0) or from the sprite
                        // (types 1 and 2). Any other decoration type counts as zero size.
                        width = box.frameImage.getWidth();
                        height = box.frameImage.getHeight();
                        break;
                     case 1:
                     case 2:
                        width = box.animation.getWidth();
                        height = box.animation.getHeight();
                        break;
                     default:
                        height = 0;
                        width = 0;
                        break;
                     }
                  } else {
                     height = 0;
                     width = 0;
                  }

                  // The ranges are shifted in a copy, so a message shown again starts from the
                  // stored ranges.
                  int[][] sourceRanges = box.colorRanges;
                  if (box.hasBackground) {
                     // Replace every #n# in the message with counter n and shift the color ranges accordingly
                     box.colorRanges = new int[sourceRanges.length][];
                     for (int range = 0; range < sourceRanges.length; range++) {
                        box.colorRanges[range] = new int[] { sourceRanges[range][0], sourceRanges[range][1], sourceRanges[range][2] };
                     }

                     StringBuffer buffer = new StringBuffer("");
                     // copyStart marks the first character not yet copied to the output. When no
                     // '#' is left, copyStart through copyEnd is appended as the tail.
                     int copyStart = 0;
                     int copyEnd = box.message.length() - 1;
                     int searchFrom = -1;
                     int shift = 0;
                     while (true) {
                        // Step one past the closing '#' of the previous placeholder so it is not
                        // found again as an opening one. From -1 the first search starts at 0.
                        searchFrom++;
                        int open = box.message.indexOf('#', searchFrom);
                        if (open == -1) {
                           box.text = buffer.append(box.message.substring(copyStart, copyEnd + 1)).toString();
                           break;
                        }

                        int before;
                        if (open == 0) {
                           before = 0;
                        } else {
                           before = open - 1;
                        }

                        searchFrom = box.message.indexOf('#', open + 1);
                        if (open != 0) {
                           before++;
                           buffer.append(box.message.substring(copyStart, before));
                        }

                        // Every '#' needs a closing '#' with a decimal counter index between them.
                        // A lone '#' makes searchFrom -1 and substring throws; a non-numeric index
                        // makes parseInt throw.
                        int counterIndex = Integer.parseInt(box.message.substring(open + 1, searchFrom));
                        String value = String.valueOf(GameScreen.instance.config.counters[counterIndex]);
                        buffer.append(value);
                        copyStart = searchFrom + 1;
                        copyEnd = box.message.length() - 1;
                        // delta is the placeholder's length minus the length of its value. For
                        // "#12#" (4 characters) replaced by "350", delta is 4 - 3 = 1, so later
                        // text moves one position left.
                        int delta = searchFrom - (open - 1) - value.length();
                        for (int range = 0; range < box.colorRanges.length; range++) {
                           // Columns 1 and 2 of a color range are its start and end in output
                           // text. open - shift is the placeholder's position after earlier
                           // replacements. A placeholder inside a range changes only the range's
                           // end; a range that starts after it moves both start and end by delta.
                           if (open - shift >= box.colorRanges[range][1] && open - shift < box.colorRanges[range][2]) {
                              box.colorRanges[range][2] = box.colorRanges[range][2] - delta;
                           } else {
                              int position = open - shift;
                              if (position < box.colorRanges[range][2]) {
                                 box.colorRanges[range][1] = box.colorRanges[range][1] - delta;
                                 box.colorRanges[range][2] = box.colorRanges[range][2] - delta;
                              }
                           }
                        }

                        shift += delta;
                     }
                  } else {
                     box.text = box.message;
                  }

                  int charWidth = TitleScreen.fontCharWidth;
                  int columns = 0;
                  int left = 0;
                  if (box.kind == 1) {
                     // A side picture leaves the text area narrower, with 8 pixels of margin. With
                     // designWidth 176, a 48-pixel picture and 12-pixel characters: (176 - 48 - 8)
                     // / 12 = 10 columns, and left = 48 + (176 - 48 - 120) / 2 = 52.
                     columns = (TitleScreen.designWidth - width - 8) / charWidth;
                     left = width + (TitleScreen.designWidth - width - columns * charWidth) / 2;
                  } else if (box.kind != 3 && box.kind != 4 || box.flag) {
                     columns = (TitleScreen.designWidth - 8) / charWidth;
                     left = (TitleScreen.designWidth - columns * charWidth) / 2;
                  } else {
                     switch (box.value) {
                     case 0:
                        columns = (TitleScreen.designWidth - width - 8) / charWidth;
                        left = width + (TitleScreen.designWidth - width - columns * charWidth) / 2;
                        break;
                     case 1:
                        columns = (TitleScreen.designWidth - 8) / charWidth;
                        break;
                     case 2:
                        columns = (TitleScreen.designWidth - width - 8) / charWidth;
                        break;
                     default:
                        break;
                     }
                  }

                  switch (box.unused1) {
                  case 0:
                     box.topY = 0;
                     break;
                  case 1:
                     box.topY = (TitleScreen.designHeight - GameScreen.instance.speakFrame.getHeight()) / 2;
                     break;
                  case 2:
                     box.topY = TitleScreen.designHeight - GameScreen.instance.speakFrame.getHeight();
                     break;
                  default:
                     break;
                  }

                  if (box.hasLabel && box.labelStyle == 0) {
                     // The name plate is as wide as the label text plus one nameFrame width on
                     // each side.
                     box.boxWidth = box.label.length() * TitleScreen.fontCharWidth + (GameScreen.instance.nameFrame.getWidth() << 1);
                     switch (box.labelX) {
                     case 0:
                        box.boxX = 0;
                        break;
                     case 1:
                        box.boxX = (TitleScreen.designWidth - box.boxWidth) / 2;
                        break;
                     case 2:
                        box.boxX = TitleScreen.designWidth - box.boxWidth;
                        break;
                     default:
                        break;
                     }

                     // The name plate sits directly on top of the speech frame.
                     box.boxY = box.topY - GameScreen.instance.nameFrame.getHeight();
                  }

                  // The first text line starts 5 pixels below the top of the speech frame. Each
                  // further line is lineHeight lower.
                  box.line0Y = TitleScreen.lineHeight * 0 + 5 + box.topY;
                  box.line1Y = TitleScreen.lineHeight * 1 + 5 + box.topY;
                  box.line2Y = TitleScreen.lineHeight * 2 + 5 + box.topY;
                  box.line0Columns = columns;
                  box.line1Columns = columns;
                  // The last line holds one column fewer than the first two.
                  box.line2Columns = columns - 1;
                  switch (box.kind) {
                  case 1:
                     box.drawX = 4;
                     box.drawY = box.topY + 3;
                     switch (box.labelY2) {
                     case 0:
                        box.labelY = box.line0Y;
                        break;
                     case 1:
                        box.labelY = box.line1Y;
                        break;
                     case 2:
                        box.labelY = box.line2Y;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 2:
                     switch (box.value) {
                     case 0:
                        box.drawX = 0;
                        break;
                     case 1:
                        box.drawX = (TitleScreen.designWidth - width) / 2;
                        break;
                     case 2:
                        box.drawX = TitleScreen.designWidth - width;
                        break;
                     default:
                        break;
                     }

                     // Placement 2 draws the picture directly above the speech frame.
                     box.drawY = box.topY - height;
                     switch (box.labelY2) {
                     case 0:
                        box.labelY = box.drawY;
                        break;
                     case 1:
                        box.labelY = (height - TitleScreen.lineHeight) / 2 + box.drawY;
                        break;
                     case 2:
                        box.labelY = height + box.drawY - TitleScreen.lineHeight;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 3:
                  case 4:
                     switch (box.value) {
                     case 0:
                        box.drawX = 0;
                        break;
                     case 1:
                        box.drawX = (TitleScreen.designWidth - width) / 2;
                        break;
                     case 2:
                        box.drawX = TitleScreen.designWidth - width;
                        break;
                     default:
                        break;
                     }

                     // Placements 3 and 4 align the picture's bottom with the speech frame's
                     // bottom, less 3 pixels.
                     box.drawY = box.topY + GameScreen.instance.speakFrame.getHeight() - 3 - height;
                     switch (box.labelY2) {
                     case 0:
                        box.labelY = box.drawY;
                        break;
                     case 1:
                        box.labelY = (height - TitleScreen.lineHeight) / 2 + box.drawY;
                        break;
                     case 2:
                        if (box.flag) {
                           box.labelY = box.topY - 3 - TitleScreen.lineHeight;
                        } else {
                           box.labelY = height + box.drawY - TitleScreen.lineHeight;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }

                  // The wait icon sits 10 pixels left of the right edge of the text columns.
                  int waitIconX = columns * charWidth + left - 10;
                  int waitIconY = box.topY + GameScreen.instance.speakFrame.getHeight() - 13;
                  box.lastAnimTime = System.currentTimeMillis();
                  int shown = 0;
                  int pageStart = 0;
                  long lastTick = 0L;
                  // Starting far above any normal lineLimit shows the first character on the first
                  // pass without a delay.
                  int elapsed = 10000;

                  // Type the text out character by character, pausing at each full page
                  while (shown < box.text.length()) {
                     boolean pageFull = box.drawTextPage(box.text, GameScreen.instance.graphics, left, pageStart, shown, columns);
                     GameScreen.instance.canvas.flushGraphics();
                     if (shown >= box.text.length()) {
                        break;
                     }

                     // A full page waits for a key, unless the game is paused. pageStart then
                     // moves to the first character not yet shown, so the next page starts clean.
                     if (pageFull) {
                        // Keys still held from the previous prompt are waited out first, so one
                        // press does not also dismiss the page.
                        TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                        if (!GameScreen.instance.paused) {
                           box.lastAnimTime = System.currentTimeMillis();
                           int blink = 0;
                           int iconY = waitIconY;
                           // The wait icon drops 3 pixels after 10 frames and returns after 20. It
                           // bobs until any key is held.
                           while (GameScreen.instance.canvas.getKeyStates() == 0) {
                              blink++;
                              if (blink > 10) {
                                 iconY = waitIconY + 3;
                              }

                              if (blink > 20) {
                                 blink = 0;
                                 iconY = waitIconY;
                              }

                              lastTick = System.currentTimeMillis();
                              box.drawTextPage(box.text, GameScreen.instance.graphics, left, pageStart, shown, columns);
                              GameScreen.instance.graphics.drawImage(GameScreen.instance.waitIcon, waitIconX, iconY, 0);
                              GameScreen.instance.canvas.flushGraphics();
                              MessageBox.limitFrameRate(lastTick);
                              box.currentTime = System.currentTimeMillis();
                           }
                        }

                        TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                        pageStart = shown;
                     } else {
                        MessageBox.limitFrameRate(lastTick);
                     }

                     if (!GameScreen.instance.paused && GameScreen.instance.canvas.getKeyStates() == 256) {
                        // Skip ahead to the end of the current page
                        int limit = Math.min(box.maxLines * columns - 1, box.text.length() - 1 - pageStart);
                        int cells = 0;
                        int position;
                        for (position = pageStart; position < pageStart + limit; position++) {
                           cells++;
                           if (box.text.charAt(position) == '\n') {
                              // A newline pads the cell count to the end of its line. With 20
                              // columns and a newline as the 5th cell, cells becomes 20 - 5 + 5 =
                              // 20, so the next character starts line two.
                              cells = columns - (cells > (box.maxLines - 1) * columns ? cells % columns - 1 : cells % columns) + cells;
                           }

                           if (cells > box.maxLines * columns - 1) {
                              break;
                           }
                        }

                        // One less than the stop position, because the elapsed check below shows
                        // one more character straight away.
                        shown = position - 1;
                     }

                     // A character is added each time the accumulated time reaches lineLimit. The
                     // time is then reset, so lineLimit is the per-character delay in
                     // milliseconds.
                     if (elapsed >= box.lineLimit) {
                        shown++;
                        elapsed = 0;
                        lastTick = System.currentTimeMillis();
                        continue;
                     }

                     // Frames are held to about 33 ms. A frame that came early sleeps and adds no
                     // time; a later frame adds its whole interval to elapsed.
                     long sinceTick = System.currentTimeMillis() - lastTick;
                     if (sinceTick < 33L) {
                        try {
                           Thread.sleep((int) (33L - sinceTick));
                        } catch (Exception e) {
                        }
                     } else {
                        elapsed = (int) (sinceTick + elapsed);
                        lastTick = System.currentTimeMillis();
                     }

                     box.currentTime = System.currentTimeMillis();
                  }

                  TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                  if (!GameScreen.instance.paused) {
                     box.lastAnimTime = System.currentTimeMillis();
                     while (GameScreen.instance.canvas.getKeyStates() == 0) {
                        long frameStart = System.currentTimeMillis();
                        box.drawTextPage(box.text, GameScreen.instance.graphics, left, pageStart, box.text.length(), columns);
                        GameScreen.instance.canvas.flushGraphics();
                        long frameTime = System.currentTimeMillis() - frameStart;
                        if (frameTime < 33L) {
                           try {
                              Thread.sleep((int) (33L - frameTime));
                           } catch (Exception e) {
                           }
                        }

                        box.currentTime = System.currentTimeMillis();
                     }
                  }

                  // The picture references are dropped once the box closes, so they can be
                  // collected.
                  box.frameImage = null;
                  box.overlayImage = null;
                  box.animation = null;
                  box.colorRanges = sourceRanges;
                  TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                  break;
               }
               case 2:
                  // The battle runs only when GameData.soundEnabled is true. Otherwise the whole
                  // action is skipped.
                  if (GameData.soundEnabled) {
                     ChoiceList choice = (ChoiceList) effect;
                     int[] values = choice.values;
                     Vector labels = choice.labels;
                     Vector ids = choice.ids;
                     Vector extras = choice.extras;
                     MapData.pauseMusic();
                     BattleScreen battle = new BattleScreen(GameScreen.instance.canvas, GameScreen.instance.graphics, values);
                     battle.run();
                     boolean menuVisible = battle.battleWon;
                     boolean escaped = battle.escaped;
                     // Clearing the static instance lets the battle screen be collected.
                     BattleScreen.instance = null;
                     System.gc();
                     // An escape runs only the escape list; a visible menu means a win.
                     boolean gameOver;
                     if (escaped) {
                        if (extras != null) {
                           this.runActions(extras);
                        }

                        MapData.playSound("/sound/", MapData.musicFile, -1);
                        gameOver = false;
                     } else if (menuVisible) {
                        if (labels != null) {
                           this.runActions(labels);
                        }

                        MapData.playSound("/sound/", MapData.musicFile, -1);
                        gameOver = false;
                     } else if (ids == null) {
                        GameScreen.instance.showGameOver();
                        gameOver = true;
                     } else {
                        this.runActions(ids);
                        gameOver = false;
                     }

                     if (gameOver) {
                        break actionLoop;
                     }
                  }
                  break;
               case 3: {
                  MessageEntry entry = (MessageEntry) effect;
                  Vector items = entry.items;
                  int entryIndex = entry.index;
                  int count = entry.count;
                  String label = entry.label;
                  String hint = entry.hint;
                  String detail = entry.detail;
                  String path = entry.path;
                  String tag = entry.tag;
                  String url = entry.url;
                  new TradeMenu(GameScreen.instance.canvas, GameScreen.instance.graphics, items, entryIndex, count, label, hint, detail, path, tag, url).run();
                  RPGMIDlet.instance.inventory.loadedItems.clear();
                  RPGMIDlet.instance.inventory.loadedEquips.clear();
                  System.gc();
                  TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                  break;
               }
               case 4: {
                  String soundName = ((SceneEffect) effect).imageName;
                  if (soundName == null) {
                     soundName = "";
                  }

                  MapData.playSound("/sound/", soundName, -1);
                  break;
               }
               case 5: {
                  SceneEffect command = (SceneEffect) effect;
                  MapData.stopMusic(command.flag, command.count);
                  break;
               }
               case 6: {
                  SceneEffect command = (SceneEffect) effect;
                  int flag = command.count;
                  boolean value = command.flag;
                  GameScreen.instance.config.flags[flag] = value;
                  break;
               }
               case 7: {
                  SceneEffect command = (SceneEffect) effect;
                  int counterIndex = command.count;
                  int operation = command.width;
                  int source = command.height;
                  int operand = command.x;
                  int maximum = command.y;
                  switch (source) {
                  case 0:
                     break;
                  case 1:
                     operand = GameScreen.instance.config.counters[operand];
                     break;
                  case 2:
                     // Source 2 picks a random value from operand to maximum inclusive. Operand 3
                     // and maximum 5 give nextInt % 3 + 3, which is 3, 4 or 5.
                     operand = Math.abs(CharacterSprite.random.nextInt()) % (maximum - operand + 1) + operand;
                     break;
                  default:
                     // An unknown source sets the operand to 0.
                     operand = 0;
                     break;
                  }

                  switch (operation) {
                  case 0:
                     GameScreen.instance.config.counters[counterIndex] = operand;
                     break;
                  case 1:
                     GameScreen.instance.config.counters[counterIndex] += operand;
                     break;
                  case 2:
                     GameScreen.instance.config.counters[counterIndex] -= operand;
                     break;
                  case 3:
                     GameScreen.instance.config.counters[counterIndex] *= operand;
                     break;
                  case 4:
                     // An operand of 0 makes division or modulo throw ArithmeticException.
                     GameScreen.instance.config.counters[counterIndex] /= operand;
                     break;
                  case 5:
                     GameScreen.instance.config.counters[counterIndex] %= operand;
                     break;
                  default:
                     break;
                  }

                  System.out.println(GameScreen.instance.config.counters[counterIndex]);
                  break;
               }
               case 8: {
                  SceneEffect command = (SceneEffect) effect;
                  MapObject owner = this.owner;
                  int bit = command.count;
                  boolean set = command.flag;
                  // tileFlags is a byte copied from the map, so it is written back after the
                  // change. Setting bit n ORs in 1 << n.
                  byte tileFlags = GameScreen.instance.map.selfSwitches[owner.id];
                  switch (bit) {
                  case 0:
                     if (set) {
                        tileFlags |= 1;
                        break;
                     }
                     tileFlags &= ~1;
                     break;
                  case 1:
                     if (set) {
                        tileFlags |= 2;
                        break;
                     }
                     tileFlags &= ~2;
                     break;
                  case 2:
                     if (set) {
                        tileFlags |= 4;
                        break;
                     }
                     tileFlags &= ~4;
                     break;
                  case 3:
                     if (set) {
                        tileFlags |= 8;
                        break;
                     }
                     tileFlags &= ~8;
                     break;
                  default:
                     break;
                  }

                  GameScreen.instance.map.selfSwitches[owner.id] = tileFlags;
                  break;
               }
               case 9:
                  ((EventScript) effect).run();
                  if (this.owner != null && this.owner.layer != null) {
                     // An event script may turn the owner. Its resulting facing becomes the one
                     // restored at the end.
                     savedFacing = this.owner.layer.facing;
                  }
                  break;
               case 10:
                  GameScreen.instance.showResultScreen();
                  break;
               case 11:
                  ((ValueBroadcast) effect).pushValue();
                  break;
               case 12: {
                  SceneEffect command = (SceneEffect) effect;
                  int loopCount = command.count;
                  String fileName = command.imageName;
                  if (fileName == null) {
                     fileName = "";
                  }

                  // Only one of these sounds can play at a time: nothing starts while effectPlayer
                  // is set. Case 13 stops it and clears it.
                  if (OptionsScreen.soundOn && OptionsScreen.soundEffectsOn && MapData.effectPlayer == null && !fileName.equals("")) {
                     // The type is taken from the text after the first '.'. Extensions other than
                     // mid, wav or mp3 pass a null content type to Manager.createPlayer.
                     String extension = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
                     String mimeType = extension.toLowerCase().equals("mid") ? "audio/midi"
                           : extension.toLowerCase().equals("wav") ? "audio/x-wav"
                           : extension.toLowerCase().equals("mp3") ? "audio/mpeg" : null;
                     try {
                        (MapData.effectPlayer = Manager.createPlayer(MIDletBridge.getResourceAsStream(GameScreen.class,
                              new StringBuffer().append("/sound/").append(fileName).toString()), mimeType)).realize();
                        // A loop count of -1 repeats indefinitely in MMAPI.
                        MapData.effectPlayer.setLoopCount(loopCount);
                        MapData.effectPlayer.prefetch();
                        MapData.effectPlayer.start();
                        ((VolumeControl) MapData.effectPlayer.getControl("VolumeControl")).setLevel(OptionsScreen.getVolume());
                     } catch (IOException e) {
                        System.out.println("\u53d6\u5f97\u97f3\u6548\u6a94\u6848\u8cc7\u6e90\u6709\u8aa4");
                     } catch (MediaException e) {
                        System.out.println("\u97f3\u6548\u64ad\u653e\u6709\u554f\u984c");
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("\u97f3\u6548\u65b9\u6cd5\u6709\u554f\u984c");
                     }
                  }
                  break;
               }
               case 13: {
                  // count is in seconds. This thread blocks for the whole wait before the sound is
                  // stopped.
                  int delayMs = ((SceneEffect) effect).count * 1000;
                  if (MapData.effectPlayer != null) {
                     try {
                        TitleScreen.sleep(delayMs);
                        MapData.effectPlayer.stop();
                        MapData.effectPlayer.close();
                     } catch (MediaException e) {
                        e.printStackTrace();
                     }

                     // effectPlayer is cleared even when stopping fails, so a new sound can start
                     // later.
                     MapData.effectPlayer = null;
                  }
                  break;
               }
               case 14:
                  ((AnimatedEffect) effect).play();
                  break;
               case 15:
                  ((SceneEffect) effect).setLabelText();
                  break;
               case 16: {
                  SceneEffect command = (SceneEffect) effect;
                  boolean add = command.flag;
                  int itemId = command.count;
                  int source = command.width;
                  int amount = command.height;
                  switch (source) {
                  case 0:
                     break;
                  case 1:
                     amount = GameScreen.instance.config.counters[amount];
                     break;
                  default:
                     amount = 0;
                     break;
                  }

                  if (add) {
                     RPGMIDlet.instance.inventory.addItem(itemId, amount);
                     break;
                  }

                  RPGMIDlet.instance.inventory.removeItem(itemId, amount);
                  break;
               }
               case 17: {
                  SceneEffect command = (SceneEffect) effect;
                  boolean add = command.flag;
                  int source = command.count;
                  int amount = command.width;
                  switch (source) {
                  case 0:
                     break;
                  case 1:
                     amount = GameScreen.instance.config.counters[amount];
                     break;
                  default:
                     amount = 0;
                     break;
                  }

                  if (add) {
                     RPGMIDlet.instance.inventory.addGold(amount);
                     break;
                  }

                  RPGMIDlet.instance.inventory.spendGold(amount);
                  break;
               }
               case 18: {
                  SceneEffect command = (SceneEffect) effect;
                  String spriteName = command.imageName;
                  // The sprite position is given in design coordinates and shifted by the screen
                  // offset.
                  int spriteX = command.count + TitleScreen.offsetX;
                  int offsetY = command.width;
                  int spriteY = TitleScreen.offsetY + offsetY;
                  Image image = null;

                  try {
                     image = Image.createImage(new StringBuffer().append("/images/").append(spriteName).toString());
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  GameScreen.instance.frontSprite = new Sprite(image, image.getWidth(), image.getHeight());
                  GameScreen.instance.frontSprite.setPosition(spriteX, spriteY);
                  // With the reference pixel at the centre, the transforms set in case 31 turn the
                  // sprite around its middle.
                  GameScreen.instance.frontSprite.defineReferencePixel(image.getWidth() / 2, image.getHeight() / 2);
                  GameScreen.instance.drawScene();
                  GameScreen.instance.canvas.flushGraphics();
                  break;
               }
               case 19:
                  ((SceneEffect) effect).playFrames(this.owner.layer);
                  break;
               case 20:
                  ((OptionMenu) effect).selectOption(this);
                  break;
               case 21: {
                  boolean enabled = ((SceneEffect) effect).flag;
                  GameScreen.instance.inputEnabled = enabled;
                  break;
               }
               case 22: {
                  int duration = ((SceneEffect) effect).count;
                  Display.getDisplay(RPGMIDlet.instance).vibrate(duration);
                  break;
               }
               case 23: {
                  SceneEffect command = (SceneEffect) effect;
                  switch (command.count) {
                  case 0:
                     // Opening animation: the title slides in from the left while the picture slides in from the right
                     try {
                        Image pictureImage = Image.createImage("/images/system/openimage.png");
                        Layer picture = new Sprite(pictureImage, pictureImage.getWidth(), pictureImage.getHeight());
                        Image titleImage = Image.createImage("/images/system/opentext.png");
                        Layer title = new Sprite(titleImage, titleImage.getWidth(), titleImage.getHeight());
                        Image frameImage = Image.createImage("/images/system/openframe.png");
                        Sprite frameSprite = new Sprite(frameImage, frameImage.getWidth(), frameImage.getHeight());
                        // The title starts fully off the left edge and the picture at x 176. Both
                        // move 1 pixel every 50 ms, so the loop runs for the title's width plus
                        // 176 steps unless fire is pressed.
                        title.setPosition(-title.getWidth(), 50);
                        picture.setPosition(176, 0);
                        LayerManager manager = new LayerManager();
                        manager.setViewWindow(0, 0, 176, 200);
                        manager.append(title);
                        manager.append(frameSprite);
                        manager.append(picture);
                        GameScreen.instance.graphics.setColor(0);
                        while (title.getX() < 176) {
                           TitleScreen.fillBackground(GameScreen.instance.graphics, 16777215);
                           manager.paint(GameScreen.instance.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
                           TitleScreen.clearLowerArea(GameScreen.instance.graphics);
                           GameScreen.instance.canvas.flushGraphics();
                           // 256 is GameCanvas.FIRE_PRESSED. Fire skips the rest of the animation.
                           if (GameScreen.instance.canvas.getKeyStates() == 256) {
                              break;
                           }

                           TitleScreen.sleep(50);
                           picture.move(-1, 0);
                           title.move(1, 0);
                        }
                     } catch (IOException e) {
                        System.out.println("\u5716\u7247\u8f09\u5165\u932f\u8aa4");
                     }

                     TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                     break;
                  case 1:
                     command.playIntro();
                     break;
                  default:
                     break;
                  }
                  break;
               }
               case 24:
                  ((SceneEffect) effect).shakeScreen();
                  break;
               case 25:
                  ((SceneEffect) effect).initWeather();
                  break;
               case 26:
                  ((SceneEffect) effect).fillTintBuffer();
                  break;
               case 27:
                  ((SceneEffect) effect).fadeIn();
                  break;
               case 28:
                  ((SceneEffect) effect).scrollImage();
                  break;
               case 29:
                  GameScreen.instance.layers = null;
                  break;
               case 30:
                  GameScreen.instance.frontSprite = null;
                  break;
               case 31: {
                  int transform = ((SceneEffect) effect).count;
                  if (GameScreen.instance.frontSprite != null) {
                     GameScreen.instance.frontSprite.setTransform(transform);
                  }
                  break;
               }
               case 32:
                  GameScreen.instance.overlayPixels = null;
                  break;
               case 33:
                  GameScreen.instance.effectSprite = null;
                  GameScreen.instance.frameTicks = 0;
                  GameScreen.instance.effectDelays = null;
                  GameScreen.instance.effectAnimated = false;
                  break;
               case 34:
                  SceneEffect.tickAll();
                  break;
               case 35: {
                  SceneEffect command = (SceneEffect) effect;
                  boolean join = command.flag;
                  int heroId = command.count;
                  if (join) {
                     HeroRoster roster = RPGMIDlet.instance.heroRoster;
                     // The party holds at most 3 heroes. A join with a full party is ignored, and
                     // a hero already active is not added twice.
                     if (roster.partyHeroes.size() != 3) {
                        for (int heroIndex = 0; heroIndex < roster.heroes.size(); heroIndex++) {
                           Hero hero = (Hero) roster.heroes.elementAt(heroIndex);
                           if (hero.id == heroId && !HeroRoster.containsHero(roster.partyHeroes, heroId)) {
                              hero.setInParty(true);
                              roster.partyHeroes.addElement(hero);
                           }
                        }
                     }
                     break;
                  }

                  HeroRoster roster = RPGMIDlet.instance.heroRoster;
                  if (roster.partyHeroes.size() != 0) {
                     // The list is walked backwards so removeElementAt does not skip the element
                     // that moves into the freed index.
                     for (int heroIndex = roster.partyHeroes.size() - 1; heroIndex >= 0; heroIndex--) {
                        Hero hero = (Hero) roster.partyHeroes.elementAt(heroIndex);
                        if (hero.id == heroId) {
                           hero.setInParty(false);
                           roster.partyHeroes.removeElementAt(heroIndex);
                        }
                     }
                  }
                  break;
               }
               case 36: {
                  SceneEffect command = (SceneEffect) effect;
                  ScreenEffects.scrollText(UiStrings.getCreditsNames());
                  // A set flag shows only the credits.
                  if (!command.flag) {
                     SceneEffect.showMessage(null, UiStrings.getEndingLines());
                     SaveManager saveManager = new SaveManager(GameScreen.instance.canvas, GameScreen.instance.graphics);
                     if (saveManager.isUpStoreValid(true)) {
                        String[] lines = UiStrings.getOverwriteClearRecordLines();
                        TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                        int optionX = TitleScreen.offsetX + 30;
                        int yesY = TitleScreen.offsetY + 172;
                        int noY = TitleScreen.offsetY + 189;
                        boolean yesSelected = false;
                        GameScreen.instance.graphics.setColor(0);
                        GameScreen.instance.graphics.fillRect(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
                        GameScreen.instance.graphics.drawImage(GameScreen.instance.waitIcon, TitleScreen.offsetX + 162, TitleScreen.offsetY + 150, 0);
                        GameScreen.instance.graphics.setColor(16777215);
                        for (int line = 0; line < lines.length; line++) {
                           GameScreen.instance.graphics.drawString(lines[line], TitleScreen.offsetX + 4, TitleScreen.offsetY + 30 + TitleScreen.lineHeight * line, 0);
                        }

                        GameScreen.instance.canvas.flushGraphics();
                        // Busy-waits until any key is held.
                        while (GameScreen.instance.canvas.getKeyStates() == 0) {
                        }

                        TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                        String yesText = UiStrings.getYesText();
                        String noText = UiStrings.getNoText();
                        while (true) {
                           GameScreen.instance.graphics.setColor(0);
                           GameScreen.instance.graphics.fillRect(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
                           MessageBox.paintHorizontalBar(TitleScreen.offsetX, TitleScreen.offsetY + 158, TitleScreen.designWidth);
                           GameScreen.instance.graphics.setColor(16777215);
                           for (int line = 0; line < lines.length; line++) {
                              GameScreen.instance.graphics.drawString(lines[line], TitleScreen.offsetX + 4, TitleScreen.offsetY + 30 + TitleScreen.lineHeight * line, 0);
                           }

                           GameScreen.instance.graphics.drawString(yesText, optionX, yesY, 0);
                           GameScreen.instance.graphics.drawString(noText, optionX, noY, 0);
                           if (yesSelected) {
                              GameScreen.instance.mainSprite.setPosition(TitleScreen.offsetX + 8, yesY);
                              GameScreen.instance.mainSprite.paint(GameScreen.instance.graphics);
                           } else {
                              GameScreen.instance.mainSprite.setPosition(TitleScreen.offsetX + 8, noY);
                              GameScreen.instance.mainSprite.paint(GameScreen.instance.graphics);
                           }

                           GameScreen.instance.canvas.flushGraphics();
                           // Key 2 (UP_PRESSED) selects yes, 64 (DOWN_PRESSED) selects no, and 256
                           // (FIRE_PRESSED) confirms. The prompt is redrawn every 200 ms.
                           switch (GameScreen.instance.canvas.getKeyStates()) {
                           case 2:
                              yesSelected = true;
                              break;
                           case 64:
                              yesSelected = false;
                              break;
                           case 256:
                              TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                              if (yesSelected) {
                                 saveManager.restoreUpStore(false, true);
                                 SceneEffect.showMessage(null, UiStrings.getRecordSavedLines());
                                 SceneEffect.showMessage(null, UiStrings.getWarningLines());
                                 // break dispatch leaves the action switch but not the loop, so
                                 // the unconditional restore below is skipped.
                                 break dispatch;
                              }

                              SceneEffect.showMessage(null, UiStrings.getNotOverwrittenLines());
                              SceneEffect.showMessage(null, UiStrings.getWarningLines());
                              break dispatch;
                           default:
                              break;
                           }

                           TitleScreen.sleep(200);
                        }
                     }

                     // When isUpStoreValid fails there is no prompt, and the store is restored
                     // directly.
                     saveManager.restoreUpStore(false, true);
                     SceneEffect.showMessage(null, UiStrings.getRecordSavedLines());
                     SceneEffect.showMessage(null, UiStrings.getWarningLines());
                  }
                  break;
               }
               case 37:
                  break actionLoop;
               case 38:
                  ((ConditionalAction) effect).execute(this);
                  break;
               case 40: {
                  boolean enabled = ((SceneEffect) effect).flag;
                  GameScreen.instance.soundEnabled = enabled;
                  break;
               }
               case 41: {
                  SceneEffect command = (SceneEffect) effect;
                  TitleScreen.fillBackground(GameScreen.instance.graphics, 0);
                  String hintText = UiStrings.getExitGameHintText();
                  int hintX = (TitleScreen.designWidth - hintText.length() * TitleScreen.fontCharWidth) / 2;
                  int hintY = TitleScreen.designHeight / 2;
                  TitleScreen.waitKeysReleased(GameScreen.instance.canvas);
                  // The hint is redrawn every 500 ms until a key is held.
                  while (GameScreen.instance.canvas.getKeyStates() == 0) {
                     GameScreen.instance.graphics.setColor(16777215);
                     GameScreen.instance.graphics.drawString(hintText, hintX, hintY, 0);
                     GameScreen.instance.canvas.flushGraphics();
                     TitleScreen.sleep(500);
                  }

                  GameScreen.instance.waitForKey(true);
                  // The game has been told to exit, so all scripts, this one included, stop
                  // running actions.
                  halted = true;
                  break actionLoop;
               }
               case 42: {
                  boolean paused = ((SceneEffect) effect).flag;
                  GameScreen.instance.paused = paused;
                  break;
               }
               case 43:
                  ScreenEffects.fadeOut(5);
                  ScreenEffects.fadeIn(5);
                  break;
               case 45:
                  TitleScreen.sleep(((SceneEffect) effect).count);
                  break;
               case 46:
                  MapData.loadEvents(((SceneEffect) effect).count).run();
                  break;
               case 47:
                  TitleScreen.openUrl(((SceneEffect) effect).imageName);
                  break;
               case 48:
                  ((TileRefresher) effect).refresh();
                  break;
               case 49:
                  ((FillTool) effect).fillMask();
                  break;
               case 50:
                  System.gc();
                  break;
               default:
                  break;
               }
            }
         }

         // Restore the owner's facing after the script has run
         if (this.owner != null && this.owner.layer != null && savedFacing != -1) {
            // The facing stored before the script ran is put back: 0 with setFaceDown, 3 up, 6
            // left, 9 right.
            switch (savedFacing) {
            case 0:
               this.owner.layer.setFaceDown();
               return;
            case 3:
               this.owner.layer.setFaceUp();
               return;
            case 6:
               this.owner.layer.setFaceLeft();
               return;
            case 9:
               this.owner.layer.setFaceRight();
               return;
            default:
               return;
            }
         }
      }
   }

   /**
    * Conditions are checked in order, and each one is skipped once active is false: the first flag
    * (a negative index means none), a tile flag bit of the owner, the second flag, then the
    * counter at valueIndex against threshold. When all pass, this handler's appearance is applied
    * and its trigger is checked. Returns whether all conditions passed.
    */
   public final boolean evaluate(boolean triggered) {
      boolean always = true;
      boolean active;
      if (this.flagIndex >= 0) {
         active = GameScreen.instance.config.flags[this.flagIndex];
      } else {
         active = true;
      }

      if (active && this.flagBit >= 0) {
         MapObject owner = this.owner;
         byte bit = this.flagBit;
         boolean bitSet;
         if (bit == -1) {
            bitSet = true;
         } else {
            byte tileFlags = GameScreen.instance.map.selfSwitches[owner.id];
            switch (bit) {
            case 0:
               bitSet = (tileFlags & 1) != 0;
               break;
            case 1:
               bitSet = (tileFlags & 2) != 0;
               break;
            case 2:
               bitSet = (tileFlags & 4) != 0;
               break;
            case 3:
               bitSet = (tileFlags & 8) != 0;
               break;
            default:
               bitSet = false;
               break;
            }
         }

         active = bitSet & active;
      }

      if (active && this.secondFlagIndex >= 0) {
         active &= GameScreen.instance.config.flags[this.secondFlagIndex];
      }

      // The counter must be at least threshold. With threshold 5, a counter of 5 passes and 4
      // fails.
      if (active && this.valueIndex >= 0) {
         active &= GameScreen.instance.config.counters[this.valueIndex] < this.threshold ? false : always;
      }

      if (active) {
         // owner.slot records which handler last set the owner's look. The appearance is applied
         // only when a different handler becomes active, not on every call.
         if (this.owner.slot != this.slot) {
            this.owner.layer.imageName = this.imageName;
            this.owner.layer.loadImage(this.owner.layer.imageName, 3, 4);
            // An empty image name loads only the image and sets the frame below. The movement and
            // script settings keep their current values.
            if (!this.imageName.equals("")) {
               this.owner.layer.script = this.script;
               this.owner.layer.setSpeed(this.speed);
               this.owner.layer.loopScript = this.loopScript;
               this.owner.layer.fastMove = this.fastMove;
               this.owner.layer.delay = this.delay;
               this.owner.layer.behavior = this.behavior;
               this.owner.layer.script = this.script;
               this.owner.layer.animateWalk = this.animateWalk;
               this.owner.layer.repeatScript = this.repeatScript;
               this.owner.layer.hidden = this.hidden;
               this.owner.layer.animationLocked = this.animationLocked;
               this.owner.layer.stuck = this.stuck;
               // A non-zero targetList moves the layer from its current kind list to the one for
               // targetList. Layers whose spawnTile is not 1, 2 or 3 are not moved.
               if (this.targetList != 0) {
                  switch (this.owner.layer.spawnTile) {
                     case 1:
                        this.owner.layer.world.firstLayerSprites.removeElement(this.owner.layer);
                        this.owner.layer.spawnTile = this.targetList;
                        this.owner.layer.world.registerSprite(this.owner.layer);
                        break;
                     case 2:
                        this.owner.layer.world.secondLayerSprites.removeElement(this.owner.layer);
                        this.owner.layer.spawnTile = this.targetList;
                        this.owner.layer.world.registerSprite(this.owner.layer);
                        break;
                     case 3:
                        this.owner.layer.world.thirdLayerSprites.removeElement(this.owner.layer);
                        this.owner.layer.spawnTile = this.targetList;
                        this.owner.layer.world.registerSprite(this.owner.layer);
                        break;
                     default:
                        break;
                  }
               }

               // A hidden object sets its cell in occupancy to 0.
               if (this.hidden) {
                  this.owner.layer.world.occupancy[this.owner.layer.tileY][this.owner.layer.tileX] = 0;
               }
            }

            this.owner.layer.setFrame(this.frame);
            this.owner.layer.setDirection((int) this.frame);
         }

         // Set even when the look was already current, so the next handler to become active
         // compares against this one.
         this.owner.slot = this.slot;
         if (triggered) {
            switch (this.actionType) {
               case 1:
                  // Type 1 fires when the player stands still (stepsLeft 0) on the owner's tile.
                  if (GameScreen.instance.player.stepsLeft == 0 && GameScreen.instance.player.tileX == this.owner.layer.tileX && GameScreen.instance.player.tileY == this.owner.layer.tileY) {
                     GameScreen.instance.player.setStandingFrame();
                     this.runActions(this.subActions);
                  }
                  break;
               case 2:
                  // Type 2 fires when the player is moving and facing the owner from the next
                  // tile. Facing 0 pairs with the owner at tileY + 1, 3 with tileY - 1, 6 with
                  // tileX - 1 and 9 with tileX + 1.
                  if (GameScreen.instance.player.locked) {
                     GameScreen.instance.player.setStandingFrame();
                     switch (GameScreen.instance.player.facing) {
                        case 0:
                           if (GameScreen.instance.player.tileY + 1 == this.owner.layer.tileY && GameScreen.instance.player.tileX == this.owner.layer.tileX) {
                              this.runActions(this.subActions);
                           }
                           break;
                        case 3:
                           if (GameScreen.instance.player.tileY - 1 == this.owner.layer.tileY && GameScreen.instance.player.tileX == this.owner.layer.tileX) {
                              this.runActions(this.subActions);
                           }
                           break;
                        case 6:
                           if (GameScreen.instance.player.tileX - 1 == this.owner.layer.tileX && GameScreen.instance.player.tileY == this.owner.layer.tileY) {
                              this.runActions(this.subActions);
                           }
                           break;
                        case 9:
                           if (GameScreen.instance.player.tileX + 1 == this.owner.layer.tileX && GameScreen.instance.player.tileY == this.owner.layer.tileY) {
                              this.runActions(this.subActions);
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Type 3 fires every time it is triggered.
               case 3:
                  GameScreen.instance.player.setStandingFrame();
                  this.runActions(this.subActions);
                  break;
               // Type 4 fires when the moving player is on the owner's tile.
               case 4:
                  if (GameScreen.instance.player.locked && GameScreen.instance.player.tileX == this.owner.layer.tileX && GameScreen.instance.player.tileY == this.owner.layer.tileY) {
                     GameScreen.instance.player.setStandingFrame();
                     this.runActions(this.subActions);
                  }
                  break;
               default:
                  break;
            }
         }

         // After this handler has changed the map, the owner belongs to the unloaded map and is no
         // longer updated.
         if (this.owner.layer.imageName != null && !this.mapChanged) {
            this.owner.layer.update();
         }
      }

      return active;
   }
}
