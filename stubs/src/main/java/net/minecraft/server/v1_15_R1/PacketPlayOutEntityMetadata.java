// Stand-in for the game server: sends an entity's data to one client.
package net.minecraft.server.v1_15_R1;

public class PacketPlayOutEntityMetadata implements Packet {

    public final int id;
    private final String data;

    public PacketPlayOutEntityMetadata(int id, DataWatcher dataWatcher, boolean all) {
        this.id = id;
        // all is ignored here; in the game server, false sends only changed entries.
        this.data = dataWatcher.toString();
    }

    @Override
    public String toString() { return "metadata #" + id + " " + data; }

}
