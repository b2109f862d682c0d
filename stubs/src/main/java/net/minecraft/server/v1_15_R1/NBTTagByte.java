// Stand-in for the game server: the NBT byte tag.
package net.minecraft.server.v1_15_R1;

public class NBTTagByte extends NBTNumber {

    private NBTTagByte(byte value) { super(value, 1); }

    public static NBTTagByte a(byte value) { return new NBTTagByte(value); }

}
