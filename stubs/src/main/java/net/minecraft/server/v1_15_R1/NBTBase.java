// Stand-in for the game server: an NBT tag, written and read in the real binary format.
package net.minecraft.server.v1_15_R1;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface NBTBase {

    byte getTypeId();

    void write(DataOutput out) throws IOException;

    String asString();

    NBTBase clone();

    static NBTBase read(byte type, DataInput in) throws IOException {
        switch (type) {
            case 1: return NBTTagByte.a(in.readByte());
            case 2: return NBTTagShort.a(in.readShort());
            case 3: return NBTTagInt.a(in.readInt());
            case 4: return NBTTagLong.a(in.readLong());
            case 5: return NBTTagFloat.a(in.readFloat());
            case 6: return NBTTagDouble.a(in.readDouble());
            case 7: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new NBTTagByteArray(bytes);
            }
            case 8: return NBTTagString.a(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                NBTTagList list = new NBTTagList();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(read(elementType, in));
                }
                return list;
            }
            case 10: {
                NBTTagCompound compound = new NBTTagCompound();
                for (byte entryType = in.readByte(); entryType != 0; entryType = in.readByte()) {
                    String key = in.readUTF();
                    compound.set(key, read(entryType, in));
                }
                return compound;
            }
            case 11: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return new NBTTagIntArray(ints);
            }
            // Type 12 (long array) lands here and throws, though the game server reads it.
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

}
