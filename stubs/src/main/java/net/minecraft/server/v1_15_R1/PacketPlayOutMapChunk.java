// Stand-in for the game server: sends a chunk to one client.
package net.minecraft.server.v1_15_R1;

public class PacketPlayOutMapChunk implements Packet {

    public final ChunkCoordIntPair pos;

    /**
     * sectionMask is ignored here, while the game server sends only the sections it marks.
     */
    public PacketPlayOutMapChunk(Chunk chunk, int sectionMask) { this.pos = chunk.getPos(); }

    @Override
    public String toString() { return pos.toString(); }

}
