/*
 * Unit tests of the version comparison and the value-sorted entry copy, which need no running
 * server.
 */
package net.dalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import org.junit.Test;

public class FunctionsTest {

    @Test
    public void newVersionComparesPartsAsNumbers() {
        assertTrue(Functions.newVersion("1.14", "1.15"));
        assertFalse(Functions.newVersion("17.0", "1.8"));
        // Numeric parts make 10 beat 9, where a string comparison would rank "1.10" below "1.9".
        assertTrue(Functions.newVersion("1.9", "1.10"));
        assertFalse(Functions.newVersion("1.15", "1.15"));
        assertTrue(Functions.newVersion("1.0", "1.0.1"));
        // The third part reads as 292 against the missing part's 0, so "1.8" is the older one and
        // the result is false.
        assertFalse(Functions.newVersion("1.8.0292", "1.8"));
    }

    @Test
    public void entriesSortedByValuesKeepsEqualValuesAndRemoves() {
        Map<Long, Integer> chunks = new HashMap<>();
        chunks.put(3L, 1);
        chunks.put(1L, 1);
        chunks.put(2L, 0);
        SortedSet<Map.Entry<Long, Integer>> sorted = Functions.entriesSortedByValues(chunks);
        // The equal values 1 fall back to key order, so 1=1 precedes 3=1 and neither is lost.
        assertEquals("[2=0, 1=1, 3=1]", sorted.toString());
        Iterator<Map.Entry<Long, Integer>> iterator = sorted.iterator();
        iterator.next();
        iterator.remove();
        assertEquals("[1=1, 3=1]", sorted.toString());
        assertEquals(3, chunks.size());
    }

}
