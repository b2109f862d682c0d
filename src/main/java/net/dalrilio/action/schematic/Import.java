/*
 * Handles an import command in two stages. First it maps args[1] to a block rotation and either
 * exports a cube around the player (value 5) or reads a structure file and pastes it with the
 * legacy, NMS or Sponge loader. Then a background thread fills a sphere of args[3] material with
 * radius args[2] above the player, working in timed batches that run on the server's main thread
 * as scheduled tasks. The worker and those tasks hand off through per-user flags in
 * Handler.timeMap and Handler.editHash, which the worker polls every millisecond.
 */
package net.dalrilio.action.schematic;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.dalrilio.DalriLio;
import net.dalrilio.Functions;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.NMSHandler;
import net.minecraft.server.v1_15_R1.DefinedStructure;
import net.minecraft.server.v1_15_R1.EnumBlockRotation;
import net.minecraft.server.v1_15_R1.NBTCompressedStreamTools;
import net.minecraft.server.v1_15_R1.NBTTagCompound;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Import {
  private static Pattern codePattern = Pattern.compile("\"text\":\"(.*?)\"\\}");

  /**
   * The rotate 5 path returns before the worker is created; on every other path the sphere worker
   * is always started, even if the schematic step threw.
   */
  public static void importSchematic(CommandSender user, boolean permission, String[] args) {
    /*
    - Load NBT data to memory
    - Validate NBT data
    - Ready it to be pasted in the world
    */
  
    try {
	  // This inner try keeps a bad rotation argument or a failed paste from stopping the sphere
	  // worker below; a non-number in args[1] is printed and skipped.
	  try {
	    Integer rotate = Integer.parseInt(args[1]);
	    // Values other than 1, 2 and 3 leave the structure unrotated.
	    EnumBlockRotation blockRotation = EnumBlockRotation.NONE;
	    if (rotate == 1) {
          blockRotation = EnumBlockRotation.CLOCKWISE_90;
	    } else if (rotate == 2) {
          blockRotation = EnumBlockRotation.CLOCKWISE_180;
	    } else if (rotate == 3) {
          blockRotation = EnumBlockRotation.COUNTERCLOCKWISE_90;
        }
        // Saves a cube reaching 20 units from the player on each axis, so each side spans 40
        // units, then hands the player location to ImportNMS.saveStructure and returns.
        if (rotate == 5) {
          Location playerLocation = ((Player) user).getLocation();
          Location location1 = playerLocation.clone();
          Location location2 = playerLocation.clone();
          location1.setX(location1.getX() - 20.0D);
          location1.setY(location1.getY() - 20.0D);
          location1.setZ(location1.getZ() - 20.0D);
          location2.setX(location2.getX() + 20.0D);
          location2.setY(location2.getY() + 20.0D);
          location2.setZ(location2.getZ() + 20.0D);
          DefinedStructure definedStructure = ImportNMS.createSingleStructure(new Location[]{location1, location2}, "Intelli");
		  File structureFile = new File("custom1");
		  ImportNMS.saveSingleStructure(definedStructure, structureFile);
		  ImportNMS.saveStructure(playerLocation);
		  return;
        }
	    File file = new File("custom2.nbt");
	    if (rotate == 4) {
        }
	    file = new File("mansion.schem");
	    file = new File("test-fawe.schem");
	    file = new File("test.schem");
	    file = new File("basanite_bore.schematic");
		// The stream stays open after reading because the legacy loader receives it along with the
		// parsed tag.
		FileInputStream fis = null;
		boolean failed = false;
        NBTTagCompound nbtData = null;
        // Any read or parse error only sets failed, so the checks below skip the null nbtData and
        // go straight to the failure report.
        try {
          fis = new FileInputStream(file);
          nbtData = NBTCompressedStreamTools.a(fis);
        } catch (Exception e) {
          failed = true;
        }
        boolean legacy = false;
        if (!failed) {
          // A top-level Blocks tag marks the legacy format; it is loaded after the failure report
          // rather than here.
          if (nbtData.hasKey("Blocks")) {
	        System.out.println("LEGACY SCHEMATIC!");
	        legacy = true;
	      } else {
	        boolean success = false;
	        //attempt nms loading logic first to load new custom NBT structures
		    DefinedStructure structure = ImportNMS.loadSingleStructure(file);
		    if (structure != null) {
			  System.out.println("YAY NMS");
		      success = ImportNMS.insertSingleStructure(structure, ((Player) user).getLocation(), blockRotation);
			}
	        if (success) {
		      System.out.println("LOADED MODERN SCHEMATIC");
			} else {
			  System.out.println("Attempt sponge schematic");
			  //attempt sponge schematic logic
		      success = ImportSponge.insertSingleStructure(file, ((Player) user).getLocation(), blockRotation);
		      if (success) {
			    System.out.println("LOADED SPONGE SCHEMATIC");
			  } else {
			    failed = true;
		      }
		    }
	      }
	    }
		// failed covers an unreadable file and a file both modern loaders rejected; legacy files
		// never set it.
		if (failed) {
			System.out.println("NOT A VALID SCHEMATIC FILE");
			System.out.println("Unable to import schematic.");
			System.out.println("Please send a copy of the file to bugs@editor.example");
			System.out.println("An unexpected error occurred.");
			System.out.println("Please review error.log for more information.");
		}
		if (legacy) {
		  ImportLegacySchematic.loadLegacySchematic(fis, nbtData, user, blockRotation);
        }
	  }
	  catch(Exception e) {
		e.printStackTrace();
	  }
		// Local class so run() can reach user and args directly.
		class BasicThread implements Runnable {
		  // Per run, so two users' imports don't count into one another.
		  private int loadedChunkCount = 0;

		  @Override
		  public void run() {
		    // Every error in the worker is caught at the end and printed, leaving the Handler
		    // entries as they were.
		    try {
		      long startTime = System.nanoTime();
		      boolean validNMS = NMSHandler.validNMS();
		      loadedChunkCount = 0;
		    
		      // args[2] and args[3] must be present; a missing index, or an unknown material name
		      // that fails when printed below, ends the worker before any chunk is touched.
		      Integer radius = Integer.parseInt(args[2]);
		      String newMaterial = args[3];
		      boolean hollow = false;
              boolean useCustomData = true;
			  boolean unloadChunks = true;
			  boolean useNMS = true;
			  boolean generateChunks = false;
		    
		      if (!useNMS) Handler.nmsVersion = NMSHandler.NMS_UNKNOWN;
		    
		      Material material = Material.matchMaterial(newMaterial);
		      Object newBlockData = NMSHandler.convertBlockData(material);
		      boolean updateLighting = true;
		    
		      System.out.println("sphere range " + radius + ", material: " + material.name());
		    
		      Player player = (Player) user;
			  Location location = player.getLocation();
			  World world = location.getWorld();

			  int sourceX = location.getBlockX();
			  // The centre sits radius + 3 blocks above the player's feet, so the lowest sphere
			  // layer is 3 blocks above them; with the player at y 64 and radius 5 the centre is
			  // 72 and the box spans y 67 to 77.
			  int sourceY = location.getBlockY() + radius + 3;
			  int sourceZ = location.getBlockZ();

			  int xMin = sourceX - radius;
			  int xMax = sourceX + radius;
			  int zMin = sourceZ - radius;
			  int zMax = sourceZ + radius;
			  int yMin = sourceY - radius;
			  int yMax = sourceY + radius;

			  // Clamping to 0..255 keeps every y inside the 65536-entry per-chunk arrays indexed
			  // below.
			  if (yMin < 0) yMin = 0;
			  if (yMax > 255) yMax = 255;

			  int yMinFinal = yMin;
			  int yMaxFinal = yMax;

			  System.out.println("location: " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
              System.out.println("location chunk: " + location.getChunk().getX() + ", " + location.getChunk().getZ());


              // All three maps are keyed by "chunkX.chunkZ"; chunkList holds each chunk's distance
              // to the player, unloadChunkList only chunks this run had to load, and dataList one
              // flag per block of the chunk.
              TreeMap<String, Integer> chunkList = new TreeMap<String, Integer>();
              TreeMap<String, Boolean> unloadChunkList = new TreeMap<String, Boolean>();
              HashMap<String, Boolean[]> dataList = new HashMap<String, Boolean[]>();

              System.out.println("using NMS: " + useNMS);

			  // Stepping 16 blocks visits every chunk column the box touches; a step that
			  // overshoots the max by less than 16 snaps to the max so the last partial chunk is
			  // included, and the next step lands exactly 16 past it and ends the loop. With xMin
			  // -5 and xMax 5 the scan visits -5 (chunk -1) and 5 (chunk 0).
			  int xScan = xMin;
			  int zScan = zMin;
			  while (xScan <= xMax) {
			    while (zScan <= zMax) {
		          int chunkX = (xScan >> 4);
		          int chunkZ = (zScan >> 4);
                  if (chunkList.get(chunkX + "." + chunkZ) == null) {
                    int distance = 0;
                	if (location != null) {
                		// Horizontal distance from the player to the first scanned block of this
                		// chunk.
                		distance = (int) Math.sqrt(Math.pow(xScan - location.getBlockX(), 2) + Math.pow(zScan - location.getBlockZ(), 2));
				    }
                    chunkList.put(chunkX + "." + chunkZ, distance);
                    // 16 x 16 x 256 entries, one per block of a chunk column; unmarked entries
                    // stay null.
                    if (useCustomData) dataList.put(chunkX + "." + chunkZ, new Boolean[65536]);
			      }
                  zScan += 16;
                  //account for balancing skips leftover to last chunk
                  if (zScan > zMax && zScan < zMax + 16) {
                    zScan = zMax;
				  }
                }
                zScan = zMin;
                xScan += 16;
                //account for balancing skips leftover to last chunk
                if (xScan > xMax && xScan < xMax + 16) {
		          xScan = xMax;
		        }
			  }

			  if (useCustomData) {
			    boolean sphere = true;
			    // With sphere true, height is only reached by the non-sphere branches of the y
			    // bounds.
			    int height = radius * 2;
                // reduction is subtracted from the squared distance, widening the sphere slightly:
                // with radius 5, offsets (5, 1, 0) give 26 - 2 = 24, inside, while (5, 2, 0) give
                // 29 - 2 = 27, outside.
                int reduction = 0;
                if (radius > 1) {
                  reduction = 2;
			    } else {
                  reduction = 1;
			    }

                // addition only shifts the inner bound of a hollow shell; hollow is false here, so
                // every point within the radius is marked.
                int addition = 0;
                if (radius > 2) {
                  addition = 2;
			    } else if (radius < 2) {
                  addition = 0;
			    } else {
			      addition = 1;
                }
                
                // Caches the flag array of the chunk last written so consecutive points in one
                // chunk skip the map lookup; the scan above made an entry for every chunk in the
                // box, so the lookup always finds one.
                Boolean[] subDataList = null;
                int lastChunkX = 0;
                int lastChunkZ = 0;

				for (int x = sourceX - radius; x <= sourceX + radius; x++) {
				  for (int y = Math.max(sphere ? sourceY - radius : sourceY, yMinFinal); y <= Math.min(sphere ? sourceY + radius : sourceY + height, yMaxFinal); y++) {
					for (int z = sourceZ - radius; z <= sourceZ + radius; z++) {
					  double distance = ((sourceX - x) * (sourceX - x) + ((sourceZ - z) * (sourceZ - z)) + (sphere ? (sourceY - y) * (sourceY - y) : 0));
					  distance -= reduction;
                      if (distance <= radius*radius) {
						if (!hollow || ! (distance < ((radius - 1) * (radius - 1)) + addition)) {

                          // Shifting floors toward negative infinity, so x -1 gives chunk -1 and
                          // local x 15; the index layout baseX*16 + y*256 + baseZ must match the
                          // one read when the chunk is edited.
                          int chunkX = x >> 4;
                          int chunkZ = z >> 4;
                          int baseX = x - (chunkX << 4);
                          int baseZ = z - (chunkZ << 4);
                          int chunkCoordinate = (baseX * 16) + (y * 256) + baseZ;

						  if (subDataList == null || chunkX != lastChunkX || chunkZ != lastChunkZ) {
						    subDataList = dataList.get(chunkX + "." + chunkZ);
						    lastChunkX = chunkX;
						    lastChunkZ = chunkZ;
						  }

						  subDataList[chunkCoordinate] = true;
						}
					  }
				    }
				  }
                }
			  }


			  System.out.println("chunk list size: " + chunkList.size());
			  long searchTime = System.nanoTime();
			  long totalSearchTime = (searchTime - startTime) / (1000 * 1000);
			  System.out.println("check time 1 (ms): " + totalSearchTime);

			  String finalUserString = user.getName();
			  int viewDistance = Bukkit.getServer().getViewDistance();
			  // Per batch, chunks past this count are edited but not resent to the player; a view
			  // distance of 10 allows 100.
			  int maxChunks = viewDistance * viewDistance;

			  //items, blocks, entities, state (0 = pending, 1 = done, 2 = failed)
			  Handler.editHash.put(finalUserString, new int[]{0, 0, 0, 0});

              Handler.timeMap.put(finalUserString, 0);
			  boolean loadNotice = false;
              long chunkLoadStartTime = System.nanoTime();

			  // A copy is drained by the load batches so chunkList keeps every chunk for editing,
			  // apart from those that fail to load.
			  TreeMap<String, Integer> chunkLoadList = new TreeMap<>(chunkList);

			  // Each pass resets the flag to 0, schedules one main-thread batch, then polls until
			  // the batch sets it to 1; resetting before scheduling stops the poll from reading
			  // the previous batch's 1.
			  while (chunkLoadList.size() > 0) {
			    Handler.timeMap.put(finalUserString, 0);

                // Chunk loading runs on the main thread; the worker only schedules and waits, and
                // each batch stops after 50 ms so the server keeps ticking, leaving the rest of
                // chunkLoadList for the next pass.
                Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(DalriLio.getInstance(), () -> {
					long timeStart = System.nanoTime();

					try {
						for (Iterator<Map.Entry<String, Integer>> iterator = chunkLoadList.entrySet().iterator(); iterator.hasNext(); ) {
							Map.Entry<String, Integer> data = iterator.next();
							String key = data.getKey();

							String[] chunkCords = key.split("\\.");
							int finalChunkX = Integer.parseInt(chunkCords[0]);
							int finalChunkZ = Integer.parseInt(chunkCords[1]);

							// Chunks already loaded are neither counted nor added to
							// unloadChunkList, so only chunks this run loaded get unloaded at the
							// end.
							if (!world.isChunkLoaded(finalChunkX, finalChunkZ)) {
                              boolean loadedChunk = world.loadChunk(finalChunkX, finalChunkZ, generateChunks);

                              if (loadedChunk) {
                                unloadChunkList.put(finalChunkX + "." + finalChunkZ, true);
                                loadedChunkCount++;
                              } else {
                            	//remove from chunk list if it can't be loaded
                                chunkList.remove(finalChunkX + "." + finalChunkZ);
                              }
							}
							// Removal happens whether or not the load succeeded, so each chunk is
							// attempted once.
							iterator.remove();

							long currentTime = System.nanoTime();
							long totalProcessingTime = (currentTime - timeStart) / (1000 * 1000);
							if (totalProcessingTime >= 50) {
								break;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Set outside the try so a thrown batch still releases the waiting worker.
					Handler.timeMap.put(finalUserString, 1);
				}, 0);


			    long sleepStart = System.nanoTime();
			    //wait until the sync task has finished its batch
			    int timeMap = Handler.timeMap.get(finalUserString);
				while (timeMap == 0) {
					Thread.sleep(1);
					timeMap = Handler.timeMap.get(finalUserString);
			    }
			    long sleepEnd = System.nanoTime();

			    long sleepTotal = (sleepEnd - sleepStart) / (1000 * 1000);
			    // Back-off after a slow batch: half the wait over 100 ms, capped at 50; a 180 ms
			    // wait gives a 40 ms pause.
			    if (sleepTotal >= 100) {
                  long pauseTime = (sleepTotal - 100) / 2;
                  if (pauseTime > 50) pauseTime = 50;
                  System.out.println(pauseTime + " SLEEP 1");
                  Thread.sleep(pauseTime);
                }

                //notify user how long chunks are taking to load, to ensure they know import is running
                if (!loadNotice && chunkLoadList.size() > 0) {
                  // Sent at most once, and only while chunks remain after 100 ms of loading.
                  long checkTime = System.nanoTime();
                  long totalTime = (checkTime - chunkLoadStartTime) / (1000 * 1000);
                  if (totalTime >= 100) {
                	player.sendMessage("Loading chunks...");
                	loadNotice = true;
                  }
                }
              }

              long chunkLoadEndTime = System.nanoTime();

              long chunkLoadTotalTime = (chunkLoadEndTime - chunkLoadStartTime) / (1000 * 1000);
              System.out.println("TOTAL CHUNKS LOADED: " + loadedChunkCount + " in " + chunkLoadTotalTime + "ms");
              if (loadedChunkCount > 0 && chunkLoadTotalTime >= 100) {
            	player.sendMessage("Loaded " + loadedChunkCount + " chunks in " + chunkLoadTotalTime + "ms");
              }

              //edit blocks in the world
                player.sendMessage("Modifying world...");
                System.out.println("chunk list size 2: " + chunkList.size());
                // The distance map goes to Functions.entriesSortedByValues, and the batches
                // consume the returned set by removing each processed entry.
                SortedSet<Map.Entry<String, Integer>> list = Functions.entriesSortedByValues(chunkList);
                long modifyStartTime = System.nanoTime();

                while (list.size() > 0) {
                  int itemCount = 0;
                  int blockCount = 0;
                  int entityCount = 0;
                  // Counters carry over from earlier batches; only the state slot is reset to 0
                  // before scheduling, so the poll below waits for this batch's 1 or 2.
                  int[] rollbackHashData = Handler.editHash.get(finalUserString);
                  itemCount = rollbackHashData[0];
                  blockCount = rollbackHashData[1];
                  entityCount = rollbackHashData[2];


                  Handler.editHash.put(finalUserString, new int[]{itemCount, blockCount, entityCount, 0});
				

                  // Each batch rewrites whole chunks on the main thread, visiting all 65536
                  // positions and setting the new block where the chunk's flag is set and the
                  // position lies in the clamped box; it stops once 50 ms have passed, after
                  // finishing the current chunk.
                  Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(DalriLio.getInstance(), () -> {
					  long chunkStart = System.nanoTime();
					  int editCount = 0;
					  int chunkCount = 0;

					  Object chunkData = null;
					  Object blockType = null;
					  Object blockPosition = null;
				      try {
				    	for (Iterator<Map.Entry<String, Integer>> iterator = list.iterator(); iterator.hasNext(); ) {
						  Map.Entry<String, Integer> data = iterator.next();

						  String key = data.getKey();

						  String[] chunkCords = key.split("\\.");
						  int finalChunkX = Integer.parseInt(chunkCords[0]);
						  int finalChunkZ = Integer.parseInt(chunkCords[1]);

						  Boolean[] customData = dataList.get(finalChunkX + "." + finalChunkZ);

						  chunkData = NMSHandler.getChunkData(world, finalChunkX, finalChunkZ);
						  int chunkBlockX = (finalChunkX << 4);
						  int chunkBlockZ = (finalChunkZ << 4);

						  for (int x = 0; x <= 15; x++) {
						    int blockX = chunkBlockX + x;
						    for (int y = 0; y <= 255; y++) {
						      for (int z = 0; z <= 15; z++) {
							    int blockZ = chunkBlockZ + z;
							    
							    blockPosition = NMSHandler.getBlockPosition(blockX, y, blockZ);
							    blockType = NMSHandler.getBlockType(chunkData, blockPosition, x, y, z);

							    if (blockX >= xMin && blockX <= xMax && y >= yMinFinal && y <= yMaxFinal && blockZ >= zMin && blockZ <= zMax) {
							      // Entries are only ever true or null, so the non-null check
							      // marks the sphere; chunks dropped after a failed load are not
							      // in the list, so customData exists for every visited key.
							      if (useCustomData && (customData[(x * 16) + (y * 256) + z] != null)) {
							    	NMSHandler.setBlock(world, blockX, y, blockZ, chunkData, blockPosition, newBlockData);
							    	editCount++;
							  	  }
							    }
							  }
						    }
                          }

						  // chunkCount starts at zero in each batch, so the limit applies per
						  // batch, not to the whole run.
						  if (chunkCount <= maxChunks) {
						    NMSHandler.resendChunk(player, world, chunkData, finalChunkX, finalChunkZ);
	                      }

						  // Removing the entry from the sorted set is what moves later batches on
						  // to the next chunk.
						  iterator.remove();
						  long chunkTime = System.nanoTime();
						  long chunkElapsedMs = (chunkTime - chunkStart) / (1000 * 1000);
						  if (chunkElapsedMs >= 50) {
			                if (chunkElapsedMs > 100) {
			                  System.out.println("LONG CHUNK TIME: " + chunkElapsedMs);
			                }
			                break;
						  }
						  chunkCount++;
						}

					    // Adds this batch's edit count and sets state 1; the catch also adds it
					    // but sets 2, which makes the worker stop.
					    int[] rollbackData = Handler.editHash.get(finalUserString);
					    int itemTotal = rollbackData[0];
					    int blockTotal = rollbackData[1];
					    blockTotal += editCount;
					    int entityTotal = rollbackData[2];
					    Handler.editHash.put(finalUserString, new int[]{itemTotal, blockTotal, entityTotal, 1});
				      } catch (Exception ex) {
				        ex.printStackTrace();

					    int[] rollbackData = Handler.editHash.get(finalUserString);
					    int itemTotal = rollbackData[0];
					    int blockTotal = rollbackData[1];
					    int entityTotal = rollbackData[2];
					    blockTotal += editCount;

					    Handler.editHash.put(finalUserString, new int[]{itemTotal, blockTotal, entityTotal, 2});
					  }
				  }, 0);

                  rollbackHashData = Handler.editHash.get(finalUserString);
                  int next = rollbackHashData[3];
                  int sleepTime = 0;
                  int abort = 0;

				  long totalChunkStart = System.nanoTime();
                  // sleepTime counts 1 ms polls, so the worker gives up after more than 300000 of
                  // them, at least five minutes.
                  while (next == 0) {
                    sleepTime++;
                    Thread.sleep(1);
					rollbackHashData = Handler.editHash.get(finalUserString);
                    next = rollbackHashData[3];

                    if (sleepTime > 300000) {
                      abort = 1;
                      break;
                    }
                  }
			 

				  long currentChunkTime = System.nanoTime();

				  long totalChunkTime = (currentChunkTime - totalChunkStart) / (1000 * 1000);
				  // Same back-off as for loading but capped at 1000 ms: a 400 ms wait gives 150
				  // ms.
				  if (totalChunkTime >= 100) {
					long totalSleepTime = (totalChunkTime - 100) / 2;
					if (totalSleepTime > 1000) totalSleepTime = 1000;
					System.out.println(totalSleepTime + " SLEEP 2");
					Thread.sleep(totalSleepTime);
				  }


                  // A timeout or a failed batch leaves the remaining chunks unedited; the counts
                  // so far stay in editHash.
                  if (abort == 1 || next == 2) {
                    Functions.console("Rollback or restore aborted.");
                    break;
				  }

				  rollbackHashData = Handler.editHash.get(finalUserString);
				  itemCount = rollbackHashData[0];
				  blockCount = rollbackHashData[1];
				  entityCount = rollbackHashData[2];
				  // State goes back to 0 between batches while the running totals are kept.
				  Handler.editHash.put(finalUserString, new int[]{itemCount, blockCount, entityCount, 0});
                  System.out.println("block count: " + blockCount);
                }
                long endTime = System.nanoTime();
                long totalTime = (endTime - startTime) / (1000 * 1000);
			    long totalModifyTime = (endTime - modifyStartTime) / (1000 * 1000);
                System.out.println("time 2 (ms): " + totalTime);

				int[] rollbackHashData = Handler.editHash.get(finalUserString);
				int blockCount = rollbackHashData[1];
				System.out.println("Modified " + blockCount + " blocks in " + totalModifyTime + "ms");
				player.sendMessage("Modified " + blockCount + " blocks in " + totalModifyTime + "ms");

			    // Lighting is updated over every chunk in chunkList only when NMSHandler reports a
			    // valid version.
			    if (updateLighting && validNMS) {
                  NMSHandler.updateLightingOld(world, chunkList, finalUserString);
                }

                // One main-thread task per player in the edited world refreshes the edited chunks
                // within view distance of that player's current chunk; the worker does not wait
                // for these tasks.
                for (Player onlinePlayer : DalriLio.getInstance().getServer().getOnlinePlayers()) {
                  if (onlinePlayer.getWorld().equals(world)) {
		            Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(DalriLio.getInstance(), () -> {
				      try {
				  	    Chunk playerChunk = onlinePlayer.getLocation().getChunk();

				  	    for (int x = playerChunk.getX() - viewDistance; x <= playerChunk.getX() + viewDistance; x++) {
				  	      for (int z = playerChunk.getZ() - viewDistance; z <= playerChunk.getZ() + viewDistance; z++) {
					    	if (chunkList.containsKey(x + "." + z)) {
					  	      world.refreshChunk(x, z);
					    	}
					      }
				        }
				      } catch (Exception ex) {
                        ex.printStackTrace();
				      }
                    }, 0);
	              }
	            }

                // Unload requests use the same flag handshake and 50 ms batches as loading;
                // unloadChunkCount is taken first because the map empties as it runs.
                if (unloadChunks) {
                  int unloadChunkCount = unloadChunkList.size();
                  while (unloadChunkList.size() > 0) {
                    Handler.timeMap.put(finalUserString, 0);

                    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(DalriLio.getInstance(), () -> {
	  					long timeStart = System.nanoTime();

	  				try {
	  						for (Iterator<Map.Entry<String, Boolean>> iterator = unloadChunkList.entrySet().iterator(); iterator.hasNext(); ) {
	  					  Map.Entry<String, Boolean> data = iterator.next();
	  					  String key = data.getKey();

	  					  String[] chunkCords = key.split("\\.");
	  					  int finalChunkX = Integer.parseInt(chunkCords[0]);
	  					  int finalChunkZ = Integer.parseInt(chunkCords[1]);

	  				      world.unloadChunkRequest(finalChunkX, finalChunkZ);
	  					  iterator.remove();

	  					  long currentTime = System.nanoTime();
	  					  long totalProcessingTime = (currentTime - timeStart) / (1000 * 1000);
	  					  if (totalProcessingTime >= 50) {
	  						break;
	  					  }
	  	   			    }
	  		  	    } catch (Exception ex) {
	  		  	      ex.printStackTrace();
	  		  	    }

	  					Handler.timeMap.put(finalUserString, 1);
	  				}, 0);


	                //wait until the sync task has finished its batch
	                int timeMap = Handler.timeMap.get(finalUserString);
	  				while (timeMap == 0) {
	  					Thread.sleep(1);
	  					timeMap = Handler.timeMap.get(finalUserString);
	  				}
	                }
                  System.out.println("REQUESTED TO UNLOAD " + unloadChunkCount + " CHUNKS TOTAL");
                }

	          long endTime2 = System.nanoTime();
	          // Time spent after the editing stage: lighting, refresh scheduling and unloading.
	          long totalTime2 = ((endTime2 - startTime) / (1000 * 1000)) - totalTime;
	          System.out.println("time 3 (ms): " + totalTime2);
	          long totalTime3 = ((endTime2 - startTime) / (1000 * 1000));
	          System.out.println("overall time (ms): " + totalTime3);
	        } catch (Exception e) {
		      e.printStackTrace();
	        }
          }
        }

		// The sphere work runs on its own thread so the command returns at once while the batches
		// proceed.
		Runnable runnable = new BasicThread();
	    Thread thread = new Thread(runnable);
	    thread.start();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
