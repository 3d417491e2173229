// Stand-in for Minecraft's FriendlyByteBuf (1.20.1, SRG names): a growable byte buffer with the game's encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

/**
 * Bytes are written at the writer index and read from the reader index, as in Netty's ByteBuf;
 * reading past the written bytes throws IndexOutOfBoundsException.
 */
public class FriendlyByteBuf {

    private static final int MAX_STRING_LENGTH = 32767;

    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        bytes = new byte[64];
    }

    /** A buffer holding these bytes, ready to be read. */
    public FriendlyByteBuf(byte[] content) {
        bytes = content.clone();
        writerIndex = content.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public int readerIndex() {
        return readerIndex;
    }

    public int writerIndex() {
        return writerIndex;
    }

    /** The bytes written and not yet read. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readerIndex, writerIndex);
    }

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
        }
    }

    private void need(int count) {
        if (readerIndex + count > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        ensure(1);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        need(1);
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] src) {
        ensure(src.length);
        System.arraycopy(src, 0, bytes, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    public byte[] readBytes(int length) {
        need(length);
        byte[] out = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /** Big-endian, as Netty writes it. */
    public FriendlyByteBuf writeInt(int value) {
        ensure(4);
        bytes[writerIndex++] = (byte) (value >>> 24);
        bytes[writerIndex++] = (byte) (value >>> 16);
        bytes[writerIndex++] = (byte) (value >>> 8);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public int readInt() {
        need(4);
        int value = (bytes[readerIndex] & 0xFF) << 24 | (bytes[readerIndex + 1] & 0xFF) << 16
                | (bytes[readerIndex + 2] & 0xFF) << 8 | bytes[readerIndex + 3] & 0xFF;
        readerIndex += 4;
        return value;
    }

    /** writeVarInt: 7 bits a byte, low bits first, the high bit set on every byte but the last. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeUtf: the UTF-8 byte count as a VarInt, then the bytes; at most 32767 characters. */
    public FriendlyByteBuf m_130070_(String text) {
        if (text.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("String too big (was " + text.length()
                    + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        if (utf.length > MAX_STRING_LENGTH * 3) {
            throw new IllegalArgumentException("String too big (was " + utf.length + " bytes encoded, max "
                    + MAX_STRING_LENGTH * 3 + ")");
        }
        m_130130_(utf.length);
        return writeBytes(utf);
    }

    /** readUtf, at most 32767 characters. */
    public String m_130277_() {
        int length = m_130242_();
        if (length > MAX_STRING_LENGTH * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + MAX_STRING_LENGTH * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String text = new String(readBytes(length), StandardCharsets.UTF_8);
        if (text.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + MAX_STRING_LENGTH + ")");
        }
        return text;
    }

    /** writeResourceLocation, as its "ns:path" string. */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    /** readResourceLocation; an invalid id throws ResourceLocationException. */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130277_());
    }
}
