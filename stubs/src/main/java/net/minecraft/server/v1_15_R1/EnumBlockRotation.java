// Stand-in for the game server: the quarter turns of a structure.
package net.minecraft.server.v1_15_R1;

public enum EnumBlockRotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
