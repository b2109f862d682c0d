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

public class ImportNMS {
	private static Pattern codePattern = Pattern.compile("\"text\":\"(.*?)\"\\}");
	
	/**
	 * Returns null after printing the stack trace when the file cannot be opened or read.
	 */
	public static DefinedStructure loadSingleStructure(File file) {
		try {
			DefinedStructure definedStructure = new DefinedStructure(); //create empty structure object
			definedStructure.b(NBTCompressedStreamTools.a(new FileInputStream(file))); //load file properties into struct
			return definedStructure; //return structure object
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	public static DefinedStructure loadLegacySingleStructure(File source, World world) 
			throws FileNotFoundException, IOException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		 // The method is looked up by name and InputStream parameter via reflection. setAccessible
		 // is needed to invoke it when it is not public. All reflection and IO failures are thrown
		 // to the caller.
		 Method method = DefinedStructureManager.class.getDeclaredMethod("a", InputStream.class);
		method.setAccessible(true);
		DefinedStructure definedStructure;

		definedStructure = (DefinedStructure) method.invoke(((CraftWorld) world).getHandle().c(), new FileInputStream(source));
		return definedStructure;
    	
	}

	/**
	 * Horizontal faces turn one quarter clockwise. Any other face (UP, DOWN, diagonals) is
	 * returned unchanged, and likewise in the 180 and 270 variants.
	 */
	private static BlockFace rotateBlockFace90(BlockFace blockFace) {
		switch(blockFace) {
		case NORTH:	return BlockFace.EAST;
		case EAST:	return BlockFace.SOUTH;
		case SOUTH:	return BlockFace.WEST;
		case WEST:	return BlockFace.NORTH;
		default: return blockFace;
		}
	}
	private static BlockFace rotateBlockFace180(BlockFace blockFace) {
		switch(blockFace) {
		case NORTH:	return BlockFace.SOUTH;
		case EAST:	return BlockFace.WEST;
		case SOUTH:	return BlockFace.NORTH;
		case WEST:	return BlockFace.EAST;
		default: return blockFace;
		}
	}
	private static BlockFace rotateBlockFace270(BlockFace blockFace) {
		switch(blockFace) {
		case NORTH:	return BlockFace.WEST;
		case EAST:	return BlockFace.NORTH;
		case SOUTH:	return BlockFace.EAST;
		case WEST:	return BlockFace.SOUTH;
		default: return blockFace;
		}
	}

	/**
	 * Mutates blockData in place. Data that is neither Directional nor MultipleFacing is left
	 * unchanged.
	 */
	static void rotateBlockData(BlockData blockData, EnumBlockRotation rotation) {
		if(blockData instanceof Directional) {
			Directional directional = (Directional) blockData;
			BlockFace blockFace = directional.getFacing();
			switch(rotation) {
			case CLOCKWISE_90: blockFace = rotateBlockFace90(blockFace); break;
			case CLOCKWISE_180: blockFace = rotateBlockFace180(blockFace); break;
			case COUNTERCLOCKWISE_90:  blockFace = rotateBlockFace270(blockFace); break;
			default: break;
			}
			directional.setFacing(blockFace);
		} else if (blockData instanceof MultipleFacing) {
			MultipleFacing directional = (MultipleFacing) blockData;
			Set<BlockFace> blockFaces = directional.getFaces();
			//clear all faces first, so a rotated face is not cleared again later
			for(BlockFace face : blockFaces) {
				directional.setFace(face, false);
			}
			for(BlockFace face : blockFaces) {
				switch(rotation) {
				case CLOCKWISE_90: face = rotateBlockFace90(face); break;
				case CLOCKWISE_180: face = rotateBlockFace180(face); break;
				case COUNTERCLOCKWISE_90: face = rotateBlockFace270(face); break;
				default: break;
				}
				directional.setFace(face, true);
			}
		}
	
	}
	
	/**
	 * Expects corners already normalized so that corners[0] <= corners[1] on every axis. Example:
	 * x from 10 to 12 gives size 3. Unsorted corners give zero or negative sizes.
	 */
	public static int[] getDimensions(Location[] corners) {
		// takes two opposite edges of an area and calculates the dimensions for defined structure
		if(corners.length != 2) throw new IllegalArgumentException("An area needs to be set up by exactly 2 opposite edges!");
		int x_dim = corners[1].getBlockX() - corners[0].getBlockX() + 1;
		int y_dim = corners[1].getBlockY() - corners[0].getBlockY() + 1;
		int z_dim = corners[1].getBlockZ() - corners[0].getBlockZ() + 1;
		return new int[] {x_dim, y_dim, z_dim};
	}
	
	/**
	 * Example: (5, 70, -3) and (2, 64, 4) become (2, 64, -3) and (5, 70, 4). Coordinates are
	 * truncated to block integers, and both results use corner1's world.
	 */
	public static Location[] normalizeEdges(Location corner1, Location corner2) {
		// takes two opposite edges of an area, that don't have to be necessarily aligned and transforms them, so that the resulting edge locations fulfill the following criteria:
		// upperEdge.x <= lowerEdge.x
		// upperEdge.y <= lowerEdge.y
		// upperEdge.z <= lowerEdge.z
		// corner1 and corner2 denote the edge locations and may be swapped during execution process
		// *** returned normalized Locations may not be linked to an actual block in the world!! ***
		int normal_x1; int normal_x2; int normal_y1; int normal_y2; int normal_z1; int normal_z2;
		
		if(corner1.getBlockX() <= corner2.getBlockX()) {
			normal_x1 = corner1.getBlockX();
			normal_x2 = corner2.getBlockX();
		} else {
			normal_x1 = corner2.getBlockX();
			normal_x2 = corner1.getBlockX();
		}
		
		if(corner1.getBlockY() <= corner2.getBlockY()) {
			normal_y1 = corner1.getBlockY();
			normal_y2 = corner2.getBlockY();
		} else {
			normal_y1 = corner2.getBlockY();
			normal_y2 = corner1.getBlockY();
		}
		
		if(corner1.getBlockZ() <= corner2.getBlockZ()) {
			normal_z1 = corner1.getBlockZ();
			normal_z2 = corner2.getBlockZ();
		} else {
			normal_z1 = corner2.getBlockZ();
			normal_z2 = corner1.getBlockZ();
		}
		
		
		return new Location[] {
				new Location(corner1.getWorld(), normal_x1, normal_y1, normal_z1),
				new Location(corner1.getWorld(), normal_x2, normal_y2, normal_z2),
		};
		
	}
	
	public static DefinedStructure createSingleStructure(Location[] corners, String author) {
		//Creates a DefinedStructure objects by marking an area in the world
		//corners must be an array containing the two edges of the area with length 2
		//creates a DefinedStructure from the area marked by the coordinates of corners
		//if saved to a nbt file and then reloaded in the server again blocks can then be inserted into the world using Blockstates
		if(corners.length != 2) throw new IllegalArgumentException("An area needs to be set up by exactly 2 opposite edges!");
		// Corners are normalized first, so either corner order gives the same area.
		Location[] normalizedCorners = normalizeEdges(corners[0], corners[1]);
		
		WorldServer world = ((CraftWorld) normalizedCorners[0].getWorld()).getHandle();
		// calculate dimensions
		int[] dimensions = getDimensions(normalizedCorners);
		if(dimensions[0] > 32 || dimensions[1] > 32 || dimensions[2] > 32) {
			//TODO: area gets to large, need to split up into multiple DefinedStructures
		}
		
		//Create DefinedStructure object (set up a region and make it available for structure copying)
		DefinedStructure definedStructure = new DefinedStructure();
		definedStructure.a(world, new BlockPosition(normalizedCorners[0].getBlockX(), normalizedCorners[0].getBlockY(), normalizedCorners[0].getBlockZ()), new BlockPosition(dimensions[0], dimensions[1], dimensions[2]), true, Blocks.STRUCTURE_VOID);
		definedStructure.a(author);	
		
		
		
		return definedStructure;
	}

	public static void saveStructure(Location origin) {
		try {
			   // A radius of 20 gives an area of 41 blocks on each axis, centred on origin.
			   int radius = 20; //build the area around a radius of 20 blocks
			   int x = origin.getBlockX();
			   int y = origin.getBlockY();
			   int z = origin.getBlockZ();
			   
			   int startX = x - radius;
			   int endX = x + radius;

			   int startZ = z - radius;
			   int endZ = z + radius;

			   int startY = y - radius;
			   int endY = y + radius;
			   // Y is clamped to 0..255, so the stored height can be under 41. Example: origin y =
			   // 10 gives startY 0, endY 30 and size y 31.
			   if(startY < 0) startY = 0;
			   if(endY > 255) endY = 255;
			   
			   WorldServer world = ((CraftWorld) origin.getWorld()).getHandle();
			   
			   
			   int dataVersion = ((CraftMagicNumbers)CraftMagicNumbers.INSTANCE).getDataVersion(); //data version of the server, stored in the file
			   //blocks will be set up as TAG_Int 0 - offsetted by startX, startZ, startY
			   
			   //create palette
			   int nextPaletteNumber = 0;
			   HashMap<NBTTagCompound, Integer> paletteMap = new HashMap<NBTTagCompound, Integer>();
			   //create NBTTagList containing all blocks
			   NBTTagList blockList = new NBTTagList(); //list containing the blocks
			   NBTTagList paletteList = new NBTTagList(); //this is needed to store filled block states in file, so they CAN be re-loaded
			   NBTTagList entityList = new NBTTagList(); //create list of entities, basically have the same structure as the blocklist format
			   for (int i = startX; i <= endX; i++)
			   {
				   for (int j = startZ; j <= endZ; j++)
				   {
				      for (int k = startY; k <= endY; k++)
				      {
				    	  	 
				    	  	 
				    	  	 BlockPosition pos = new BlockPosition(i, k, j);
				    	  	 IBlockData blockState = world.getType(pos);
				    	  	 Block block = blockState.getBlock();
				    	  
				    	  	 // Structure void blocks are left out of the block list. Every other
				    	  	 // block keeps its offset from the start corner.
				    	  	 if(block == Blocks.STRUCTURE_VOID) continue; //skip empty blocks (those are blocks of type STRUCTURE_VOID)
				    	  	 
				    	  	 //continue building the Map in a compatible format
				    	  	 NBTTagCompound blockCompound = new NBTTagCompound(); //one NBTTagCompound for each block - {pos: [x, y, z], state: id, nbt: NBTTagCompound}
				    	  	 	
				    	  	 NBTTagList posList = new NBTTagList();
				    	  	 // Positions are offsets from (startX, startY, startZ), each in 0..40,
				    	  	 // and are stored in x, y, z order even though the loops run x, z, y.
				    	  	 posList.add(NBTTagInt.a(i - startX)); //add x pos to pos list (offsetted by startX)
				    	  	 posList.add(NBTTagInt.a(k - startY)); //add y pos to pos list (offsetted by startY)
				    	  	 posList.add(NBTTagInt.a(j - startZ)); //add z pos to pos list (offsetted by startZ)
				    	  	 
				    	  	 
				    	  	 
				    	  	 
				    	  	 blockCompound.set("pos", posList); //set posList as "pos" value in the tag compound
				    	  	 // The block's text form is cut by plain string work. Removing the
				    	  	 // block text leaves only the bracketed property part, or an empty
				    	  	 // string for a block without properties. Name then keeps the text
				    	  	 // between the first '{' and the final character.
				    	  	 String material = blockState.getBlock().toString();
				    	  	 String blockData = blockState.toString();
				    	  	 blockData = blockData.replace(material, ""); //remove block material data and only keep block state
				    	  	 material = material.substring(material.indexOf("{") + 1, material.length() - 1);
				    	  	 
				    	  	 
				    	  	 NBTTagCompound paletteData = new NBTTagCompound();
				    	  	 paletteData.setString("Name", material); //sets Material State
				    	  	 
				    	  	 if(blockData.length() > 0) {
					    	  	 blockData = blockData.replace("[", "");
					    	  	 blockData = blockData.replace("]", "");
					    	  	 NBTTagCompound propertyList = new NBTTagCompound(); //add properties in palette to save block states
					    	  	 // Example: "facing=east,half=top" gives the properties facing and
					    	  	 // half. Pieces with no '=' are skipped.
					    	  	 String[] propertiesArray = (blockData + ",").split(",");
					    	  	 for(String s : propertiesArray) {
					    	  		 if(s.contains("=")) {
					    	  			 String[] p = s.split("=");
					    	  			 propertyList.setString(p[0], p[1]);
					    	  		 }
					    	  	 }
					    	  	 paletteData.set("Properties", propertyList);
				    	  	 }
				    	  	 // Indices are handed out in first-seen order, so a block's state
				    	  	 // always equals its palette entry's position in paletteList.
				    	  	 // Insertion reads the palette back by that position.
				    	  	 int stateId = nextPaletteNumber;
				    	  	 // The map is keyed by the palette compound itself, so identical
				    	  	 // Name/Properties pairs are meant to share one index.
				    	  	 if(!paletteMap.containsKey(paletteData)) {
				    	    	 paletteList.add(paletteData); //only add palette if it hasn't been done before (or palette has structure other than {Name: "MATERIAL_NAME", Properties: {PROP_NAME:"PROP_VALUE", ...}}
				    	    	 paletteMap.put(paletteData, nextPaletteNumber);
				    	    	 nextPaletteNumber++;
				    	     } else {
				    	    	 stateId = paletteMap.get(paletteData);
				    	     }
				    	     
				    	  	 blockCompound.setInt("state", stateId); //the id of the corresponding block - data "state" (in palette)
				    	  	 
				    	  	 
				    	  	 // The tile entity is saved with its world x/y/z.
				    	  	 // insertSingleStructure replaces these with the target position.
				    	  	 if(block.isTileEntity()) { //block is tile entity
				    	  		 //tile entity retrieval
				    	  		TileEntity tileEntity = world.getTileEntity(pos);
				    	  		if(tileEntity != null) {
				    	  			NBTTagCompound tileEntityTag = new NBTTagCompound();
				    	  			tileEntity.save(tileEntityTag);
				    	  			blockCompound.set("nbt", tileEntityTag);
				    	  		}
				    	  	 }
				    	  	 
				    	  	 
				    	  	 
				    	  	 
				    	  	 blockList.add(blockCompound);
				      }
				   } 
			   }
			   // The box ends past the last block, so entities standing in the last row are saved too.
			   AxisAlignedBB align = new AxisAlignedBB(new BlockPosition(startX, startY, startZ), new BlockPosition(endX + 1, endY + 1, endZ + 1));
			   List<Entity> nmsEntities = world.getEntities((Entity) null, align);
			   for (Entity e : nmsEntities) {
			        NBTTagCompound entityCompound = new NBTTagCompound(); //each tag {nbt: NBTTagCompound, pos: [x, y, z]}
			    	org.bukkit.entity.Entity entity = e.getBukkitEntity();
			        // Only living entities that are not players are stored. Everything else is
			        // skipped.
			        if(entity instanceof LivingEntity && !(entity instanceof Player)) {

			        } else continue;
			        Location entityLoc = entity.getLocation();
			        NBTTagCompound entityTag = new NBTTagCompound();
			        e.save(entityTag);
			        
			        //change entity tag id from entity type code to entity string block
			        String id = EntityTypes.getName(e.getEntityType()).toString();
			        entityTag.setString("id", id); 
			        entityCompound.set("nbt", entityTag);

			        NBTTagList pos = new NBTTagList();
			        // The exact location is kept as double offsets for placement. blockPos holds
			        // the floored block offsets.
			        pos.add(NBTTagDouble.a(entityLoc.getX() - startX)); //add entity location x (offset by startX)
			        pos.add(NBTTagDouble.a(entityLoc.getY() - startY)); //add entity location y (offset by startY)
			        pos.add(NBTTagDouble.a(entityLoc.getZ() - startZ)); //add entity location z (offset by startZ)
			        entityCompound.set("pos", pos);
			        
			        NBTTagList blockPos = new NBTTagList();
			        blockPos.add(NBTTagInt.a(entityLoc.getBlockX() - startX)); //block x position (offset by startX)
			        blockPos.add(NBTTagInt.a(entityLoc.getBlockY() - startY)); //block y position (offset by startY)
			        blockPos.add(NBTTagInt.a(entityLoc.getBlockZ() - startZ)); //block z position (offset by startZ)
			        
			        entityCompound.set("blockPos", blockPos);
			        
			        
			        
			        entityList.add(entityCompound);
			       }
			   
			   
			   //create custom NBTTagCompound
			   NBTTagCompound fileTag = new NBTTagCompound();
			   fileTag.setInt("DataVersion", dataVersion);
			   //define region size NBTTagList
			   NBTTagList regionSize = new NBTTagList();
			   regionSize.add(NBTTagInt.a(endX - startX + 1)); //region size x
			   regionSize.add(NBTTagInt.a(endY - startY + 1)); //region size y
			   regionSize.add(NBTTagInt.a(endZ - startZ + 1)); //region size z
			   fileTag.set("size", regionSize);

			   int sizeX = ((NBTTagInt)regionSize.get(0)).asInt();
				int sizeY = ((NBTTagInt)regionSize.get(1)).asInt();
				int sizeZ = ((NBTTagInt)regionSize.get(2)).asInt();
				System.out.println("size x: " + sizeX + ", size y: " + sizeY + ", size z: " + sizeZ );
				
			   fileTag.set("blocks", blockList); //add "blocks" array to region nbt file (contains each block in the region and it's associated information
			   fileTag.set("palette", paletteList); //add palette - necessary to store block states
			   fileTag.set("entities", entityList);

				// 10 is the NBT type id of compound tags. Elsewhere 3 is int, 5 float and 6
				// double.
				NBTTagList blocksList1 = fileTag.getList("blocks", 10);
				
				System.out.println("blocks list size: " + blocksList1.size());

			   // Always writes to "custom2.nbt" in the working directory, replacing any earlier
			   // file. Any exception here or above is only printed.
			   NBTCompressedStreamTools.a(fileTag, new FileOutputStream(new File("custom2.nbt")));

			   
			  } catch(Exception ex) {
				  ex.printStackTrace();
			  }
		
	}
	public static void saveSingleStructure(DefinedStructure definedStructure, File file) throws FileNotFoundException, IOException {
		// saves DefinedStructure to a nbt file
		NBTTagCompound fileTag = new NBTTagCompound();
		fileTag = definedStructure.a(fileTag);
		// ".nbt" is always appended to the given path, so passing "a.nbt" writes "a.nbt.nbt".
		NBTCompressedStreamTools.a(fileTag, new FileOutputStream(new File(file + ".nbt")));

	}

	@SuppressWarnings("deprecation")
	public static boolean insertStructureNMS(DefinedStructure definedStructure, Location edge, EnumBlockRotation rotation) {
		try {
			WorldServer world = ((CraftWorld) edge.getWorld()).getHandle();

			//specify properties and set everything up, then call a method a that inserts
			//structure
			DefinedStructureInfo structInfo = new DefinedStructureInfo()
					.a(EnumBlockMirror.NONE)
					.a(rotation)
					.a(false)
					.a((ChunkCoordIntPair)null)
					.c(false)
					.a(new Random());

			NBTTagCompound compoundTag = new NBTTagCompound();
			compoundTag = definedStructure.a(compoundTag); //populate compoundTag with structure information
			NBTTagList blocksList = compoundTag.getList("blocks", 10); //get the "blocks" list from subtags
			// An empty block list returns false without touching the world. Any exception is
			// printed and also gives false.
			if(blocksList.size() <= 0) return false;

			definedStructure.a(world, new BlockPosition(edge.getBlockX(), edge.getBlockY(), edge.getBlockZ()), structInfo);

			return true;

		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
		

	}

	@SuppressWarnings("deprecation")
	public static boolean insertSingleStructure(DefinedStructure definedStructure, Location edge, EnumBlockRotation rotation) {
	    NBTTagCompound compoundTag = new NBTTagCompound();
	    System.out.println("insert rotation: " + rotation.name());
	    compoundTag = definedStructure.a(compoundTag); //populate compoundTag with structure information
	    
		
		// A structure serializes to the same tag as a freshly built empty one only when it holds
		// nothing. In that case the method returns false and places nothing.
		NBTTagCompound compoundTagEmpty = new NBTTagCompound();
		DefinedStructure definedStructureEmpty = new DefinedStructure();
		definedStructureEmpty.a(compoundTagEmpty);
		
		if(compoundTag.equals(compoundTagEmpty)) return false;
        
        
		//get specific nbt data (block lists, palette etc.)
		Set<String> tagkeys = compoundTag.getKeys();
		for(String s : tagkeys) System.out.println("TAG COMPOUND KEY: " + s );
		
		NBTTagList blocksList = compoundTag.getList("blocks", 10); //get the "blocks" list from subtags	
		NBTTagList sizeList = compoundTag.getList("size", 3);
		NBTTagList entityList = compoundTag.getList("entities", 10);
		NBTTagList paletteList = compoundTag.getList("palette", 10);
		
		int sizeX = ((NBTTagInt)sizeList.get(0)).asInt();
		int sizeY = ((NBTTagInt)sizeList.get(1)).asInt();
		int sizeZ = ((NBTTagInt)sizeList.get(2)).asInt();
		System.out.println("dimensions: " + sizeX + ", " + sizeY + ", " + sizeZ);
		System.out.println("blocks lists size: " + blocksList.size());
		System.out.println("entities size: " + entityList.size());
		System.out.println("palette size: " + paletteList.size());
		
		for(NBTBase blockCompound : blocksList) { //fetch every block from the blockList
		
				
				NBTTagCompound blockTag = (NBTTagCompound) blockCompound;
				NBTTagList posColumn = blockTag.getList("pos", 3);
				int stateId = blockTag.getInt("state");

				int x = ((NBTTagInt)posColumn.get(0)).asInt();
				int y = ((NBTTagInt)posColumn.get(1)).asInt();
				int z = ((NBTTagInt)posColumn.get(2)).asInt();
				
				
				
				//retrieving BlockData from palette is more complicated than it seems
				NBTTagCompound blockStateTag = paletteList.getCompound(stateId);
				
				String materialName = blockStateTag.getString("Name");
				Material blockMaterial = Material.matchMaterial(materialName);
				
				
				//content should look something like this "{FACING:"east",OPEN:"true"}" 
				BlockData blockData = null;
				if(blockStateTag.hasKey("Properties")) {
					NBTTagCompound blockDataTag = blockStateTag.getCompound("Properties");
					// Turns the compound's text form into Bukkit's bracket syntax. Example:
					// {facing:"east",open:"true"} becomes [facing=east,open=true]. Only the first
					// '{' and first '}' are swapped.
					String blockDataStr = blockDataTag.asString();
					blockDataStr = blockDataStr.replaceFirst("\\{", "[");
					blockDataStr = blockDataStr.replaceFirst("\\}", "]");
					blockDataStr = blockDataStr.replaceAll(":", "=");
					blockDataStr = blockDataStr.replaceAll("\"", "");
			
					blockData = blockMaterial.createBlockData(blockDataStr);
					
				} 
				
				if(blockData == null) {
					//no properties stored, use the default block data
					blockData = blockMaterial.createBlockData();
				} 
				org.bukkit.block.Block block = null;
				
				// Each case turns the stored offset (x, y, z) around the edge block, so edge is
				// the pivot, not a corner. Example: offset (3, 0, 1) under CLOCKWISE_90 lands at
				// edge + (-1, 0, 3). Height is never changed.
				switch(rotation) {
				case NONE: block =  edge.getWorld().getBlockAt(edge.getBlockX() + x, edge.getBlockY() + y,edge.getBlockZ() + z); break;
				case CLOCKWISE_90:	block = edge.getWorld().getBlockAt(edge.getBlockX() - z, edge.getBlockY() + y,
						edge.getBlockZ() + x); break;
				case CLOCKWISE_180: block = edge.getWorld().getBlockAt(edge.getBlockX() - x, edge.getBlockY() + y,
						edge.getBlockZ() - z); break;
				case COUNTERCLOCKWISE_90: block = edge.getWorld().getBlockAt(edge.getBlockX() + z, edge.getBlockY() + y,
						edge.getBlockZ() - x); break;
				}
				//update blockData
				if(rotation != EnumBlockRotation.NONE) {
					// BlockData is rotated in place before it is placed, so facing matches the
					// turned position. With NONE it is placed exactly as stored.
					rotateBlockData(blockData, rotation);
				} 
				// False means no physics update, so neighbours placed later in this loop are not
				// disturbed by this block.
				block.setBlockData(blockData, false);
				
								
				//set the x y z values of the tile entity data to the new block position
				if(blockTag.hasKey("nbt")) {
					//TileEntity for this block exists
					
					NBTTagCompound tileEntityTag = blockTag.getCompound("nbt");
					
					// Uses the rotated world position of the placed block, so the tile entity at
					// the new spot is the one that is looked up.
					BlockPosition blockPosition = new BlockPosition(block.getLocation().getX(), block.getLocation().getY(), block.getLocation().getZ());
					TileEntity tileentity = ((CraftWorld)edge.getWorld()).getHandle().getTileEntity(blockPosition);
					if (tileentity != null) {
						// Overwrites the x/y/z copied when the block was saved, so loading the tag
						// does not point the tile entity back at its old position. If no tile
						// entity exists after placement, the saved nbt is ignored.
						tileEntityTag.setInt("x", blockPosition.getX());
						tileEntityTag.setInt("y", blockPosition.getY());
						tileEntityTag.setInt("z", blockPosition.getZ());
						tileentity.load(tileEntityTag);
						tileentity.update();
					}
					
				}
				
				
				
		
		
			
		}
		
		for(NBTBase e : entityList) {
			NBTTagCompound entityCompound = (NBTTagCompound) e;
			NBTTagCompound entityTag = entityCompound.getCompound("nbt");
			NBTTagList posColumn = entityCompound.getList("blockPos", 3);
			NBTTagList locationColumn = entityCompound.getList("pos", 6);
			
			int x = ((NBTTagInt)posColumn.get(0)).asInt();
			int y = ((NBTTagInt)posColumn.get(1)).asInt();
			int z = ((NBTTagInt)posColumn.get(2)).asInt();
			
			//change location
			double x1 = ((NBTTagDouble)locationColumn.get(0)).asDouble();
			double y1 = ((NBTTagDouble)locationColumn.get(1)).asDouble();
			double z1 = ((NBTTagDouble)locationColumn.get(2)).asDouble();
			
			NBTTagList rotationTag = entityTag.getList("Rotation", 5);
			
			//get old yaw
			float yaw = ((NBTTagFloat)rotationTag.get(0)).asFloat();
			
			Location location = null;
			// The same turn as the blocks, applied to the fractional entity offset. A negated offset
			// is shifted by one block, so the entity stays in the block its own block turns to. The
			// yaw gets the matching turn: +90, +180 or -90 degrees, with no wrap into 0..360.
			switch(rotation) {
			case NONE: location = new Location(edge.getWorld(), edge.getBlockX() + x1, edge.getBlockY() + y1, edge.getBlockZ() + z1); break;
			case CLOCKWISE_90: 
				location = new Location(edge.getWorld(), edge.getBlockX() + 1 - z1, edge.getBlockY() + y1, edge.getBlockZ() + x1); 
				yaw = yaw + 90.0f;
				break;
			case CLOCKWISE_180: 
				location = new Location(edge.getWorld(), edge.getBlockX() + 1 - x1, edge.getBlockY() + y1, edge.getBlockZ() + 1 - z1); 
				yaw = yaw + 180.0f;
				break;
			case COUNTERCLOCKWISE_90: 
				location = new Location(edge.getWorld(), edge.getBlockX() + z1, edge.getBlockY() + y1, edge.getBlockZ() + 1 - x1); 
				yaw = yaw - 90.0f;
				break;
			}

			//update rotation data
			rotationTag.set(0, NBTTagFloat.a(yaw));
			//add new location to the tag
			
			NBTTagList locationList = entityTag.getList("Pos", 6); 
			locationList.set(0, NBTTagDouble.a(location.getX()));
			locationList.set(1, NBTTagDouble.a(location.getY()));
			locationList.set(2, NBTTagDouble.a(location.getZ()));
			
			
			//create entity out of nbt data
			
			//fetch registerd entity type by ID
			String entityId = entityTag.getString("id");
			
			// Item entities are stored in the file but are never respawned.
			if(!entityId.equals("minecraft:item")) { //item entities are not spawned
				EntityType entityType = null;
				// Expects a namespaced id such as "minecraft:mooshroom", which gives MUSHROOM_COW. An
				// id with no ':' or with no matching EntityType throws, and this method does not
				// catch it.
				String entityName = entityId.split(":")[1];

				entityType = EntityType.fromName(entityName);
	            //spawn entity at the rotated location

	            org.bukkit.entity.Entity entity = edge.getWorld().spawnEntity(location, entityType);
	            net.minecraft.server.v1_15_R1.Entity nmsEntity = ((CraftEntity)entity).getHandle();
	            //load the saved nbt data into the spawned entity, keeping its own new unique id
	            entityTag.remove("UUIDMost");
	            entityTag.remove("UUIDLeast");
	            nmsEntity.f(entityTag);
			}
			
		}

		System.out.println("IMPORTED STRUCTURE");
		return true;
	}
	
}
