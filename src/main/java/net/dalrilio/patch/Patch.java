/*
 * A marker file in the data folder holds the first version that ran there. recordFirstVersion
 * writes it only when it is absent, so later upgrades never overwrite it, and getFirstVersion
 * reads it back trimmed.
 */
package net.dalrilio.patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dalrilio.DalriLio;
import net.dalrilio.model.Handler;

/**
 * Keeps the version of the plugin that first initialized the data folder.
 */
public class Patch {

    private static File versionFile() {
        return new File(Handler.path + "first-version.txt");
    }

    /**
     * Writes the running version, unless a first version is already recorded.
     */
    public static void recordFirstVersion() throws IOException {
        if (!versionFile().exists()) {
            Files.write(versionFile().toPath(), DalriLio.getInstance().getDescription().getVersion().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * "" when none is recorded.
     */
    public static String getFirstVersion() {
        try {
            // A read failure also gives "", so callers cannot tell a missing file from an
            // unreadable one.
            return versionFile().exists() ? new String(Files.readAllBytes(versionFile().toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

}
