/*
 * Runs the shared edit cases with Set, Sphere and ReplaceNear switched to their Bukkit-only path.
 * After each case it checks that Handler.nmsVersion was left at NMS_UNKNOWN.
 */
package net.dalrilio.action;

import static org.junit.Assert.assertEquals;

import net.dalrilio.TestServer;
import net.dalrilio.action.replacenear.ReplaceNear;
import net.dalrilio.action.set.Set;
import net.dalrilio.action.sphere.Sphere;
import net.dalrilio.model.Handler;
import net.dalrilio.nms.NMSHandler;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * The edits through the Bukkit-only branches of NMSHandler, as the actions' own useNMS = false chooses.
 */
public class BukkitOnlyEditTest extends EditCases {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // The flags are static, and nothing in this class sets them back.
        Set.useNMS = false;
        Sphere.useNMS = false;
        ReplaceNear.useNMS = false;
    }

    @After
    public void usedTheBukkitPath() {
        // Runs after every inherited test.
        assertEquals(NMSHandler.NMS_UNKNOWN, Handler.nmsVersion);
    }

}
