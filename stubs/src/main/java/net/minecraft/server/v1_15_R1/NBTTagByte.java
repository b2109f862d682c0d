// Stand-in for the game server: the NBT byte tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagByte extends NBTNumber {

    private final byte value;

    private NBTTagByte(byte value) { this.value = value; }

    public static NBTTagByte a(byte value) { return new NBTTagByte(value); }

    @Override
    public Number asNumber() { return value; }

    @Override
    public byte getTypeId() { return 1; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override
    public String asString() { return value + "b"; }

}
