// Stand-in for the game server: how a structure is placed.
package net.minecraft.server.v1_15_R1;

import java.util.Random;

public class DefinedStructureInfo {

    EnumBlockMirror mirror = EnumBlockMirror.NONE;
    EnumBlockRotation rotation = EnumBlockRotation.NONE;
    boolean ignoreEntities;

    public DefinedStructureInfo a(EnumBlockMirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public DefinedStructureInfo a(EnumBlockRotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public DefinedStructureInfo a(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    /**
     * This stub ignores the chunk here and the Random below, while the game server's settings
     * store both.
     */
    public DefinedStructureInfo a(ChunkCoordIntPair chunk) {
        return this;
    }

    public DefinedStructureInfo c(boolean ignoreStructureBlock) {
        return this;
    }

    public DefinedStructureInfo a(Random random) {
        return this;
    }

}
