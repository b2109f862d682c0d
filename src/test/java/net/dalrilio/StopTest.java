/*
 * Writes its own config before starting, so the jar's copy is never saved over it; MySQL is on and
 * both network features are off. After stop, the consumer loop and the running flag must both be
 * down.
 */
package net.dalrilio;

import static net.dalrilio.TestServer.run;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dalrilio.consumer.Consumer;
import net.dalrilio.model.Handler;

import org.junit.Test;

public class StopTest {

    @Test
    public void stopWaitsForTheConsumer() throws Exception {
        TestServer.delete(new File("plugins"));
        new File("plugins/DalriLio").mkdirs();
        Files.write(new File("plugins/DalriLio/config.yml").toPath(),
                "use-mysql: true\ncheck-updates: false\nmetrics: false\n".getBytes(StandardCharsets.UTF_8));
        TestServer.start("1.15.2-R0.1-SNAPSHOT", null, true);
        run("/ce status", "Database: Using MySQL\\. \\(Initial DB: 1\\.0\\)$");
        run("stop", "^\\[DalriLio\\] Success! Disabled DalriLio v1\\.0$");
        assertFalse(Consumer.isRunning());
        assertFalse(Handler.serverRunning);
    }

}
