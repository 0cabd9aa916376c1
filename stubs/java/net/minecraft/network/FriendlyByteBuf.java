// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf view over a source buffer (sharing its bytes and
// indices) that adds Minecraft's varints, length-prefixed UTF-8 strings and byte arrays, and packed block positions.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;

// Extends ByteBuf itself: netty's WrappedByteBuf is package-private, so every ByteBuf method delegates here.
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf source) {
        this.buf = source;
    }

    // 7 bits per byte, low bits first, high bit set while more bytes follow; at most 5 bytes.
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    // A varint byte length, then the UTF-8 bytes; maxLength counts characters.
    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        // Oversized, negative or truncated lengths throw IllegalStateException or
        // IndexOutOfBoundsException in this stub, unlike Minecraft, which throws netty's
        // DecoderException for each of these cases.
        if (bytes < 0 || bytes > maxLength * 3) throw new IllegalStateException("String of " + bytes + " bytes is longer than allowed (" + maxLength * 3 + ")");
        if (bytes > readableBytes()) throw new IndexOutOfBoundsException("String of " + bytes + " bytes, but only " + readableBytes() + " readable");
        String s = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        skipBytes(bytes);
        if (s.length() > maxLength) throw new IllegalStateException("String of " + s.length() + " characters is longer than allowed (" + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Strings that are too long throw IllegalArgumentException here, unlike Minecraft, which
        // throws netty's EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String of " + s.length() + " characters is longer than allowed (" + maxLength + ")");
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > maxLength * 3) throw new IllegalArgumentException("String of " + utf8.length + " bytes is longer than allowed (" + maxLength * 3 + ")");
        writeVarInt(utf8.length);
        writeBytes(utf8);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        // A length above maxLength throws IllegalStateException here, unlike Minecraft, which
        // throws netty's DecoderException.
        if (n < 0 || n > maxLength) throw new IllegalStateException("Byte array of " + n + " bytes is longer than allowed (" + maxLength + ")");
        if (n > readableBytes()) throw new IndexOutOfBoundsException("Byte array of " + n + " bytes, but only " + readableBytes() + " readable");
        byte[] a = new byte[n];
        readBytes(a);
        return a;
    }

    public FriendlyByteBuf writeByteArray(byte[] a) {
        writeVarInt(a.length);
        writeBytes(a);
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    // Calls that hand back the source buffer itself hand back this view instead.
    private ByteBuf self(ByteBuf result) {
        return result == buf ? this : result;
    }

    // ---- plain delegation of every ByteBuf method to the source ----
    public int capacity() { return buf.capacity(); }
    public ByteBuf capacity(int a) { return self(buf.capacity(a)); }
    public int maxCapacity() { return buf.maxCapacity(); }
    public ByteBufAllocator alloc() { return buf.alloc(); }
    public ByteOrder order() { return buf.order(); }
    public ByteBuf order(ByteOrder a) { return self(buf.order(a)); }
    public ByteBuf unwrap() { return buf; }
    public boolean isDirect() { return buf.isDirect(); }
    public boolean isReadOnly() { return buf.isReadOnly(); }
    public ByteBuf asReadOnly() { return self(buf.asReadOnly()); }
    public int readerIndex() { return buf.readerIndex(); }
    public ByteBuf readerIndex(int a) { return self(buf.readerIndex(a)); }
    public int writerIndex() { return buf.writerIndex(); }
    public ByteBuf writerIndex(int a) { return self(buf.writerIndex(a)); }
    public ByteBuf setIndex(int a, int b) { return self(buf.setIndex(a, b)); }
    public int readableBytes() { return buf.readableBytes(); }
    public int writableBytes() { return buf.writableBytes(); }
    public int maxWritableBytes() { return buf.maxWritableBytes(); }
    public boolean isReadable() { return buf.isReadable(); }
    public boolean isReadable(int a) { return buf.isReadable(a); }
    public boolean isWritable() { return buf.isWritable(); }
    public boolean isWritable(int a) { return buf.isWritable(a); }
    public ByteBuf clear() { return self(buf.clear()); }
    public ByteBuf markReaderIndex() { return self(buf.markReaderIndex()); }
    public ByteBuf resetReaderIndex() { return self(buf.resetReaderIndex()); }
    public ByteBuf markWriterIndex() { return self(buf.markWriterIndex()); }
    public ByteBuf resetWriterIndex() { return self(buf.resetWriterIndex()); }
    public ByteBuf discardReadBytes() { return self(buf.discardReadBytes()); }
    public ByteBuf discardSomeReadBytes() { return self(buf.discardSomeReadBytes()); }
    public ByteBuf ensureWritable(int a) { return self(buf.ensureWritable(a)); }
    public int ensureWritable(int a, boolean b) { return buf.ensureWritable(a, b); }
    public boolean getBoolean(int a) { return buf.getBoolean(a); }
    public byte getByte(int a) { return buf.getByte(a); }
    public short getUnsignedByte(int a) { return buf.getUnsignedByte(a); }
    public short getShort(int a) { return buf.getShort(a); }
    public short getShortLE(int a) { return buf.getShortLE(a); }
    public int getUnsignedShort(int a) { return buf.getUnsignedShort(a); }
    public int getUnsignedShortLE(int a) { return buf.getUnsignedShortLE(a); }
    public int getMedium(int a) { return buf.getMedium(a); }
    public int getMediumLE(int a) { return buf.getMediumLE(a); }
    public int getUnsignedMedium(int a) { return buf.getUnsignedMedium(a); }
    public int getUnsignedMediumLE(int a) { return buf.getUnsignedMediumLE(a); }
    public int getInt(int a) { return buf.getInt(a); }
    public int getIntLE(int a) { return buf.getIntLE(a); }
    public long getUnsignedInt(int a) { return buf.getUnsignedInt(a); }
    public long getUnsignedIntLE(int a) { return buf.getUnsignedIntLE(a); }
    public long getLong(int a) { return buf.getLong(a); }
    public long getLongLE(int a) { return buf.getLongLE(a); }
    public char getChar(int a) { return buf.getChar(a); }
    public float getFloat(int a) { return buf.getFloat(a); }
    public double getDouble(int a) { return buf.getDouble(a); }
    public ByteBuf getBytes(int a, ByteBuf b) { return self(buf.getBytes(a, b)); }
    public ByteBuf getBytes(int a, ByteBuf b, int c) { return self(buf.getBytes(a, b, c)); }
    public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { return self(buf.getBytes(a, b, c, d)); }
    public ByteBuf getBytes(int a, byte[] b) { return self(buf.getBytes(a, b)); }
    public ByteBuf getBytes(int a, byte[] b, int c, int d) { return self(buf.getBytes(a, b, c, d)); }
    public ByteBuf getBytes(int a, ByteBuffer b) { return self(buf.getBytes(a, b)); }
    public ByteBuf getBytes(int a, OutputStream b, int c) throws IOException { return self(buf.getBytes(a, b, c)); }
    public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return buf.getBytes(a, b, c); }
    public int getBytes(int a, FileChannel b, long c, int d) throws IOException { return buf.getBytes(a, b, c, d); }
    public CharSequence getCharSequence(int a, int b, Charset c) { return buf.getCharSequence(a, b, c); }
    public ByteBuf setBoolean(int a, boolean b) { return self(buf.setBoolean(a, b)); }
    public ByteBuf setByte(int a, int b) { return self(buf.setByte(a, b)); }
    public ByteBuf setShort(int a, int b) { return self(buf.setShort(a, b)); }
    public ByteBuf setShortLE(int a, int b) { return self(buf.setShortLE(a, b)); }
    public ByteBuf setMedium(int a, int b) { return self(buf.setMedium(a, b)); }
    public ByteBuf setMediumLE(int a, int b) { return self(buf.setMediumLE(a, b)); }
    public ByteBuf setInt(int a, int b) { return self(buf.setInt(a, b)); }
    public ByteBuf setIntLE(int a, int b) { return self(buf.setIntLE(a, b)); }
    public ByteBuf setLong(int a, long b) { return self(buf.setLong(a, b)); }
    public ByteBuf setLongLE(int a, long b) { return self(buf.setLongLE(a, b)); }
    public ByteBuf setChar(int a, int b) { return self(buf.setChar(a, b)); }
    public ByteBuf setFloat(int a, float b) { return self(buf.setFloat(a, b)); }
    public ByteBuf setDouble(int a, double b) { return self(buf.setDouble(a, b)); }
    public ByteBuf setBytes(int a, ByteBuf b) { return self(buf.setBytes(a, b)); }
    public ByteBuf setBytes(int a, ByteBuf b, int c) { return self(buf.setBytes(a, b, c)); }
    public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { return self(buf.setBytes(a, b, c, d)); }
    public ByteBuf setBytes(int a, byte[] b) { return self(buf.setBytes(a, b)); }
    public ByteBuf setBytes(int a, byte[] b, int c, int d) { return self(buf.setBytes(a, b, c, d)); }
    public ByteBuf setBytes(int a, ByteBuffer b) { return self(buf.setBytes(a, b)); }
    public int setBytes(int a, InputStream b, int c) throws IOException { return buf.setBytes(a, b, c); }
    public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return buf.setBytes(a, b, c); }
    public int setBytes(int a, FileChannel b, long c, int d) throws IOException { return buf.setBytes(a, b, c, d); }
    public ByteBuf setZero(int a, int b) { return self(buf.setZero(a, b)); }
    public int setCharSequence(int a, CharSequence b, Charset c) { return buf.setCharSequence(a, b, c); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public byte readByte() { return buf.readByte(); }
    public short readUnsignedByte() { return buf.readUnsignedByte(); }
    public short readShort() { return buf.readShort(); }
    public short readShortLE() { return buf.readShortLE(); }
    public int readUnsignedShort() { return buf.readUnsignedShort(); }
    public int readUnsignedShortLE() { return buf.readUnsignedShortLE(); }
    public int readMedium() { return buf.readMedium(); }
    public int readMediumLE() { return buf.readMediumLE(); }
    public int readUnsignedMedium() { return buf.readUnsignedMedium(); }
    public int readUnsignedMediumLE() { return buf.readUnsignedMediumLE(); }
    public int readInt() { return buf.readInt(); }
    public int readIntLE() { return buf.readIntLE(); }
    public long readUnsignedInt() { return buf.readUnsignedInt(); }
    public long readUnsignedIntLE() { return buf.readUnsignedIntLE(); }
    public long readLong() { return buf.readLong(); }
    public long readLongLE() { return buf.readLongLE(); }
    public char readChar() { return buf.readChar(); }
    public float readFloat() { return buf.readFloat(); }
    public double readDouble() { return buf.readDouble(); }
    public ByteBuf readBytes(int a) { return self(buf.readBytes(a)); }
    public ByteBuf readSlice(int a) { return self(buf.readSlice(a)); }
    public ByteBuf readRetainedSlice(int a) { return self(buf.readRetainedSlice(a)); }
    public ByteBuf readBytes(ByteBuf a) { return self(buf.readBytes(a)); }
    public ByteBuf readBytes(ByteBuf a, int b) { return self(buf.readBytes(a, b)); }
    public ByteBuf readBytes(ByteBuf a, int b, int c) { return self(buf.readBytes(a, b, c)); }
    public ByteBuf readBytes(byte[] a) { return self(buf.readBytes(a)); }
    public ByteBuf readBytes(byte[] a, int b, int c) { return self(buf.readBytes(a, b, c)); }
    public ByteBuf readBytes(ByteBuffer a) { return self(buf.readBytes(a)); }
    public ByteBuf readBytes(OutputStream a, int b) throws IOException { return self(buf.readBytes(a, b)); }
    public int readBytes(GatheringByteChannel a, int b) throws IOException { return buf.readBytes(a, b); }
    public CharSequence readCharSequence(int a, Charset b) { return buf.readCharSequence(a, b); }
    public int readBytes(FileChannel a, long b, int c) throws IOException { return buf.readBytes(a, b, c); }
    public ByteBuf skipBytes(int a) { return self(buf.skipBytes(a)); }
    public ByteBuf writeBoolean(boolean a) { return self(buf.writeBoolean(a)); }
    public ByteBuf writeByte(int a) { return self(buf.writeByte(a)); }
    public ByteBuf writeShort(int a) { return self(buf.writeShort(a)); }
    public ByteBuf writeShortLE(int a) { return self(buf.writeShortLE(a)); }
    public ByteBuf writeMedium(int a) { return self(buf.writeMedium(a)); }
    public ByteBuf writeMediumLE(int a) { return self(buf.writeMediumLE(a)); }
    public ByteBuf writeInt(int a) { return self(buf.writeInt(a)); }
    public ByteBuf writeIntLE(int a) { return self(buf.writeIntLE(a)); }
    public ByteBuf writeLong(long a) { return self(buf.writeLong(a)); }
    public ByteBuf writeLongLE(long a) { return self(buf.writeLongLE(a)); }
    public ByteBuf writeChar(int a) { return self(buf.writeChar(a)); }
    public ByteBuf writeFloat(float a) { return self(buf.writeFloat(a)); }
    public ByteBuf writeDouble(double a) { return self(buf.writeDouble(a)); }
    public ByteBuf writeBytes(ByteBuf a) { return self(buf.writeBytes(a)); }
    public ByteBuf writeBytes(ByteBuf a, int b) { return self(buf.writeBytes(a, b)); }
    public ByteBuf writeBytes(ByteBuf a, int b, int c) { return self(buf.writeBytes(a, b, c)); }
    public ByteBuf writeBytes(byte[] a) { return self(buf.writeBytes(a)); }
    public ByteBuf writeBytes(byte[] a, int b, int c) { return self(buf.writeBytes(a, b, c)); }
    public ByteBuf writeBytes(ByteBuffer a) { return self(buf.writeBytes(a)); }
    public int writeBytes(InputStream a, int b) throws IOException { return buf.writeBytes(a, b); }
    public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return buf.writeBytes(a, b); }
    public int writeBytes(FileChannel a, long b, int c) throws IOException { return buf.writeBytes(a, b, c); }
    public ByteBuf writeZero(int a) { return self(buf.writeZero(a)); }
    public int writeCharSequence(CharSequence a, Charset b) { return buf.writeCharSequence(a, b); }
    public int indexOf(int a, int b, byte c) { return buf.indexOf(a, b, c); }
    public int bytesBefore(byte a) { return buf.bytesBefore(a); }
    public int bytesBefore(int a, byte b) { return buf.bytesBefore(a, b); }
    public int bytesBefore(int a, int b, byte c) { return buf.bytesBefore(a, b, c); }
    public int forEachByte(ByteProcessor a) { return buf.forEachByte(a); }
    public int forEachByte(int a, int b, ByteProcessor c) { return buf.forEachByte(a, b, c); }
    public int forEachByteDesc(ByteProcessor a) { return buf.forEachByteDesc(a); }
    public int forEachByteDesc(int a, int b, ByteProcessor c) { return buf.forEachByteDesc(a, b, c); }
    public ByteBuf copy() { return self(buf.copy()); }
    public ByteBuf copy(int a, int b) { return self(buf.copy(a, b)); }
    public ByteBuf slice() { return self(buf.slice()); }
    public ByteBuf retainedSlice() { return self(buf.retainedSlice()); }
    public ByteBuf slice(int a, int b) { return self(buf.slice(a, b)); }
    public ByteBuf retainedSlice(int a, int b) { return self(buf.retainedSlice(a, b)); }
    public ByteBuf duplicate() { return self(buf.duplicate()); }
    public ByteBuf retainedDuplicate() { return self(buf.retainedDuplicate()); }
    public int nioBufferCount() { return buf.nioBufferCount(); }
    public ByteBuffer nioBuffer() { return buf.nioBuffer(); }
    public ByteBuffer nioBuffer(int a, int b) { return buf.nioBuffer(a, b); }
    public ByteBuffer internalNioBuffer(int a, int b) { return buf.internalNioBuffer(a, b); }
    public ByteBuffer[] nioBuffers() { return buf.nioBuffers(); }
    public ByteBuffer[] nioBuffers(int a, int b) { return buf.nioBuffers(a, b); }
    public boolean hasArray() { return buf.hasArray(); }
    public byte[] array() { return buf.array(); }
    public int arrayOffset() { return buf.arrayOffset(); }
    public boolean hasMemoryAddress() { return buf.hasMemoryAddress(); }
    public long memoryAddress() { return buf.memoryAddress(); }
    public String toString(Charset a) { return buf.toString(a); }
    public String toString(int a, int b, Charset c) { return buf.toString(a, b, c); }
    public int hashCode() { return buf.hashCode(); }
    public boolean equals(Object a) { return this == a || buf.equals(a); }
    public int compareTo(ByteBuf a) { return buf.compareTo(a); }
    public String toString() { return buf.toString(); }
    public ByteBuf retain(int a) { return self(buf.retain(a)); }
    public ByteBuf retain() { return self(buf.retain()); }
    public ByteBuf touch() { return self(buf.touch()); }
    public ByteBuf touch(Object a) { return self(buf.touch(a)); }
    public int refCnt() { return buf.refCnt(); }
    public boolean release() { return buf.release(); }
    public boolean release(int a) { return buf.release(a); }
}
