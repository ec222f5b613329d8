/*
 * Reads a party's battle data from two binary resources named after the leader number under
 * /text/Party/, in DataInputStream's big-endian and modified UTF-8 formats. readPartyHeader
 * returns a Vector holding an int array of member triples and then two strings. loadPartyEvents
 * reads the companion resource with an "e" suffix. It writes the escape flag and per-monster flags
 * straight into BattleScreen.instance, so that screen and its monsters must exist first. It then
 * decodes Conditions, each holding StageController events whose fields depend on their id byte.
 * Both methods return null after any exception, and flags already written to the battle screen
 * stay.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import org.pelbelix.MIDletBridge;

public final class PartyLoader {

   public final Vector readPartyHeader(int leader) {
      Vector result = new Vector();

      try {
         DataInputStream in =
            new DataInputStream(
               MIDletBridge.getResourceAsStream(this.getClass(), new StringBuffer().append("/text/Party/").append(leader).toString()));
         // The count is a signed byte, so a stored value above 127 reads as negative; the
         // allocation then throws and the method returns null.
         byte size = in.readByte();
         // Layout is [count, a0, b0, c0, a1, ...]: two members give length 7, with the second
         // member's ints at 4, 5 and 6.
         int[] members = new int[size * 3 + 1];
         members[0] = size;

         for(int i = 0; i < size; ++i) {
            members[i * 3 + 1] = in.readInt();
            members[i * 3 + 2] = in.readInt();
            members[i * 3 + 3] = in.readInt();
         }

         result.addElement(members);
         result.addElement(in.readUTF());
         result.addElement(in.readUTF());
         in.close();
      } catch (Exception error) {
         error.printStackTrace();
         result = null;
      }

      return result;
   }

   public final Vector loadPartyEvents(int leader) {
      Vector events = new Vector();

      try {
         DataInputStream in =
            new DataInputStream(
               MIDletBridge.getResourceAsStream(
                  this.getClass(), new StringBuffer().append("/text/Party/").append(leader).append("e").toString()));
         // Only true sets the flag; false leaves any earlier value in place.
         if (in.readBoolean()) {
            BattleScreen.instance.escapeBlocked = true;
         }

         // Each slot is an int, followed by two booleans (hide, then immortal) only when that int
         // is positive.
         int monsterSlots = in.readInt();

         int conditionCount;
         int i;
         for(conditionCount = 0; conditionCount < monsterSlots; ++conditionCount) {
            if (in.readInt() > 0) {
               // Flags for slots past monsterCount are still read, which keeps the stream aligned.
               if (in.readBoolean() && conditionCount < BattleScreen.instance.monsterCount) {
                  BattleScreen.instance.monsters[conditionCount].animation.visible = false;
               }

               if (in.readBoolean() && conditionCount < BattleScreen.instance.monsterCount) {
                  BattleScreen.instance.monsters[conditionCount].immortal = true;
               }
            }
         }

         // The loop variable is reused to hold the number of conditions.
         conditionCount = in.readInt();

         for(i = 0; i < conditionCount; ++i) {
            // Java evaluates arguments left to right, so the five ints are taken in file order.
            Condition condition =
               new Condition(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
            // With zero listeners, condition.events is not created here.
            int listeners = in.readInt();

            for(int j = 0; j < listeners; ++j) {
               // Every event starts with an id byte, and the bytes after it depend on that id. Ids
               // with no case of their own, 9 and 14 among them, read nothing more, so the file
               // must match this layout exactly or every later read shifts.
               byte id = in.readByte();
               StageController event = new StageController(id);
               switch (id) {
                  case 1:
                     event.text = in.readUTF();
                     break;
                  case 2:
                     // A muted record carries no sound name.
                     event.musicMuted = in.readBoolean();
                     if (!event.musicMuted) {
                        event.soundName = in.readUTF();
                     }

                     event.fadeOut = in.readBoolean();
                     event.fadeIn = in.readBoolean();
                     break;
                  case 3:
                     event.backgroundName = in.readUTF();
                     break;
                  case 4:
                     event.add = in.readBoolean();
                     // The stat index is a single byte, unlike the int fields around it.
                     event.statIndex = in.readByte();
                     event.amount = in.readInt();
                     event.heroId = in.readInt();
                     break;
                  case 5:
                     event.add = in.readBoolean();
                     event.stateId = in.readInt();
                     event.applyToAll = in.readBoolean();
                     // The hero id is present only when the action does not apply to all.
                     if (!event.applyToAll) {
                        event.heroId = in.readInt();
                     }
                     break;
                  case 6:
                     event.add = in.readBoolean();
                     event.amount = in.readInt();
                     event.applyToAll = in.readBoolean();
                     if (!event.applyToAll) {
                        event.heroId = in.readInt();
                     }

                     event.canKill = in.readBoolean();
                     break;
                  case 7:
                     event.add = in.readBoolean();
                     event.amount = in.readInt();
                     event.applyToAll = in.readBoolean();
                     if (!event.applyToAll) {
                        event.heroId = in.readInt();
                     }
                     break;
                  case 8:
                     // The monster index and the new monster id are two ints, in that order.
                     event.monsterIndex = in.readInt();
                     event.newMonsterId = in.readInt();
                     break;
                  case 10:
                     event.add = in.readBoolean();
                     event.amount = in.readInt();
                     event.applyToAll = in.readBoolean();
                     if (!event.applyToAll) {
                        event.monsterIndex = in.readInt();
                     }
                     break;
                  case 11:
                     event.add = in.readBoolean();
                     event.amount = in.readInt();
                     event.applyToAll = in.readBoolean();
                     if (!event.applyToAll) {
                        event.monsterIndex = in.readInt();
                     }
                     break;
                  case 12:
                     event.add = in.readBoolean();
                     // The skill id and hero id are present only when this flag is true.
                     if (in.readBoolean()) {
                        event.skillId = in.readUTF();
                        event.heroId = in.readInt();
                     }
                     break;
                  case 13:
                     event.add = in.readBoolean();
                     event.statIndex = in.readByte();
                     event.amount = in.readInt();
                     event.monsterIndex = in.readInt();
                     break;
                  case 14:
                  default:
                     break;
                  case 15:
                     event.monsterIndex = in.readInt();
                     break;
                  case 16:
                     event.add = in.readBoolean();
                     event.stateId = in.readInt();
                     event.monsterIndex = in.readInt();
                     break;
                  case 17:
                     event.applyToAll = in.readBoolean();
                     if (!event.applyToAll) {
                        event.heroId = in.readInt();
                     }
                     break;
                  case 18:
                     event.applyToAll = in.readBoolean();
                     if (!event.applyToAll) {
                        event.monsterIndex = in.readInt();
                     }
                     break;
                  case 19:
                     event.heroId = in.readInt();
                     event.newHeroId = in.readInt();
                     break;
                  case 20:
                     event.spriteX = in.readInt();
                     event.spriteY = in.readInt();
                     event.frameCount = in.readInt();
                     event.posX = in.readInt();
                     // The y position is shifted by the same baseOffset used for the message
                     // positions.
                     event.posY = in.readInt() + GameConstants.baseOffset;
                     // The sequence length is a single byte, followed by that many ints, then a
                     // long frame delay, a UTF sprite name and a boolean.
                     byte size = in.readByte();
                     event.frameSequence = new int[size];

                     for(int k = 0; k < size; ++k) {
                        event.frameSequence[k] = in.readInt();
                     }

                     event.frameDelay = in.readLong();
                     event.spriteName = in.readUTF();
                     event.holdLastFrame = in.readBoolean();
                     break;
                  case 21:
                     // A long delay, then two ints.
                     event.shakeDelay = in.readLong();
                     event.shakeCount = in.readInt();
                     event.shakeStep = in.readInt();
                     break;
                  case 22:
                     // 1: monster index follows, 0: hero id follows, -1: neither
                     if (in.readBoolean()) {
                        event.actorSide = 1;
                        event.monsterIndex = in.readInt();
                     } else if (in.readBoolean()) {
                        event.actorSide = 0;
                        event.heroId = in.readInt();
                     } else {
                        event.actorSide = -1;
                     }

                     event.actionType = in.readByte();
                     // Only action type 1 carries a skill id; every other type goes straight to
                     // the trailing int and boolean.
                     switch (event.actionType) {
                        case 1:
                           event.actionSkillId = in.readInt();
                           break;
                        default:
                           break;
                     }

                     // Every record, whatever its action type, ends with this int and a boolean.
                     event.targetIndex = in.readInt();
                     event.directRun = in.readBoolean();
                     break;
               }

               if (condition.events == null) {
                  condition.events = new Vector();
               }

               condition.events.addElement(event);
            }

            // Conditions keep file order.
            events.addElement(condition);
         }

         in.close();
      } catch (Exception error) {
         error.printStackTrace();
         // Null replaces the partly built list.
         events = null;
      }

      return events;
   }
}
