/*
 * Holds the reserved key under which an undo map stores its world entry, apart from the per-chunk
 * block entries.
 */
package net.dalrilio.action.undo;

public class Undo {

    /**
     * The key of the undo entry that records the world and the lighting flag. A chunk key holds chunk X in its
     * low and chunk Z in its high 32 bits, so only chunk (0, -2147483648), far beyond any world border, would
     * pack to Long.MIN_VALUE: no chunk key reaches this one and every chunk key sorts above it.
     */
    public static final long worldKey = Long.MIN_VALUE;

}
