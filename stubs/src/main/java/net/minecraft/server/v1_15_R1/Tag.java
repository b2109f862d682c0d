// Stand-in for the game server: a named group of blocks.
package net.minecraft.server.v1_15_R1;

import java.util.function.Predicate;

public class Tag<T> {

    private final Predicate<T> members;

    public Tag(Predicate<T> members) { this.members = members; }

    public boolean isTagged(T t) { return members.test(t); }

}
