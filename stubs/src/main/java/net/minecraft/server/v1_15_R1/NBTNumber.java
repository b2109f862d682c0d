// Stand-in for the game server: the numeric NBT tags, written and read in the real binary format.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTNumber implements NBTBase {

    // The text suffix of each type id, from byte (1) to double (6).
    private static final String SUFFIXES = " bs Lfd";

    private final Number value;
    private final byte type;

    NBTNumber(Number value, int type) {
        this.value = value;
        this.type = (byte) type;
    }

    public int asInt() { return value.intValue(); }

    public long asLong() { return value.longValue(); }

    public short asShort() { return value.shortValue(); }

    public byte asByte() { return value.byteValue(); }

    public float asFloat() { return value.floatValue(); }

    public double asDouble() { return value.doubleValue(); }

    @Override
    public byte getTypeId() { return type; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (type) {
            case 1: out.writeByte(asByte()); break;
            case 2: out.writeShort(asShort()); break;
            case 3: out.writeInt(asInt()); break;
            case 4: out.writeLong(asLong()); break;
            case 5: out.writeFloat(asFloat()); break;
            default: out.writeDouble(asDouble());
        }
    }

    @Override
    public String asString() { return value + SUFFIXES.substring(type, type + 1).trim(); }

    @Override
    public NBTBase clone() { return this; }

    @Override
    public boolean equals(Object other) { return other instanceof NBTNumber && ((NBTNumber) other).type == type && value.equals(((NBTNumber) other).value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return asString(); }

}
