/*
 * One server, started once for the whole class with an update server answering 9.9, backs every
 * test. The test order is not fixed, so each test waits for its own startup lines from the first
 * console line.
 */
package net.dalrilio;

import static net.dalrilio.TestServer.run;
import static net.dalrilio.TestServer.waitFor;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("1.15.2-R0.1-SNAPSHOT", "9.9", false);
    }

    @Test
    public void startWritesConfigChecksForUpdatesAndPostsMetrics() {
        waitFor(0, "^\\[DalriLio\\] DalriLio has been successfully enabled!$");
        assertTrue(new File("plugins/DalriLio/config.yml").isFile());
        waitFor(0, "^\\[DalriLio\\] Version 9\\.9 is now available\\.");
        // playerAmount 1 reflects the one player the test server has online.
        waitFor(0, "^\\[metrics\\] \\{\"pluginName\":\"DalriLio\",\"pluginVersion\":\"1\\.0\",.*\"playerAmount\":1}$");
    }

    @Test
    public void statusShowsVersionDatabaseAndQueue() {
        waitFor(0, "Version 9\\.9 is now available");
        // The mark makes the status lines match only output printed after this point.
        int mark = TestServer.lineCount();
        run("/ce status", "Consumer: 0 items in queue\\.$");
        waitFor(mark, "Version: DalriLio v1\\.0\\. \\(Latest Version: v9\\.9\\)$");
        waitFor(mark, "Database: Using SQLite\\. \\(Initial DB: 1\\.0\\)$");
        waitFor(mark, "WorldEdit: Integration disabled\\.$");
    }

    @Test
    public void commandsNeedTheirPermission() {
        run("deop", null);
        try {
            run("/ce status", "^\\[to Steve\\] DalriLio - You do not have permission to do that\\.$");
            run("/ce sphere 2 stone", "^\\[to Steve\\] DalriLio - You do not have permission to do that\\.$");
        } finally {
            // Restoring op in finally keeps the other tests permitted even when an assertion
            // fails.
            run("op", null);
        }
    }

    @Test
    public void unknownSubCommandsGetTheUsage() {
        run("/ce", "DalriLio - Usage: /ce status \\| select");
        run("/ce nonsense", "DalriLio - Usage: /ce status \\| select");
    }

}
