// Stand-in for the game server: the scheduler; synchronous tasks run on the main thread, tick by tick.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    private static final class Task implements Comparable<Task> {
        final long tick;
        final int id;
        final Runnable runnable;

        Task(long tick, int id, Runnable runnable) {
            this.tick = tick;
            this.id = id;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(Task other) {
            return tick != other.tick ? Long.compare(tick, other.tick) : Integer.compare(id, other.id);
        }
    }

    /**
     * Runs on the main thread at the next tick.
     */
    public int runTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0);
    }

    /**
     * Runs on the main thread after delay ticks, at the next tick at the earliest.
     */
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        // The plugin argument is ignored, whereas the server throws IllegalPluginAccessException
        // when a disabled plug-in schedules a task.
        int id = ids.incrementAndGet();
        queue.add(new Task(currentTick + Math.max(1, delay), id, task));
        return id;
    }

    /**
     * Runs on another thread after delay ticks of 50 ms.
     */
    public int runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        async.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
        return ids.incrementAndGet();
    }

    /**
     * One tick of the main thread: runs the tasks that are due.
     */
    public void tick() {
        currentTick++;
        for (Task task = queue.peek(); task != null && task.tick <= currentTick; task = queue.peek()) {
            queue.poll();
            try {
                task.runnable.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
