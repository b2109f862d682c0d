/*
 * Static helpers shared by the plugin: console output behind the "[DalriLio] " prefix that the
 * tests match, a numeric comparison of dotted versions, a value-sorted copy of a map's entries,
 * and a lookup of a block's container inventory.
 */
package net.dalrilio;

import java.util.AbstractMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

public class Functions {

    public static void console(String string) {
        Bukkit.getServer().getConsoleSender().sendMessage("[DalriLio] " + string);
    }

    /**
     * True when the dotted version newVersion is newer than oldVersion. Parts are compared as numbers, so
     * "1.14" against "1.15" is true and "17.0" against "1.8" false; a missing part counts as 0.
     */
    public static boolean newVersion(String oldVersion, String newVersion) {
        String[] oldParts = oldVersion.split("\\.");
        String[] newParts = newVersion.split("\\.");
        // The loop runs to the longer length, so "1.0" against "1.0.1" reaches a third part, reads
        // 0 against 1 and returns true; the first part that differs decides, and equal versions
        // end at false.
        for (int i = 0; i < Math.max(oldParts.length, newParts.length); i++) {
            long oldPart = versionPart(oldParts, i);
            long newPart = versionPart(newParts, i);
            if (newPart != oldPart) {
                return newPart > oldPart;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int index) {
        // Non-digits are stripped, so "15-SNAPSHOT" reads as 15 and a part with no digits reads as
        // 0; a digit run beyond Long.MAX_VALUE makes parseLong throw NumberFormatException.
        String digits = index < parts.length ? parts[index].replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Copies of the map's entries, sorted by value and, for equal values, by key, so no entry is lost. The set
     * is mutable and its iterator removes.
     */
    public static <K extends Comparable<? super K>, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<>((entry1, entry2) -> {
            int result = entry1.getValue().compareTo(entry2.getValue());
            // The key tie-break matters because a TreeSet drops any element that its comparator
            // rates 0 against one it already holds.
            return result != 0 ? result : entry1.getKey().compareTo(entry2.getKey());
        });
        for (Map.Entry<K, V> entry : map.entrySet()) {
            sortedEntries.add(new AbstractMap.SimpleImmutableEntry<>(entry));
        }
        return sortedEntries;
    }

    /**
     * The block's container inventory, or null when it is no container. live gives the inventory in the
     * world, which changes with it; otherwise a copy.
     */
    public static Inventory getContainerInventory(BlockState blockState, boolean live) {
        if (!(blockState instanceof Container)) {
            return null;
        }
        Container container = (Container) blockState;
        return live ? container.getInventory() : container.getSnapshotInventory();
    }

}
