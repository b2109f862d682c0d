/*
 * Fills a sphere of blocks with one material, centred above the calling player, and records what
 * each changed block held before. sphere starts a background thread, which marks target positions
 * in per-chunk arrays, loads chunks, then hands chunks to server-thread tasks one batch at a time.
 * Each batch reports back through the player's int[4] entry in Handler.editHash (chunk count,
 * block count, entity count, state), and the background thread polls that state before scheduling
 * the next batch. Rendering is left to cleanup.
 */
package net.dalrilio.action.sphere;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import net.dalrilio.DalriLio;
import net.dalrilio.Functions;
import net.dalrilio.action.Action;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.NMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Sphere extends Action {

	// preference defaults
	public static boolean validNMS = NMSHandler.validNMS();
	/**
	 * Static preferences shared by every call; useNMS, when false, switches the shared
	 * Handler.nmsVersion for all later work.
	 */
	public static boolean unloadChunks = true;
	public static boolean useNMS = true;
	public static boolean generateChunks = false;
	public static boolean mergeBlockData = true;

	/**
	 * Returns at once: the edit runs on a new thread. args[1] is the radius and args[2] the
	 * material name; any failure inside the thread, such as a non-numeric radius or a sender that
	 * is not a Player, is caught and printed there.
	 */
	public static void sphere(CommandSender user, boolean permission, String[] args) {
		try {
			class BasicThread implements Runnable {
				@Override
				public void run() {
					try {
						// MAIN INITIALISATION

						long startTime = System.nanoTime();
						Integer radius = Integer.parseInt(args[1]);
						String newMaterial = args[2];
						boolean hollow = false;
						if (!useNMS) {
							Handler.nmsVersion = NMSHandler.NMS_UNKNOWN;
						}
						// define material and conversion
						Material material = Material.matchMaterial(newMaterial);
						Object newMaterialObject = NMSHandler.convertMaterial(material);
						Object newBlockData = NMSHandler.convertBlockData(material);
						boolean updateLighting = true;
						boolean setTileEntity = NMSHandler.isTileEntity(NMSHandler.convertMaterial(material));
						if (Handler.debug) {
							System.out.println("sphere range " + radius + ", material: " + material.name());
						}
						Player player = (Player) user;
						Location location = player.getLocation();
						World world = location.getWorld();
						int sourceX = location.getBlockX();
						// Centre sits radius+3 above the player's block, so the sphere's lowest
						// layer is three blocks above the player.
						int sourceY = location.getBlockY() + (radius + 3); // centre lies above the player
						int sourceZ = location.getBlockZ();
						int xMin = sourceX - radius;
						int xMax = sourceX + radius;
						int zMin = sourceZ - radius;
						int zMax = sourceZ + radius;
						int yMin = sourceY - radius;
						int yMax = sourceY + radius;
						// Captured before the y clamp below, so selection keeps the unclamped y
						// range.
						int[] selection = { xMin, yMin, zMin, xMax, yMax, zMax };
						// verify y range
						if (yMin < 0) {
							yMin = 0;
						}
						if (yMax > 255) {
							yMax = 255;
						}
						// Clamped copies for the lambda, which needs effectively final values; the
						// world is handled as y 0 to 255.
						int yMinFinal = yMin;
						int yMaxFinal = yMax;

						if (Handler.debug) {
							System.out.println("location: " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
							System.out.println("location chunk: " + location.getChunk().getX() + ", " + location.getChunk().getZ());
						}

						// initialise data storage
						HashMap<Long, Integer> chunkList = new HashMap<Long, Integer>();
						HashMap<Long, Object[]> dataList = new HashMap<Long, Object[]>(); // hash list of array
						HashMap<Long, Object[]> undoList = new HashMap<Long, Object[]>(); // for data/undo
						HashMap<Long, Boolean> loadedChunks = new HashMap<Long, Boolean>();
						HashMap<Long, int[]> blockList = new HashMap<Long, int[]>();

						// set region shell and store data
						if (Handler.debug) {
							System.out.println("using NMS: " + useNMS);
						}
						initiateLists(location, selection, chunkList, undoList, dataList);

						// sphere specific values
						boolean sphere = true;
						// heightTarget lets the y loop span the full sphere; height applies only
						// to the non-sphere case.
						int heightTarget = radius;
						int height = radius * 2;
						// reduction widens the solid test: for radius 5 it is 2, so an offset
						// (5,1,1) with squared distance 27 passes, since 27-2 = 25, while (5,1,2)
						// at 30-2 = 28 fails.
						int reduction = 0;
						if (radius <= 1) {
							reduction = 1;
						}
						if (radius > 1) {
							reduction = 2;
						}
						// addition raises the hollow inner cutoff, for radius 5 from 16 to 18.
						int addition = 0;
						if (radius > 2) {
							addition = 2;
						}
						else if (radius >= 2) {
							addition = 1;
						}

						// CHECK BLOCKS
						Object[] subDataList = null;
						int lastChunkX = 0;
						int lastChunkZ = 0;
						for (int x = (sourceX - radius); x <= (sourceX + radius); x++) {
							// a sphere spans the radius both ways, otherwise the centre upward
							for (int y = Math.max(sphere ? (sourceY - heightTarget) : sourceY, yMinFinal); y <= Math.min(sphere ? (sourceY + heightTarget) : (sourceY + height), yMaxFinal); y++) {
								for (int z = (sourceZ - radius); z <= (sourceZ + radius); z++) {
									double distance = (((sourceX - x) * (sourceX - x)) + ((sourceZ - z) * (sourceZ - z)) + (sphere ? ((sourceY - y) * (sourceY - y)) : 0)) - reduction;
									if (distance <= (radius * radius) && !(hollow && (distance < (((radius - 1) * (radius - 1)) + addition)))) {
										int iterationX = x;
										int iterationY = y;
										int iterationZ = z;
										// for chunk system
										int chunkX = iterationX >> 4; 
										int chunkZ = iterationZ >> 4; 
										iterationX = iterationX - (chunkX << 4);
										iterationZ = iterationZ - (chunkZ << 4);
										// Local index x*16 + y*256 + z, at most 65535 for y up to
										// 255; the modify task uses the same formula so the marks
										// line up.
										int chunkCoordinate = (iterationX) * 16 + iterationY * 256 + (iterationZ);

										// look up the chunk's data array
										if (subDataList == null || chunkX != lastChunkX || chunkZ != lastChunkZ) {
											// Z goes in the high 32 bits and X in the low 32; for
											// example chunkX -1, chunkZ 2 gives (2 << 32) |
											// 0xffffffff, decoded again by the casts in the task.
											long chunkKey = ((((long) chunkZ) & 0xffffffffl) << 32) | (((long) chunkX) & 0xffffffffl);
											subDataList = dataList.get(chunkKey);
											lastChunkX = chunkX;
											lastChunkZ = chunkZ;
										}
										subDataList[chunkCoordinate] = true;
									}
								}
							}
						}
						if (Handler.debug) {
							System.out.println("chunk list size: " + chunkList.size());
						}
						long checkTime1 = System.nanoTime();
						long totalCheckTime1 = (checkTime1 - startTime) / (1000 * 1000);
						if (Handler.debug) {
							System.out.println("check time 1 (ms): " + totalCheckTime1);
						}

						// load chunks as necessary
						loadChunks(user, world, loadedChunks, chunkList, undoList);
						player.sendMessage("Modifying world...");

						if (Handler.debug) {
							System.out.println("chunk list size 2: " + chunkList.size());
						}
						// MODIFY BLOCKS
						String finalUserString = user.getName();
						int viewDistance = Bukkit.getServer().getViewDistance();
						SortedSet<Map.Entry<Long, Integer>> list = Functions.entriesSortedByValues(chunkList);
						Handler.editHash.put(finalUserString, new int[] { 0, 0, 0, 0 });

						// start changing blocks
						long modifyStartTime = System.nanoTime();

						// Each pass schedules one server-thread task and waits for it; the task
						// removes the chunks it finishes from list, which ends this loop.
						while (list.size() > 0) {
							// schedule for next tick
							int[] rollbackHashData = Handler.editHash.get(finalUserString);
							int userChunkCount = rollbackHashData[0];
							int blockCount = rollbackHashData[1];
							int entityCount = rollbackHashData[2];
							// State 0 means the task has not reported; the task writes 1 on
							// success or 2 on failure.
							Handler.editHash.put(finalUserString, new int[] { userChunkCount, blockCount, entityCount, 0 });
							// World changes run through the Bukkit scheduler on the server thread
							// rather than on this background thread.
							Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> {
								long chunkStart = System.nanoTime();
								boolean modifiedChunk = false;
								int editCount = 0;
								int chunkCount = userChunkCount;
								int chunkX2;
								int chunkZ2;
								Object chunkData2 = null;
								Object blockDataPalette2 = null;
								Object[] chunkSections = null;
								Object chunkSection = null;
								Object blockType = null;
								int iterationX2 = 0;
								int iterationZ2 = 0;
								int index = 0;
								try {
									// modify the blocks
									Iterator<Map.Entry<Long, Integer>> iterator = list.iterator();
									while (iterator.hasNext()) {
										Map.Entry<Long, Integer> data = iterator.next();

										long chunkKey = data.getKey();
										int chunkDistance = data.getValue();
										Object[] newList = null;
										modifiedChunk = false;
										chunkX2 = (int) (chunkKey);
										chunkZ2 = (int) (chunkKey >> 32);
										newList = dataList.get(chunkKey);

										// load chunk as necessary
										Object[] undoList2 = undoList.get(chunkKey);
										chunkData2 = NMSHandler.getChunkData(world, chunkX2, chunkZ2);
										chunkSections = NMSHandler.getChunkSection(chunkData2);
										chunkSection = null;
										int baseChunkX = (chunkX2 << 4);
										int baseChunkZ = (chunkZ2 << 4);
										int lastSectionIndex = -1;
										// Scans every position of the chunk column (256 × 16 × 16)
										// and acts only where it lies inside the selection box and
										// was marked.
										for (int iterationY2 = 0; iterationY2 <= 255; iterationY2++) {

											int sectionIndex = iterationY2 >> 4;
											// The section array is read once per 16-layer section;
											// sectionIndex is y >> 4.
											if (chunkSections != null && sectionIndex > lastSectionIndex) {
												chunkSection = chunkSections[sectionIndex];
												lastSectionIndex = sectionIndex;
											}

											for (iterationX2 = 0; iterationX2 <= 15; iterationX2++) {
												int baseX2 = baseChunkX + iterationX2;
												for (iterationZ2 = 0; iterationZ2 <= 15; iterationZ2++) {
													int baseZ2 = baseChunkZ + iterationZ2;
													if (baseX2 >= xMin && baseX2 <= xMax && iterationY2 >= yMinFinal && iterationY2 <= yMaxFinal && baseZ2 >= zMin && baseZ2 <= zMax) {
														index = (iterationX2) * 16 + iterationY2 * 256 + (iterationZ2);
														if (newList[index] != null) {
															// Read before the block is set, so the value stored
															// in undoList2 is the block's state before this
															// edit.
															blockDataPalette2 = NMSHandler.getBlockDataPalette(chunkData2, chunkSection, iterationX2, iterationY2, iterationZ2);
															blockType = NMSHandler.getBlockType(blockDataPalette2);

															boolean tileEntity2 = NMSHandler.isTileEntity(blockType);
															NMSHandler.setBlockNewPalette(world, iterationX2, iterationY2, iterationZ2, baseX2, baseZ2, chunkData2, chunkSection, newMaterialObject, newBlockData, tileEntity2, setTileEntity);

															// The section slot may have been empty before the
															// first write; re-reading it lets later blocks in
															// the section use it.
															if (chunkSection == null && chunkSections != null) {
																chunkSection = (chunkSections[sectionIndex]);
															}

															undoList2[index] = blockDataPalette2;

															if (!modifiedChunk) {
																modifiedChunk = true;
															}

															editCount++;

														}
													}
												}
											}
										}
										if (modifiedChunk) {
											// Only chunks whose stored distance is within the
											// server view distance are resent to the player.
											if (chunkDistance <= viewDistance) {
												NMSHandler.resendChunk(player, world, chunkData2, chunkX2, chunkZ2);
											}
										}
										// Removing the entry from the shared sorted set is what
										// stops the next task from handling this chunk again.
										iterator.remove();
										long chunkTime = System.nanoTime();
										long totalChunkTime1 = (chunkTime - chunkStart) / (1000 * 1000);
										chunkCount++;
										// chunkStart is taken once per task, so the 50 ms budget
										// covers all chunks this task has done; the chunk that
										// crosses it ends the batch and the rest wait for the next
										// task.
										if (totalChunkTime1 >= 50) {
											if (totalChunkTime1 > 100) {
												if (Handler.debug) {
													System.out.println("LONG CHUNK TIME: " + totalChunkTime1);
												}
											}
											break;
										}
									} // chunk list
									// Reads the current totals again and adds this batch's edits,
									// then sets state 1 so the waiting thread continues.
									int[] rollbackHashData2 = Handler.editHash.get(finalUserString);
									int blockCount2 = rollbackHashData2[1];
									blockCount2 += editCount;
									int entityCount2 = rollbackHashData2[2];
									Handler.editHash.put(finalUserString, new int[] { chunkCount, blockCount2, entityCount2, 1 });

								} catch (Exception e) {
									// Keeps the counts reached so far and sets state 2, which
									// makes the waiting thread stop scheduling batches.
									e.printStackTrace();
									int[] rollbackHashData2 = Handler.editHash.get(finalUserString);
									int blockCount2 = rollbackHashData2[1];
									int entityCount2 = rollbackHashData2[2];
									blockCount2 += editCount;
									Handler.editHash.put(finalUserString, new int[] { chunkCount, blockCount2, entityCount2, 2 });

								}
							});

							rollbackHashData = Handler.editHash.get(finalUserString);
							int next = rollbackHashData[3];
							int sleepTime = 0;
							int abort = 0;
							long totalChunkStart = System.nanoTime();
							// Polls every millisecond; after 300,000 polls, at least 300 seconds,
							// the wait gives up and the edit aborts.
							while (next == 0) {
								sleepTime++;
								Thread.sleep(1);
								rollbackHashData = Handler.editHash.get(finalUserString);
								next = rollbackHashData[3];
								if (sleepTime > 30 * 10000) {
									abort = 1;
									break;
								}
							}

							long currentChunkTime = System.nanoTime();
							long totalChunkTime = (currentChunkTime - totalChunkStart) / (1000 * 1000);
							// A batch that took 100 ms or more triggers a back-off of half the
							// excess, capped at 1000 ms: a 300 ms wait sleeps 100 ms, a 2300 ms
							// wait sleeps 1000 ms.
							if (totalChunkTime >= 100) {
								long totalSleepTime = (totalChunkTime - 100) / 2;
								if (totalSleepTime > 1000) {
									totalSleepTime = 1000;
								}
								if (Handler.debug) {
									System.out.println(totalSleepTime + " SLEEP 2");
								}
								Thread.sleep(totalSleepTime);
							}
							// Leaves the remaining chunks untouched; cleanup below still runs.
							if (abort == 1 || next == 2) {
								net.dalrilio.Functions.console("Edit aborted.");
								break;
							}
							rollbackHashData = Handler.editHash.get(finalUserString);
							blockCount = rollbackHashData[1];
							// Resets the state to 0 while keeping the totals, ready for the next
							// batch.
							Handler.editHash.put(finalUserString, new int[] { rollbackHashData[0], rollbackHashData[1], rollbackHashData[2], 0 });
							if (Handler.debug) {
								System.out.println("block count: " + blockCount);
							}
						} // while still editing
						long endTime = System.nanoTime();
						long totalTime = (endTime - startTime) / (1000 * 1000);
						long totalModifyTime = (endTime - modifyStartTime) / (1000 * 1000);
						if (Handler.debug) {
							System.out.println("time 2 (ms): " + totalTime);
						}
						int[] rollbackHashData = Handler.editHash.get(finalUserString);
						int blockCount = rollbackHashData[1];
						if (Handler.debug) {
							System.out.println("Modified " + blockCount + " blocks in " + totalModifyTime + "ms");
						}
						player.sendMessage("Modified " + blockCount + " blocks in " + totalModifyTime + "ms");

						// cleanup and update world
						cleanup(user, world, loadedChunks, chunkList, undoList, updateLighting, true);

						long endTime2 = System.nanoTime();
						// Time spent in cleanup alone: the overall time minus the time up to the
						// end of modification.
						long totalTime2 = (((endTime2 - startTime) / (1000 * 1000)) - totalTime);
						if (Handler.debug) {
							System.out.println("time 3 (ms): " + totalTime2);
						}
						long totalTime3 = ((endTime2 - startTime) / (1000 * 1000));
						if (Handler.debug) {
							System.out.println("overall time (ms): " + totalTime3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A new thread per call, so the calling thread is not blocked while blocks are checked
			// and chunks are waited on.
			Runnable runnable = new BasicThread();
			Thread thread = new Thread(runnable);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
