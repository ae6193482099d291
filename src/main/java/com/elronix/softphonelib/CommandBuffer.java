package com.elronix.softphonelib;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of key commands from the activity to the dialog's command thread.
 */
public class CommandBuffer {

    /**
     * Unbounded, so offer always succeeds: writing never blocks the UI thread or drops a command,
     * and commands are read in write order.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

    public void writeCommand(byte[] cmd) {
        queue.offer(cmd);
    }

    /**
     * Blocks until a command is queued and returns exactly its bytes, since the reader passes
     * capacity() as the length. An interrupt returns an empty buffer; the reader calls again.
     */
    public ByteBuffer readCommand() {
        try {
            return ByteBuffer.wrap(queue.take());
        } catch (InterruptedException e) {
            return ByteBuffer.wrap(new byte[0]);
        }
    }
}
