// Stand-in for the game server: its presence marks the v1_15_R1 internals.
package net.minecraft.server.v1_15_R1;

public class MinecraftServer {
}
