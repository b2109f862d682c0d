/*
 * Looks up the sender's two stored corner locations in Handler.selectedRegion, builds a structure
 * spanning them through ImportNMS under the player's name, and writes it to the file named by
 * args[1]. Any failure, including a sender that is not a Player or a missing argument, is caught
 * and only printed.
 */
package net.dalrilio.action.schematic;

import java.io.File;

import net.dalrilio.model.Handler;
import net.dalrilio.utility.ChatMessage;
import net.minecraft.server.v1_15_R1.DefinedStructure;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Export {
	/**
	 * Saves the player's selected box as the structure file <name>.nbt in the server's working folder.
	 */
	public static void exportSchematic(CommandSender user, boolean permission, String[] args) {
		try {
			Player player = (Player) user;
			Object[] selectedRegion = Handler.selectedRegion.get(player.getName());
			// Both corners must be set; a missing map entry or one unset corner stops before any
			// structure is built.
			if (selectedRegion == null || selectedRegion[0] == null || selectedRegion[1] == null) {
				player.sendMessage("No selection found.");
				return;
			}
			DefinedStructure definedStructure = ImportNMS.createSingleStructure(new Location[] {(Location) selectedRegion[0], (Location) selectedRegion[1]}, player.getName());
			ImportNMS.saveSingleStructure(definedStructure, new File(args[1]));
			player.sendMessage(new ChatMessage("Exported the selection to " + args[1] + ".nbt.").build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
