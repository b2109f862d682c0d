// Stand-in for the game server: marks the blocks that keep a tile entity.
package net.minecraft.server.v1_15_R1;

public interface ITileEntity {
}
