/*
 * Checks which chunk keys Action.initiateLists puts into its chunk list for a selection given as
 * x1 y1 z1 x2 y2 z2. Each key is decoded as chunk x in the low 32 bits and chunk z in the high
 * bits, then sorted as text so that map order does not matter.
 */
package net.dalrilio.action;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;

public class ActionTest {

    private static String chunks(int... selection) {
        HashMap<Long, Integer> chunkList = new HashMap<>();
        // Only the chunk list is read here; the other two maps are filled and then dropped.
        Action.initiateLists(null, selection, chunkList, new HashMap<>(), new HashMap<>());
        TreeSet<String> chunks = new TreeSet<>();
        for (long key : chunkList.keySet()) {
            // The cast to int keeps the low half (x); the signed shift brings down z with its
            // sign.
            chunks.add((int) key + "," + (int) (key >> 32));
        }
        return chunks.toString();
    }

    @Test
    public void chunkKeysCoverTheSelectionAtNegativeCoordinates() {
        // Blocks -18 to -14 lie in chunks -2 (-32 to -17) and -1 (-16 to -1); z -3 to 0 lies in
        // chunks -1 and 0. The strings sort as text, so "-1,…" comes before "-2,…".
        assertEquals("[-1,-1, -1,0, -2,-1, -2,0]", chunks(-18, 4, -3, -14, 6, 0));
        // The scan steps 16 blocks and is clamped to the far end, so 10..20 reaches chunk 1.
        assertEquals("[0,0, 0,1, 1,0, 1,1]", chunks(10, 0, 10, 20, 0, 20));
        // -16 and -1 both lie in chunk -1, so the whole column is one chunk.
        assertEquals("[-1,-1]", chunks(-16, 0, -16, -1, 255, -1));
    }

}
