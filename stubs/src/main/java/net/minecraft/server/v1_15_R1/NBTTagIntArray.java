// Stand-in for the game server: the NBT int array tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The server's class is a list of int tags; this stub gives the ints only through getInts.
 */
public class NBTTagIntArray implements NBTBase {

    private final int[] value;

    public NBTTagIntArray(int[] value) { this.value = value; }

    public int[] getInts() { return value; }

    @Override
    public byte getTypeId() { return 11; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int i : value) {
            out.writeInt(i);
        }
    }

    @Override
    public String asString() { return "[I;" + Arrays.toString(value).replaceAll("[\\[\\] ]", "") + "]"; }

    @Override
    public NBTBase clone() { return new NBTTagIntArray(value.clone()); }

    @Override
    public boolean equals(Object other) { return other instanceof NBTTagIntArray && Arrays.equals(value, ((NBTTagIntArray) other).value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() { return asString(); }

}
