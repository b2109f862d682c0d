// Stand-in for the game server: the mirrors of a structure.
package net.minecraft.server.v1_15_R1;

public enum EnumBlockMirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
