/*
 * Fills a player's selected box of blocks with one material, working on a separate thread so the
 * command returns at once. The worker checks the material and the selection, and hides the
 * selection outline entities from the player. It then prepares per-chunk work and undo lists
 * through initiateLists and loadChunks, and hands chunks to main-thread tasks in batches of about
 * one tick each. The two threads share Handler.editHash for this user as {chunks done, blocks
 * changed, entity count, state}. In that array, state 0 means a batch is pending, 1 means go on
 * and 2 means abort. Every replaced block's old data is kept per chunk in undoList before cleanup
 * runs.
 */
package net.dalrilio.action.set;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import net.dalrilio.DalriLio;
import net.dalrilio.Functions;
import net.dalrilio.action.Action;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.MergeBlockData;
import net.dalrilio.nms.NMSHandler;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class Set extends Action {

	/**
	 * Evaluated once, when the class is loaded.
	 */
	public static boolean validNMS = net.dalrilio.nms.NMSHandler.validNMS();
	public static boolean unloadChunks = true;
	/**
	 * When false, the worker overwrites the shared Handler.nmsVersion with NMS_UNKNOWN, and that
	 * value stays after the edit ends.
	 */
	public static boolean useNMS = true;
	public static boolean generateChunks = false;
	/**
	 * When true and the new material's block data is directional, each replaced block's existing
	 * data is merged into the new data instead of being overwritten.
	 */
	public static boolean mergeBlockData = true;
	
	/**
	 * Returns as soon as the worker thread starts; args[1] must name the material and user must be
	 * a Player. Either failure is thrown inside the worker and only printed.
	 */
	public static void set(final CommandSender user, final boolean permission, final String[] args) {
		
		try {
			
			class BasicThread implements Runnable {
				
				@Override
				public void run() {
					
					try {		
						
						long startTime = System.nanoTime();

						// With fewer than two arguments this throws, and the worker's outer catch
						// prints the exception.
						String newMaterial = args[1];
						
						if(!useNMS)
							net.dalrilio.model.Handler.nmsVersion = NMSHandler.NMS_UNKNOWN;
						
						Player player = (Player) user;
						Location location = player.getLocation();
						World world = location.getWorld();
						
						Material material = Material.matchMaterial(newMaterial);
						
						// Rejects both unknown names and materials that are not placeable blocks.
						if(material == null || (material != null && !material.isBlock())) {
							player.sendMessage("Invalid material. Please use /ce set <material>.");
							return;
						}
						
						final Object newMaterialObject = NMSHandler.convertMaterial(material);
						final Object newBlockData = NMSHandler.convertBlockData(material);
						boolean updateLighting = true;
						
						// Tells the block writer whether the new material needs a tile entity.
						final boolean setTileEntity = NMSHandler.isTileEntity(NMSHandler.convertMaterial(material));
						
						final boolean isMergeable = mergeBlockData ? NMSHandler.isDirectional(material.createBlockData()) : false;
																											
						if(net.dalrilio.model.Handler.debug)
							System.out.println("set material: " + material.name());
						
						// The selection holds its two corner Locations at indexes 0 and 1; either
						// one missing stops the command.
						Object[] objectData = net.dalrilio.model.Handler.selectedRegion.get(player.getName());
						
						if(objectData == null || objectData[0] == null || objectData[1] == null) {
							player.sendMessage("No selection found.");
							return;
						}
						
						// Corners are normalised so that each min is at most its max, for example
						// corner x values 10 and -3 give xMin -3 and xMax 10.
						int xMin = Math.min(((Location) objectData[0]).getBlockX(), ((Location) objectData[1]).getBlockX());
						int yMin = Math.min(((Location) objectData[0]).getBlockY(), ((Location) objectData[1]).getBlockY());
						int zMin = Math.min(((Location) objectData[0]).getBlockZ(), ((Location) objectData[1]).getBlockZ());
						int xMax = Math.max(((Location) objectData[0]).getBlockX(), ((Location) objectData[1]).getBlockX());
						int yMax = Math.max(((Location) objectData[0]).getBlockY(), ((Location) objectData[1]).getBlockY());
						int zMax = Math.max(((Location) objectData[0]).getBlockZ(), ((Location) objectData[1]).getBlockZ());
						
						// Height is clamped to 0..255, the same range the per-chunk y loop scans;
						// a corner at y -5 becomes 0.
						if(yMin < 0)
							yMin = 0;
						
						if(yMax > 255)
							yMax = 255;
						
						final int[] selection = {xMin, yMin, zMin, xMax, yMax, zMax};
						// Final copies are needed because yMin and yMax were reassigned, and the
						// main-thread lambda can only capture effectively final locals.
						final int yMinFinal = yMin;
						final int yMaxFinal = yMax;
						
						
						if(net.dalrilio.model.Handler.debug) {
							System.out.println("location: " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
							System.out.println("location chunk: " + location.getChunk().getX() + ", " + location.getChunk().getZ());	                    
						}
						
						// Chunk keys pack chunk x in the low 32 bits and chunk z in the high 32
						// bits. The chunkList value is compared with the server view distance
						// before a chunk is resent.
						HashMap<Long, Integer> chunkList = new HashMap<Long, Integer>();
						HashMap<Long, Object[]> undoList = new HashMap<Long, Object[]>();
						final HashMap<Long, Boolean> loadedChunks = new HashMap<Long, Boolean>();
						// Caches merged block data by the hash code of the block data it replaces,
						// so each distinct old state is merged only once.
						final HashMap<Integer, Object> mergeList = new HashMap<Integer, Object>();
						
						if(net.dalrilio.model.Handler.debug)
							System.out.println("using NMS: " + useNMS);
						
						Object[] selectHash = net.dalrilio.model.Handler.selectHash.get(player.getName());
						
						// Keeps the first four selection entries and sets the fifth to false.
						net.dalrilio.model.Handler.selectHash.put(player.getName(), new Object[] {selectHash[0], selectHash[1], selectHash[2], selectHash[3], false});	
						
						// hide the selection outline entities from the player
						HashMap<Location, Integer> wipeList = net.dalrilio.model.Handler.regionOutline.get(player.getName());
						int entityId;
						
						// Each visible outline entity, meaning any id above -1, is destroyed on
						// the client by packet and then marked -1 so it is not destroyed again.
						for (Map.Entry<Location, Integer> entry : wipeList.entrySet()) {
							entityId = entry.getValue();
							if(entityId > -1) {                	

								PacketPlayOutEntityDestroy packetEntityDestroy = new PacketPlayOutEntityDestroy(new int[] {entityId});
								((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetEntityDestroy);
								entry.setValue(-1);
							}
						}	
						// The edit loop later requires an undo array of at least 65536 slots in
						// undoList for every chunk in chunkList.
						initiateLists(location, selection, chunkList, undoList, null);

						if(net.dalrilio.model.Handler.debug)
							System.out.println("chunk list size: " + chunkList.size());
						

						long checkTime1 = System.nanoTime();
						long totalCheckTime1 = (checkTime1 - startTime) / 1000000;
						

						if(net.dalrilio.model.Handler.debug)
							System.out.println("check time 1 (ms): " + totalCheckTime1);  
						
						

						loadChunks(user, world, loadedChunks, chunkList, undoList);  			                
						
						player.sendMessage("Modifying world...");
						
						if(net.dalrilio.model.Handler.debug)
							System.out.println("chunk list size 2: " + chunkList.size());
						
						String finalUserString = user.getName();
						int viewDistance = Bukkit.getServer().getViewDistance();
						
						// Entries are removed from this set as chunks finish, so its size is the
						// work still left. The worker thread reads the set only while no
						// main-thread batch is running.
						SortedSet<Map.Entry<Long, Integer>> list = Functions.entriesSortedByValues(chunkList);

						// Counters start at zero for this user.
						net.dalrilio.model.Handler.editHash.put(finalUserString, new int[] {0, 0, 0, 0});
						
						long modifyStartTime = System.nanoTime();
						
						while(list.size() > 0) {

							int[] rollbackHashData = net.dalrilio.model.Handler.editHash.get(finalUserString);
							
							final int userChunkCount = rollbackHashData[0];
							int blockCount = rollbackHashData[1];
							final int entityCount = rollbackHashData[2];
							
							// Setting the state to 0 before scheduling makes the wait loop below
							// block until the batch writes 1 or 2.
							net.dalrilio.model.Handler.editHash.put(finalUserString, new int[] {userChunkCount, blockCount, entityCount, 0}); 

							// edit chunks on the main thread until the time budget runs out; the state flag tells this thread to continue (1) or abort (2)
							Bukkit.getServer().getScheduler().runTask(DalriLio.getInstance(), () -> { 
								
								long chunkStart = System.nanoTime();
								
								int editCount = 0;
								int chunkCount = userChunkCount;
								
								// -1 means no merge has been looked up yet. newData starts as the
								// plain new block data, which is what non-mergeable edits write.
								int lastHashCode = -1;
								Object chunkData = null;
								Object blockData = null;
								Object blockType = null;
								Object newData = newBlockData;
								Object[] undoData = null;
								
								try {
									
									Iterator<Map.Entry<Long, Integer>> iterator = list.iterator();
									
									while (iterator.hasNext()){
										
										Map.Entry<Long, Integer> data = iterator.next();
									 
										long chunkKey = data.getKey();
										int chunkDistance = data.getValue();
										// Unpacks the key: the int cast keeps the low 32 bits as x
										// and the shift gives z. For example, key (5L << 32) | (-2
										// & 0xFFFFFFFFL) yields x -2 and z 5.
										int finalChunkX = (int) chunkKey;
										int finalChunkZ = (int) (chunkKey >> 32);	
										boolean modifiedChunk = false;
										
										undoData = undoList.get(chunkKey);
										
										chunkData = NMSHandler.getChunkData(world, finalChunkX, finalChunkZ);
										
										Object[] chunkSection = NMSHandler.getChunkSection(chunkData);
										Object chunkSectionData = null;
										
										// Chunk coordinates become block coordinates, so chunk x
										// -2 starts at block x -32.
										int chunkBlockX = finalChunkX << 4;
										int chunkBlockZ = finalChunkZ << 4;
										int lastSectionIndex = -1;
										
										// All 65536 positions in the chunk are scanned, and only
										// those inside the selection are changed.
										for(int y = 0; y <= 255; y++) {	
											
											int chunkSectionCheck = y >> 4;
											
											// The section array is indexed by y >> 4, so it is
											// only read again when y enters a new 16-block
											// section, such as at y 16 for section 1.
											if(chunkSection != null && chunkSectionCheck > lastSectionIndex) {
												chunkSectionData = chunkSection[chunkSectionCheck];
												lastSectionIndex = chunkSectionCheck;
											}

											for(int x = 0; x <= 15; x++) {		
												
												int blockX = chunkBlockX + x;
												
												for(int z = 0; z <= 15; z++) {
													
													int blockZ = chunkBlockZ + z;
													
													if(blockX >= xMin && blockX <= xMax &&
															y >= yMinFinal && y <= yMaxFinal &&
															blockZ >= zMin && blockZ <= zMax) {

														blockData = NMSHandler.getBlockDataPalette(chunkData, chunkSectionData, x, y, z);
														blockType = NMSHandler.getBlockType(blockData);
																						
														// Consecutive blocks with the same hash code reuse
														// the last merged value without a map lookup.
														if(isMergeable) {
															int hashCode = blockData.hashCode();
															if(hashCode != lastHashCode) {
																newData = mergeList.get(hashCode);
																if(newData == null) {
																	newData = MergeBlockData.merge(blockData, newBlockData);
																	mergeList.put(hashCode, newData);		
																}
																lastHashCode = hashCode;
															}
														}

														// Set when the block being replaced is a tile
														// entity.
														boolean removeTileEntity = NMSHandler.isTileEntity(blockType);

														NMSHandler.setBlockNewPalette(world, x, y, z, blockX, blockZ, chunkData, chunkSectionData, newMaterialObject, newData, removeTileEntity, setTileEntity);
														
														// A section that was null before the write is read
														// again, so later blocks in that section use the
														// section array entry.
														if(chunkSectionData == null && chunkSection != null)
															chunkSectionData = chunkSection[chunkSectionCheck];
														
														// Packs local coordinates into one undo index; x 3,
														// y 70, z 5 gives 48 + 17920 + 5 = 17973, with 65535
														// as the largest.
														int chunkCoordinate = (x * 16) + (y * 256) + z;
																			
														undoData[chunkCoordinate] = blockData;

														if(!modifiedChunk)
															modifiedChunk = true;

														editCount++;						                              	   
										
													}
												
												} //z						                                		
												
											} //x
											
										} //y
										
										// Only changed chunks within the server view distance are
										// resent to the player.
										if(modifiedChunk && chunkDistance <= viewDistance) {
											
											NMSHandler.resendChunk(player, world, chunkData, finalChunkX, finalChunkZ);
											
										}
									
										// Finished chunks leave the shared set whether or not they
										// were changed, so no chunk is visited twice.
										iterator.remove();
										long chunkTime = System.nanoTime();
										long totalChunkTime1 = (chunkTime - chunkStart) / 1000000;
										
										// 50 ms is one server tick. The batch keeps taking chunks
										// while it is under that, otherwise it stops and yields
										// the main thread. A chunk that has started is always
										// finished and counted, so one batch can run past the budget.
										chunkCount++; 	
										if(totalChunkTime1 < 50) {     
											continue;   				
										} else if(totalChunkTime1 > 100 && net.dalrilio.model.Handler.debug) {
											System.out.println("LONG CHUNK TIME: " + totalChunkTime1);                  				
										}						            			
										
										break;	        				
									
									} //iterator
									
									int[] rollbackHashData1 = net.dalrilio.model.Handler.editHash.get(finalUserString);
									int blockCount1 = rollbackHashData1[1];	
									blockCount1 += editCount;   
									int entityCount1 = rollbackHashData1[2];      	
									
									// State 1 releases the worker thread to schedule the next
									// batch.
									net.dalrilio.model.Handler.editHash.put(finalUserString, new int[] {chunkCount, blockCount1, entityCount1, 1});
									
								} catch(Exception e1) {
									
									e1.printStackTrace();
									int[] rollbackHashData1 = net.dalrilio.model.Handler.editHash.get(finalUserString);
									int blockCount1 = rollbackHashData1[1];	
									int entityCount1 = rollbackHashData1[2];
									blockCount1 += editCount;
									// State 2 makes the worker stop scheduling; blocks already
									// changed in this batch are still counted.
									net.dalrilio.model.Handler.editHash.put(finalUserString, new int[] {chunkCount, blockCount1, entityCount1, 2});

								} //try / catch
							
							}); //task
							
							rollbackHashData = net.dalrilio.model.Handler.editHash.get(finalUserString);
							
							int next = rollbackHashData[3];
							int sleepTime = 0;
							
							int abort = 0;

							long totalChunkStart = System.nanoTime();			                		

							// Polls every millisecond. After more than 300000 polls, which is at
							// least 300 seconds, the worker gives up waiting.
							while(next == 0) {
								sleepTime ++; 
								Thread.sleep(1);
								rollbackHashData = net.dalrilio.model.Handler.editHash.get(finalUserString);
								
								next = rollbackHashData[3];   
								
								if(sleepTime > 300000) {
									abort = 1;
									break;
								}
							} 

							long currentChunkTime = System.nanoTime();						            
							long totalChunkTime = (currentChunkTime - totalChunkStart) / 1000000;
							
							// Backs off after slow batches by sleeping half the wait beyond 100
							// ms, capped at 1000. A 300 ms wait gives 100 ms, and a 2500 ms wait
							// gives 1000 ms.
							if(totalChunkTime >= 100) {
								long totalSleepTime = (totalChunkTime - 100) / 2;
								if(totalSleepTime > 1000)
									totalSleepTime = 1000;					                    	
								if(net.dalrilio.model.Handler.debug)	
									System.out.println(totalSleepTime + " SLEEP 2");
								Thread.sleep(totalSleepTime);
							}
							
							// Breaking only leaves the chunk loop, so an aborted edit still
							// reports its count and runs cleanup.
							if(abort == 1 || next == 2) {
								Functions.console("Edit aborted.");                				
								break;
							}
							
							rollbackHashData = net.dalrilio.model.Handler.editHash.get(finalUserString);				    				    	    		
							blockCount = rollbackHashData[1];
							
							// Keeps the counters but clears the state back to 0 for the next
							// round.
							net.dalrilio.model.Handler.editHash.put(finalUserString, new int[] {rollbackHashData[0], rollbackHashData[1], rollbackHashData[2], 0});
							
							if(net.dalrilio.model.Handler.debug)
								System.out.println("block count: " + blockCount);
						
						} //while    				           
						

						long endTime = System.nanoTime();
						long totalTime = (endTime - startTime) / 1000000;

						long totalModifyTime = (endTime - modifyStartTime) / 1000000;
						
						if(net.dalrilio.model.Handler.debug)
							System.out.println("time 2 (ms): " + totalTime);  
						
						// Reads the final block total written by the last main-thread batch.
						int[] rollbackHashData = net.dalrilio.model.Handler.editHash.get(finalUserString);

						int blockCount = rollbackHashData[1];
						
						if(net.dalrilio.model.Handler.debug) {
							System.out.println("Modified " + blockCount + " blocks in " + totalModifyTime + "ms");
						}
						
						player.sendMessage("Modified " + blockCount + " blocks in " + totalModifyTime + "ms");
						
						cleanup(user, world, loadedChunks, chunkList, undoList, updateLighting, true);
						
						long endTime2 = System.nanoTime();
						// Measures cleanup alone by subtracting the time taken up to the end of
						// the edit.
						long totalTime2 = ((endTime2 - startTime) / 1000000) - totalTime;
						
						if(net.dalrilio.model.Handler.debug)				                
							System.out.println("time 3 (ms): " + totalTime2);
						
						long totalTime3 = (endTime2 - startTime) / 1000000;
						
						if(net.dalrilio.model.Handler.debug) {
							System.out.println("overall time (ms): " + totalTime3);
						}
						
					} catch (Exception e) { //catch inside basic thread
						e.printStackTrace();
					} //try / catch
					
				} //public void
				
			} //basic thread
			
			// The outer catch only covers creating and starting this thread; errors during the
			// edit are printed by the worker.
			Runnable basicThread = new BasicThread();
            Thread startThread = new Thread(basicThread); 
            startThread.start(); 							
				
		} catch(Exception e) { //catch outside basic thread
				
				e.printStackTrace();
				
		} //try / catch
		
	} //set
	

} //class
