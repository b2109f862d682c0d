// Stand-in for the game server: the NBT string tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagString implements NBTBase {

    private final String value;

    private NBTTagString(String value) { this.value = value; }

    public static NBTTagString a(String value) { return new NBTTagString(value); }

    @Override
    public byte getTypeId() { return 8; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public String asString() { return value; }

    @Override
    public NBTBase clone() { return this; }

    @Override
    public boolean equals(Object other) { return other instanceof NBTTagString && value.equals(((NBTTagString) other).value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * Always double quotes here; the server picks single quotes for text holding only double
     * quotes.
     */
    @Override
    public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

}
