// Stand-in for the game server: the NBT byte array tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagByteArray implements NBTBase {

    private final byte[] value;

    public NBTTagByteArray(byte[] value) { this.value = value; }

    public byte[] getBytes() { return value; }

    @Override
    public byte getTypeId() { return 7; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    /**
     * This gives only the length, e.g. [B;3 bytes], while the game server lists each byte, as
     * [B;1B,2B,3B].
     */
    @Override
    public String asString() { return "[B;" + value.length + " bytes]"; }

    @Override
    public NBTBase clone() { return new NBTTagByteArray(value.clone()); }

    @Override
    public boolean equals(Object other) { return other instanceof NBTTagByteArray && Arrays.equals(value, ((NBTTagByteArray) other).value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() { return asString(); }

}
