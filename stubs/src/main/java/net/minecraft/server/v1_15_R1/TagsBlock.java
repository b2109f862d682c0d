// Stand-in for the game server: the block tags that DalriLio reads.
package net.minecraft.server.v1_15_R1;

public class TagsBlock {

    public static final Tag<Block> SIGNS = new Tag<>(block -> block.getMaterial().name().endsWith("_SIGN"));
    public static final Tag<Block> BANNERS = new Tag<>(block -> block.getMaterial().name().endsWith("_BANNER"));

}
