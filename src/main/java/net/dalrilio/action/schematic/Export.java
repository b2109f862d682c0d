package net.dalrilio.action.schematic;

import org.bukkit.command.CommandSender;

public class Export {
	public static void exportSchematic(CommandSender user, boolean permission, String[] args) {
	}
}
