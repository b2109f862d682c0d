/*
 * Empties one queue batch at a time and exposes the batch size to status readers.
 */
package net.dalrilio.consumer.process;

import java.util.List;

public class Process {

    private static volatile int currentConsumerSize = 0;

    /**
     * The number of items in the batch being processed, 0 between batches.
     */
    public static int getCurrentConsumerSize() {
        return currentConsumerSize;
    }

    /**
     * Nothing queues items yet, so a batch holds nothing to write and is only emptied.
     */
    public static void processConsumer(List<Object[]> queue) {
        // Collections.synchronizedList locks on the list itself, so holding this lock blocks adds
        // until the batch is cleared.
        synchronized (queue) {
            currentConsumerSize = queue.size();
            queue.clear();
            currentConsumerSize = 0;
        }
    }

}
