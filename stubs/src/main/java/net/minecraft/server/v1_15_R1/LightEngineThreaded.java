// Stand-in for the game server: a plain light engine that records the positions and chunks it is asked to relight.
package net.minecraft.server.v1_15_R1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LightEngineThreaded {

    public final List<BlockPosition> checkedBlocks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> litChunks = Collections.synchronizedList(new ArrayList<>());

    /**
     * This only records the position, while the game server schedules a real light update.
     */
    public void a(BlockPosition position) {
        checkedBlocks.add(position.immutableCopy());
    }

    public void a(Chunk chunk, boolean trusted) {
        litChunks.add(chunk.getPos().toString());
    }

}
