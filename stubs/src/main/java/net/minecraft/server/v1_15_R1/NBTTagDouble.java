// Stand-in for the game server: the NBT double tag.
package net.minecraft.server.v1_15_R1;

public class NBTTagDouble extends NBTNumber {

    private NBTTagDouble(double value) { super(value, 6); }

    public static NBTTagDouble a(double value) { return new NBTTagDouble(value); }

}
