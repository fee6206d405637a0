/*
 * serializeByteArray writes one block and deserializeByteArray reads one back, so blocks must be
 * read in the order they were written. For example, three bytes are written as 00 00 00 03
 * followed by the three bytes.
 */
package com.midavel.android.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Byte blocks on channels, each stored as a 4-byte big-endian length followed by the bytes.
 */
public class IoUtils {

    private static final int LENGTH_SIZE = 4;

    public static void serializeByteArray(WritableByteChannel out, byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(LENGTH_SIZE + data.length);
        buffer.putInt(data.length).put(data).flip();
        // A channel write may take only part of the buffer, so the write repeats until everything
        // is sent.
        while (buffer.hasRemaining())
            out.write(buffer);
    }

    public static byte[] deserializeByteArray(ReadableByteChannel in) throws IOException {
        ByteBuffer lengthBuffer = readFully(in, LENGTH_SIZE);
        int length = lengthBuffer.getInt();
        // A negative length can only come from a corrupt block, and ByteBuffer.allocate would
        // reject it anyway.
        if (length < 0)
            throw new IOException("Invalid block length " + length);
        return readFully(in, length).array();
    }

    /**
     * Reads exactly size bytes, or throws EOFException if the channel ends first.
     */
    private static ByteBuffer readFully(ReadableByteChannel in, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A channel read may return fewer bytes than asked for, so the read loops until the buffer
        // is full.
        while (buffer.hasRemaining()) {
            if (in.read(buffer) < 0)
                throw new EOFException(String.format("Expected %s bytes, got %s", size, buffer.position()));
        }
        // flip moves the position back to zero, which getInt and array readers need.
        buffer.flip();
        return buffer;
    }
}
