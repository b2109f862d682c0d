// Stand-in for the game server: the NBT long tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagLong extends NBTNumber {

    private final long value;

    private NBTTagLong(long value) { this.value = value; }

    public static NBTTagLong a(long value) { return new NBTTagLong(value); }

    @Override
    public Number asNumber() { return value; }

    @Override
    public byte getTypeId() { return 4; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override
    public String asString() { return value + "L"; }

}
