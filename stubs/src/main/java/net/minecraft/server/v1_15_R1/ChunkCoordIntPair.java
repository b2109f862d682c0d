// Stand-in for the game server: chunk coordinates.
package net.minecraft.server.v1_15_R1;

public class ChunkCoordIntPair {

    public final int x;
    public final int z;

    public ChunkCoordIntPair(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * x in the low 32 bits, z in the high 32 bits.
     */
    public static long pair(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /**
     * The game prints "[x, z]" instead.
     */
    @Override
    public String toString() { return "chunk " + x + " " + z; }

}
