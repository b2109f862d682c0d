// Stand-in for the game server: one Block per block material, with its properties and interned states.
package net.minecraft.server.v1_15_R1;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public class Block {

    private static final Map<Material, Block> BLOCKS = new EnumMap<>(Material.class);

    private static final IBlockState<String> FACING = new IBlockState<>("facing", "north", "south", "west", "east");
    private static final IBlockState<String> FACING6 = new IBlockState<>("facing", "north", "east", "south", "west", "up", "down");
    private static final IBlockState<String> HOPPER_FACING = new IBlockState<>("facing", "down", "north", "south", "west", "east");
    private static final IBlockState<String> HALF = new IBlockState<>("half", "bottom", "top");
    private static final IBlockState<String> SHAPE = new IBlockState<>("shape", "straight", "inner_left", "inner_right", "outer_left", "outer_right");
    private static final IBlockState<String> SLAB_TYPE = new IBlockState<>("type", "bottom", "top", "double");
    private static final IBlockState<String> CHEST_TYPE = new IBlockState<>("type", "single", "left", "right");
    private static final IBlockState<String> PART = new IBlockState<>("part", "foot", "head");
    private static final IBlockState<String> DOOR_HALF = new IBlockState<>("half", "lower", "upper");
    private static final IBlockState<String> HINGE = new IBlockState<>("hinge", "left", "right");
    private static final IBlockState<String> AXIS = new IBlockState<>("axis", "y", "x", "z");
    private static final IBlockState<String> ROTATION = new IBlockState<>("rotation",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15");
    private static final IBlockState<String> ENABLED = new IBlockState<>("enabled", "true", "false");
    private static final Map<String, IBlockState<String>> FLAGS = new HashMap<>();

    private final Material material;
    private final List<IBlockState<String>> states;
    private final Map<ImmutableMap<IBlockState<?>, Comparable<?>>, IBlockData> interned = new HashMap<>();
    private final IBlockData blockData;

    Block(Material material, List<IBlockState<String>> states) {
        this.material = material;
        states.sort(Comparator.comparing(IBlockState::getName));
        this.states = states;
        Map<IBlockState<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        states.forEach(state -> defaults.put(state, state.getValues().get(0)));
        this.blockData = intern(ImmutableMap.copyOf(defaults));
    }

    public static synchronized Block of(Material material) {
        return BLOCKS.computeIfAbsent(material, Block::create);
    }

    private static IBlockState<String> flag(String name) {
        return FLAGS.computeIfAbsent(name, key -> new IBlockState<>(key, "false", "true"));
    }

    /**
     * Blocks outside these branches get no properties here, though many carry some in the game,
     * such as leaves, crops and redstone wire. Some listed ones also lack states the game gives
     * them, such as powered on buttons, levers and observers, delay and locked on repeaters, and
     * extended on pistons.
     */
    private static Block create(Material material) {
        String n = material.name();
        List<IBlockState<String>> s = new ArrayList<>();
        if (n.endsWith("_STAIRS")) {
            add(s, FACING, HALF, SHAPE, flag("waterlogged"));
        } else if (n.endsWith("_SLAB")) {
            add(s, SLAB_TYPE, flag("waterlogged"));
        } else if (n.endsWith("_BED")) {
            add(s, FACING, flag("occupied"), PART);
        } else if (n.endsWith("_TRAPDOOR")) {
            add(s, FACING, HALF, flag("open"), flag("powered"), flag("waterlogged"));
        } else if (n.endsWith("_DOOR")) {
            add(s, FACING, DOOR_HALF, HINGE, flag("open"), flag("powered"));
        } else if (n.endsWith("_FENCE_GATE")) {
            add(s, FACING, flag("in_wall"), flag("open"), flag("powered"));
        } else if (n.endsWith("_FENCE") || n.endsWith("_PANE") || n.equals("IRON_BARS")) {
            add(s, flag("east"), flag("north"), flag("south"), flag("west"), flag("waterlogged"));
        } else if (n.equals("VINE")) {
            add(s, flag("east"), flag("north"), flag("south"), flag("up"), flag("west"));
        } else if (n.endsWith("_WALL_SIGN")) {
            add(s, FACING, flag("waterlogged"));
        } else if (n.endsWith("_SIGN")) {
            add(s, ROTATION, flag("waterlogged"));
        } else if (n.matches(".*_WALL_(BANNER|HEAD|SKULL)|WALL_TORCH|LADDER|.*_GLAZED_TERRACOTTA|CARVED_PUMPKIN"
                + "|JACK_O_LANTERN|.*_BUTTON|LEVER|TRIPWIRE_HOOK|REPEATER|COMPARATOR|ANVIL|COCOA|END_PORTAL_FRAME")) {
            add(s, FACING);
        } else if (n.matches(".*_(BANNER|SKULL)|.*(?<!PISTON)_HEAD")) {
            add(s, ROTATION);
        } else if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) {
            add(s, FACING, CHEST_TYPE, flag("waterlogged"));
        } else if (n.equals("ENDER_CHEST")) {
            add(s, FACING, flag("waterlogged"));
        } else if (n.equals("FURNACE")) {
            add(s, FACING, flag("lit"));
        } else if (n.equals("DISPENSER") || n.equals("DROPPER")) {
            add(s, FACING6, flag("triggered"));
        } else if (n.matches("OBSERVER|PISTON|STICKY_PISTON|END_ROD|.*SHULKER_BOX|.*COMMAND_BLOCK")) {
            add(s, FACING6);
        } else if (n.equals("HOPPER")) {
            add(s, ENABLED, HOPPER_FACING);
        } else if (n.matches(".*_(LOG|PILLAR)|HAY_BLOCK|BONE_BLOCK")) {
            add(s, AXIS);
        }
        // Some blocks that keep a tile entity in the game, such as barrels, smokers, blast
        // furnaces, lecterns, bells and campfires, are plain Blocks here.
        boolean tile = n.matches(".*(_SIGN|_BANNER|(?<!PISTON)_HEAD|_SKULL|_BED|CHEST|SHULKER_BOX)|FURNACE|DISPENSER|DROPPER"
                + "|HOPPER|SPAWNER|BREWING_STAND|ENCHANTING_TABLE|BEACON|JUKEBOX|.*COMMAND_BLOCK|STRUCTURE_BLOCK"
                + "|DAYLIGHT_DETECTOR|COMPARATOR|END_GATEWAY|END_PORTAL|MOVING_PISTON");
        return tile ? new BlockTileEntity(material, s) : new Block(material, s);
    }

    @SafeVarargs
    private static void add(List<IBlockState<String>> list, IBlockState<String>... states) {
        for (IBlockState<String> state : states) {
            list.add(state);
        }
    }

    public Material getMaterial() { return material; }

    public List<IBlockState<String>> getStates() { return states; }

    public IBlockData getBlockData() { return blockData; }

    public boolean isTileEntity() { return this instanceof ITileEntity; }

    /**
     * Full, opaque cubes: blocks without properties, less the see-through and partial ones.
     */
    public boolean isOccluding() {
        // Decided here from the name and from having no properties; the game goes by each block's
        // material and shape.
        return states.isEmpty() && !material.name().matches(".*(AIR|GLASS|LEAVES|ICE|BARRIER|WATER|LAVA|TORCH|FIRE"
                + "|SAPLING|BUSH|COBWEB|MUSHROOM|DANDELION|POPPY|RAIL|WIRE|PLATE|SNOW|CACTUS|CANE|PORTAL|CAKE|STEM"
                + "|LILY_PAD|WART|CAULDRON|BREWING_STAND|FLOWER_POT|CARROTS|POTATOES|BEETROOTS|WHEAT|SUNFLOWER|CARPET"
                + "|DRAGON_EGG|SPAWNER|BEACON|CHORUS|STRUCTURE_VOID|MOVING_PISTON|ENCHANTING_TABLE|DAYLIGHT|FARMLAND"
                + "|GRASS_PATH|END_GATEWAY|SLIME|GLOWSTONE|SEA_LANTERN|GRASS)");
    }

    synchronized IBlockData intern(ImmutableMap<IBlockState<?>, Comparable<?>> values) {
        return interned.computeIfAbsent(values, key -> new IBlockData(this, key));
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + material.name().toLowerCase(Locale.ROOT) + "}";
    }

}
