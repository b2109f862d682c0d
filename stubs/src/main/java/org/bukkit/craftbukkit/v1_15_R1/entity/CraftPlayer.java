// Stand-in for the game server: the Bukkit view of a player; prints what the player is told and shown.
package org.bukkit.craftbukkit.v1_15_R1.entity;

import java.util.Set;

import net.minecraft.server.v1_15_R1.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_15_R1.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer extends CraftLivingEntity implements Player {

    private final String name;
    /**
     * Players start as op here; on the server a player is op only when listed as one.
     */
    private volatile boolean op = true;

    public CraftPlayer(EntityPlayer entity, String name) {
        super(entity);
        this.name = name;
    }

    @Override
    public EntityPlayer getHandle() { return (EntityPlayer) super.getHandle(); }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { CraftServer.print("[to " + name + "] " + message.replaceAll("§.", "")); }

    /**
     * Only the plugin.yml default decides here; permission attachments are not consulted as on the
     * server.
     */
    @Override
    public boolean hasPermission(String node) { return Bukkit.getPluginManager().hasPermission(node, op); }

    @Override
    public boolean isOp() { return op; }

    @Override
    public void setOp(boolean op) { this.op = op; }

    @Override
    public void teleport(Location location) {
        // Moves at once and fires no PlayerTeleportEvent, which the server fires and a listener
        // may cancel.
        getHandle().setPositionRotation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Location eye = getLocation();
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        Block block = null;
        for (double step = 0; step <= maxDistance; step += 0.01) {
            block = getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * step), (int) Math.floor(eye.getY() + 1.62 + dy * step),
                    (int) Math.floor(eye.getZ() + dz * step));
            if (transparent == null ? !block.getType().isAir() : !transparent.contains(block.getType())) {
                return block;
            }
        }
        return block;
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        CraftServer.print("[block change to " + name + "] " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + " " + data.getAsString());
    }

}
