// Stand-in for the game server: the NBT float tag.
package net.minecraft.server.v1_15_R1;

public class NBTTagFloat extends NBTNumber {

    private NBTTagFloat(float value) { super(value, 5); }

    public static NBTTagFloat a(float value) { return new NBTTagFloat(value); }

}
