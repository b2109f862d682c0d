// Stand-in for the game server: the NBT float tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagFloat extends NBTNumber {

    private final float value;

    private NBTTagFloat(float value) { this.value = value; }

    public static NBTTagFloat a(float value) { return new NBTTagFloat(value); }

    @Override
    public Number asNumber() { return value; }

    @Override
    public byte getTypeId() { return 5; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override
    public String asString() { return value + "f"; }

}
