// Stand-in for the game server: the numeric NBT tags.
package net.minecraft.server.v1_15_R1;

public abstract class NBTNumber implements NBTBase {

    public abstract Number asNumber();

    public int asInt() { return asNumber().intValue(); }

    public long asLong() { return asNumber().longValue(); }

    public short asShort() { return asNumber().shortValue(); }

    public byte asByte() { return asNumber().byteValue(); }

    public float asFloat() { return asNumber().floatValue(); }

    public double asDouble() { return asNumber().doubleValue(); }

    @Override
    public NBTBase clone() { return this; }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && asNumber().equals(((NBTNumber) other).asNumber());
    }

    @Override
    public int hashCode() { return asNumber().hashCode(); }

    @Override
    public String toString() { return asString(); }

}
