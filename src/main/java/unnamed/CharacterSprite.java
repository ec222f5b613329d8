package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sheet is 3 columns by 4 rows. Each facing value is the first frame of its row: 0 down, 3 up,
 * 6 left, 9 right.
 */
public class CharacterSprite extends Sprite {

   static Image defaultImage;
   static Random random = new Random(System.currentTimeMillis());
   /**
    * Each cycle returns through the middle column, which is also the standing frame used by
    * setStandingFrame.
    */
   static final byte[] framesUp = new byte[]{3, 4, 5, 4};
   static final byte[] framesDown = new byte[]{0, 1, 2, 1};
   static final byte[] framesLeft = new byte[]{6, 7, 8, 7};
   static final byte[] framesRight = new byte[]{9, 10, 11, 10};
   String imageName;
   private Image image;
   private int frameCols = 3;
   private int frameRows = 4;
   boolean hidden;
   byte behavior;
   boolean movingUp;
   boolean movingDown;
   boolean movingLeft;
   boolean movingRight;
   int stepsLeft;
   boolean stuck;
   boolean animationLocked;
   boolean lockedPose = false;
   byte facing = 0;
   byte tileX;
   byte tileY;
   private int screenX;
   private int screenY;
   byte nextTileX;
   byte nextTileY;
   private double tweenT = (double)0.0F;
   byte stepSize = 1;
   MapData world;
   byte spawnTile;
   byte speed = 1;
   byte delay = 4;
   boolean animateWalk = true;
   private int pauseTicks = 0;
   private int scriptIndex = 0;
   Vector script;
   boolean repeatScript;
   boolean loopScript;
   byte tickCounter;
   private byte frameIndex;
   boolean fastMove;

   CharacterSprite(MapData world) {
      // The Sprite constructor needs an image, so defaultImage must be set before any sprite is
      // built.
      super(defaultImage, 3, 4);
      this.world = world;
      this.loadImage("", this.frameCols, this.frameRows);
      this.spawnTile = world.spriteLayer;
      world.registerSprite(this);
   }

   CharacterSprite(MapData world, String image) {
      super(defaultImage, 3, 4);
      this.world = world;
      this.loadImage(image, this.frameCols, this.frameRows);
      this.spawnTile = world.spriteLayer;
      world.registerSprite(this);
   }

   private void chooseRandomAction() {
      // The absolute value of the remainder is 0..9 with about equal odds, so roughly four calls
      // in ten start a step and the rest idle.
      switch(Math.abs(random.nextInt() % 10)) {
         case 0:
            this.moveUp();
            break;
         case 1:
            this.moveDown();
            break;
         case 2:
            this.moveLeft();
            break;
         case 3:
            this.moveRight();
      }

   }

   /**
    * Vertical moves are tried before horizontal ones. Each try that succeeds also claims the
    * target tile.
    */
   private void chaseTarget() {
      if (GameScreen.instance.player.tileY < this.tileY && this.tryMoveUp(this.fastMove)) {
         this.moveUp();
      } else if (GameScreen.instance.player.tileY > this.tileY && this.tryMoveDown(this.fastMove)) {
         this.moveDown();
      } else if (GameScreen.instance.player.tileX < this.tileX && this.tryMoveLeft(this.fastMove)) {
         this.moveLeft();
      } else if (GameScreen.instance.player.tileX > this.tileX && this.tryMoveRight(this.fastMove)) {
         this.moveRight();
      }

   }

   public final void setFaceUp() {
      if (!this.animationLocked && this.facing != 3) {
         this.facing = 3;
         this.setFrame(3);
      }

   }

   public final void setSpeed(byte speed) {
      this.speed = speed;
   }

   /**
    * Centres the frame on the 24 px tile and aligns its bottom with the tile's bottom. For
    * example, a 32x48 frame on tile (2,3) goes to (44,48). This cancels any step in progress but
    * leaves occupancy untouched.
    */
   public final void setTilePosition(byte gridX, byte gridY) {
      this.tileX = gridX;
      this.tileY = gridY;
      this.movingUp = false;
      this.movingDown = false;
      this.movingLeft = false;
      this.movingRight = false;
      this.stepsLeft = 0;
      this.setPosition(
         gridX * 24 - (this.getWidth() - 24) / 2,
         gridY * 24 - (this.getHeight() - 24));
   }

   /**
    * Rounds down to the nearest facing value. A negative direction leaves facing unchanged, and
    * the frame is not updated.
    */
   public final void setDirection(int direction) {
      if (direction >= 9) {
         this.facing = 9;
      } else if (direction >= 6) {
         this.facing = 6;
      } else if (direction >= 3) {
         this.facing = 3;
      } else if (direction >= 0) {
         this.facing = 0;
      }

   }

   /**
    * Hidden sprites never occupy tiles. Note the grid is indexed row first.
    */
   public final void markOccupied(int gridX, int gridY) {
      if (!this.hidden) {
         this.world.occupancy[gridY][gridX] = 1;
      }

   }

   /**
    * The target must lie on the map and be clear in occupancy; passability is not consulted
    * here. The hop blocks the caller for about 500 ms: ten renders with 50 ms sleeps between them.
    */
   public final void moveTo(int deltaCol, int deltaRow, boolean smoothPath) {
      byte nextCol = (byte)(this.tileX + deltaCol);
      byte nextRow = (byte)(this.tileY + deltaRow);
      if (nextCol >= 0
         && nextCol < this.world.mapColumns
         && nextRow >= 0
         && nextRow < this.world.mapRows
         && (this.world.occupancy[nextRow][nextCol] == 0 || deltaCol == 0 && deltaRow == 0)) {
         int startX = this.getX();
         int startY = this.getY();
         // The same place as setTilePosition gives the sprite on its new tile.
         int endX = nextCol * 24 - (this.getWidth() - 24) / 2;
         int endY = nextRow * 24 - (this.getHeight() - 24);
         // (1-t)t times (start+end) equals 2(1-t)t times their midpoint, so x travels in a
         // straight line. Lowering the y control by endY/4 lifts the midpoint by endY/16; for
         // example, endY 160 gives a 10 px lift.
         int arcX = startX + endX;
         int arcY = startY + endY;
         arcY -= endY / 4;

         // quadratic Bezier hop in ten steps, redrawing after each
         while(this.tweenT < (double)10.0F) {
            this.tweenT += (double)1.0F;
            double t = this.tweenT / (double)10.0F;
            this.screenX =
               (int)(
                  ((double)1.0F - t) * ((double)1.0F - t) * (double)startX
                     + t * t * (double)endX
                     + ((double)1.0F - t) * t * (double)arcX);
            this.screenY =
               (int)(
                  t * ((double)1.0F - t) * (double)arcY
                     + (((double)1.0F - t) * ((double)1.0F - t) * (double)startY
                     + t * t * (double)endY));
            this.setPosition(this.screenX, this.screenY);
            if (smoothPath) {
               GameScreen.instance.updateCamera();
            }

            GameScreen.instance.render();

            try {
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }
         }

         // Occupancy changes only after the hop: the new tile is claimed before the old one is
         // freed. A zero delta hops in place and changes nothing.
         if (deltaRow != 0 || deltaCol != 0) {
            this.markOccupied(nextCol, nextRow);
            this.world.occupancy[this.tileY][this.tileX] = 0;
            this.tileX = nextCol;
            this.tileY = nextRow;
         }

         // The loop above runs only while tweenT starts below 10, so it must be reset for the next
         // hop.
         this.tweenT = (double)0.0F;
      }
   }

   /**
    * An empty name hides the sprite, shows the default image and frees its tile. Otherwise the
    * sprite loads "/images/<name>" and claims its tile. Frame size is the image size divided by
    * the grid; for example, 72x128 over 3x4 gives 24x32 frames.
    */
   public final void loadImage(String imageName, int frameCols, int frameRows) {
      if (imageName.equals("")) {
         this.image = defaultImage;
         this.hidden = true;
         if (GameScreen.instance.map != null) {
            GameScreen.instance.map.occupancy[this.tileY][this.tileX] = 0;
         }
      } else {
         this.hidden = false;
         this.image = GameScreen.instance.getImage(new StringBuffer().append("/images/").append(imageName).toString());
         if (GameScreen.instance.map != null) {
            this.markOccupied(this.tileX, this.tileY);
         }
      }

      this.imageName = imageName;
      this.setImage(
         this.image, this.image.getWidth() / frameCols, this.image.getHeight() / frameRows);
      // Repositioning snaps the sprite to its tile, which abandons any step in progress.
      this.setTilePosition(this.tileX, this.tileY);
      this.defineReferencePixel(this.getWidth() / 2, this.getHeight() / 2);
   }

   /**
    * One call moves stepSize px, and a tile step is 24 px. With speed 1 the walk frame advances at
    * 24, 16 and 8 px left, so three frames per tile.
    */
   public boolean moveUp() {
      boolean moved = false;
      this.setFaceUp();
      if (this.movingUp || this.tryMoveUp(this.fastMove)) {
         this.move(0, -Math.min(this.stepSize, this.stepsLeft));
         if (this.stepsLeft % 8 == 0 && this.animateWalk) {
            this.nextAnimationFrame();
         }

         this.stepsLeft -= this.stepSize;
         if (this.stepsLeft <= 0) {
            // The target tile was already claimed by tryMoveUp; here the old tile is freed and the
            // tile coordinate is committed.
            this.world.occupancy[this.tileY][this.tileX] = 0;
            this.tileY = this.nextTileY;
            // A pose locked by script opcode 8 is released only once its step completes.
            if (this.lockedPose) {
               this.lockedPose = false;
               this.animationLocked = false;
            }

            this.movingUp = false;
         }

         moved = true;
      }

      return moved;
   }

   // a tile is free when neither of the map's two layers marks it
   public final boolean isFree(int gridX, int gridY) {
      return this.world.occupancy[gridY][gridX] == 0 && this.world.passability[gridY][gridX] == 0;
   }

   /**
    * Refuses when there is no image name. With ignoreCollision true, occupancy is neither checked
    * nor claimed. Otherwise the target is claimed at once, so no other sprite can enter it
    * mid-step.
    */
   public boolean tryMoveUp(boolean ignoreCollision) {
      boolean canMove = true;
      if (this.imageName != null) {
         // nextTileY is a byte and is set even when the move is refused. From row 0 it becomes -1,
         // which the check below rejects.
         this.nextTileY = (byte)(this.tileY - 1);
         if (this.nextTileY < 0
            || !ignoreCollision && !this.isFree(this.tileX, this.nextTileY)) {
            canMove = false;
         } else {
            if (!ignoreCollision) {
               this.markOccupied(this.tileX, this.nextTileY);
            }

            this.stepSize = this.speed;
            this.movingUp = true;
            this.stepsLeft = 24;
         }
      } else {
         canMove = false;
      }

      return canMove;
   }

   public final void setFaceDown() {
      if (!this.animationLocked && this.facing != 0) {
         this.facing = 0;
         this.setFrame(0);
      }

   }

   public final void setDelay(byte delay) {
      this.delay = delay;
   }

   public boolean moveDown() {
      boolean moved = false;
      this.setFaceDown();
      if (this.movingDown || this.tryMoveDown(this.fastMove)) {
         this.move(0, Math.min(this.stepSize, this.stepsLeft));
         if (this.stepsLeft % 8 == 0 && this.animateWalk) {
            this.nextAnimationFrame();
         }

         this.stepsLeft -= this.stepSize;
         if (this.stepsLeft <= 0) {
            this.world.occupancy[this.tileY][this.tileX] = 0;
            this.tileY = this.nextTileY;
            if (this.lockedPose) {
               this.lockedPose = false;
               this.animationLocked = false;
            }

            this.movingDown = false;
         }

         moved = true;
      }

      return moved;
   }

   public boolean tryMoveDown(boolean ignoreCollision) {
      boolean canMove = true;
      if (this.imageName != null) {
         this.nextTileY = (byte)(this.tileY + 1);
         // The lower bound is the map's row count; the sprite row itself is not checked here.
         if (this.nextTileY >= this.world.mapRows
            || !ignoreCollision && !this.isFree(this.tileX, this.nextTileY)) {
            canMove = false;
         } else {
            if (!ignoreCollision) {
               this.markOccupied(this.tileX, this.nextTileY);
            }

            this.stepSize = this.speed;
            this.movingDown = true;
            this.stepsLeft = 24;
         }
      } else {
         canMove = false;
      }

      return canMove;
   }

   public final void setFaceLeft() {
      if (!this.animationLocked && this.facing != 6) {
         this.facing = 6;
         this.setFrame(6);
      }

   }

   public boolean moveLeft() {
      boolean moved = false;
      this.setFaceLeft();
      if (this.movingLeft || this.tryMoveLeft(this.fastMove)) {
         this.move(-Math.min(this.stepSize, this.stepsLeft), 0);
         if (this.stepsLeft % 8 == 0 && this.animateWalk) {
            this.nextAnimationFrame();
         }

         this.stepsLeft -= this.stepSize;
         if (this.stepsLeft <= 0) {
            this.world.occupancy[this.tileY][this.tileX] = 0;
            this.tileX = this.nextTileX;
            if (this.lockedPose) {
               this.lockedPose = false;
               this.animationLocked = false;
            }

            this.movingLeft = false;
         }

         moved = true;
      }

      return moved;
   }

   public boolean tryMoveLeft(boolean ignoreCollision) {
      boolean canMove = true;
      if (this.imageName != null) {
         this.nextTileX = (byte)(this.tileX - 1);
         if (this.nextTileX < 0
            || !ignoreCollision && !this.isFree(this.nextTileX, this.tileY)) {
            canMove = false;
         } else {
            if (!ignoreCollision) {
               this.markOccupied(this.nextTileX, this.tileY);
            }

            this.stepSize = this.speed;
            this.movingLeft = true;
            this.stepsLeft = 24;
         }
      } else {
         canMove = false;
      }

      return canMove;
   }

   public final void setFaceRight() {
      if (!this.animationLocked && this.facing != 9) {
         this.facing = 9;
         this.setFrame(9);
      }

   }

   public boolean moveRight() {
      boolean moved = false;
      this.setFaceRight();
      if (this.movingRight || this.tryMoveRight(this.fastMove)) {
         this.move(Math.min(this.stepSize, this.stepsLeft), 0);
         if (this.stepsLeft % 8 == 0 && this.animateWalk) {
            this.nextAnimationFrame();
         }

         this.stepsLeft -= this.stepSize;
         if (this.stepsLeft <= 0) {
            this.world.occupancy[this.tileY][this.tileX] = 0;
            this.tileX = this.nextTileX;
            if (this.lockedPose) {
               this.lockedPose = false;
               this.animationLocked = false;
            }

            this.movingRight = false;
         }

         moved = true;
      }

      return moved;
   }

   public boolean tryMoveRight(boolean ignoreCollision) {
      boolean canMove = true;
      if (this.imageName != null) {
         this.nextTileX = (byte)(this.tileX + 1);
         // The right-hand bound is the map's column count.
         if (this.nextTileX >= this.world.mapColumns
            || !ignoreCollision && !this.isFree(this.nextTileX, this.tileY)) {
            canMove = false;
         } else {
            if (!ignoreCollision) {
               this.markOccupied(this.nextTileX, this.tileY);
            }

            this.stepSize = this.speed;
            this.movingRight = true;
            this.stepsLeft = 24;
         }
      } else {
         canMove = false;
      }

      return canMove;
   }

   /**
    * A step in progress always continues first. A new decision is made only once tickCounter
    * exceeds delay; with delay 4, that is on the sixth idle tick.
    */
   public final void update() {
      if (this.movingUp) {
         this.moveUp();
      } else if (this.movingDown) {
         this.moveDown();
      } else if (this.movingLeft) {
         this.moveLeft();
      } else if (this.movingRight) {
         this.moveRight();
      } else if (this.tickCounter > this.delay) {
         switch(this.behavior) {
            case 1:
               this.chooseRandomAction();
               break;
            case 2:
               this.chaseTarget();
               break;
            case 3:
               if (this.pauseTicks > 0) {
                  --this.pauseTicks;
               } else {
                  Vector prog = this.script;
                  // At the end of the script the index stays put, doing nothing, unless loopScript
                  // restarts it.
                  if (this.scriptIndex < prog.size()) {
                     Instruction step = (Instruction)prog.elementAt(this.scriptIndex);
                     switch(step.opcode) {
                        case 0:
                           if (this.fastMove) {
                              this.tryMoveUp(true);
                              this.moveUp();
                           } else {
                              this.moveUp();
                           }
                           break;
                        case 1:
                           if (this.fastMove) {
                              this.tryMoveDown(true);
                              this.moveDown();
                           } else {
                              this.moveDown();
                           }
                           break;
                        case 2:
                           if (this.fastMove) {
                              this.tryMoveLeft(true);
                              this.moveLeft();
                           } else {
                              this.moveLeft();
                           }
                           break;
                        case 3:
                           if (this.fastMove) {
                              this.tryMoveRight(true);
                              this.moveRight();
                           } else {
                              this.moveRight();
                           }
                           break;
                        case 4:
                           this.chooseRandomAction();
                           break;
                        case 5:
                           this.chaseTarget();
                           break;
                        case 6:
                           // Moves away from the player. Equal rows or columns send the sprite up
                           // or left.
                           if (GameScreen.instance.player.tileY < this.tileY
                              && this.tryMoveDown(this.fastMove)) {
                              this.moveDown();
                           } else if (GameScreen.instance.player.tileY >= this.tileY
                              && this.tryMoveUp(this.fastMove)) {
                              this.moveUp();
                           } else if (GameScreen.instance.player.tileX < this.tileX
                              && this.tryMoveRight(this.fastMove)) {
                              this.moveRight();
                           } else if (GameScreen.instance.player.tileX >= this.tileX
                              && this.tryMoveLeft(this.fastMove)) {
                              this.moveLeft();
                           }
                           break;
                        case 7:
                           // The lock keeps facing fixed during this first call. The case maps
                           // each facing to the same direction, so this is a forward step.
                           this.animationLocked = true;
                           switch(this.facing) {
                              case 0:
                                 this.moveDown();
                                 break;
                              case 3:
                                 this.moveUp();
                                 break;
                              case 6:
                                 this.moveLeft();
                                 break;
                              case 9:
                                 this.moveRight();
                           }

                           this.animationLocked = false;
                           break;
                        case 8:
                           // Steps backwards while keeping the current facing. The lock is held
                           // until the step completes, when the move method clears it through
                           // lockedPose.
                           this.lockedPose = true;
                           this.animationLocked = true;
                           switch(this.facing) {
                              case 0:
                                 this.moveUp();
                                 break;
                              case 3:
                                 this.moveDown();
                                 break;
                              case 6:
                                 this.moveRight();
                                 break;
                              case 9:
                                 this.moveLeft();
                           }
                           // A refused step starts no move, so the lock is released at once.
                           if (!this.movingUp && !this.movingDown && !this.movingLeft && !this.movingRight) {
                              this.lockedPose = false;
                              this.animationLocked = false;
                           }
                           break;
                        case 9:
                           this.moveTo(step.arg1, step.arg2, false);
                           break;
                        case 10:
                           this.pauseTicks = step.value;
                           break;
                        case 11:
                           this.setFaceUp();
                           break;
                        case 12:
                           this.setFaceDown();
                           break;
                        case 13:
                           this.setFaceLeft();
                           break;
                        case 14:
                           this.setFaceRight();
                           break;
                        case 15:
                           this.speed = step.arg1;
                           break;
                        case 16:
                           this.delay = step.arg1;
                     }

                     // The index advances even when a move was refused, so a blocked step is
                     // skipped rather than retried.
                     ++this.scriptIndex;
                  } else {
                     if (this.loopScript) {
                        this.scriptIndex = 0;
                     }
                  }
               }
         }

         this.tickCounter = 0;
         // When set, the walking frames cycle on every decision tick even while the sprite stands
         // still.
         if (this.repeatScript) {
            this.nextAnimationFrame();
         }
      } else {
         ++this.tickCounter;
      }

   }

   /**
    * frameIndex is shared by all facings. Every table has length 4, so a change of facing
    * mid-cycle stays in range.
    */
   public final void nextAnimationFrame() {
      switch(this.facing) {
         case 0:
            this.setFrame(framesDown[this.frameIndex]);
            if (this.frameIndex < framesDown.length - 1) {
               ++this.frameIndex;
            } else {
               this.frameIndex = 0;
            }
            break;
         case 3:
            this.setFrame(framesUp[this.frameIndex]);
            if (this.frameIndex < framesUp.length - 1) {
               ++this.frameIndex;
            } else {
               this.frameIndex = 0;
            }
            break;
         case 6:
            this.setFrame(framesLeft[this.frameIndex]);
            if (this.frameIndex < framesLeft.length - 1) {
               ++this.frameIndex;
            } else {
               this.frameIndex = 0;
            }
            break;
         case 9:
            this.setFrame(framesRight[this.frameIndex]);
            if (this.frameIndex < framesRight.length - 1) {
               ++this.frameIndex;
            } else {
               this.frameIndex = 0;
            }
      }

   }

   public final void setStandingFrame() {
      switch(this.facing) {
         case 0:
            this.setFrame(1);
            break;
         case 3:
            this.setFrame(4);
            break;
         case 6:
            this.setFrame(7);
            break;
         case 9:
            this.setFrame(10);
      }

   }
}
