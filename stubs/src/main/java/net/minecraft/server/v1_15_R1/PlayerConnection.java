// Stand-in for the game server: records and prints the packets sent to a player.
package net.minecraft.server.v1_15_R1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.craftbukkit.v1_15_R1.CraftServer;

public class PlayerConnection {

    private final String name;
    public final List<Packet> sent = Collections.synchronizedList(new ArrayList<>());

    PlayerConnection(String name) { this.name = name; }

    public void sendPacket(Packet packet) {
        // This records and prints the packet, while the game server sends it to the client.
        sent.add(packet);
        CraftServer.print("[packet to " + name + "] " + packet);
    }

}
