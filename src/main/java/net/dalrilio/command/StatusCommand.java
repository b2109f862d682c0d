/*
 * Sends the sender a status report: plugin version, plus the latest version when update checks are
 * on and one is found; database type and initial database version; WorldEdit integration state;
 * the number of queued consumer items; and two fixed closing lines. Without permission, only a
 * refusal is sent.
 */
package net.dalrilio.command;

import net.dalrilio.DalriLio;
import net.dalrilio.consumer.Consumer;
import net.dalrilio.model.Config;
import net.dalrilio.model.Handler;
import net.dalrilio.patch.Patch;
import net.dalrilio.thread.CheckUpdate;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public class StatusCommand {
	protected static void runCommand(CommandSender player, boolean permission, String[] args) {
		if (!permission) {
			player.sendMessage("§3DalriLio §f- You do not have permission to do that.");
		} else {
			PluginDescriptionFile pdfFile = DalriLio.getInstance().getDescription();
			String versionCheck = "";
			if (Config.GLOBAL_CONFIG.CHECK_UPDATES) {
				String latestVersion = CheckUpdate.latestVersion();
				if (latestVersion != null) {
					versionCheck = " (Latest Version: v" + latestVersion + ")";
				}
			}
			player.sendMessage("§f----- §3DalriLio §f-----");
	    	player.sendMessage("§3Version: §fDalriLio v" + pdfFile.getVersion() + "." + versionCheck);
			String firstVersion = Patch.getFirstVersion();
			// An empty result adds no suffix.
			if (firstVersion.length() > 0) {
				firstVersion = " (Initial DB: " + firstVersion + ")";
			}
			if (Config.GLOBAL_CONFIG.MYSQL) {
				player.sendMessage("§3Database: §fUsing MySQL." + firstVersion + "");
			} else {
				player.sendMessage("§3Database: §fUsing SQLite." + firstVersion + "");
			}
			if (Handler.worldeditEnabled) {
				player.sendMessage("§3WorldEdit: §fIntegration enabled.");
			} else {
				player.sendMessage("§3WorldEdit: §fIntegration disabled.");
			}
			// When the current process size is 0, both consumer queues are summed. Otherwise the
			// current size is added to queue 1 if it is the current consumer, or to queue 0. A
			// failure is logged and the remaining lines are still sent.
			try {
				int consumerCount = 0;
				int currentConsumerSize = net.dalrilio.consumer.process.Process.getCurrentConsumerSize();
				if (currentConsumerSize == 0) {
					consumerCount = Consumer.getConsumerSize(0) + Consumer.getConsumerSize(1);
				} else {
					int consumerID = 0;
					if (Consumer.currentConsumer == 1) {
						consumerID = 1;
					}
					consumerCount = Consumer.getConsumerSize(consumerID) + currentConsumerSize;
				}
				// A count of exactly 1 reads "item" and any other count reads "items". The %,d
				// format groups thousands, so 12345 prints as "12,345".
				String s = "s";
				if (consumerCount == 1) {
					s = "";
				}
				player.sendMessage("§3Consumer: §f" + String.format("%,d", consumerCount) + " item" + s + " in queue.");
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	player.sendMessage("§3Download: §fwww.plugin-site.example/download/");
	    	player.sendMessage("§3Sponsor: §fwww.hosthorde.com");	
		}
	}
}
