/*
 * Starts a server from the plug-in's compiled classes and drives it the way a player would. start
 * builds a Main, run hands it one command line, and waitFor scans the captured console output for
 * a matching line; await polls any other condition. Every line printed through System.out goes
 * into one shared list. Callers therefore note the list's size before they act and search only the
 * lines after it. sync runs code on the server's own thread, which block and the tests use to read
 * world state. corner chains setblock, tp, await and a click to set a selection corner. start must
 * run first, because every other method uses main.
 */
package net.dalrilio;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalrilio.model.Handler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.Main;

/**
 * Starts the stand-in server with the plug-in's classes as the launcher does, in the test's working folder
 * (target/run), and records the lines it prints.
 */
public final class TestServer {

    /**
     * Written by whichever thread prints and read by the waiting test thread. The synchronized
     * wrapper locks only single calls, so waitFor holds the list's lock itself while it loops over
     * indexes.
     */
    private static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    public static Main main;

    static {
        // Installed once, when the class loads. Only println(String) is overridden, so only text
        // printed through that overload reaches the list. Autoflush is on, so each line also
        // appears at once.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // The line is recorded before it is printed on, so a waiter sees it no later than
                // the console does.
                lines.add(line);
                super.println(line);
            }
        });
    }

    /**
     * Starts with a new data folder, unless keepData.
     */
    public static void start(String bukkitVersion, String latest, boolean keepData) throws Exception {
        // Removing the plugins folder drops data saved by earlier starts; keepData lets a test
        // restart on the data it already made.
        if (!keepData) {
            delete(new File("plugins"));
        }
        // Without a basedir property, target/classes is taken relative to the working folder.
        main = new Main(new File(System.getProperty("basedir", "."), "target/classes"), bukkitVersion, latest);
    }

    public static void start() throws Exception {
        start("1.15.2-R0.1-SNAPSHOT", null, false);
    }

    /**
     * Deletes children first, because File.delete fails on a folder that still has entries.
     * listFiles returns null for a plain file or a missing path, which ends the recursion. Any
     * failed delete is ignored.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Sends one of the player's lines and waits for a printed line that matches expected (null: none).
     */
    public static Matcher run(String line, String expected) {
        // The mark is taken before handle runs, so a reply printed during or after handle is
        // found, while older lines that happen to match are skipped.
        int mark = lines.size();
        main.handle(line);
        return expected == null ? null : waitFor(mark, expected);
    }

    /**
     * The first line from index from on that matches the pattern, waiting up to 30 seconds for it.
     */
    public static Matcher waitFor(int from, String pattern) {
        // find is used rather than matches, so a pattern matches anywhere in a line unless it is
        // anchored with ^ and $.
        Pattern regex = Pattern.compile(pattern);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Holding the lock keeps the list from changing between the size check and get.
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    Matcher matcher = regex.matcher(lines.get(i));
                    if (matcher.find()) {
                        return matcher;
                    }
                }
            }
            // The sleep happens outside the lock, so printing threads can add lines while the test
            // waits.
            sleep(20);
        }
        // fail throws an AssertionError; the return is there only so the method compiles.
        fail("No line matched " + pattern);
        return null;
    }

    public static int lineCount() {
        return lines.size();
    }

    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is tested before the deadline, so a condition that is already true passes
        // at once. It is polled on the test thread, not the server thread.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public static <T> T sync(Callable<T> call) throws Exception {
        return main.server.sync(call);
    }

    public static String block(int x, int y, int z) throws Exception {
        // The block is read on the server thread; the result is the full state text, such as
        // "minecraft:stone" or a block name followed by its properties in brackets.
        return sync(() -> main.world.getBlockAt(x, y, z).getBlockData().getAsString());
    }

    public static int count(Material material, int x1, int y1, int z1, int x2, int y2, int z2) {
        // The count command answers "[count] N", and group 1 is N; a reply of "[count] 60" yields
        // 60. The material is written as its enum name, such as STONE.
        return Integer.parseInt(run("count " + material + " " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2, "^\\[count\\] (\\d+)").group(1));
    }

    /**
     * Sets a corner of the selection (the selector on) at a block: puts the marker there, looks at it from
     * two blocks above and clicks.
     */
    public static void corner(String click, int x, int y, int z, String marker) {
        // The marker gives the player a block to look at, which becomes the selector's target.
        run("setblock " + x + " " + y + " " + z + " " + marker, null);
        // Yaw 0 and pitch 90 look straight down; standing over the block's centre (x + 0.5, z +
        // 0.5), two blocks up, the player looks at that block.
        run("tp " + (x + 0.5) + " " + (y + 2) + " " + (z + 0.5) + " 0 90", null);
        Location target = new Location(main.world, x, y, z);
        // run does not wait for the teleport to take effect, so the click waits until index 0 of
        // Steve's Handler.selectHash entry equals the block.
        await(() -> target.equals(Handler.selectHash.get("Steve")[0]), "the selector's target " + target);
        // "left" expects the "First position" reply; any other click expects "Second".
        run(click, (click.equals("left") ? "First" : "Second") + " position set to " + x + ", " + y + ", " + z + "\\.");
    }

}
