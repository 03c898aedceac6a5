/*
 * Decodes the big-endian animation entry of the archive into one AnimationFrame array per
 * animation and publishes the result in AnimationData.animationFrames, replacing any earlier one.
 */
package net.syretra.game.serflings.assets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;

/**
 * Turns the animation-ressource into AnimationFrames.
 */
public final class AnimationLoader {
    
    public static void loadAnimations(Archive resources) {
        
        List<ArchiveEntry> assets = resources.getEntries();
        
        ByteBuffer bb = ByteBuffer.wrap(
                assets.get(ResourceId.ANIMATIONS.getIndex()).getData()).order(ByteOrder.BIG_ENDIAN);
        // The first int must equal the entry's byte length; a mismatch aborts before anything is
        // published.
        if (bb.capacity() != bb.getInt(0)) {
            throw new RuntimeException("Animation Length does not match");
        }
        
        AnimationFrame[][] frames;
        
        int len = bb.getInt(4);
        // The int at offset 4 is the table length in bytes and also the first start offset; e.g.
        // 40 gives table ints at 4..40 and 9 animations.
        frames = new AnimationFrame[(len / 4) - 1][];
        
        for (int i = 0; i < frames.length; i++) {
            
            int offset = 4 + (i << 2);
            int next = -1;
            
            if (offset + 4 < len + 4) {
                next = offset + 4;
            }
            
            // Animation i spans from the int at 4+4i to the int at 8+4i; frames are 3 bytes each,
            // read from start+4, so a 30-byte span yields 10 frames.
            int start = bb.getInt(offset);
            int end = next != -1 ? bb.getInt(next) : (bb.capacity() - 4);
            
            frames[i] = new AnimationFrame[(int) ((end - start) / 3f)];
            
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = new AnimationFrame();
                // The color index is read unsigned (0..255), while both offsets stay signed bytes
                // (-128..127).
                frames[i][j].colorIndex = (bb.get(start + 4 + j * 3) & 0xFF);
                frames[i][j].offsetX = bb.get(start + 4 + j * 3 + 1);
                frames[i][j].offsetY = bb.get(start + 4 + j * 3 + 2);
            }
            
        }
        
        AnimationData.animationFrames = frames;
        
    }
    
}
