// Stand-in for the game server: the NBT short tag.
package net.minecraft.server.v1_15_R1;

public class NBTTagShort extends NBTNumber {

    private NBTTagShort(short value) { super(value, 2); }

    public static NBTTagShort a(short value) { return new NBTTagShort(value); }

}
