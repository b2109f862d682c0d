// Stand-in for the game server: the NBT int tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagInt extends NBTNumber {

    private final int value;

    private NBTTagInt(int value) { this.value = value; }

    public static NBTTagInt a(int value) { return new NBTTagInt(value); }

    @Override
    public Number asNumber() { return value; }

    @Override
    public byte getTypeId() { return 3; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override
    public String asString() { return value + ""; }

}
