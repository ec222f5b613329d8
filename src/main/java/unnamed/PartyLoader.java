package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import org.pelbelix.MIDletBridge;

public final class PartyLoader {

   /**
    * Reads "/text/Party/<leader>" into a Vector of [member table, first string, second string].
    * Any failure, including a missing resource, returns null rather than a partial Vector.
    */
   public final Vector readPartyHeader(int leader) {
      Vector result = new Vector();

      try {
         DataInputStream in =
            new DataInputStream(
               MIDletBridge.getResourceAsStream(this.getClass(), new StringBuffer().append("/text/Party/").append(leader).toString()));
         // The count is a signed byte, so at most 127. A negative count makes the array size
         // negative, which throws and the whole result becomes null.
         byte size = in.readByte();
         // Slot 0 holds the count and each member takes three ints after it. For example, size 2
         // gives length 7, with member 1 at indices 4..6.
         int[] members = new int[size * 3 + 1];
         members[0] = size;

         for(int i = 0; i < size; ++i) {
            members[i * 3 + 1] = in.readInt();
            members[i * 3 + 2] = in.readInt();
            members[i * 3 + 3] = in.readInt();
         }

         result.addElement(members);
         // The two strings follow the member table in this order, so swapping these reads would
         // mix them up.
         result.addElement(in.readUTF());
         result.addElement(in.readUTF());
         in.close();
      } catch (Exception error) {
         error.printStackTrace();
         result = null;
      }

      return result;
   }

   /**
    * Reads "/text/Party/<leader>e". Records carry no field tags apart from the listener id, so
    * every read below must match the file layout exactly.
    */
   public final Vector loadPartyEvents(int leader) {
      Vector events = new Vector();

      try {
         DataInputStream in =
            new DataInputStream(
               MIDletBridge.getResourceAsStream(
                  this.getClass(), new StringBuffer().append("/text/Party/").append(leader).append("e").toString()));
         // This only ever sets the flag; nothing here clears it.
         if (in.readBoolean()) {
            BattleScreen.instance.escapeBlocked = true;
         }

         // Each slot is an int, and the two booleans follow only when that int is positive. Slots
         // at or beyond monsterCount still consume their booleans, which keeps the stream aligned.
         int heroSlots = in.readInt();

         int conditionCount;
         int i;
         for(conditionCount = 0; conditionCount < heroSlots; ++conditionCount) {
            if (in.readInt() > 0) {
               if (in.readBoolean() && conditionCount < BattleScreen.instance.monsterCount) {
                  BattleScreen.instance.monsters[conditionCount].animation.visible = false;
               }

               if (in.readBoolean() && conditionCount < BattleScreen.instance.monsterCount) {
                  BattleScreen.instance.monsters[conditionCount].immortal = true;
               }
            }
         }

         // The loop variable is reused here to hold the number of conditions.
         conditionCount = in.readInt();

         for(i = 0; i < conditionCount; ++i) {
            Condition condition =
               new Condition(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
            // With zero listeners, condition.conditions is not created here.
            int listeners = in.readInt();

            for(int j = 0; j < listeners; ++j) {
               byte id = in.readByte();
               StageController test = new StageController(id);
               // The id byte decides which fields follow. Ids with no case, and 14, read nothing
               // more, so the next byte is taken as the next listener's id.
               switch (id) {
                  case 1:
                     test.text = in.readUTF();
                     break;
                  case 2:
                     test.musicMuted = in.readBoolean();
                     // The sound name is stored only when music is not muted.
                     if (!test.musicMuted) {
                        test.soundName = in.readUTF();
                     }

                     test.fadeOut = in.readBoolean();
                     test.fadeIn = in.readBoolean();
                     break;
                  case 3:
                     test.label = in.readUTF();
                     break;
                  case 4:
                     test.forward = in.readBoolean();
                     test.status = in.readByte();
                     test.stepSize = in.readInt();
                     test.targetType = in.readInt();
                     break;
                  case 5:
                     test.forward = in.readBoolean();
                     test.spacing = in.readInt();
                     test.applyToAll = in.readBoolean();
                     // The target type is present only when the action does not apply to all.
                     if (!test.applyToAll) {
                        test.targetType = in.readInt();
                     }
                     break;
                  case 6:
                     test.forward = in.readBoolean();
                     test.stepSize = in.readInt();
                     test.applyToAll = in.readBoolean();
                     if (!test.applyToAll) {
                        test.targetType = in.readInt();
                     }

                     test.allowNegative = in.readBoolean();
                     break;
                  case 7:
                     test.forward = in.readBoolean();
                     test.stepSize = in.readInt();
                     test.applyToAll = in.readBoolean();
                     if (!test.applyToAll) {
                        test.targetType = in.readInt();
                     }
                     break;
                  case 8:
                     test.selectedIndex = in.readInt();
                     test.nextState = in.readInt();
                     break;
                  case 10:
                     test.forward = in.readBoolean();
                     test.stepSize = in.readInt();
                     test.applyToAll = in.readBoolean();
                     if (!test.applyToAll) {
                        test.selectedIndex = in.readInt();
                     }
                     break;
                  case 11:
                     test.forward = in.readBoolean();
                     test.stepSize = in.readInt();
                     test.applyToAll = in.readBoolean();
                     if (!test.applyToAll) {
                        test.selectedIndex = in.readInt();
                     }
                     break;
                  case 12:
                     test.forward = in.readBoolean();
                     // The caption and target type are present only when this flag is true.
                     if (in.readBoolean()) {
                        test.caption = in.readUTF();
                        test.targetType = in.readInt();
                     }
                     break;
                  case 13:
                     test.forward = in.readBoolean();
                     test.status = in.readByte();
                     test.stepSize = in.readInt();
                     test.selectedIndex = in.readInt();
                     break;
                  case 14:
                  default:
                     break;
                  case 15:
                     test.selectedIndex = in.readInt();
                     break;
                  case 16:
                     test.forward = in.readBoolean();
                     test.spacing = in.readInt();
                     test.selectedIndex = in.readInt();
                     break;
                  case 17:
                     test.applyToAll = in.readBoolean();
                     if (!test.applyToAll) {
                        test.targetType = in.readInt();
                     }
                     break;
                  case 18:
                     test.applyToAll = in.readBoolean();
                     if (!test.applyToAll) {
                        test.selectedIndex = in.readInt();
                     }
                     break;
                  case 19:
                     test.targetType = in.readInt();
                     test.counter = in.readInt();
                     break;
                  case 20:
                     test.spriteX = in.readInt();
                     test.spriteY = in.readInt();
                     test.frameCount = in.readInt();
                     test.posX = in.readInt();
                     // Stored y is shifted by the global offset at load time, not at draw time.
                     test.posY = in.readInt() + GameConstants.baseOffset;
                     // Like the party size, a negative count here throws and discards the entire
                     // event list.
                     byte size = in.readByte();
                     test.frameSequence = new int[size];

                     for(int k = 0; k < size; ++k) {
                        test.frameSequence[k] = in.readInt();
                     }

                     test.frameDelay = in.readLong();
                     test.spriteName = in.readUTF();
                     test.holdLastFrame = in.readBoolean();
                     break;
                  case 21:
                     test.shakeDelay = in.readLong();
                     test.shakeCount = in.readInt();
                     test.shakeStep = in.readInt();
                     break;
                  case 22:
                     // 1: selected index follows, 0: target type follows, -1: neither
                     if (in.readBoolean()) {
                        test.targetMode = 1;
                        test.selectedIndex = in.readInt();
                     } else if (in.readBoolean()) {
                        test.targetMode = 0;
                        test.targetType = in.readInt();
                     } else {
                        test.targetMode = -1;
                     }

                     test.actionType = in.readByte();
                     // Only mode 1 carries an extra value; every other mode goes straight to the
                     // trailing int and boolean.
                     switch (test.actionType) {
                        case 1:
                           test.actionCode = in.readInt();
                           break;
                        default:
                           break;
                     }

                     test.targetIndex = in.readInt();
                     test.directRun = in.readBoolean();
                     break;
               }

               if (condition.conditions == null) {
                  condition.conditions = new Vector();
               }

               condition.conditions.addElement(test);
            }

            events.addElement(condition);
         }

         in.close();
      } catch (Exception error) {
         error.printStackTrace();
         events = null;
      }

      return events;
   }
}
