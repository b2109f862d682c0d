// Stand-in for the game server: a packet to a player's client.
package net.minecraft.server.v1_15_R1;

public interface Packet {
}
