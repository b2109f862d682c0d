// Stand-in for the game server: the NBT int tag.
package net.minecraft.server.v1_15_R1;

public class NBTTagInt extends NBTNumber {

    private NBTTagInt(int value) { super(value, 3); }

    public static NBTTagInt a(int value) { return new NBTTagInt(value); }

}
