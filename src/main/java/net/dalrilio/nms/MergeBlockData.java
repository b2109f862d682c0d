/*
 * Carries block states from an existing block onto a replacement block and returns the merged
 * data. NMS_15 uses the server's state maps, and every other version rebuilds the data from
 * Bukkit's block data string.
 */
package net.dalrilio.nms;

import net.dalrilio.model.Handler;
import net.dalrilio.nms.v15.BlockData;

import org.bukkit.Bukkit;
import org.bukkit.Material;

public class MergeBlockData {

    public static Object merge(Object blockData, Object newData) {
        switch (Handler.nmsVersion) {
            case NMSHandler.NMS_15:
                return BlockData.mergeBlockData(blockData, newData);
            default:
                return mergeSpigot(blockData, newData);
        }
    }

    private static Object mergeSpigot(Object blockData, Object newData) {
        Material material;
        try {
            material = ((org.bukkit.block.data.BlockData) newData).getMaterial();

            String oldDataString = (((org.bukkit.block.data.BlockData) blockData).getAsString());
            // For "minecraft:oak_stairs[facing=east]" this keeps "[facing=east]". With no "["
            // there are no states to carry over, so newData is returned as given.
            int index = oldDataString.indexOf("[");
            if (index > -1) {
                oldDataString = oldDataString.substring(index);
                try {
                    newData = Bukkit.createBlockData(material, oldDataString);
                } catch (Exception ex) {
                    // States the new material does not accept make the parse throw. The result
                    // then falls back to that material's default data, which drops newData's own
                    // states.
                    newData = Bukkit.createBlockData(material);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newData;
    }

}
