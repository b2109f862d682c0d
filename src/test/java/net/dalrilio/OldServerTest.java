/*
 * Starts a 1.14.4 server and expects the plugin to log both refusal lines and end up disabled.
 */
package net.dalrilio;

import static net.dalrilio.TestServer.waitFor;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OldServerTest {

    @Test
    public void refusesServersBelow115() throws Exception {
        TestServer.start("1.14.4-R0.1-SNAPSHOT", null, false);
        waitFor(0, "^\\[DalriLio\\] Spigot 1\\.15 or higher is required\\.$");
        waitFor(0, "^\\[DalriLio\\] DalriLio was unable to start\\.$");
        assertFalse(DalriLio.getInstance().isEnabled());
    }

}
