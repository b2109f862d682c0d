// Stand-in for the game server: the NBT long tag.
package net.minecraft.server.v1_15_R1;

public class NBTTagLong extends NBTNumber {

    private NBTTagLong(long value) { super(value, 4); }

    public static NBTTagLong a(long value) { return new NBTTagLong(value); }

}
