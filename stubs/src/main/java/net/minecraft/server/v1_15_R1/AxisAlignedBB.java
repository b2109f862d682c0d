// Stand-in for the game server: a box between two block positions.
package net.minecraft.server.v1_15_R1;

public class AxisAlignedBB {

    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public AxisAlignedBB(BlockPosition a, BlockPosition b) {
        minX = Math.min(a.getX(), b.getX());
        minY = Math.min(a.getY(), b.getY());
        minZ = Math.min(a.getZ(), b.getZ());
        maxX = Math.max(a.getX(), b.getX());
        maxY = Math.max(a.getY(), b.getY());
        maxZ = Math.max(a.getZ(), b.getZ());
    }

    /**
     * Inclusive at the maxima here; the game's test excludes them.
     */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

}
