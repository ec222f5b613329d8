package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs a list of movement steps on the player (tag -1) or on the first map object whose id matches
 * the tag.
 */
public final class EventScript extends ScreenEffects
{
  private Vector actions;
  private int targetTag;
  private boolean invert;

  EventScript(Vector actions, DataInputStream inputStream)
  {
    // Stream order: the int tag, a skipped boolean, then the invert flag.
    this.type = 9;

    this.actions = actions;
    try {
      this.targetTag = inputStream.readInt();
      inputStream.readBoolean();
      this.invert = inputStream.readBoolean();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Blocks, rendering each step, until the upward move completes.
   */
  private static void runLoopA(CharacterSprite sprite)
  {
    while (sprite.movingUp) {
      sprite.moveUp();
      GameScreen.instance.render();
    }
  }

  private void dispatchCondition(CharacterSprite sprite, int condition)
  {
    // Direction codes: 0 is down, 3 is up, 6 is left, 9 is right. Any other code moves nothing but
    // still sets and clears the animation lock.
    boolean flip = this.invert;
    sprite.animationLocked = true;
    switch (condition)
    {
    case 0:
      if (sprite.tryMoveDown(flip))
        runLoopB(sprite);
      break;
    case 3:
      if (sprite.tryMoveUp(flip))
        runLoopA(sprite);
      break;
    case 6:
      if (sprite.tryMoveLeft(flip))
        runLoopC(sprite);
      break;
    case 9:
      if (sprite.tryMoveRight(flip))
        runLoopD(sprite);
      break;
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
    case 8:
    }

    sprite.animationLocked = false;
  }

  private void runActions(CharacterSprite sprite, Vector steps)
  {
    boolean flip = this.invert;
    // The start tile is freed so the sprite does not block itself. The tile it ends on is marked
    // occupied after the last step.
    sprite.world.occupancy[sprite.tileY][sprite.tileX] = 0;
    for (int i = 0; i < steps.size(); i++) {
      Instruction step = (Instruction)steps.elementAt(i);
      switch (step.opcode)
      {
      case 0:
        if (sprite.tryMoveUp(flip))
          runLoopA(sprite);
        break;
      case 1:
        if (sprite.tryMoveDown(flip))
          runLoopB(sprite);
        break;
      case 2:
        if (sprite.tryMoveLeft(flip))
          runLoopC(sprite);
        break;
      case 3:
        if (sprite.tryMoveRight(flip))
          runLoopD(sprite);
        break;
      case 4:
        // nextInt() % 10 ranges from -9 to 9. Only 0, 3, 6 and 9 move, so most picks leave the
        // sprite in place.
        dispatchCondition(sprite, CharacterSprite.random.nextInt() % 10);
        break;
      case 5:
        // Step toward the player
        if (sprite instanceof CharacterSprite) {
          // The vertical gap is closed before the horizontal one, one tile per step.
          if (GameScreen.instance.player.tileY < sprite.tileY) {
            if (sprite.tryMoveUp(flip))
              runLoopA(sprite);
            break;
          }
          if (GameScreen.instance.player.tileY > sprite.tileY) {
            if (sprite.tryMoveDown(flip))
              runLoopB(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX < sprite.tileX) {
            if (sprite.tryMoveLeft(flip))
              runLoopC(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX > sprite.tileX && sprite.tryMoveRight(flip))
            runLoopD(sprite);
        }
        break;
      case 6:
        // Step away from the player
        if (sprite instanceof CharacterSprite) {
          if (GameScreen.instance.player.tileY >= sprite.tileY) {
            if (sprite.tryMoveUp(flip))
              runLoopA(sprite);
            break;
          }
          if (GameScreen.instance.player.tileY <= sprite.tileY) {
            if (sprite.tryMoveDown(flip))
              runLoopB(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX >= sprite.tileX) {
            if (sprite.tryMoveLeft(flip))
              runLoopC(sprite);
            break;
          }
          if (GameScreen.instance.player.tileX <= sprite.tileX && sprite.tryMoveRight(flip))
            runLoopD(sprite);
        }
        break;
      case 7:
        dispatchCondition(sprite, sprite.facing);
        break;
      case 8:
      {
        // Step against the current facing
        byte facing = sprite.facing;
        // Each facing moves the opposite way: down faces move up, left faces move right.
        boolean reverseFlip = this.invert;
        sprite.animationLocked = true;
        switch (facing)
        {
        case 0:
          if (sprite.tryMoveUp(reverseFlip))
            runLoopA(sprite);
          break;
        case 3:
          if (sprite.tryMoveDown(reverseFlip))
            runLoopB(sprite);
          break;
        case 6:
          if (sprite.tryMoveRight(reverseFlip))
            runLoopD(sprite);
          break;
        case 9:
          if (sprite.tryMoveLeft(reverseFlip))
            runLoopC(sprite);
          break;
        }
        sprite.animationLocked = false;
        break;
      }
      case 9:
        // Only the player script (tag -1) passes true to moveTo.
        if (this.targetTag == -1)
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
    sprite.markOccupied((int)sprite.tileX, (int)sprite.tileY);
  }

  private static void runLoopB(CharacterSprite sprite)
  {
    while (sprite.movingDown) {
      sprite.moveDown();
      GameScreen.instance.render();
    }
  }

  private static void runLoopC(CharacterSprite sprite)
  {
    while (sprite.movingLeft) {
      sprite.moveLeft();
      GameScreen.instance.render();
    }
  }

  private static void runLoopD(CharacterSprite sprite)
  {
    while (sprite.movingRight) {
      sprite.moveRight();
      GameScreen.instance.render();
    }
  }

  final void run()
  {
    int i = this.targetTag;
    Vector actionList = this.actions;
    for (int j = 0; i == -1 || j < GameScreen.instance.map.entities.size(); j++) {
      if (i == -1) {
        runActions(GameScreen.instance.player, actionList);
        break;
      }
      MapObject obj = (MapObject)GameScreen.instance.map.entities.elementAt(j);
      if (obj.id == i)
      {
        // Only the first object with the matching id is used. If it has no image, nothing runs.
        if (obj.layer.imageName != null)
        {
          runActions(obj.layer, actionList);
        }
        break;
      }
    }
  }
}
