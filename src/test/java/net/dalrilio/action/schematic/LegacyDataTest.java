/*
 * Tests LegacyData's lookups directly, with no server started. It covers numeric block and item
 * ids to Material, legacy data values to a facing and to a 16-step rotation, colour numbers to
 * beds, and updateBlockDataType, which carries a block's properties to another material.
 */
package net.dalrilio.action.schematic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.junit.Test;

public class LegacyDataTest {

    @Test
    public void idsMapToTheirMaterials() {
        assertEquals(Material.RED_BED, LegacyData.getMaterial(26));
        assertEquals(Material.OAK_SIGN, LegacyData.getMaterial(63));
        assertEquals(Material.OAK_WALL_SIGN, LegacyData.getMaterial(68));
        assertEquals(Material.SKELETON_SKULL, LegacyData.getMaterial(144));
        assertEquals(Material.STRUCTURE_BLOCK, LegacyData.getMaterial(255));
        assertEquals(Material.IRON_SHOVEL, LegacyData.getMaterial(256));
        assertEquals(Material.DIAMOND, LegacyData.getMaterial(264));
        assertEquals(Material.KNOWLEDGE_BOOK, LegacyData.getMaterial(453));
        assertEquals(Material.MUSIC_DISC_WAIT, LegacyData.getMaterial(2267));
        // Unused ids, ids past the table and negative ids yield AIR instead of throwing.
        for (int id : new int[] {253, 451, 454, 2255, 2268, -1}) {
            assertEquals(Material.AIR, LegacyData.getMaterial(id));
        }
        // Every other id of the table names a material.
        for (int id = 1; id <= 2267; id = id == 453 ? 2256 : id + 1) {
            if (id != 253 && id != 254 && id != 451) {
                assertNotEquals("id " + id, Material.AIR, LegacyData.getMaterial(id));
            }
        }
    }

    @Test
    public void legacyDataGivesFacingRotationAndBedColour() {
        assertEquals(BlockFace.NORTH, LegacyData.getLegacyDirection((byte) 2));
        assertEquals(BlockFace.SOUTH, LegacyData.getLegacyDirection((byte) 3));
        assertEquals(BlockFace.WEST, LegacyData.getLegacyDirection((byte) 4));
        assertEquals(BlockFace.EAST, LegacyData.getLegacyDirection((byte) 5));
        // The 16 rotation steps turn clockwise from south in steps of 22.5 degrees: 1 is
        // south-south-west, 4 west, 8 north and 12 east.
        assertEquals(BlockFace.SOUTH, LegacyData.getLegacyRotation((byte) 0));
        assertEquals(BlockFace.SOUTH_SOUTH_WEST, LegacyData.getLegacyRotation((byte) 1));
        assertEquals(BlockFace.WEST, LegacyData.getLegacyRotation((byte) 4));
        assertEquals(BlockFace.NORTH, LegacyData.getLegacyRotation((byte) 8));
        assertEquals(BlockFace.EAST, LegacyData.getLegacyRotation((byte) 12));
        // Colour 0 is white, 14 red and 15 black.
        assertEquals(Material.WHITE_BED, LegacyData.getLegacyBed(0));
        assertEquals(Material.RED_BED, LegacyData.getLegacyBed(14));
        assertEquals(Material.BLACK_BED, LegacyData.getLegacyBed(15));
        // The rotation property survives the change of material.
        assertEquals("minecraft:player_head[rotation=4]", LegacyData.updateBlockDataType(
                Bukkit.createBlockData("minecraft:skeleton_skull[rotation=4]"), Material.SKELETON_SKULL, Material.PLAYER_HEAD).getAsString());
    }

}
