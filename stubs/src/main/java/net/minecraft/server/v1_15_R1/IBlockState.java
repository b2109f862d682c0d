// Stand-in for the game server: a block property with its allowed values, the first being the default.
package net.minecraft.server.v1_15_R1;

import com.google.common.collect.ImmutableList;

public class IBlockState<T extends Comparable<T>> {

    private final String name;
    private final ImmutableList<T> values;

    @SafeVarargs
    public IBlockState(String name, T... values) {
        this.name = name;
        this.values = ImmutableList.copyOf(values);
    }

    public String getName() { return name; }

    public ImmutableList<T> getValues() { return values; }

    @Override
    public String toString() { return name; }

}
