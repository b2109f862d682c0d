// Stand-in for the game server: hands out the world's light engine.
package net.minecraft.server.v1_15_R1;

public class ChunkProviderServer {

    private final LightEngineThreaded lightEngine = new LightEngineThreaded();

    public LightEngineThreaded getLightEngine() { return lightEngine; }

}
