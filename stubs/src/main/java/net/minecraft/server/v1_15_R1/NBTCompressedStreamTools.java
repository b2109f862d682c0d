// Stand-in for the game server: reads and writes gzip'ed NBT files in the real binary format.
package net.minecraft.server.v1_15_R1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NBTCompressedStreamTools {

    public static NBTTagCompound a(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            if (data.readByte() != 10) {
                throw new IOException("Root tag must be a named compound tag");
            }
            data.readUTF();
            return (NBTTagCompound) NBTBase.read((byte) 10, data);
        }
    }

    public static void a(NBTTagCompound compound, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
            data.writeByte(10);
            data.writeUTF("");
            compound.write(data);
        }
    }

}
