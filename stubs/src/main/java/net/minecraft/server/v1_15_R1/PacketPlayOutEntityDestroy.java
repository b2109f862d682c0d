// Stand-in for the game server: removes entities from one client.
package net.minecraft.server.v1_15_R1;

import java.util.Arrays;

public class PacketPlayOutEntityDestroy implements Packet {

    public final int[] ids;

    public PacketPlayOutEntityDestroy(int... ids) { this.ids = ids; }

    @Override
    public String toString() { return "destroy " + Arrays.toString(ids); }

}
