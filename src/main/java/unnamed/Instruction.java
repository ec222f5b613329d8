/*
 * Decodes one instruction from a binary stream by reading an opcode byte, then only the operands
 * that opcode carries: a four-byte int for 10, two bytes for 9, and one byte for 15 and 16.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Instruction
{
  byte opcode;
  byte arg1;
  byte arg2;
  int value;
   //-------------------------------------------------------------------------
   public Instruction(DataInputStream in) throws IOException
   {
      try
      {
         opcode = in.readByte();
         // Any other opcode reads nothing more and leaves arg1, arg2 and value at zero, so the
         // next byte starts the following instruction.
         switch(opcode)
         {
            case 10:      value = in.readInt();
                          break;
            case 9:       arg1 = in.readByte();
                          arg2 = in.readByte();
                          break;
            case 15:      arg1 = in.readByte();
                          break;
            case 16:      arg1 = in.readByte();
                          break;
         }
      }
      catch(Exception e)
      {
         // A read failure is logged and handed on, so the caller's parse ends there.
         e.printStackTrace();
         throw e;
      }
   }
}
