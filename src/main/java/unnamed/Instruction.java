package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One script instruction read from a stream, with any operands following the opcode byte.
 */
public final class Instruction
{
  byte opcode;
  byte arg1;
  byte arg2;
  int value;
   //-------------------------------------------------------------------------
   public Instruction(DataInputStream asm) throws IOException
   {
      try
      {
         opcode = asm.readByte();
         // Only opcodes 9, 10, 15 and 16 read operands; any other opcode consumes just one byte.
         switch(opcode)
         {
            case 10:      value = asm.readInt();
                          break;
            case 9:       arg1 = asm.readByte();
                          arg2 = asm.readByte();
                          break;
            case 15:      arg1 = asm.readByte();
                          break;
            case 16:      arg1 = asm.readByte();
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
