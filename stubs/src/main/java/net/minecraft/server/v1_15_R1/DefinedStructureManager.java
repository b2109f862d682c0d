// Stand-in for the game server: reads structure files.
package net.minecraft.server.v1_15_R1;

import java.io.IOException;
import java.io.InputStream;

public class DefinedStructureManager {

    private DefinedStructure a(InputStream in) throws IOException {
        DefinedStructure structure = new DefinedStructure();
        // This skips the game server's DataVersion upgrade.
        structure.b(NBTCompressedStreamTools.a(in));
        return structure;
    }

}
