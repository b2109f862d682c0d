/*
 * Runs as the queue worker: every half second it swaps which queue takes new items and passes the
 * one just left to Process.processConsumer. initialize must run before the loop, because the
 * queues exist only after it. running reports whether the loop is alive, which the stop test
 * checks after shutdown.
 */
package net.dalrilio.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dalrilio.consumer.process.Process;
import net.dalrilio.model.Handler;

/**
 * Two queues: new items go to the one indexed by currentConsumer, while the loop hands the other one to
 * Process. The loop runs while the server runs, and then until both queues are empty.
 */
public class Consumer implements Runnable {

    public static volatile int currentConsumer = 0;
    private static volatile boolean running = false;
    private static final Map<Integer, List<Object[]>> consumer = new ConcurrentHashMap<>();

    public static void initialize() {
        consumer.put(0, Collections.synchronizedList(new ArrayList<>()));
        consumer.put(1, Collections.synchronizedList(new ArrayList<>()));
        currentConsumer = 0;
    }

    public static boolean isRunning() {
        return running;
    }

    public static int getConsumerSize(int id) {
        List<Object[]> queue = consumer.get(id);
        // A queue that was never initialized counts as empty.
        return queue == null ? 0 : queue.size();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (Handler.serverRunning || getConsumerSize(0) + getConsumerSize(1) > 0) {
                Thread.sleep(500);
                int processId = currentConsumer;
                // The flip comes before processing, so producers write to the other queue while
                // this one is drained; with 0 current, queue 0 is processed and new items land in
                // 1.
                currentConsumer = processId == 0 ? 1 : 0;
                Process.processConsumer(consumer.get(processId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
        }
    }

}
