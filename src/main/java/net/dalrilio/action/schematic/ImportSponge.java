/*
 * Copies block regions between the world and NBT files, both through the server's own structure
 * type and through hand-written readers and writers. normalizeEdges and getDimensions turn two
 * corners into a min/max pair and inclusive sizes, which createSingleStructure uses before
 * capturing a region. saveStructure walks a cube around a point and builds the palette, blocks and
 * entities lists of a structure compound itself. insertSingleStructure reads a Sponge-style
 * schematic (Version 2), decodes its varint block ids, places each block at a rotated offset from
 * a start location, turns facing data through rotateBlockData and the rotateBlockFace helpers,
 * restores block entity data, and then spawns the stored entities at matching rotated positions.
 * All methods are static and keep no state between calls.
 */
package net.dalrilio.action.schematic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.server.v1_15_R1.AxisAlignedBB;
import net.minecraft.server.v1_15_R1.Block;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.Blocks;
import net.minecraft.server.v1_15_R1.ChunkCoordIntPair;
import net.minecraft.server.v1_15_R1.DefinedStructure;
import net.minecraft.server.v1_15_R1.DefinedStructureInfo;
import net.minecraft.server.v1_15_R1.DefinedStructureManager;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.EnumBlockMirror;
import net.minecraft.server.v1_15_R1.EnumBlockRotation;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.NBTBase;
import net.minecraft.server.v1_15_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NBTTagDouble;
import net.minecraft.server.v1_15_R1.NBTTagFloat;
import net.minecraft.server.v1_15_R1.NBTTagInt;
import net.minecraft.server.v1_15_R1.NBTTagList;
import net.minecraft.server.v1_15_R1.TileEntity;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftMagicNumbers;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class ImportSponge {

    /**
     * Group 1 captures the shortest run of characters between "text":" and the next "}, so
     * {"text":"abc"} gives abc.
     */
    private static Pattern codePattern = Pattern.compile("\"text\":\"(.*?)\"\\}");

    /**
     * Any exception while opening or reading the file is printed and turned into a null return, so
     * callers must check for null before using the result.
     */
    public static DefinedStructure loadSingleStructure(File file) {

        try {
            DefinedStructure structure = new DefinedStructure();
            structure.b(NBTCompressedStreamTools.a(new FileInputStream(file)));
            return structure;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    //invoke private manager method which reads nbt structure data & converts it
    public static DefinedStructure loadLegacySingleStructure(File source, World world) throws FileNotFoundException, IOException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // The method is looked up by its declared name and its single InputStream parameter;
        // getDeclaredMethod also finds non-public methods, and it throws NoSuchMethodException
        // when the server class has no such signature.
        Method parseAndConvert = DefinedStructureManager.class.getDeclaredMethod("a", InputStream.class);
        // Without this, invoke would throw IllegalAccessException on the private method.
        parseAndConvert.setAccessible(true);
        // The object returned by the world handle's c() is the receiver and must be a
        // DefinedStructureManager, or invoke throws IllegalArgumentException; anything the target
        // itself throws arrives wrapped in InvocationTargetException and goes to the caller, as do
        // all the other declared exceptions.
        DefinedStructure structure = (DefinedStructure) parseAndConvert.invoke(((CraftWorld) world).getHandle().c(), new FileInputStream(source));

        return structure;

    }

    //regular rotate 90
    private static BlockFace rotateBlockFace90(BlockFace blockFace) {
        // Turns a horizontal face one quarter clockwise as seen on a compass (NORTH to EAST to
        // SOUTH to WEST to NORTH); UP, DOWN and the diagonal faces reach default and come back
        // unchanged.
        switch (blockFace) {
            case NORTH:
                return BlockFace.EAST;
            case EAST:
                return BlockFace.SOUTH;
            case SOUTH:
                return BlockFace.WEST;
            case WEST:
                return BlockFace.NORTH;
            default:
                return blockFace;
        }
    }

    //regular rotate 180
    private static BlockFace rotateBlockFace180(BlockFace blockFace) {
        // Swaps each horizontal face with its opposite, so calling it twice gives back the input;
        // other faces come back unchanged.
        switch (blockFace) {
            case NORTH:
                return BlockFace.SOUTH;
            case EAST:
                return BlockFace.WEST;
            case SOUTH:
                return BlockFace.NORTH;
            case WEST:
                return BlockFace.EAST;
            default:
                return blockFace;
        }
    }

    //regular rotate 270
    private static BlockFace rotateBlockFace270(BlockFace blockFace) {
        // The inverse of rotateBlockFace90: for every face f,
        // rotateBlockFace270(rotateBlockFace90(f)) is f again.
        switch (blockFace) {
            case NORTH:
                return BlockFace.WEST;
            case EAST:
                return BlockFace.NORTH;
            case SOUTH:
                return BlockFace.EAST;
            case WEST:
                return BlockFace.SOUTH;
            default:
                return blockFace;
        }
    }

    /**
     * Changes the given BlockData in place and returns nothing, so the caller must call it before
     * the data is set on a block. Data that implements both interfaces takes only the Directional
     * branch, and NONE leaves every face as it was.
     */
    private static void rotateBlockData(BlockData blockData, EnumBlockRotation rotate){
        if (blockData instanceof Directional) { //example minecraft:oak_stairs[facing=north, half=top]
            Directional directional = (Directional) blockData;
            BlockFace facing = directional.getFacing();
            switch(rotate){
                case CLOCKWISE_90:
                    facing = rotateBlockFace90(facing);
                    break;
                case CLOCKWISE_180:
                    facing = rotateBlockFace180(facing);
                    break;
                case COUNTERCLOCKWISE_90:
                    facing = rotateBlockFace270(facing);
                    break;
                case NONE:
                default:
                    break;
            }
            // For NONE the facing is set back to its own value, which leaves the data unchanged.
            directional.setFacing(facing);
        } else if (blockData instanceof MultipleFacing) { //example minecraft:vine[east=true,north=true] minecraft:oak_fence[east=true,north=true,south=true]
            MultipleFacing multipleFacing = (MultipleFacing) blockData;
            // getFaces holds the faces currently set to true, so faces that are false are neither
            // cleared nor rotated.
            Set<BlockFace> faces = multipleFacing.getFaces();
            // All faces are cleared before the rotated ones are set, so a face set for one side is
            // not cleared again when its own old side comes up.
            for(BlockFace face : faces){
                multipleFacing.setFace(face, false);
            }
            for(BlockFace face : faces){
                switch(rotate){
                    case CLOCKWISE_90:
                        face = rotateBlockFace90(face);
                        break;
                    case CLOCKWISE_180:
                        face = rotateBlockFace180(face);
                        break;
                    case COUNTERCLOCKWISE_90:
                        face = rotateBlockFace270(face);
                        break;
                    case NONE:
                    default:
                        break;
                }
                // Example: a vine with east and north under CLOCKWISE_90 ends up with south and
                // east set.
                multipleFacing.setFace(face, true);
            }
        }

    }

    /**
     * Each size gets +1 because both corner blocks belong to the area, so x from 10 to 12 gives 3.
     * The corners must already be in min/max order as normalizeEdges returns them; with
     * corners[0].x at 12 and corners[1].x at 10 the result would be -1.
     */
    public static int[] getDimensions(Location[] corners){
        if (corners.length != 2) { //Check if area setup is valid
            throw new IllegalArgumentException("An area needs to be set up by exactly 2 opposite edges!");
        }
        return new int[]{
                corners[1].getBlockX() - corners[0].getBlockX() + 1,
                corners[1].getBlockY() - corners[0].getBlockY() + 1,
                corners[1].getBlockZ() - corners[0].getBlockZ() + 1,
        };
    }

    /**
     * Sorts each axis on its own, so the first location holds the minimum of all three and the
     * second the maximum. Example: start (5, 70, -3) and end (2, 64, 4) give (2, 64, -3) and (5,
     * 70, 4). On a tie the start value is used for both ends.
     */
    public static Location[] normalizeEdges(Location startBlock, Location endBlock) {
        int xMin, xMax, yMin, yMax, zMin, zMax;

        /*
         * Iterate from lower to highest x
         * Iterate from lower to highest y
         * Iterate from lower to highest z
         */

        if (startBlock.getBlockX() <= endBlock.getBlockX()) {
            xMin = startBlock.getBlockX();
            xMax = endBlock.getBlockX();
        } else {
            xMin = endBlock.getBlockX();
            xMax = startBlock.getBlockX();
        }

        if (startBlock.getBlockY() <= endBlock.getBlockY()) {
            yMin = startBlock.getBlockY();
            yMax = endBlock.getBlockY();
        } else {
            yMin = endBlock.getBlockY();
            yMax = startBlock.getBlockY();
        }

        if (startBlock.getBlockZ() <= endBlock.getBlockZ()) {
            zMin = startBlock.getBlockZ();
            zMax = endBlock.getBlockZ();
        } else {
            zMin = endBlock.getBlockZ();
            zMax = startBlock.getBlockZ();
        }

        // Both locations use startBlock's world and are built from block coordinates, so any
        // fractional part of the inputs is dropped.
        return new Location[]{
                new Location(startBlock.getWorld(), xMin, yMin, zMin),
                new Location(startBlock.getWorld(), xMax, yMax, zMax)
        };

    }

    /**
     * An array of any length other than 2 is rejected before it is read, and the corners may be
     * given in any order.
     */
    public static DefinedStructure createSingleStructure(Location[] corners, String author) {
        if (corners.length != 2) { //Check if area setup is valid
            throw new IllegalArgumentException("An area needs to be set up by exactly 2 opposite edges!");
        }

        // Only the local parameter is reassigned to the normalized pair, so the caller's array
        // keeps its order; the capture origin below is the min corner and every size is at least
        // 1.
        corners = normalizeEdges(corners[0], corners[1]);

        WorldServer world = ((CraftWorld) corners[0].getWorld()).getHandle();
        int[] dimensions = getDimensions(corners);
        if (dimensions[0] > 32 || dimensions[1] > 32 || dimensions[2] > 32) {
        }

        // The second BlockPosition passed below is built from the size array, not from the far
        // corner.
        DefinedStructure structure = new DefinedStructure();
        //standard select, but rather than using air, uses structure_void blocks
        structure.a(world,
                new BlockPosition(corners[0].getBlockX(), corners[0].getBlockY(), corners[0].getBlockZ()),
                new BlockPosition(dimensions[0], dimensions[1], dimensions[2]),
                true, Blocks.STRUCTURE_VOID);
        //set author
        structure.a(author);

        // The structure is only built in memory; saveSingleStructure is one way to write it to
        // disk.
        return structure;
    }

    /**
     * Captures a cube reaching 20 blocks from the location on each side (41 blocks per horizontal
     * edge), with y clipped to 0..255, and writes the compound to "custom2.nbt" in the working
     * directory, replacing any file of that name. Example: at y 10, yMin becomes 0 and yMax 30, so
     * the height is 31. Any exception is printed and not passed on.
     */
    public static void saveStructure(Location location) {

        try {
            WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
            // The server's data version is stored with the compound so the file records which data
            // format it was written in.
            int dataVersion = ((CraftMagicNumbers) CraftMagicNumbers.INSTANCE).getDataVersion();

            int radius = 20;

            int sourceX = location.getBlockX();
            int sourceY = location.getBlockY();
            int sourceZ = location.getBlockZ();

            int xMin = sourceX - radius;
            int xMax = sourceX + radius;
            int zMin = sourceZ - radius;
            int zMax = sourceZ + radius;
            int yMin = sourceY - radius;
            int yMax = sourceY + radius;
            if (yMin < 0) {
                yMin = 0;
            }
            if (yMax > 255) {
                yMax = 255;
            }

            // paletteItem is the next unused palette index, and paletteMap finds an index by
            // compound, so two blocks with the same name and properties share one palette entry
            // only because NBTTagCompound compares by content.
            int paletteItem = 0;
            HashMap<NBTTagCompound, Integer> paletteMap = new HashMap<>();

            NBTTagList blockList = new NBTTagList();
            NBTTagList paletteList = new NBTTagList();
            NBTTagList entityList = new NBTTagList();

            // Loops run x, then z, then y, and each stored pos is relative to the min corner, so
            // the first block gets [0, 0, 0].
            for (int x = xMin; x <= xMax; x += 1) {
                for (int z = zMin; z <= zMax; z += 1) {
                    for (int y = yMin; y <= yMax; y += 1) {

                        BlockPosition blockPosition = new BlockPosition(x, y, z); //find the block data

                        IBlockData blockData = world.getType(blockPosition); //get block data from block position

                        Block block = blockData.getBlock();

                        // Structure void blocks get no entry at all, so their positions are simply
                        // missing from the blocks list.
                        if(block == Blocks.STRUCTURE_VOID){
                            continue; //skip
                        }

                        NBTTagCompound blockCompound = new NBTTagCompound();
                        NBTTagList position = new NBTTagList(); //int pos
                        position.add(NBTTagInt.a(x - xMin));
                        position.add(NBTTagInt.a(y - yMin));
                        position.add(NBTTagInt.a(z - zMin));
                        blockCompound.set("pos", position);

                        int state = 0;

                        // The block's text is taken to be Block{namespace:id} and the state's text
                        // to begin with that same text, followed by an optional [key=value,...]
                        // part. Example: Block{minecraft:oak_stairs}[facing=north,half=top] leaves
                        // [facing=north,half=top] as states and minecraft:oak_stairs as the name.
                        String formattedType = blockData.getBlock().toString();
                        String blockStates = blockData.toString();
                        blockStates = blockStates.replace(formattedType, ""); //remove material from blockdata
                        formattedType = formattedType.substring((formattedType.indexOf("{") + 1), formattedType.length() - 1); //remove brackets from palette blockdata
                        NBTTagCompound paletteCompound = new NBTTagCompound();
                        paletteCompound.setString("Name", formattedType); //material
                        if (blockStates.length() > 0) { //has blockstate data, such as slab type, oriantation etc.
                            blockStates = blockStates.replace("[", "");
                            blockStates = blockStates.replace("]", "");

                            NBTTagCompound stateData = new NBTTagCompound();
                            // Entries without "=" are skipped, so facing=north,half=top gives
                            // Properties {facing: north, half: top}; the key and the value are
                            // split at the first and second "=" parts.
                            String[] states = (blockStates + ",").split(",");
                            for (String state2 : states) {
                                if (state2.contains("=")) {
                                    String[] stateSplit = state2.split("=");
                                    stateData.setString(stateSplit[0], stateSplit[1]);
                                }
                            }
                            paletteCompound.set("Properties", stateData);
                        }

                        // A compound seen for the first time gets the next index, and later equal
                        // compounds reuse it; stone, dirt, stone give states 0, 1, 0.
                        if (!paletteMap.containsKey(paletteCompound)) {
                            paletteList.add(paletteCompound);
                            paletteMap.put(paletteCompound, paletteItem);
                            state = paletteItem;
                            paletteItem = paletteItem + 1;
                        } else {
                            state = paletteMap.get(paletteCompound); //state id
                        }
                        blockCompound.setInt("state", state);

                        // Only blocks whose type has a tile entity are checked, and the saved
                        // compound goes under "nbt" only when the world really holds a tile entity
                        // at that spot.
                        if (block.isTileEntity()) { //check if this is a tileentity, if so, store nbt data as well
                            TileEntity tileEntity = world.getTileEntity(blockPosition);
                            if (tileEntity != null) {
                                NBTTagCompound entityTag = new NBTTagCompound();
                                //get nbt tag
                                tileEntity.save(entityTag);
                                blockCompound.set("nbt", entityTag);
                            }
                        }

                        blockList.add(blockCompound);
                    }
                }
            }

            // The search box is built from the min and max corners; passing null as the first
            // argument excludes no entity.
            List<Entity> entities = world.getEntities((Entity) null, new AxisAlignedBB(new BlockPosition(xMin, yMin, zMin), new BlockPosition(xMax, yMax, zMax)));

            for (Entity entity : entities) {
                NBTTagCompound entityCompound = new NBTTagCompound();
                CraftEntity craftEntity = entity.getBukkitEntity();
                //only living entities, players are filtered out
                if (craftEntity instanceof LivingEntity && !(craftEntity instanceof Player)) {
                    Location entityLocation = craftEntity.getLocation();
                    NBTTagCompound entityNBT = new NBTTagCompound();
                    entity.save(entityNBT);
                    // The id is taken from the entity type's registry name so the stored compound
                    // names its own type.
                    entityNBT.setString("id", EntityTypes.getName(entity.getEntityType()).toString());
                    
                    entityCompound.set("nbt", entityNBT);

                    NBTTagList pos = new NBTTagList();
                    // pos keeps fractions while blockPos uses whole block coordinates: an entity
                    // at x 105.7 with xMin 85 gets pos 20.7 and blockPos 20.
                    pos.add(NBTTagDouble.a(entityLocation.getX() - xMin));
                    pos.add(NBTTagDouble.a(entityLocation.getY() - yMin));
                    pos.add(NBTTagDouble.a(entityLocation.getZ() - zMin));
                    entityCompound.set("pos", pos);

                    NBTTagList blockPos = new NBTTagList();
                    blockPos.add(NBTTagInt.a(entityLocation.getBlockX() - xMin));
                    blockPos.add(NBTTagInt.a(entityLocation.getBlockY() - yMin));
                    blockPos.add(NBTTagInt.a(entityLocation.getBlockZ() - zMin));
                    entityCompound.set("blockPos", blockPos);

                    entityList.add(entityCompound);
                }
            }

            // The top-level compound holds DataVersion, the inclusive size, blocks, palette and
            // entities.
            NBTTagCompound tagCompound = new NBTTagCompound();
            tagCompound.setInt("DataVersion", dataVersion);

            NBTTagList sizeList = new NBTTagList();
            sizeList.add(NBTTagInt.a(xMax - xMin + 1));
            sizeList.add(NBTTagInt.a(yMax - yMin + 1));
            sizeList.add(NBTTagInt.a(zMax - zMin + 1));
            tagCompound.set("size", sizeList);
            // The sizes are read back from the list only for the console line.
            int sizeX = ((NBTTagInt) sizeList.get(0)).asInt();
            int sizeY = ((NBTTagInt) sizeList.get(1)).asInt();
            int sizeZ = ((NBTTagInt) sizeList.get(2)).asInt();
            System.out.println("size x: " + sizeX + ", size y: " + sizeY + ", size z: " + sizeZ);

            tagCompound.set("blocks", blockList);
            tagCompound.set("palette", paletteList);
            tagCompound.set("entities", entityList);

            // Type 10 is the NBT compound tag id, so this counts the block entries just stored.
            NBTTagList blocksList = tagCompound.getList("blocks", 10);
            System.out.println("blocks list size: " + blocksList.size());

            NBTCompressedStreamTools.a(tagCompound, new FileOutputStream(new File("custom2.nbt")));

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The file name is the destination's path with ".nbt" appended, so "out/house" becomes
     * out/house.nbt and a name that already ends in .nbt gets it twice. Read and write errors go
     * to the caller.
     */
    public static void saveSingleStructure(DefinedStructure structure, File destination) throws FileNotFoundException, IOException {

        NBTTagCompound tagCompound = new NBTTagCompound();
        // The compound returned by the call, not the empty one passed in, is what gets written.
        tagCompound = structure.a(tagCompound);
        NBTCompressedStreamTools.a(tagCompound, new FileOutputStream(new File(destination + ".nbt")));

    }

    /**
     * Returns true once the placement call finishes without throwing; an empty block list or any
     * exception gives false, with exceptions printed.
     */
    public static boolean insertStructureNMS(DefinedStructure structure, Location startEdge, EnumBlockRotation rotation) {

        try {
            WorldServer world = ((CraftWorld) startEdge.getWorld()).getHandle();

            // Placement settings are chained from a new DefinedStructureInfo using
            // EnumBlockMirror.NONE, the caller's rotation, a null chunk pair and a new Random.
            DefinedStructureInfo structInfo = (new DefinedStructureInfo()).a(EnumBlockMirror.NONE).a(rotation).a(false).a((ChunkCoordIntPair) null).c(false).a(new Random());

            NBTTagCompound tagCompound = new NBTTagCompound();
            structure.a(tagCompound);

            // The structure is written into a fresh compound only to count its "blocks" entries of
            // type 10 (compound); with none, nothing is placed.
            NBTTagList blocksList = tagCompound.getList("blocks", 10);

            if (blocksList.size() <= 0) {

                return false;
            } else {

                // The structure is placed with its origin at startEdge's block position.
                structure.a(world, new BlockPosition(startEdge.getBlockX(), startEdge.getBlockY(), startEdge.getBlockZ()), structInfo);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

    }

    /**
     * Returns false when the file cannot be read, when Version is not 2, or when a block id needs
     * more than five varint bytes; in the last case blocks placed before that point stay in the
     * world. Otherwise every decoded block is placed and entities are spawned before true is
     * returned.
     */
    public static boolean insertSingleStructure(File file, Location startEdge, EnumBlockRotation rotation) {

        NBTTagCompound tagCompound = new NBTTagCompound();
        System.out.println("insert rotation: " + rotation.name());

        System.out.println("Debug: start sponge");

        try {
            FileInputStream inputStream = new FileInputStream(file);
            tagCompound = NBTCompressedStreamTools.a(inputStream);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        // A missing Version key reads as 0, so such a file is rejected.
        int version = tagCompound.getInt("Version");

        if (version != 2) {
            return false;
        }

        for (String key : tagCompound.getKeys()) {
            System.out.println("sponge key: " + key);
        }

        int width, length, height;

        // Width runs along x, Length along z and Height along y, matching the index formula (y *
        // length + z) * width + x used below.
        width = tagCompound.getInt("Width");
        length = tagCompound.getInt("Length");
        height = tagCompound.getInt("Height");

        System.out.println("width: " + width + ", height: " + height + ", length: " + length);


        int xMin, yMin, zMin, xMax, yMax, zMax;
        xMin = startEdge.getBlockX();
        yMin = startEdge.getBlockY();
        zMin = startEdge.getBlockZ();
        // These bounds are used only for the entity spawn check near the end.
        xMax = xMin + width;
        yMax = yMin + height;
        zMax = zMin + length;

        // Offset is subtracted only from entity positions; block placement does not use it.
        int[] offset = {0, 0, 0};
        if (tagCompound.hasKey("Offset")) {
            offset = tagCompound.getIntArray("Offset");
        }

        // The file maps each block-state string to an id, so the map is turned round to look up
        // strings by the ids decoded from BlockData; if two keys share an id, the last one read
        // wins.
        HashMap<Integer, String> paletteMap = new HashMap<>();

        NBTTagCompound palette = tagCompound.getCompound("Palette");
        for (String paletteKey : palette.getKeys()) {
            int key = palette.getInt(paletteKey);
            paletteMap.put(key, paletteKey);
        }

        HashMap<Integer, NBTTagCompound> nbtMap = new HashMap<>();
        // "BlockEntities" is read when present, otherwise "TileEntities".
        String blockEntitiesKey = "TileEntities";
        if (tagCompound.hasKey("BlockEntities")) {
            blockEntitiesKey = "BlockEntities";
        }
        NBTTagList blockEntities = tagCompound.getList(blockEntitiesKey, 10);
        for (NBTBase tag : blockEntities) {
            NBTTagCompound compound = (NBTTagCompound) tag;

            // Pos holds x, y, z inside the schematic; with width 5 and length 4, a block entity at
            // (2, 1, 3) gets index (1 * 4 + 3) * 5 + 2 = 37, the same index its block gets from
            // count.
            int[] nbtPos = compound.getIntArray("Pos");

            int posX = nbtPos[0];
            int posY = nbtPos[1];
            int posZ = nbtPos[2];

            // Id is renamed to the lowercase id and Pos is dropped; world coordinates are written
            // in later, just before the compound is loaded into the tile entity.
            compound.setString("id", compound.getString("Id"));
            compound.remove("Id");
            compound.remove("Pos");


            int index = (posY * length + posZ) * width + posX; //find spot
            nbtMap.put(index, compound);

        }

        NBTTagList entitiesList = new NBTTagList();
        if (tagCompound.hasKey("Entities")) {
            entitiesList = tagCompound.getList("Entities", 10);
        }

        // BlockData holds one varint palette id per block, in index order.
        byte[] blockDataArray = tagCompound.getByteArray("BlockData");

        WorldServer nmsWorld = ((CraftWorld) startEdge.getWorld()).getHandle();

        // i is the byte cursor and count the block index, which also gives the block's position;
        // value and varint start again for each block.
        int i = 0;
        int value = 0;
        int varint = 0;
        int count = 0;
        while (i < blockDataArray.length) {
            value = 0;
            varint = 0;

            //decode one varint palette id
            while (varint >= 0) {
                // Each byte adds its low 7 bits shifted by 7 times its place, and a set high bit
                // means another byte follows: 0x96 0x01 gives 22 + (1 << 7) = 150. varint counts
                // the bytes read, so a sixth byte makes the method return false.
                value |= (blockDataArray[i] & 127) << varint++ * 7;
                if (varint > 5) { //invalid, return
                    return false;
                }

                if ((blockDataArray[i] & 128) != 128) {
                    varint = -1;
                }

                i++;

            }

            // Reverses the index formula: with width 5 and length 4, count 37 gives posY 37 / 20 =
            // 1, then 37 % 20 = 17, posX 17 % 5 = 2 and posZ 17 / 5 = 3.
            int posX = ((count % (width * length)) % width);
            int posY = (count / (width * length));
            int posZ = ((count % (width * length)) / width);

            // An id missing from the palette becomes air, and so does a string that
            // createBlockData cannot parse.
            String paletteData = paletteMap.getOrDefault(value, "minecraft:air");

            BlockData blockData = null;
            try {
                blockData = Bukkit.createBlockData(paletteData);
            } catch (Exception e) {
                blockData = Material.AIR.createBlockData();
            }

            org.bukkit.block.Block block = null;
            BlockPosition blockPosition = null;
            // Offsets are taken relative to startEdge. CLOCKWISE_90 maps (x, z) to (-z, +x), so
            // posX 2, posZ 1 lands at startX - 1, startZ + 2. The entity loop below turns each
            // entity into the block that its own block turns to, so blocks and entities stay aligned.
            switch (rotation) {
                case CLOCKWISE_90:
                    block = startEdge.getWorld().getBlockAt(startEdge.getBlockX() - posZ, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posX);
                    blockPosition = new BlockPosition(startEdge.getBlockX() - posZ, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posX);
                    break;
                // CLOCKWISE_180 maps (x, z) to (-x, -z) and COUNTERCLOCKWISE_90 maps it to (+z,
                // -x), both from the start edge; y is never turned.
                case CLOCKWISE_180:
                    block = startEdge.getWorld().getBlockAt(startEdge.getBlockX() - posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() - posZ);
                    blockPosition = new BlockPosition(startEdge.getBlockX() - posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() - posZ);
                    break;
                case COUNTERCLOCKWISE_90:
                    block = startEdge.getWorld().getBlockAt(startEdge.getBlockX() + posZ, startEdge.getBlockY() + posY, startEdge.getBlockZ() - posX);
                    blockPosition = new BlockPosition(startEdge.getBlockX() + posZ, startEdge.getBlockY() + posY, startEdge.getBlockZ() - posX);
                    break;
                // default sits before case NONE, so any other rotation value falls through to the
                // unturned placement.
                default:
                case NONE:
                    block = startEdge.getWorld().getBlockAt(startEdge.getBlockX() + posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posZ);
                    blockPosition = new BlockPosition(startEdge.getBlockX() + posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posZ);
                    break;
            }




            // The block data is turned before it is set, so stairs and vines face the same way
            // relative to the turned layout.
            if (rotation != EnumBlockRotation.NONE) {
                rotateBlockData(blockData, rotation);
            }


            // Passing false skips physics, so placing one block does not update its neighbours or
            // make loose blocks fall while the rest is still being written.
            block.setBlockData(blockData, false);
            // The type is read back from the world so the tile entity check uses the block that
            // was actually placed.
            IBlockData iBlockData = nmsWorld.getType(blockPosition);

            Block nmsBlock = iBlockData.getBlock();


            // The index uses the unturned schematic coordinates, the same ones used as keys in
            // nbtMap, so the lookup works for any rotation.
            int index = (posY * length + posZ) * width + posX;
            if (nmsBlock.isTileEntity() && nbtMap.containsKey(index)) {

                NBTTagCompound nbtCompound = nbtMap.get(index);
                TileEntity tileEntity = nmsWorld.getTileEntity(blockPosition);
                if (tileEntity != null) {

                    // The stored compound gets the turned world position before it is loaded, so
                    // the tile entity's data matches where its block now stands.
                    nbtCompound.setInt("x", blockPosition.getX());
                    nbtCompound.setInt("y", blockPosition.getY());
                    nbtCompound.setInt("z", blockPosition.getZ());
                    tileEntity.load(nbtCompound);

                    tileEntity.update();
                }

            } else if (nmsBlock.isTileEntity()) {
                // A block that has a tile entity but no stored compound keeps its default data;
                // only a console line is written.
                System.out.println("failed to find in map at " + posX + ", " + posY + ", " + posZ);
            }

            // count moves on once per decoded id, so blocks line up only while BlockData holds one
            // id per block in index order.
            count++;
        }


        // Pos is read as a list of doubles (type 6) and Rotation as a list of floats (type 5);
        // Offset is subtracted, so Pos x 3.5 with Offset x -2 gives posX 5.5.
        for (NBTBase tag : entitiesList) {

            NBTTagCompound compound = (NBTTagCompound) tag;
            NBTTagList pos = compound.getList("Pos", 6);
            double posX = ((NBTTagDouble) pos.get(0)).asDouble() - offset[0];
            double posY = ((NBTTagDouble) pos.get(1)).asDouble() - offset[1];
            double posZ = ((NBTTagDouble) pos.get(2)).asDouble() - offset[2];
            NBTTagList entityRotation = compound.getList("Rotation", 5);
            float yaw = ((NBTTagFloat) entityRotation.get(0)).asFloat();

            Location location = null;
            switch (rotation) {

                case CLOCKWISE_90:
                    // A negated offset is shifted by one block, so the entity stays in the block
                    // its own block turns to.
                    location = new Location(startEdge.getWorld(), startEdge.getBlockX() + 1 - posZ, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posX);
                    yaw += 90F;
                    break;

                // Both turned axes are shifted by one: with startX 100, posX 2.5 lands at 98.5,
                // inside block 98, where the block from schematic x 2 was placed.
                case CLOCKWISE_180:
                    location = new Location(startEdge.getWorld(), startEdge.getBlockX() + 1 - posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() + 1 - posZ);
                    yaw += 180F;
                    break;
                case COUNTERCLOCKWISE_90:
                    location = new Location(startEdge.getWorld(), startEdge.getBlockX() + posZ, startEdge.getBlockY() + posY, startEdge.getBlockZ() + 1 - posX);
                    // The yaw is changed without being wrapped back into any range.
                    yaw -= 90F; //reverse rotation
                    break;
                default: //NONE
                    location = new Location(startEdge.getWorld(), startEdge.getBlockX() + posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posZ);
                    break;
            }

            // The new yaw goes back into the compound so it is applied when the compound is loaded
            // into the spawned entity.
            entityRotation.set(0, NBTTagFloat.a(yaw));

            // Pos is overwritten with the turned world coordinates, so loading the compound keeps
            // the entity where it was spawned.
            NBTTagList nbtPos = compound.getList("Pos", 6);
            nbtPos.set(0, NBTTagDouble.a(location.getX()));
            nbtPos.set(1, NBTTagDouble.a(location.getY()));
            nbtPos.set(2, NBTTagDouble.a(location.getZ()));

            // Id is renamed to the lowercase id, as for block entities.
            compound.setString("id", compound.getString("Id"));
            compound.remove("Id");
            String entityID = compound.getString("id");

            // Dropped items are never spawned.
            if (!entityID.equals("minecraft:item")) {
                // The part after the colon names the type, so "minecraft:snow_golem" becomes
                // SNOWMAN. An id with no matching EntityType gives null, which throws out of this
                // method below.
                EntityType entityType = EntityType.fromName(entityID.split(":")[1]);

                // An entity is spawned only when its block, before the turn, lies in the box from
                // startEdge to startEdge plus width, height and length, both ends included.
                Location unturned = new Location(startEdge.getWorld(), startEdge.getBlockX() + posX, startEdge.getBlockY() + posY, startEdge.getBlockZ() + posZ);
                if (unturned.getBlockX() >= xMin && unturned.getBlockX() <= xMax && unturned.getBlockY() >= yMin && unturned.getBlockY() <= yMax && unturned.getBlockZ() >= zMin && unturned.getBlockZ() <= zMax) {
                    // The entity is first spawned with default data at the turned location and
                    // then gets the stored compound.
                    org.bukkit.entity.Entity entity = startEdge.getWorld().spawnEntity(location, entityType);
                    net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

                    System.out.println("spawned " + entityType.name() + " at " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
                    System.out.println("original pos data: " + posX + ", " + posY + ", " + posZ);
                    compound.remove("UUIDMost"); //the spawned entity keeps its own new unique id
                    compound.remove("UUIDLeast");
                    nmsEntity.f(compound); //load the stored nbt into the spawned entity
                } else {
                    System.out.println("Unable to spawn " + entityType.name() + " - contains corrupt location data.");
                }


            }

        }


        // true is returned even when some entities were out of bounds or some tile entities had no
        // stored data.
        System.out.println("IMPORTED STRUCTURE");
        return true;
    }
}
