/*
 * Pastes a schematic stored with numeric block ids and data values into the world at the sending
 * player's block position, optionally rotated. Each voxel is mapped to modern block data through
 * LegacyData and placed without physics. The TileEntities list is then replayed at the same
 * rotated positions: a few ids retype the placed block, the world's tile entity there loads the
 * compound, and listed items fill containers that are still empty. turn is used by both passes, so
 * blocks and their tile entities land on matching coordinates. user is cast to Player for the
 * origin and world.
 */
package net.dalrilio.action.schematic;

import java.io.FileInputStream;

import net.dalrilio.Functions;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.EnumBlockRotation;
import net.minecraft.server.v1_15_R1.NBTBase;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NBTTagInt;
import net.minecraft.server.v1_15_R1.NBTTagList;
import net.minecraft.server.v1_15_R1.TileEntity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ImportLegacySchematic {
	
	/**
	 * The world location of the schematic offset (x, y, z) pasted at origin and turned about it, as the
	 * other imports turn: CLOCKWISE_90 puts offset (x, z) at (-z, x).
	 */
	private static Location turn(Location origin, int x, int y, int z, EnumBlockRotation rotation) {
		switch (rotation) {
		case CLOCKWISE_90: return new Location(origin.getWorld(), origin.getBlockX() - z, origin.getBlockY() + y, origin.getBlockZ() + x);
		// Example: origin (10, 64, 10) with offset (2, 0, 3) lands at (8, 64, 7). NONE and any
		// other value fall to the default case, which leaves the offset unturned.
		case CLOCKWISE_180: return new Location(origin.getWorld(), origin.getBlockX() - x, origin.getBlockY() + y, origin.getBlockZ() - z);
		case COUNTERCLOCKWISE_90: return new Location(origin.getWorld(), origin.getBlockX() + z, origin.getBlockY() + y, origin.getBlockZ() - x);
		default: return new Location(origin.getWorld(), origin.getBlockX() + x, origin.getBlockY() + y, origin.getBlockZ() + z);
		}
	}

	@SuppressWarnings("deprecation")
	public static void loadLegacySchematic(FileInputStream fis, NBTTagCompound nbtData, CommandSender user, EnumBlockRotation rotation) {
		try {
			System.out.println("LEGACY SCHEMATIC START LOAD");
			short width = nbtData.getShort("Width");
			short height = nbtData.getShort("Height");
			short length = nbtData.getShort("Length");
			byte[] blocks = nbtData.getByteArray("Blocks");
			byte[] data = nbtData.getByteArray("Data");
			// Type 10 is the NBT compound tag, so only compound entries are returned.
			NBTTagList tileentities = nbtData.getList("TileEntities", 10);
			nbtData.getList("Entities", 8);
			
			// Everything needed has already been read from nbtData, so the caller's stream is
			// closed here and not used again.
			fis.close();
			
			// The product is taken as a long because three shorts can exceed int range, for
			// example 2000 * 2000 * 2000. The check keeps every index computed below inside both
			// arrays.
			long volume = (long) width * height * length;
			if(width < 0 || height < 0 || length < 0 || volume > blocks.length || volume > data.length) {
				throw new IllegalArgumentException("Schematic dimensions exceed block data");
			}
			
			for(int x = 0; x < width; x++) {
				for(int y = 0; y < height; y++) {
					for(int z = 0; z < length; z++) {
						// Layout is y-major, then z, then x. With width 4 and length 3, voxel (1,
						// 2, 2) is at 2*12 + 2*4 + 1 = 33.
						int index = y * width * length + z * width + x;
						// The mask turns a signed byte into 0..255, so a stored -1 becomes id 255.
						int blockId = blocks[index] & 0xFF;
						byte dataValue = data[index];
						
						Material material = LegacyData.getMaterial(blockId);
						
						// Air voxels are skipped, so blocks already in the world at those spots
						// stay.
						if(material != Material.AIR) {
						
							BlockData blockData = Bukkit.getUnsafe().fromLegacy(material, dataValue);
							
							Location newLocation = turn(((Player) user).getLocation(), x, y, z, rotation);
							
							// For wall signs and skeleton skulls, the direction is set from
							// LegacyData's reading of the data value. The casts assume the
							// resulting block data supports facing or rotation.
							if(material == Material.OAK_WALL_SIGN) {
								Directional directional = (Directional) blockData;
								BlockFace newDirection = LegacyData.getLegacyDirection(dataValue);
								directional.setFacing(newDirection);
							}
							
							if(material == Material.SKELETON_SKULL) {
								Rotatable rotatable = (Rotatable) blockData;
								BlockFace newRotation = LegacyData.getLegacyRotation(dataValue);
								rotatable.setRotation(newRotation);
							}
							
							// Turned with its position, after the facing is read from the legacy data.
							if(rotation != EnumBlockRotation.NONE) {
								ImportNMS.rotateBlockData(blockData, rotation);
							}
							
							// Passing false turns physics off, so neighbours are not updated while
							// the paste is only partly placed.
							newLocation.getBlock().setBlockData(blockData, false);
							
						}
					}
				}
			}
			
			
			// This pass runs after all blocks are placed, so each tile entity finds its block
			// already in the world.
			for(NBTBase tag : tileentities) {
				
				NBTTagCompound tileEntityCompound = (NBTTagCompound) tag;
				
				// These coordinates are read as schematic offsets, the same as the loop indices,
				// and go through turn.
				int tileX = ((NBTTagInt) tileEntityCompound.get("x")).asInt();
				int tileY = ((NBTTagInt) tileEntityCompound.get("y")).asInt();
				int tileZ = ((NBTTagInt) tileEntityCompound.get("z")).asInt();
				
				Location newLocation = turn(((Player) user).getLocation(), tileX, tileY, tileZ, rotation);
				
				int newX = newLocation.getBlockX();
				int newY = newLocation.getBlockY();
				int newZ = newLocation.getBlockZ();
				
				String id = tileEntityCompound.getString("id").toLowerCase();
				
				// A bare id gains the namespace: "Chest" becomes "minecraft:chest".
				if(!id.contains("minecraft:")) {
					id = "minecraft:"+id;
				}

					boolean updateType = false; // Only certain types need to be updated from legacy data
					// "trap" only renames the id used for loading. Beds, and skulls that have an
					// owner, also replace the placed block's type.
					switch (id) {
						case "minecraft:trap": {
							id = "minecraft:dispenser";
							break;
						}
						case "minecraft:bed": {
							updateType = true;
							break;
						}
						case "minecraft:skull": {
							// This catches old custom player heads, but leaves mobs etc
							if (tileEntityCompound.hasKey("Owner")) {
								id = "minecraft:player_head";
								updateType = true;
							}
							break;
						}
					}
				
				if(updateType) {
					Block newBlock = newLocation.getBlock();
					BlockData newBlockData = newBlock.getBlockData();
					
					Material tileMaterial = Material.matchMaterial(id);
					
					if(tileMaterial != null) {
						// A placed skeleton skull has its type swapped through LegacyData, which
						// keeps its block data. Any other block gets the new material's default
						// block data.
						switch (newBlockData.getMaterial()) {
							case SKELETON_SKULL: {
								newBlockData = LegacyData.updateBlockDataType(newBlockData, Material.SKELETON_SKULL, tileMaterial);
								break;
							}
							default: {
								newBlockData = tileMaterial.createBlockData();
								break;
							}
						}
					}
					
					// A bed's colour index picks the bed material that replaces the red bed type.
					if(id.equals("minecraft:bed") && tileEntityCompound.hasKey("color")) {
						int color = tileEntityCompound.getInt("color");
						Material bedMaterial = LegacyData.getLegacyBed(color);
						newBlockData = LegacyData.updateBlockDataType(newBlockData, Material.RED_BED, bedMaterial);
						updateType = true;
					}
					
					newBlock.setBlockData(newBlockData, false);
				}
				
				// The tile entity is looked up at the rotated position in the player's world.
				TileEntity tileEntity = ((CraftWorld) ((Player) user).getLocation().getWorld()).getHandle().getTileEntity(new BlockPosition(newX, newY, newZ));
				
				if(tileEntity != null) {
					// The compound's offsets are replaced with world coordinates before it is
					// loaded.
					tileEntityCompound.setInt("x", newX);
					tileEntityCompound.setInt("y", newY);
					tileEntityCompound.setInt("z", newZ);
					
					tileEntity.load(tileEntityCompound);
					tileEntity.update();
				}
				
				// The item list uses numeric ids. It is applied only when the container holds
				// nothing after the load, so any contents that load produced are kept.
				if(tileEntityCompound.hasKey("Items")) {
					
					NBTTagList itemsList = tileEntityCompound.getList("Items", 10);
					
					if(itemsList.size() > 0) {

						Block newBlock = newLocation.getBlock();
						
						Inventory container = Functions.getContainerInventory(newBlock.getState(), true);

						if(container != null) {
							
							boolean empty = true;
							for(ItemStack item : container.getContents()){
								if(item != null) {
									empty = false;
									break;
								}
							}

							if(empty) {

								ItemStack[] contents = container.getContents();
								
								for(NBTBase element : itemsList) {
									
									NBTTagCompound item = (NBTTagCompound) element;
									
									byte itemSlot = item.getByte("Slot");
									short itemID = item.getShort("id");
									byte itemCount = item.getByte("Count");
									
									Material material = LegacyData.getMaterial(itemID);
									
									// Air items and slots outside the container (negative or too
									// large) are skipped. The count comes from one signed byte.
									if(material != Material.AIR && itemSlot >= 0 && itemSlot < contents.length) {
										ItemStack itemStack = new ItemStack(material, itemCount);
										contents[itemSlot] = itemStack;
									}
								}
								
								container.setContents(contents);

							}
						}
					}

				}
				
			}

		} catch(Exception e) {
			// A failure stops the paste where it is. Blocks that were already placed stay in the
			// world.
			e.printStackTrace();
		}
	}

}
