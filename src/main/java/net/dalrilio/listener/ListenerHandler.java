/*
 * Turns clicks into selection corners: the selector's current target from Handler.selectHash
 * becomes corner 1 on a left click and corner 2 on a right click. Each corner is stored in
 * Handler.selectedRegion beside the id of its outline. Once both corners exist, the box's edges
 * are outlined and their ids kept in Handler.regionOutline, so the next change can destroy the old
 * outlines first. Destroy packets reach the client through the v1_15_R1 server classes.
 */
package net.dalrilio.listener;

import java.util.HashMap;
import java.util.Map;

import net.dalrilio.DalriLio;
import net.dalrilio.command.SelectCommand;
import net.dalrilio.model.Handler;
import net.dalrilio.utility.ChatMessage;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Registers the plugin's listener: while the selector is on, a left click sets the first corner of the
 * selection and a right click the second, at the selector's target.
 */
public class ListenerHandler implements Listener {

    public ListenerHandler(DalriLio plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();
        boolean left = action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR;
        boolean right = action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR;
        Object[] selectHash = Handler.selectHash.get(player.getName());
        // Other actions are ignored, as are players whose selector is off or absent and selectors
        // without a target yet.
        if (!(left || right) || !Boolean.TRUE.equals(Handler.selecting.get(player.getName())) || selectHash == null || selectHash[0] == null) {
            return;
        }
        // Cancelling keeps the click from also breaking or using the block.
        event.setCancelled(true);
        // The copy keeps the stored corner fixed if that Location object is changed later.
        Location target = ((Location) selectHash[0]).clone();
        // Slot corner holds the location and slot corner + 2 its outline id: a left click writes 0
        // and 2, a right click 1 and 3.
        int corner = left ? 0 : 1;
        Object[] selectedRegion = Handler.selectedRegion.computeIfAbsent(player.getName(), name -> new Object[5]);
        // A corner's earlier outline is replaced by the new one.
        if (selectedRegion[corner + 2] != null) {
            destroyOutline(player, (Integer) selectedRegion[corner + 2]);
        }
        selectedRegion[corner] = target;
        selectedRegion[corner + 2] = SelectCommand.createOutline(player, target, false, false, false);
        player.sendMessage(new ChatMessage((left ? "First" : "Second") + " position set to " + target.getBlockX() + ", "
                + target.getBlockY() + ", " + target.getBlockZ() + ".").build());
        if (selectedRegion[0] != null && selectedRegion[1] != null) {
            outlineRegion(player, (Location) selectedRegion[0], (Location) selectedRegion[1]);
        }
    }

    private static void destroyOutline(Player player, int entityId) {
        // -1 marks an outline that was never shown, so nothing is sent for it.
        if (entityId > -1) {
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(new PacketPlayOutEntityDestroy(entityId));
        }
    }

    /**
     * Outlines the blocks on the twelve edges of the box between the corners, in place of an earlier box.
     */
    private static void outlineRegion(Player player, Location corner1, Location corner2) {
        HashMap<Location, Integer> oldOutline = Handler.regionOutline.get(player.getName());
        if (oldOutline != null) {
            for (int entityId : oldOutline.values()) {
                destroyOutline(player, entityId);
            }
        }
        World world = corner1.getWorld();
        // Ordering each axis makes the box the same whichever corner came first.
        int[] min = {Math.min(corner1.getBlockX(), corner2.getBlockX()), Math.min(corner1.getBlockY(), corner2.getBlockY()), Math.min(corner1.getBlockZ(), corner2.getBlockZ())};
        int[] max = {Math.max(corner1.getBlockX(), corner2.getBlockX()), Math.max(corner1.getBlockY(), corner2.getBlockY()), Math.max(corner1.getBlockZ(), corner2.getBlockZ())};
        HashMap<Location, Integer> outline = new HashMap<>();
        // Along each axis run four edges, at the low and high ends of the other two axes.
        for (int axis = 0; axis < 3; axis++) {
            // For axis 0 (X) the other two are Y and Z; for axis 2 (Z) they are X and Y.
            int axis2 = (axis + 1) % 3;
            int axis3 = (axis + 2) % 3;
            for (int i = min[axis]; i <= max[axis]; i++) {
                for (int a : new int[] {min[axis2], max[axis2]}) {
                    for (int b : new int[] {min[axis3], max[axis3]}) {
                        int[] position = new int[3];
                        position[axis] = i;
                        position[axis2] = a;
                        position[axis3] = b;
                        // Each corner block lies on three edges and is put three times, but the
                        // map keeps one entry per block, so a 3 by 2 by 4 box gives 4 * (3 + 2 +
                        // 4) - 16 = 20 blocks. An axis with min equal to max repeats its pair, and
                        // the map absorbs that the same way.
                        outline.put(new Location(world, position[0], position[1], position[2]), -1);
                    }
                }
            }
        }
        // Outlines are created only once the set is complete, so each block gets exactly one.
        for (Map.Entry<Location, Integer> entry : outline.entrySet()) {
            entry.setValue(SelectCommand.createOutline(player, entry.getKey(), false, false, false));
        }
        Handler.regionOutline.put(player.getName(), outline);
    }

}
