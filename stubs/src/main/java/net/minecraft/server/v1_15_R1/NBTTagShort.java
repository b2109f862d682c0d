// Stand-in for the game server: the NBT short tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagShort extends NBTNumber {

    private final short value;

    private NBTTagShort(short value) { this.value = value; }

    public static NBTTagShort a(short value) { return new NBTTagShort(value); }

    @Override
    public Number asNumber() { return value; }

    @Override
    public byte getTypeId() { return 2; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override
    public String asString() { return value + "s"; }

}
