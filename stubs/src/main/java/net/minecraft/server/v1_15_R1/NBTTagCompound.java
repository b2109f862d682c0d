// Stand-in for the game server: the NBT compound tag.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NBTTagCompound implements NBTBase {

    private final Map<String, NBTBase> map = new LinkedHashMap<>();

    public Set<String> getKeys() { return map.keySet(); }

    public boolean hasKey(String key) { return map.containsKey(key); }

    public NBTBase get(String key) { return map.get(key); }

    public NBTBase set(String key, NBTBase tag) { return map.put(key, tag); }

    public void remove(String key) { map.remove(key); }

    public void setString(String key, String value) { set(key, NBTTagString.a(value)); }

    public void setInt(String key, int value) { set(key, NBTTagInt.a(value)); }

    private NBTNumber number(String key) {
        NBTBase tag = map.get(key);
        return tag instanceof NBTNumber ? (NBTNumber) tag : NBTTagByte.a((byte) 0);
    }

    public byte getByte(String key) { return number(key).asByte(); }

    public short getShort(String key) { return number(key).asShort(); }

    public int getInt(String key) { return number(key).asInt(); }

    public String getString(String key) {
        NBTBase tag = map.get(key);
        return tag instanceof NBTTagString ? tag.asString() : "";
    }

    public byte[] getByteArray(String key) {
        NBTBase tag = map.get(key);
        return tag instanceof NBTTagByteArray ? ((NBTTagByteArray) tag).getBytes() : new byte[0];
    }

    public int[] getIntArray(String key) {
        NBTBase tag = map.get(key);
        return tag instanceof NBTTagIntArray ? ((NBTTagIntArray) tag).getInts() : new int[0];
    }

    public NBTTagCompound getCompound(String key) {
        NBTBase tag = map.get(key);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    /**
     * The stored list itself when it holds tags of the given type (or is empty), else a new empty list.
     */
    public NBTTagList getList(String key, int type) {
        NBTBase tag = map.get(key);
        if (tag instanceof NBTTagList && (((NBTTagList) tag).isEmpty() || ((NBTTagList) tag).elementType() == type)) {
            return (NBTTagList) tag;
        }
        return new NBTTagList();
    }

    @Override
    public byte getTypeId() { return 10; }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> entry : map.entrySet()) {
            out.writeByte(entry.getValue().getTypeId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public String asString() {
        // Keys are never quoted here, while the game server quotes a key with characters outside
        // letters, digits, dot, underscore, plus and minus.
        return map.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public NBTTagCompound clone() {
        NBTTagCompound copy = new NBTTagCompound();
        map.forEach((key, tag) -> copy.set(key, tag.clone()));
        return copy;
    }

    @Override
    public boolean equals(Object other) { return other instanceof NBTTagCompound && map.equals(((NBTTagCompound) other).map); }

    @Override
    public int hashCode() { return map.hashCode(); }

    @Override
    public String toString() { return asString(); }

}
