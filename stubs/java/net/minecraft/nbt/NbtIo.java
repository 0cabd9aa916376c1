// Stand-in for Minecraft's NbtIo: reads and writes gzip-compressed, big-endian NBT with a named root compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    // The root name is read and dropped; `in` is closed afterwards.
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            byte type = data.readByte();
            if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, found type " + type);
            data.readUTF();
            return (CompoundTag) readPayload(data, type, accounter);
        }
    }

    // Writes the root with the name "", then closes `out`.
    public static void writeCompressed(CompoundTag root, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            data.writeByte(Tag.TAG_COMPOUND);
            data.writeUTF("");
            writePayload(data, root);
        }
    }

    /**
     * Charges the accounter with the bytes of each payload as read from the stream, whereas
     * Minecraft's accounter charges an estimate of each tag's size in memory, so quotas are not
     * reached at the same point.
     */
    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: acc.accountBytes(1); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(2); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(4); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(8); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(4); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(8); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(2L + s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = readLength(in);
                acc.accountBytes(4L + n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = readLength(in);
                acc.accountBytes(4L + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = readLength(in);
                acc.accountBytes(4L + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                byte elementType = in.readByte();
                int n = readLength(in);
                acc.accountBytes(5L + 4L * n);
                if (n > 0 && elementType == Tag.TAG_END) throw new IOException("List of " + n + " end tags");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elementType, acc));
                acc.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                CompoundTag compound = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    acc.accountBytes(3L + name.length());
                    compound.put(name, readPayload(in, t, acc));
                }
                acc.accountBytes(1);
                acc.popDepth();
                return compound;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int readLength(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        return n;
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case EndTag t -> throw new IOException("Cannot write an end tag as a value");
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ByteArrayTag t -> {
                out.writeInt(t.size());
                out.write(t.getAsArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.size());
                for (int v : t.getAsArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.size());
                for (long v : t.getAsArray()) out.writeLong(v);
            }
            case ListTag t -> {
                out.writeByte(t.elementType());
                out.writeInt(t.size());
                for (int i = 0; i < t.size(); i++) writePayload(out, t.get(i));
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag value = t.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(out, value);
                }
                out.writeByte(Tag.TAG_END);
            }
        }
    }
}
