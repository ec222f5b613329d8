/*
 * Moves a character sprite through a scripted list of steps and blocks until every step has been
 * drawn. run picks the sprite and runActions walks the Instruction list by opcode. The finishMove
 * helpers keep calling the sprite's move method and rendering until its moving flag clears. The
 * sprite's tile is freed in the map's occupancy grid before the steps and marked again where it
 * ends, and each step is followed by one render and a sleep of the sprite's delay.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs a list of movement steps on the player (id -1) or on the first map object whose id matches
 * targetId.
 */
public final class EventScript extends ScreenEffects
{
  private Vector actions;
  /**
   * -1 selects the player; any other value is matched against map object ids.
   */
  private int targetId;
  /**
   * Passed to every tryMove call.
   */
  private boolean ignoreCollision;

  EventScript(Vector actions, DataInputStream inputStream)
  {
    // Stream order: the int target id, a skipped boolean, then the ignore-collision flag.
    this.type = 9;

    this.actions = actions;
    try {
      this.targetId = inputStream.readInt();
      inputStream.readBoolean();
      this.ignoreCollision = inputStream.readBoolean();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Blocks while the sprite is partway through an upward move, advancing it and rendering on each
   * pass. The other finishMove methods work the same way for their direction.
   */
  private static void finishMoveUp(CharacterSprite sprite)
  {
    while (sprite.movingUp) {
      sprite.moveUp();
      GameScreen.instance.render();
    }
  }

  /**
   * Direction codes here are 0 down, 3 up, 6 left and 9 right; any other value moves nothing.
   * facingLocked is held true across the move and cleared afterwards.
   */
  private void stepInDirection(CharacterSprite sprite, int direction)
  {
    sprite.facingLocked = true;
    switch (direction)
    {
    case 0:
      if (sprite.tryMoveDown(this.ignoreCollision))
        finishMoveDown(sprite);
      break;
    case 3:
      if (sprite.tryMoveUp(this.ignoreCollision))
        finishMoveUp(sprite);
      break;
    case 6:
      if (sprite.tryMoveLeft(this.ignoreCollision))
        finishMoveLeft(sprite);
      break;
    case 9:
      if (sprite.tryMoveRight(this.ignoreCollision))
        finishMoveRight(sprite);
      break;
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
    case 8:
    }

    sprite.facingLocked = false;
  }

  private void runActions(CharacterSprite sprite, Vector steps)
  {
    // The grid is indexed row first, so the start cell is [tileY][tileX]. It stays zero while the
    // steps run and is set again by markOccupied at the final tile.
    sprite.world.occupancy[sprite.tileY][sprite.tileX] = 0;
    for (int i = 0; i < steps.size(); i++) {
      Instruction step = (Instruction)steps.elementAt(i);
      switch (step.opcode)
      {
      case 0:
        if (sprite.tryMoveUp(this.ignoreCollision))
          finishMoveUp(sprite);
        break;
      case 1:
        if (sprite.tryMoveDown(this.ignoreCollision))
          finishMoveDown(sprite);
        break;
      case 2:
        if (sprite.tryMoveLeft(this.ignoreCollision))
          finishMoveLeft(sprite);
        break;
      case 3:
        if (sprite.tryMoveRight(this.ignoreCollision))
          finishMoveRight(sprite);
        break;
      case 4:
        // nextInt() % 10 gives -9 to 9, and only draws of 0, 3, 6 or 9 move the sprite. Others,
        // such as -3 or 4, leave it in place, though the render and delay still follow.
        stepInDirection(sprite, CharacterSprite.random.nextInt() % 10);
        break;
      case 5:
        // Step forward in the current facing
        if (sprite instanceof CharacterSprite) {
          if (GameScreen.instance.player.tileY < sprite.tileY) {
            if (sprite.tryMoveUp(this.ignoreCollision))
              finishMoveUp(sprite);
            break;
          }
          if (GameScreen.instance.player.tileY > sprite.tileY) {
            if (sprite.tryMoveDown(this.ignoreCollision))
              finishMoveDown(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX < sprite.tileX) {
            if (sprite.tryMoveLeft(this.ignoreCollision))
              finishMoveLeft(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX > sprite.tileX && sprite.tryMoveRight(this.ignoreCollision))
            finishMoveRight(sprite);
        }
        break;
      case 6:
        // Step away from the player
        if (sprite instanceof CharacterSprite) {
          if (GameScreen.instance.player.tileY >= sprite.tileY) {
            if (sprite.tryMoveUp(this.ignoreCollision))
              finishMoveUp(sprite);
            break;
          }
          if (GameScreen.instance.player.tileY <= sprite.tileY) {
            if (sprite.tryMoveDown(this.ignoreCollision))
              finishMoveDown(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX >= sprite.tileX) {
            if (sprite.tryMoveLeft(this.ignoreCollision))
              finishMoveLeft(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX <= sprite.tileX && sprite.tryMoveRight(this.ignoreCollision))
            finishMoveRight(sprite);
        }
        break;
      case 7:
        stepInDirection(sprite, sprite.facing);
        break;
      case 8:
      {
        // Step against the current facing
        byte facing = sprite.facing;
        sprite.facingLocked = true;
        // Facing 0 moves up, 3 down, 6 right and 9 left, the reverse of the codes used by
        // stepInDirection.
        switch (facing)
        {
        case 0:
          if (sprite.tryMoveUp(this.ignoreCollision))
            finishMoveUp(sprite);
          break;
        case 3:
          if (sprite.tryMoveDown(this.ignoreCollision))
            finishMoveDown(sprite);
          break;
        case 6:
          if (sprite.tryMoveRight(this.ignoreCollision))
            finishMoveRight(sprite);
          break;
        case 9:
          if (sprite.tryMoveLeft(this.ignoreCollision))
            finishMoveLeft(sprite);
          break;
        }
        sprite.facingLocked = false;
        break;
      }
      case 9:
        // Only the player script (id -1) passes true to moveTo.
        if (this.targetId == -1)
          sprite.moveTo(step.arg1, step.arg2, true);
        else
          sprite.moveTo(step.arg1, step.arg2, false);
        break;
      case 10:
        try {
          // Waits step.value ms. An interruption just ends the wait early.
          Thread.sleep(step.value);
        } catch (Exception ex) {
        }
        break;
      case 11:
        sprite.setFaceUp();
        break;
      case 12:
        sprite.setFaceDown();
        break;
      case 13:
        sprite.setFaceLeft();
        break;
      case 14:
        sprite.setFaceRight();
        break;
      case 15:
        // setSpeed and setDelay both read arg1. The delay set here is the pause used after each
        // later step.
        sprite.setSpeed(step.arg1);
        break;
      case 16:
        sprite.setDelay(step.arg1);
        break;
      }
      // Every step, including facing changes, renders once and then waits the sprite's delay.
      GameScreen.instance.render();
      TitleScreen.sleep(sprite.delay);
    }
    // Marks the tile the steps ended on, restoring the cell cleared before the loop.
    sprite.markOccupied((int)sprite.tileX, (int)sprite.tileY);
  }

  private static void finishMoveDown(CharacterSprite sprite)
  {
    while (sprite.movingDown) {
      sprite.moveDown();
      GameScreen.instance.render();
    }
  }

  private static void finishMoveLeft(CharacterSprite sprite)
  {
    while (sprite.movingLeft) {
      sprite.moveLeft();
      GameScreen.instance.render();
    }
  }

  private static void finishMoveRight(CharacterSprite sprite)
  {
    while (sprite.movingRight) {
      sprite.moveRight();
      GameScreen.instance.render();
    }
  }

  final void run()
  {
    int i = this.targetId;
    Vector actionList = this.actions;
    // The loop condition is true whenever targetId is -1, so the player runs even with no map
    // objects. Otherwise the first object with a matching id ends the search, and nothing runs if
    // its sprite has no imageName or if no object matches.
    for (int j = 0; i == -1 || j < GameScreen.instance.map.entities.size(); j++) {
      if (i == -1) {
        runActions(GameScreen.instance.player, actionList);
        break;
      }
      MapObject obj = (MapObject)GameScreen.instance.map.entities.elementAt(j);
      if (obj.id == i)
      {
        if (obj.sprite.imageName != null)
        {
          runActions(obj.sprite, actionList);
        }
        break;
      }
    }
  }
}
