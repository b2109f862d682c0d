// Stand-in for the game server: the blocks that DalriLio names.
package net.minecraft.server.v1_15_R1;

import org.bukkit.Material;

/**
 * Names only these blocks, where the game's class has a field for every block.
 */
public class Blocks {

    public static final Block AIR = Block.of(Material.AIR);
    public static final Block STRUCTURE_VOID = Block.of(Material.STRUCTURE_VOID);
    public static final Block ZOMBIE_HEAD = Block.of(Material.ZOMBIE_HEAD);
    public static final Block ZOMBIE_WALL_HEAD = Block.of(Material.ZOMBIE_WALL_HEAD);
    public static final Block PLAYER_HEAD = Block.of(Material.PLAYER_HEAD);
    public static final Block PLAYER_WALL_HEAD = Block.of(Material.PLAYER_WALL_HEAD);
    public static final Block CREEPER_HEAD = Block.of(Material.CREEPER_HEAD);
    public static final Block CREEPER_WALL_HEAD = Block.of(Material.CREEPER_WALL_HEAD);
    public static final Block SKELETON_SKULL = Block.of(Material.SKELETON_SKULL);
    public static final Block SKELETON_WALL_SKULL = Block.of(Material.SKELETON_WALL_SKULL);
    public static final Block WITHER_SKELETON_SKULL = Block.of(Material.WITHER_SKELETON_SKULL);
    public static final Block WITHER_SKELETON_WALL_SKULL = Block.of(Material.WITHER_SKELETON_WALL_SKULL);

}
