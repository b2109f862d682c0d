// Stand-in for the game server: the NBT list tag, a live list of tags of one type.
package net.minecraft.server.v1_15_R1;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class NBTTagList extends AbstractList<NBTBase> implements NBTBase {

    private final List<NBTBase> list = new ArrayList<>();

    /**
     * The type of the elements, 0 while the list is empty.
     */
    public byte elementType() {
        return list.isEmpty() ? 0 : list.get(0).getTypeId();
    }

    @Override
    public NBTBase get(int index) { return list.get(index); }

    /**
     * Unlike add, this set does no type check, while the game server's set throws
     * UnsupportedOperationException on a tag of another type.
     */
    @Override
    public NBTBase set(int index, NBTBase tag) { return list.set(index, tag); }

    @Override
    public void add(int index, NBTBase tag) {
        if (!list.isEmpty() && tag.getTypeId() != elementType()) {
            throw new UnsupportedOperationException("Mixed NBT list types");
        }
        list.add(index, tag);
    }

    @Override
    public NBTBase remove(int index) { return list.remove(index); }

    @Override
    public int size() { return list.size(); }

    public NBTTagCompound getCompound(int index) {
        NBTBase tag = index < list.size() ? list.get(index) : null;
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    @Override
    public byte getTypeId() { return 9; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (NBTBase tag : list) {
            tag.write(out);
        }
    }

    @Override
    public String asString() {
        return list.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public NBTTagList clone() {
        NBTTagList copy = new NBTTagList();
        for (NBTBase tag : list) {
            copy.add(tag.clone());
        }
        return copy;
    }

    @Override
    public String toString() { return asString(); }

}
