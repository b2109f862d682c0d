// Stand-in for the game server: the server's world.
package net.minecraft.server.v1_15_R1;

public class WorldServer extends World {

    private final DefinedStructureManager structureManager = new DefinedStructureManager();

    public WorldServer(String name) {
        super(name);
    }

    public DefinedStructureManager c() { return structureManager; }

}
