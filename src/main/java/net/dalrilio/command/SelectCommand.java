/*
 * Implements a per-player block selector drawn only for that player through client-side packets.
 * runCommand turns the selector on or off. Turning it on starts a thread that, every 250 ms while
 * Handler.selecting is true for the user, schedules updateSelection on the main server thread with
 * values read from Handler.selectHash. updateSelection picks the sighted block, may snap it to the
 * previous target, restores the previous block's client view, and may call createOutline, which
 * spawns a hidden, AI-less magma cube known only to that player. disableSelector clears the flag,
 * restores the last block and destroys outline entities listed in Handler.selectedRegion and
 * Handler.regionOutline.
 */
package net.dalrilio.command;

import java.util.HashMap;
import java.util.Map;

import net.dalrilio.DalriLio;
import net.dalrilio.model.Handler;
import net.dalrilio.utility.ChatMessage;
import net.minecraft.server.v1_15_R1.DataWatcher;
import net.minecraft.server.v1_15_R1.EntityMagmaCube;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PlayerConnection;
import net.minecraft.server.v1_15_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class SelectCommand {
	
	/**
	 * Returns the spawned entity id, or -1 if the guard below fires or anything throws. With
	 * remove and useOffset both true, which is how updateSelection calls it, nothing is drawn once
	 * the player has stopped selecting. If Handler.selecting has no entry, unboxing the null
	 * throws and the catch returns -1.
	 */
	public static int createOutline(Player player, Location target, boolean createBarrier, boolean useOffset, boolean remove) {
		try {
			if (!Handler.selecting.get(player.getName()) && remove == true && useOffset == true) { return -1; }
			int playerX = player.getLocation().getBlockX();
			int playerY = player.getLocation().getBlockY();
			int playerZ = player.getLocation().getBlockZ();
			
			PlayerConnection connection = ((CraftPlayer)player).getHandle().playerConnection;
			World nmsWorld = ((CraftWorld)player.getWorld()).getHandle();
			EntityMagmaCube nmsEntity = new EntityMagmaCube(EntityTypes.MAGMA_CUBE, nmsWorld);
			Block targetBlock = target.getBlock();
			int targetX = target.getBlockX();
			int targetY = target.getBlockY();
			int targetZ = target.getBlockZ();
			
			double xOffset = 0;
			double yOffset = 0;
			double zOffset = 0;
			
			// Moves the entity 0.025 blocks away from the player on X and Z, and 0.05 down when
			// the target is below the player. For example, a player at x=10 with a target at x=14
			// puts the entity at 14.525. An axis where the coordinates are equal stays centred.
			if (useOffset == true) {
				if (targetX > playerX) {
					xOffset = 0.025;
				} else if (targetX < playerX) {
					xOffset = -0.025;
				}
				if (targetY < playerY) {
					yOffset = -0.05;
				}
				if (targetZ > playerZ) {
					zOffset = 0.025;
				} else if (targetZ < playerZ) {
					zOffset = -0.025;
				}
			}
			// Centres the entity in X and Z with +0.5 and puts its base on the block's bottom
			// face.
			nmsEntity.setPositionRotation(targetX + (0.5 + xOffset), targetY + yOffset, targetZ + (0.5 + zOffset), 0, 0);
			nmsEntity.setHeadRotation(0);
			nmsEntity.setInvisible(true);
			nmsEntity.setInvulnerable(true);
			nmsEntity.setNoAI(true);
			nmsEntity.setSilent(true);
			nmsEntity.setNoGravity(true);
			nmsEntity.setSize(2, false);
			nmsEntity.setJumping(false);
			nmsEntity.setFlag(5, true);
			nmsEntity.setFlag(6, true);

			DataWatcher dataWatcher = nmsEntity.getDataWatcher();
			// The barrier is only a client-side block change on an air block, so the world is not
			// altered. updateSelection and disableSelector undo it by resending the real block
			// data for air blocks.
			if (createBarrier == true && remove == true && targetBlock.getType().isAir() == true) {
				player.sendBlockChange(target, Material.BARRIER.createBlockData());
			}
			// The entity is never added to the world. Only packets describe it, so later destroy
			// packets need nothing but its id.
			PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(nmsEntity);
			PacketPlayOutEntityMetadata entityMetadata = new PacketPlayOutEntityMetadata(nmsEntity.getId(), dataWatcher, true);
	        connection.sendPacket(spawnPacket);
	        connection.sendPacket(entityMetadata);

	        int entityID = nmsEntity.getId();
	        nmsEntity = null;
	        
			// A removable outline is destroyed 5 ticks later off the main thread. Outlines made
			// with remove false stay until disableSelector destroys them by id.
			if (remove == true) {
		        Bukkit.getServer().getScheduler().runTaskLaterAsynchronously(DalriLio.getInstance(), () -> {
		        	try {
		        		PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(entityID);
		        		connection.sendPacket(destroy);
		        	} catch (Exception e1) {
		        		e1.printStackTrace();
		        	}
		        }, 5);
			}
	        return entityID;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * True when check is lastLocation's block column or one of its four horizontal neighbours, and
	 * Y is ignored. For last (10,20), check (10,21) gives true and (11,21) gives false.
	 */
	private static boolean matchingDistance(Player player, Location check, Location lastLocation) {
		int checkX = check.getBlockX();
		int checkZ = check.getBlockZ();
		int lastX = lastLocation.getBlockX();
		int lastZ = lastLocation.getBlockZ();
		if (checkX == lastX && (checkZ >= lastZ - 1 && checkZ <= lastZ + 1)) { // Check X
			return true;
		} else if (checkZ == lastZ && (checkX >= lastX - 1 && checkX <= lastX + 1)) { // Check Z
			return true;
		} else { return false; }
	}
	
	/**
	 * True only when X and Z are equal, at any height.
	 */
	private static boolean exactMatchingDistance(Player player, Location check, Location lastLocation) {
		int checkX = check.getBlockX();
		int checkZ = check.getBlockZ();
		int lastX = lastLocation.getBlockX();
		int lastZ = lastLocation.getBlockZ();
		if (checkX == lastX && (checkZ == lastZ)) {
			return true;
		} else { return false; }
	}
	
	/**
	 * Runs on the main thread from the selector loop's scheduled task. It writes the chosen
	 * target, the player location and the distance back into Handler.selectHash for the loop's
	 * next pass. A lastDistance of 0 or less becomes 5, and anything above 6 is capped at 6.
	 */
	public static void updateSelection(Player player, Location lastLocation, Location playerLocation, Integer lastDistance, Boolean visualUpdate, boolean forceRun) {
		try {
			boolean createBarrier = true;
			int distance = 5;
			if (lastDistance > 0) { distance = lastDistance; }
			if (distance > 6) { distance = 6; }
			int playerX = player.getLocation().getBlockX();
			int playerY = player.getLocation().getBlockY();
			int playerZ = player.getLocation().getBlockZ();
			Block targetBlock = null;
			// A shorter last distance first probes the full 5-block reach, and a solid hit there
			// restores distance 5. Otherwise, if the player has moved, it probes at the shorter
			// distance. When that finds a new block, distances under 3 fall back to 5, and the
			// barrier is suppressed. For example, lastDistance 2 plus movement to a new block
			// reprobes at 5 with no barrier.
			if (distance < 5) {
				targetBlock = player.getTargetBlock(null, 5);
				if (targetBlock.getType().isAir() == false) {
					distance = 5;
				} else {
					targetBlock = null;
					if (lastDistance > 0) { distance = lastDistance; } else { distance = 5; }
					if (forceRun == false && playerLocation != null && (playerX != playerLocation.getBlockX() || playerY != playerLocation.getBlockY() || playerZ != playerLocation.getBlockZ()) && distance < 5) {
						targetBlock = player.getTargetBlock(null, distance);
						if (targetBlock.getLocation().equals(lastLocation) == false) {
							if (distance < 3) {
								targetBlock = null;
								distance = 5;
							}
							createBarrier = false;
						}
					}
				}
			}
			if (targetBlock == null) {
				targetBlock = player.getTargetBlock(null, distance);
			}
			Location target = targetBlock.getLocation().clone();
			// The Euclidean block distance is truncated to an int and becomes the next
			// lastDistance. A player at (0,64,0) and a target at (3,64,4) give 5.
			int targetDistance = (int)Math.sqrt(Math.pow(playerX - target.getBlockX(), 2) + Math.pow(playerY - target.getBlockY(), 2) + Math.pow(playerZ - target.getBlockZ(), 2));
			// When the sight line ends in air away from the last target, it probes at
			// distanceCheck (clamped to 2..5) and one block on either side, so a distance of 6
			// probes 5, 6 and 4. A candidate stays only if it is the last block or a horizontal
			// neighbour.
			if (lastLocation != null && target.equals(lastLocation) == false && targetBlock.getType().isAir() == true) {
				int distanceCheck = distance;
				if (distanceCheck > 5) { distanceCheck = 5; }
				if (distanceCheck < 2) { distanceCheck = 2; }
				boolean check1 = true;
				boolean check2 = true;
				boolean check3 = true;
				Location checkLocation1 = player.getTargetBlock(null, distanceCheck).getLocation().clone();
				Location checkLocation2 = player.getTargetBlock(null, distanceCheck + 1).getLocation().clone();
				Location checkLocation3 = player.getTargetBlock(null, distanceCheck - 1).getLocation().clone();
				
				if (matchingDistance(player, checkLocation1, lastLocation) == false) { check1 = false; }
				if (matchingDistance(player, checkLocation2, lastLocation) == false) { check2 = false; }
				if (matchingDistance(player, checkLocation3, lastLocation) == false) { check3 = false; }
				
				// Narrows the candidates to one. An exact match with the last location wins first,
				// then a same-column match, each tested in the order probe 1, 2, 3.
				if (checkLocation1.equals(lastLocation) == true) {
					check2 = false;
					check3 = false;
				} else if (checkLocation2.equals(lastLocation) == true) {
					check1 = false;
					check3 = false;
				} else if (checkLocation3.equals(lastLocation) == true) {
					check1 = false;
					check2 = false;
				} else if (check1 == true && exactMatchingDistance(player, checkLocation1, lastLocation)) {
					check2 = false;
					check3 = false;
				} else if (check2 == true && exactMatchingDistance(player, checkLocation2, lastLocation)) {
					check1 = false;
					check3 = false;
				} else if (check3 == true && exactMatchingDistance(player, checkLocation3, lastLocation)) {
					check1 = false;
					check2 = false;
				}
				
				// The first surviving probe replaces the target. If none survive, the air block
				// found above is kept.
				if (check1 == true) { 
					target = checkLocation1;
					targetDistance = distanceCheck; 
				} else if (check2 == true) { 
					target = checkLocation2; 
					targetDistance = distanceCheck + 1; 
				} else if (check3 == true) { 
					target = checkLocation3;
					targetDistance = distanceCheck - 1; 
				} 
			}
			if (Handler.selectedRegion.get(player.getName()) != null) {
				Object[] selectedRegion = Handler.selectedRegion.get(player.getName());
				// Skips drawing when the target is one of the selected region's first two entries.
				if (target.equals(selectedRegion[0]) || target.equals(selectedRegion[1])) {
					visualUpdate = false;
				}
			}
			// Sends the real data for the previous air block, which clears a barrier drawn there.
			// This happens on a visual update or whenever the target moved.
			if (lastLocation != null && (visualUpdate == true || !lastLocation.equals(target))) {
				
				Block lastBlock = lastLocation.getBlock();
				if (lastBlock.getType().isAir() == true) {
					player.sendBlockChange(lastLocation, lastBlock.getBlockData());
				}
			}
			if (visualUpdate == true) {
				createOutline(player, target, createBarrier, true, true);
				Boolean allowVisual = (Boolean) Handler.selectHash.get(player.getName())[4];
				// Storing false for the next visual flag, while the other branch stores true,
				// means an outline is usually drawn on every second loop pass. The allowed flag at
				// index 4 is carried over unchanged.
				Handler.selectHash.put(player.getName(), new Object[] { target, player.getLocation(), targetDistance, false, allowVisual });
			} else {
				boolean visualNext = true;
				if (forceRun == true) {
					visualNext = (Boolean) Handler.selectHash.get(player.getName())[3];
				}
				Boolean allowVisual = (Boolean) Handler.selectHash.get(player.getName())[4];
				Handler.selectHash.put(player.getName(), new Object[] { target, player.getLocation(), targetDistance, visualNext, allowVisual });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does anything only while selecting is true. Setting the flag false ends the loop, and the
	 * loop thread then removes the selectHash entry. The block restore goes through the scheduler
	 * because the user cast here must be a Player.
	 */
	public static void disableSelector(CommandSender user) {
		if (Handler.selecting.get(user.getName()) != null && Handler.selecting.get(user.getName()) == true) {
			Location lastLocation = (Location)Handler.selectHash.get(user.getName())[0];
			Handler.selecting.put(user.getName(), false);
			Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> {
	        	try {
	        		Player player = (Player) user;
		            if (lastLocation != null) {
						Block lastBlock = lastLocation.getBlock();
						if (lastBlock.getType().isAir() == true) {
							player.sendBlockChange(lastLocation, lastBlock.getBlockData());
						}
		            }
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        });
			Player player = (Player) user;
			Object[] selectedRegion = Handler.selectedRegion.get(player.getName());
			// Indices 2 and 3 hold outline entity ids. They are destroyed and set to null at the
			// end, while indices 0, 1 and 4 are kept.
			if (selectedRegion != null) {
				Integer entity1 = (Integer)selectedRegion[2];
				Integer entity2 = (Integer)selectedRegion[3];
				if (entity1 != null) {
					PacketPlayOutEntityDestroy packetEntityDestroy = new PacketPlayOutEntityDestroy(entity1);
					((CraftPlayer)player).getHandle().playerConnection.sendPacket(packetEntityDestroy);
				}
				if (entity2 != null) {
					PacketPlayOutEntityDestroy packetEntityDestroy = new PacketPlayOutEntityDestroy(entity2);
					((CraftPlayer)player).getHandle().playerConnection.sendPacket(packetEntityDestroy);
				}
				// Marks each destroyed region outline with -1 so it is not destroyed again.
				// Enabling the selector redraws these outlines.
				if (selectedRegion[0] != null && selectedRegion[1] != null && Handler.regionOutline.get(player.getName()) != null) {
					HashMap<Location, Integer> wipeList = Handler.regionOutline.get(player.getName());
					for (Map.Entry<Location, Integer> entry : wipeList.entrySet()) {
						int entityID = entry.getValue();
						if (entityID > -1) {
							PacketPlayOutEntityDestroy packetEntityDestroy = new PacketPlayOutEntityDestroy(entityID);
							((CraftPlayer)player).getHandle().playerConnection.sendPacket(packetEntityDestroy);
							entry.setValue(-1);
						}
					}
				}
				Handler.selectedRegion.put(player.getName(), new Object[] { selectedRegion[0], selectedRegion[1], null, null, selectedRegion[4] });
			}
		}
	}
	
	/**
	 * args[1] may be on, off or reset. Any other value, or no value, leaves command at -1 and
	 * toggles the selector: while selecting, anything but "on" disables it, and otherwise anything
	 * but "off" enables it.
	 */
	protected static void runCommand(CommandSender user, boolean permission, String[] args, boolean silent) {
		if (permission) {
			boolean reset = false;
			int command = -1;
			Handler.selecting.putIfAbsent(user.getName(), false);
			if (args.length > 1) {
				String action = args[1];
				if (action.equalsIgnoreCase("on")) {
					command = 1;
				} else if (action.equalsIgnoreCase("off")) {
					command = 0;
				} else if (action.equalsIgnoreCase("reset")) {
					reset = true;
				}
			}
			if (reset == true) {
				user.sendMessage(new ChatMessage("Selector reset.").build());
				disableSelector(user);
				// Reset waits on its own thread until the old loop thread has removed the
				// selectHash entry, then silently reruns with "on". When the selector was already
				// off, the entry is normally absent, so the wait ends at once.
				class BasicThread implements Runnable {
					public void run() {
						try {
							// Wait for the previous selector thread to finish before re-enabling
							while(Handler.selectHash.get(user.getName()) != null) {
								Thread.sleep(1);
							}
							args[1] = "on";
							runCommand(user, permission, args, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Runnable runnable = new BasicThread();
				Thread thread = new Thread(runnable);
				thread.start();
			} else if (Handler.selecting.get(user.getName()) == true) {
				if (command == 1) {
					user.sendMessage(new ChatMessage("Selector already enabled.").build());
				} else {
					user.sendMessage(new ChatMessage("Selector now disabled.").build());
					disableSelector(user);
				}
			} else {
				if (command == 0) {
					user.sendMessage(new ChatMessage("Selector already disabled.").build());
				} else if (Handler.selectHash.get(user.getName()) != null) {
					user.sendMessage(new ChatMessage("Selector already enabled.").build());
				} else {
					if (silent == false) {
						user.sendMessage(new ChatMessage("Selector now enabled.").build());
					} else {
						// A silent enable, used by reset, replaces the stored region with an empty
						// 5-slot array.
						Handler.selectedRegion.put(user.getName(), new Object[5]);
					}
					Handler.selecting.put(user.getName(), true);
					// The initial entry has no last target and distance 0 (treated as 5), and its
					// visual-next and visual-allowed flags are both true.
					Handler.selectHash.put(user.getName(), new Object[] { null, null, 0, true, true });
					class BasicThread implements Runnable {
						public void run() {
							try {
								Player player = (Player) user;
								Object[] selectedRegion = Handler.selectedRegion.get(player.getName());
								// Redraws persistent outlines for a stored region. Only entries up
								// to the first in-range one are checked, and the loop stops if any
								// of them lies beyond view distance × 16 blocks horizontally. For
								// example, view distance 10 allows 160 blocks.
								if (selectedRegion != null && selectedRegion[0] != null && selectedRegion[1] != null && Handler.regionOutline.get(player.getName()) != null) {
									HashMap<Location, Integer> outlineList = Handler.regionOutline.get(player.getName());
									int playerX = player.getLocation().getBlockX();
									int playerZ = player.getLocation().getBlockZ();
									int maxOutline = Bukkit.getViewDistance() * 16;
									boolean validLocation = false;
									for (Map.Entry<Location, Integer> entry : outlineList.entrySet()) {
										Location location = entry.getKey();
										if (!validLocation) {
											int locationX = location.getBlockX();
											int locationZ = location.getBlockZ();
											int distance = (int) Math.sqrt(Math.pow(playerX-locationX, 2) + Math.pow(playerZ-locationZ, 2));
											if (distance > maxOutline) {
												break;
											} else {
												validLocation = true;
											}
										}
										
										int entityID = createOutline(player, location, false, false, false);
										entry.setValue(entityID);
									}
								}
								// Each pass reads fresh state and hands copies to the main-thread
								// task. The visual flag at index 3 counts only when index 4 is
								// true.
								while(Handler.selecting.get(user.getName()) == true) {
									Location lastLocation = (Location) Handler.selectHash.get(user.getName())[0];
									Location playerLocation = (Location) Handler.selectHash.get(user.getName())[1];
									Integer lastDistance = (Integer) Handler.selectHash.get(user.getName())[2];
									Boolean visualUpdate = (Boolean) Handler.selectHash.get(user.getName())[4] == true ? (Boolean) Handler.selectHash.get(user.getName())[3] : false;
			
									Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> {
							        	try {
							        		updateSelection(player, lastLocation, playerLocation, lastDistance, visualUpdate, false);
							        	} catch (Exception e1) {
							        		e1.printStackTrace();
							        	}
							        });
									Thread.sleep(250);
								}
								// Removing the entry signals that this thread has exited. Both
								// reset and a later "on" wait for this.
								Handler.selectHash.remove(user.getName());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					Runnable runnable = new BasicThread();
					Thread thread = new Thread(runnable);
					thread.start();
				}
			}
		} else {
			user.sendMessage(new ChatMessage("You do not have permission to do that.").build());
		}
	}
}
