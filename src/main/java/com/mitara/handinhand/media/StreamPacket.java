/*
 * Defines the wire format for the video stream: each packet is one byte array whose first byte is
 * the type, followed by a type-specific header and payload. Senders build packets from a
 * ByteBuffer or with CreateSpecPacket and fill frame headers with the setters; receivers wrap
 * received bytes with Cast, which checks minimum lengths, and read fields with the getters.
 * Multi-byte fields are big-endian and are read and written by the private helpers at fixed
 * offsets.
 */
package com.mitara.handinhand.media;

import com.mitara.handinhand.utils.LogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class StreamPacket {
    public static final byte PAYLOAD_TYPE_FRAME = 1; // elementary stream
    public static final byte PAYLOAD_TYPE_CSD0 = 2; // sps/pps for H264
    public static final byte PAYLOAD_TYPE_CSD1 = 3; // sps/pps for H264
    public static final byte PAYLOAD_TYPE_SPEC = 4; // video specification

    private static final String TAG = "StreamPacket";
    // frame header: type 1B, flag 4B and timestamp 8B
    private static final int HEAD_LENGTH_FRAME = 13;
    // CSD and SPEC header: type 1B
    private static final int HEAD_LENGTH_CSD = 1;
    // SPEC packet layout:
    // TYPE(1B)|PROFILE_LEVEL(1B)|WIDTH(4B)|HEIGHT(4B)|SCREEN_ROTATION(1B)
    private static final int LENGTH_SPEC = 11;

    /**
     * Whole packet including header. FRAME: type at 0, flags at 1-4, timestamp at 5-12, payload
     * from 13. CSD: payload from 1. SPEC: profile at 1, width at 2-5, height at 6-9, rotation at
     * 10.
     */
    private byte[] data;

    /**
     * Copies the payload's remaining bytes after a zeroed header of the right length, then writes
     * the type byte; the payload buffer's position ends at its limit. For SPEC the array is fixed
     * at 11 bytes, so the payload must hold at most 10 bytes. An unknown type returns before data
     * is assigned.
     */
    public StreamPacket(byte type, ByteBuffer payload) {
        // elementary stream type, with additional memory for packet header
        switch (type) {
            case PAYLOAD_TYPE_FRAME:
                data = new byte[payload.limit() - payload.position() + HEAD_LENGTH_FRAME];
                payload.get(data, HEAD_LENGTH_FRAME, payload.limit() - payload.position());
                break;
            case PAYLOAD_TYPE_CSD0:
            case PAYLOAD_TYPE_CSD1:
                data = new byte[payload.limit() - payload.position() + HEAD_LENGTH_CSD];
                payload.get(data, HEAD_LENGTH_CSD, payload.limit() - payload.position());
                break;
            case PAYLOAD_TYPE_SPEC:
                data = new byte[LENGTH_SPEC];
                payload.get(data, HEAD_LENGTH_CSD, payload.limit() - payload.position());
                break;
            default:
                LogUtil.e(TAG, "Error!! wrong packet type");
                return;
        }

        setType(type);
    }

    /**
     * Stores the given array itself, so a packet from Cast shares storage with the caller's bytes.
     */
    private StreamPacket(byte[] data) {
        this.data = data;
    }

    /**
     * Checks only the minimum length per type: at least 13 bytes for FRAME, 11 for SPEC, 1 for
     * CSD. Returns null for null, empty, short or unknown-type input.
     */
    public static StreamPacket Cast(byte[] data) {
        if (data == null || data.length < HEAD_LENGTH_CSD) {
            LogUtil.e(TAG, "MALFORMED DATA!!!");
            return null;
        }
        StreamPacket packet = new StreamPacket(data);
        byte type = packet.getType();
        switch (type) {
            case PAYLOAD_TYPE_FRAME:
                if (data.length < HEAD_LENGTH_FRAME) {
                    LogUtil.e(TAG, "MALFORMED DATA!!!");
                    return null;
                }
                break;
            case PAYLOAD_TYPE_CSD0:
            case PAYLOAD_TYPE_CSD1:

                break;

            case PAYLOAD_TYPE_SPEC:
                if (data.length < LENGTH_SPEC) {
                    LogUtil.e(TAG, "MALFORMED DATA!!!");
                    return null;
                }
                break;

            default:
                LogUtil.e(TAG, "MALFORMED DATA!!!");
                packet = null;
        }

        if (type == PAYLOAD_TYPE_SPEC) {
            LogUtil.d(TAG, "Cast() PAYLOAD_TYPE_SPEC, data " + packet.toString(0, LENGTH_SPEC));
        }
        return packet;
    }

    /**
     * Writes the 10 body bytes into an 11-byte buffer, then limits it to 10 and rewinds so the
     * constructor copies exactly those bytes to offsets 1-10 after the type byte. For example
     * width 1080 is stored as bytes 0 0 4 56 at offsets 2-5.
     */
    public static StreamPacket CreateSpecPacket(byte profileIdc, int width, int height, byte screenRotation) {
        ByteBuffer payload = ByteBuffer.allocate(LENGTH_SPEC);
        payload.put(profileIdc);
        payload.putInt(width);
        payload.putInt(height);
        payload.put(screenRotation);

        LogUtil.d(TAG, "CreateSpecPacket(), bytebuffer position " + payload.position() + ", limit "
                + payload.limit());
        payload.limit(LENGTH_SPEC - 1);
        payload.position(0);

        StreamPacket packet = new StreamPacket(PAYLOAD_TYPE_SPEC, payload);
        LogUtil.d(TAG, "CreateSpecPacket(), data " + packet.toString(0, LENGTH_SPEC));

        return packet;
    }

    public int size() {
        return data.length;
    }

    /**
     * Packet length minus its header: 13 bytes for FRAME, 1 for CSD and SPEC, and -1 for an
     * unknown type.
     */
    public int payloadSize() {
        byte type = getType();
        switch (type) {
            case PAYLOAD_TYPE_FRAME:
                return data.length - HEAD_LENGTH_FRAME;
            case PAYLOAD_TYPE_CSD0:
            case PAYLOAD_TYPE_CSD1:
            case PAYLOAD_TYPE_SPEC:

                return data.length - HEAD_LENGTH_CSD;
            default:
                return -1;

        }
    }

    /**
     * Prints bytes as signed decimals separated by spaces, so a byte 0xC8 shows as -56; start plus
     * length must stay inside data.
     */
    public String toString(int start, int length) {
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = 0; i < length; i++) {
            sb.append(data[start + i]);
            sb.append(' ');
        }

        return sb.toString();
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Frame header setters; offsets 1 and 5 lie inside the header only for FRAME packets.
     */
    public void setFrameFlag(int flags) {
        writeInt(1, flags);
    }

    public void setTimeStamp(long timeStampUs) {

        writeLong(5, timeStampUs);
    }

    // header getters and setters

    public byte getType() {
        return readByte(0);
    }

    public int getFrameFlag() {
        return readInt(1);
    }

    /**
     * The typed getters check the type byte and return -1 for a packet of another type.
     */
    public long getTimeStamp() {
        if (getType() == PAYLOAD_TYPE_FRAME) {
            return readLong(5);
        }

        return -1;
    }

    public int getSpecWidth() {
        if (getType() == PAYLOAD_TYPE_SPEC) {
            return readInt(2);
        }
        return -1;
    }

    public int getSpecHeight() {
        if (getType() == PAYLOAD_TYPE_SPEC) {
            return readInt(6);
        }
        return -1;
    }

    public byte getSpecScreenRotation() {
        if (getType() == PAYLOAD_TYPE_SPEC) {
            return readByte(10);
        }
        return -1;
    }

    public byte getSpecProfile() {
        if (getType() == PAYLOAD_TYPE_SPEC) {
            return readByte(1);
        }
        return -1;
    }

    /**
     * Wraps data without copying: the buffer's position is at the header end and its limit at the
     * array end, so writes through it change the packet.
     */
    public ByteBuffer getPayload() {
        ByteBuffer buf = null;
        // return data skipping header
        switch (getType()) {
            case PAYLOAD_TYPE_FRAME:
                buf = ByteBuffer.wrap(data, HEAD_LENGTH_FRAME, data.length - HEAD_LENGTH_FRAME);
                break;
            case PAYLOAD_TYPE_CSD0:
            case PAYLOAD_TYPE_CSD1:

                buf = ByteBuffer.wrap(data, HEAD_LENGTH_CSD, data.length - HEAD_LENGTH_CSD);
                break;

            case PAYLOAD_TYPE_SPEC:

                buf = ByteBuffer.wrap(data, HEAD_LENGTH_CSD, data.length - HEAD_LENGTH_CSD);
                break;

            default:
                LogUtil.e(TAG, "error payload type " + getType());
                break;
        }
        return buf;
    }

    /**
     * Copies the payload into buf at its current position and advances it; buf must have that much
     * room remaining.
     */
    public void getPayload(ByteBuffer buf) {
        // return data skipping header
        switch (getType()) {
            case PAYLOAD_TYPE_FRAME:
                buf.put(data, HEAD_LENGTH_FRAME, data.length - HEAD_LENGTH_FRAME);
                break;
            case PAYLOAD_TYPE_CSD0:
            case PAYLOAD_TYPE_CSD1:

                buf.put(data, HEAD_LENGTH_CSD, data.length - HEAD_LENGTH_CSD);
                break;

            case PAYLOAD_TYPE_SPEC:

                buf.put(data, HEAD_LENGTH_CSD, data.length - HEAD_LENGTH_CSD);
                break;

            default:
                LogUtil.e(TAG, "error payload type " + getType());
                break;
        }
    }

    private void setType(byte type) {
        writeByte(0, type);
    }

    // private big-endian helpers for emulating C types
    private byte readByte(int offset) {
        return data[offset];
    }

    private int readInt(int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xFF stops sign extension of each byte; for example bytes 0 0 4 56
            // shift in to give 1080, and a byte -1 contributes 255.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private long readLong(int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private void writeByte(int offset, byte value) {
        data[offset] = value;
    }

    private void writeInt(int offset, int value) {
        int n = value;
        // Fills from the last byte backwards with the low 8 bits, so the most significant byte
        // lands at offset; the sign-preserving shift of negatives does not matter because only
        // four bytes are kept.
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) (n & 0xFF);
            n >>= 8;
        }
    }

    private void writeLong(int offset, long value) {
        long n = value;
        for (int i = 7; i >= 0; i--) {
            data[offset + i] = (byte) (n & 0xFFL);
            n >>= 8;
        }
    }

    /**
     * With payload_only set, only FRAME payloads are written and other packet types write nothing;
     * otherwise the whole array, header included, is written.
     */
    public void dump(Boolean payload_only, FileOutputStream output) throws IOException {
        if (payload_only && (getType() == PAYLOAD_TYPE_FRAME))
            output.write(data, HEAD_LENGTH_FRAME, data.length - HEAD_LENGTH_FRAME);
        else if (!payload_only)
            output.write(data, 0, data.length);
    }
}
