/*
 * Replaces every block of one material with another inside a cube of the given radius around a
 * player, chunk by chunk. A background thread parses the arguments, fills chunk and undo maps
 * through initiateLists, loads the chunks, and then repeatedly schedules a main-thread task that
 * edits chunks until about 50 ms has been spent. Between batches the thread polls the per-user
 * array in Handler.editHash for the status in slot 3, while slots 0 to 2 carry chunk, block and
 * entity counts from batch to batch. When all chunks are done or a batch fails, it reports the
 * block count and calls cleanup.
 */
package net.dalrilio.action.replacenear;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.SortedSet;

import net.dalrilio.DalriLio;
import net.dalrilio.Functions;
import net.dalrilio.action.Action;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.MergeBlockData;
import net.dalrilio.nms.NMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReplaceNear extends Action {

	public static boolean validNMS = NMSHandler.validNMS();
	public static boolean unloadChunks = true;
	/**
	 * When false, run sets Handler.nmsVersion to NMS_UNKNOWN before any material conversion.
	 */
	public static boolean useNMS = true;
	public static boolean generateChunks = false;
	/**
	 * When true and the new type is directional, each old block's data is merged into the new data
	 * before it is written.
	 */
	public static boolean mergeBlockData = true;

	/**
	 * split[1] is the radius, split[2] the old material name and split[3] the new one, and user
	 * must be a Player. The method returns at once, because all work runs on a new thread.
	 */
	public static void replaceNear(CommandSender user, boolean silent,
			String[] split) {
		try {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						long timeStart = System.nanoTime();

						// A non-numeric radius throws here, and the catch at the end of run prints
						// it, so nothing is edited.
						Integer radius = Integer.parseInt(split[1]);
						String oldMaterial = split[2];
						String newMaterial = split[3];

						if (!useNMS)
							Handler.nmsVersion = NMSHandler.NMS_UNKNOWN;

						// matchMaterial gives null for an unknown name, and the isOccluding call
						// below then throws, ending the run through the final catch.
						Material oldType = Material.matchMaterial(oldMaterial);
						Material newType = Material.matchMaterial(newMaterial);
						Object oldMaterialObject = NMSHandler
								.convertMaterial(oldType);
						Object newMaterialObject = NMSHandler
								.convertMaterial(newType);
						Object newBlockData = NMSHandler.convertBlockData(newType);

						boolean updateLighting = false;
						// If either material lets light through, cleanup is told to update
						// lighting.
						if (!oldType.isOccluding() || !newType.isOccluding())
							updateLighting = true;

						boolean removeTileEntity = NMSHandler
								.isTileEntity(oldMaterialObject);

						boolean setTileEntity = NMSHandler
								.isTileEntity(newMaterialObject);

						boolean isMergeable = mergeBlockData
								? NMSHandler.isDirectional(newType.createBlockData())
								: false;
						
						if (Handler.debug)
							System.out.println("replace range " + radius
									+ ", old: " + oldType.name() + ", new: "
									+ newType.name());

						// A non-player sender makes this cast throw, and the final catch handles
						// it.
						Player player = (Player) user;
						Location location = player.getLocation();
						World world = location.getWorld();

						// Bounds are inclusive: a player at x=100 with radius 10 gives 90 to 110,
						// which is 21 blocks.
						int xMin = location.getBlockX() - radius;
						int xMax = location.getBlockX() + radius;

						int zMin = location.getBlockZ() - radius;
						int zMax = location.getBlockZ() + radius;

						int yMin = location.getBlockY() - radius;
						int yMax = location.getBlockY() + radius;

						// This captures the y bounds before clamping, so initiateLists receives
						// them unclamped.
						int[] selection = new int[] { xMin, yMin, zMin, xMax,
								yMax, zMax };

						// Limit to real y height
						if (yMin < 0)
							yMin = 0;
						// Clamping to 0..255 matches the fixed y loop in the scheduled task.
						if (yMax > 255)
							yMax = 255;
						final int yMinFinal = yMin;
						final int yMaxFinal = yMax;

						if (Handler.debug) {
							System.out.println(
									"location: " + location.getBlockX() + ", "
											+ location.getBlockY() + ", "
											+ location.getBlockZ());

							System.out.println(
									"location chunk: " + location.getChunk().getX()
											+ ", "
											+ location.getChunk().getZ());
						}

						// chunkList maps a chunk key to the value compared with view distance,
						// undoList maps a key to that chunk's array of old block data, and
						// mergeList caches merged data by source hash code across all batches.
						HashMap<Long, Integer> chunkList = new HashMap<Long, Integer>();
						HashMap<Long, Object[]> undoList = new HashMap<Long, Object[]>();
						HashMap<Long, Boolean> loadedChunks = new HashMap<Long, Boolean>();
						HashMap<Integer, Object> mergeList = new HashMap<Integer, Object>();
						
						if (Handler.debug)
							System.out.println("using NMS: " + useNMS);
						
						initiateLists(location, selection, chunkList, undoList,
								null);
						if (Handler.debug)
							System.out.println("chunk list size: " + chunkList.size());

						long timeCheck1 = System.nanoTime();
						long checkTime1 = (timeCheck1 - timeStart) / 1000000;
						if (Handler.debug)
							System.out.println("check time 1 (ms): " + checkTime1);

						// Load chunks
						loadChunks(user, world, loadedChunks, chunkList,
								undoList);

						player.sendMessage("Modifying world...");

						if (Handler.debug)
							System.out.println("chunk list size 2: " + chunkList.size());

						final String finalUserString = user.getName();

						int viewDistance = Bukkit.getServer().getViewDistance();
						SortedSet<Entry<Long, Integer>> list = Functions
								.entriesSortedByValues(chunkList);
						// The per-user slots hold chunks done, blocks changed, an entity count,
						// and a status: 0 means running, 1 means the batch finished and 2 means it
						// failed.
						Handler.editHash.put(finalUserString,
								new int[] { 0, 0, 0, 0 });

						long timeModifyStart = System.nanoTime();
						// Each pass is one batch, and the task removes finished entries from list,
						// so the loop ends when list is empty.
						while (list.size() > 0) {
							int[] rollbackHashData = Handler.editHash
									.get(finalUserString);
							final int userChunkCount = rollbackHashData[0];
							int blockCount = rollbackHashData[1];
							final int entityCount = rollbackHashData[2];
							// Resetting the status to 0 before scheduling lets the wait loop below
							// see this batch's result.
							Handler.editHash.put(finalUserString, new int[] {
									userChunkCount, blockCount, entityCount, 0 });

							Bukkit.getServer().getScheduler().runTask(
									DalriLio.getInstance(), () -> {
											long chunkStart = System.nanoTime();
											int editCount = 0;
											int chunkCount = userChunkCount;
											// lastHashCode lets runs of identical old data reuse
											// newData without another map lookup.
											int lastHashCode = -1;
											Object chunkData = null;
											Object blockData = null;
											Object blockType = null;
											Object newData = newBlockData;
											Object[] undoData = null;
											try {
												for (Iterator<Entry<Long, Integer>> iterator = list
														.iterator(); iterator
																.hasNext();) {
													Entry<Long, Integer> data = iterator
															.next();
													long chunkKey = data.getKey();
													int chunkDistance = data
															.getValue();
													// Chunk X is in the low 32 bits, chunk Z in the high 32 bits
													int finalChunkX = (int) chunkKey;
													int finalChunkZ = (int) (chunkKey
															>> 32);
													boolean modifiedChunk = false;
													undoData = undoList
															.get(chunkKey);
													chunkData = NMSHandler
															.getChunkData(world,
																	finalChunkX,
																	finalChunkZ);
													Object[] chunkSection = NMSHandler
															.getChunkSection(
																	chunkData);
													Object chunkSectionData = null;
													// Shifting by 4 gives the chunk's first block
													// coordinate, so chunk -2 starts at block -32.
													int chunkBlockX = finalChunkX
															<< 4;
													int chunkBlockZ = finalChunkZ
															<< 4;
													int lastSectionIndex = -1;
													for (int y = 0; y <= 255; y++) {
														// Each section covers 16 levels, so it is fetched
														// only when y enters a new one; for example, y=37
														// falls in section 2.
														int chunkSectionCheck = y >> 4;
														if (chunkSection != null
																&& chunkSectionCheck > lastSectionIndex) {
															chunkSectionData = chunkSection[chunkSectionCheck];
															lastSectionIndex = chunkSectionCheck;

														}
														for (int x = 0; x <= 15; x++) {
															int blockX = chunkBlockX
																	+ x;
															for (int z = 0; z <= 15; z++) {
																int blockZ = chunkBlockZ
																		+ z;
																// The full 16x16 column is scanned, but only global
																// coordinates inside the cube are read and changed.
																if (blockX >= xMin
																		&& blockX <= xMax
																		&& y >= yMinFinal
																		&& y <= yMaxFinal
																		&& blockZ >= zMin
																		&& blockZ <= zMax) {
																	blockData = NMSHandler
																			.getBlockDataPalette(
																					chunkData,
																					chunkSectionData,
																					x, y,
																					z);
																	blockType = NMSHandler
																			.getBlockType(
																					blockData);
																	// Types are compared by identity of the converted
																	// NMS objects.
																	if (oldMaterialObject == blockType) {
																		if (isMergeable) {
																			int hashCode = blockData.hashCode();
																			// Each distinct old block state is merged only once,
																			// and the result is kept in mergeList for later
																			// blocks and batches.
																			if (hashCode != lastHashCode) {
																				newData = mergeList.get(hashCode);
																				if (newData == null) {
																					newData = MergeBlockData.merge(blockData, newBlockData);
																					mergeList.put(hashCode, newData);
																					if (Handler.debug)
																						System.out.println("CREATED NEW MERGE DATA!");
																				}
																				lastHashCode = hashCode;
																			}
																		}

																		NMSHandler.setBlockNewPalette(
																				world,
																				x,
																				y,
																				z,
																				blockX,
																				blockZ,
																				chunkData,
																				chunkSectionData,
																				newMaterialObject,
																				newData,
																				removeTileEntity,
																				setTileEntity);

																		// After a write into a section that was null, the
																		// section is re-read from the array so later blocks
																		// in it use the current entry.
																		if (chunkSectionData == null
																				&& chunkSection != null) {
																			chunkSectionData = chunkSection[chunkSectionCheck];
																		}

																		// Add to
																		// undo
																		int chunkCoordinate = (x
																				* 16
																				+ y
																						* 256
																				+ z);
																		// The index is x*16 + y*256 + z, so x=2, y=10, z=5
																		// gives 2597, and the maximum is 65535; the old data
																		// is kept for undo.
																		undoData[chunkCoordinate] = blockData;
																		if (!modifiedChunk) {
																			modifiedChunk = true;
																		}
																		editCount++;
																	}
																}
															}
														}
													}
													// Only changed chunks within the server view
													// distance are resent to the player.
													if (modifiedChunk
															&& chunkDistance <= viewDistance) {
														NMSHandler.resendChunk(
																player, world,
																chunkData,
																finalChunkX,
																finalChunkZ);
													}
													// Removing the entry makes the next batch resume
													// with the remaining chunks.
													iterator.remove();

													long chunkTime = System
															.nanoTime();
													long checkChunkTime1 = (chunkTime
															- chunkStart)
															/ 1000000;
													chunkCount++;
													// At least one chunk is done per batch; once 50 ms
													// is used up, the rest is left for the next
													// scheduled task.
													if (checkChunkTime1 >= 50) {
														if (checkChunkTime1 > 100
																&& Handler.debug
																== true)
															System.out
																	.println("LONG CHUNK TIME: "
																			+ checkChunkTime1);
														break;
													}
												}
												// This batch's edits are added to the stored count,
												// and status 1 releases the waiting thread.
												int[] rollbackHashData1 = Handler.editHash
														.get(finalUserString);

												int blockCount1 = rollbackHashData1[1];
												blockCount1 = blockCount1
														+ editCount;
												int entityCount1 = rollbackHashData1[2];
												Handler.editHash
														.put(finalUserString,
																new int[] {
																		chunkCount,
																		blockCount1,
																		entityCount1,
																		1 });
											} catch (Exception e) {
												// Status 2 makes the waiting thread stop the edit,
												// while the counts still include the edits made
												// before the failure.
												e.printStackTrace();
												int[] rollbackHashData1 = Handler.editHash
														.get(finalUserString);
												int blockCount1 = rollbackHashData1[1];
												int entityCount1 = rollbackHashData1[2];
												blockCount1 = blockCount1
														+ editCount;
												Handler.editHash
														.put(finalUserString,
																new int[] {
																		chunkCount,
																		blockCount1,
																		entityCount1,
																		2 });
											}
									});

							// Wait for the scheduled task to finish this batch
							rollbackHashData = Handler.editHash
									.get(finalUserString);
							int next = rollbackHashData[3];
							int sleepTime = 0;
							int abort = 0;
							long totalChunkStart = System.nanoTime();
							// This polls about every millisecond, and sleepTime counts polls, so
							// the 300000-poll limit gives up after at least five minutes.
							while (next == 0) {
								sleepTime++;
								Thread.sleep(1);
								rollbackHashData = Handler.editHash
										.get(finalUserString);
								next = rollbackHashData[3];
								if (sleepTime > 5 * 60000) {
									abort = 1;
									break;
								}
							}

							long totalChunkTime = System.nanoTime();
							long checkTotalChunkTime = (totalChunkTime
									- totalChunkStart) / 1000000;
							// After a slow batch the thread backs off by half the excess over 100
							// ms, capped at one second; a 400 ms wait gives (400-100)/2 = 150 ms.
							if (checkTotalChunkTime >= 100) {
								long totalSleepTime = (checkTotalChunkTime
										- 100) / 2;
								if (totalSleepTime > 1000)
									totalSleepTime = 1000;
								if (Handler.debug)
									System.out
											.println(totalSleepTime + " SLEEP 2");
								Thread.sleep(totalSleepTime);
							}

							// A timeout or a failed batch leaves the remaining chunks unedited,
							// but cleanup below still runs.
							if (abort == 1 || next == 2) {
								Functions.console("Edit aborted.");
								break;
							}

							rollbackHashData = Handler.editHash
									.get(finalUserString);
							blockCount = rollbackHashData[1];
							// The status returns to 0 here, and the next pass sets it again before
							// scheduling.
							Handler.editHash.put(finalUserString, new int[] {
									rollbackHashData[0], rollbackHashData[1],
									rollbackHashData[2], 0 });

							if (Handler.debug)
								System.out.println("block count: " + blockCount);
						}
						long timeTemp = System.nanoTime();
						long time2 = (timeTemp - timeStart) / 1000000;
						long time2Modify = (timeTemp - timeModifyStart) / 1000000;

						if (Handler.debug)
							System.out.println("time 2 (ms): " + time2);

						int[] rollbackHashData = Handler.editHash
								.get(finalUserString);
						int blockCount = rollbackHashData[1];
						if (Handler.debug)
							System.out.println("Modified " + blockCount + " blocks in "
									+ time2Modify + "ms");
						player.sendMessage("Modified " + blockCount + " blocks in "
								+ time2Modify + "ms");

						// Unload chunks
						cleanup(user, world, loadedChunks, chunkList,
								undoList, updateLighting, true);
						timeTemp = System.nanoTime();
						// time3 is the time spent in cleanup, found by subtracting time2 from the
						// total.
						long time3 = (timeTemp - timeStart) / 1000000 - time2;
						if (Handler.debug)
							System.out.println("time 3 (ms): " + time3);

						long timeAll = (timeTemp - timeStart) / 1000000;
						if (Handler.debug)
							System.out.println("overall time (ms): " + timeAll);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Thread thread = new Thread(runnable);
			// Everything in run happens on this thread except the batches passed to runTask.
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
