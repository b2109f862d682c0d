// Stand-in for the game server: the 16x16x16 states of a chunk section.
package net.minecraft.server.v1_15_R1;

public class DataPaletteBlock<T> {

    /**
     * Flat array here, not the game's palette.
     */
    private final Object[] values = new Object[4096];

    DataPaletteBlock(T fill) {
        java.util.Arrays.fill(values, fill);
    }

    @SuppressWarnings("unchecked")
    public T a(int x, int y, int z) {
        return (T) values[y << 8 | z << 4 | x];
    }

    void b(int x, int y, int z, T value) {
        values[y << 8 | z << 4 | x] = value;
    }

}
