// Stand-in for the game server: the NBT double tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagDouble extends NBTNumber {

    private final double value;

    private NBTTagDouble(double value) { this.value = value; }

    public static NBTTagDouble a(double value) { return new NBTTagDouble(value); }

    @Override
    public Number asNumber() { return value; }

    @Override
    public byte getTypeId() { return 6; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override
    public String asString() { return value + "d"; }

}
