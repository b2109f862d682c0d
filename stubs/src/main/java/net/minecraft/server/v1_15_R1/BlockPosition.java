// Stand-in for the game server: a block position; the mutable kind is moved in place.
package net.minecraft.server.v1_15_R1;

public class BlockPosition {

    protected int x;
    protected int y;
    protected int z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPosition(double x, double y, double z) {
        this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    /**
     * Always a new object here; the server's immutable BlockPosition returns itself and only the
     * mutable one copies.
     */
    public BlockPosition immutableCopy() { return new BlockPosition(x, y, z); }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPosition && ((BlockPosition) other).x == x && ((BlockPosition) other).y == y
                && ((BlockPosition) other).z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return x + " " + y + " " + z; }

    public static class MutableBlockPosition extends BlockPosition {

        public MutableBlockPosition(int x, int y, int z) { super(x, y, z); }

        public void o(int x) { this.x = x; }

        public void p(int y) { this.y = y; }

        public void q(int z) { this.z = z; }

    }

}
