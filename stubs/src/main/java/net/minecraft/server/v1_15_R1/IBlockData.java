// Stand-in for the game server: one block state; every distinct state is one shared instance.
package net.minecraft.server.v1_15_R1;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class IBlockData {

    private final Block block;
    private final ImmutableMap<IBlockState<?>, Comparable<?>> stateMap;

    IBlockData(Block block, ImmutableMap<IBlockState<?>, Comparable<?>> stateMap) {
        this.block = block;
        this.stateMap = stateMap;
    }

    public Block getBlock() { return block; }

    public ImmutableMap<IBlockState<?>, Comparable<?>> getStateMap() { return stateMap; }

    public Comparable<?> get(IBlockState<?> key) { return stateMap.get(key); }

    public IBlockData set(IBlockState<?> key, Comparable<?> value) {
        if (!stateMap.containsKey(key) || !key.getValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set " + key + " to " + value + " on " + block);
        }
        Map<IBlockState<?>, Comparable<?>> values = new LinkedHashMap<>(stateMap);
        values.put(key, value);
        return block.intern(ImmutableMap.copyOf(values));
    }

    /**
     * The same state with the named property set; IllegalArgumentException for an unknown property or value.
     */
    public IBlockData set(String name, String value) {
        for (IBlockState<?> key : stateMap.keySet()) {
            if (key.getName().equals(name)) {
                return set(key, value);
            }
        }
        throw new IllegalArgumentException(block + " has no property " + name);
    }

    @Override
    public String toString() {
        return block + (stateMap.isEmpty() ? "" : stateMap.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }

}
