// Stand-in for the game server: 16 block layers of a chunk.
package net.minecraft.server.v1_15_R1;

public class ChunkSection {

    private final DataPaletteBlock<IBlockData> blocks = new DataPaletteBlock<>(Blocks.AIR.getBlockData());

    /**
     * yPos is the section's lowest block y; the stand-in keeps no more than its blocks.
     */
    public ChunkSection(int yPos) {
    }

    public DataPaletteBlock<IBlockData> getBlocks() { return blocks; }

    public IBlockData getType(int x, int y, int z) { return blocks.a(x, y, z); }

    /**
     * lock is ignored here; the game locks the palette when true.
     */
    public IBlockData setType(int x, int y, int z, IBlockData data, boolean lock) {
        IBlockData old = blocks.a(x, y, z);
        blocks.b(x, y, z, data);
        return old;
    }

}
