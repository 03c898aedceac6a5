package net.syretra.game.serflings.freegame;

import java.util.Arrays;

import net.syretra.game.serflings.Mixer2;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;

/**
 * Fills the map tables from seed. Each generate() call overwrites every entry of sizes, xOffsets,
 * yOffsets, flags, lows and highs.
 */
public final class CodeTable
{
   // ---------------------------------------------------------------------------
   //
   // Public data
   //
   // ---------------------------------------------------------------------------  

   // 3 x 32-bits
   public int seed[] = new int[3];

   // The seed under the name SerflingsGame uses
   public int values[] = seed;

   // Map sizes
   public int sizes[] = new int[4];

   // Map x-offsets
   public int xOffsets[] = new int[4];

   // Map y-offsets
   public int yOffsets[] = new int[4];

   // Flags
   public int flags[] = new int[4];

   // Lows
   public int lows[] = new int[2];

   // Highs
   public int highs[] = new int[2];

   // ---------------------------------------------------------------------------
   //
   // Public methods
   //
   // ---------------------------------------------------------------------------  

   public final void generate()
   {
      // Mask a copy of the seed
      int seedField[] = Arrays.copyOf(seed, seed.length);
      // These masks apply only to the copy, so the public seed array is never changed here.
      seedField[0] ^= 0x5A5A;
      seedField[1] ^= 0xA5A5;
      seedField[2] ^= 0xC3C3;

      // Slots run from 3 down to 0, and each takes four mix() results in the order size, x, y,
      // flags. The call order decides which result lands in which field.
      for(int i1 = 3; i1 >= 0; i1--)
      {
         // Generate the map size
         int i2 = (BitOps.rotateRight((Mixer2.mix(seedField) * 10), 16, 
            BitWidth.DWORD.getBits()) & 255) + 1;

         // The range is 1..256 (the masked byte 0..255 plus one). Only the check at the end can
         // set a size to 0.
         sizes[i1] = i2;
         
         // x-offset
         int i3 = BitOps.rotateRight((Mixer2.mix(seedField) * 41), 16, 
            BitWidth.DWORD.getBits()) & 255;
         
         // Offsets, flags, lows and highs all stay in 0..255 because of the & 255 mask.
         xOffsets[i1] = i3;
         
         // y-offset
         i3 = BitOps.rotateRight((Mixer2.mix(seedField) * 41), 16, 
            BitWidth.DWORD.getBits()) & 255;
      
         yOffsets[i1] = i3;

         // flags
         i3 = BitOps.rotateRight((Mixer2.mix(seedField) * 41), 16,
                 BitWidth.DWORD.getBits()) & 255;
         
         flags[i1] = i3;

      }

      // Generate Lows and Highs
      for(int i1 = 1; i1 >= 0; i1--)
      {
         // Lows
         int i2 = BitOps.rotateRight((Mixer2.mix(seedField) * 41), 
            16, 32) & 255;
         
         lows[i1] = i2;

         // Highs
         i2 = BitOps.rotateRight((Mixer2.mix(seedField) * 41), 
            16, 32) & 255;
         
         highs[i1] = i2;
      }

      // Low three bits zero: clear the last two sizes
      int i3 = Mixer2.mix(seedField) & 7;
      // If the low three bits are zero, both sizes[2] and sizes[3] become 0. Otherwise a further
      // mix() may still clear only sizes[3].
      if(i3 == 0)
      {
         sizes[2] = 0;
         sizes[3] = 0;
      }
      else
      {
         // Low two bits zero: clear the last size
         i3 = Mixer2.mix(seedField) & 3;
         
         if(i3 == 0)
         {
            sizes[3] = 0;
         }
      }
   }
}
