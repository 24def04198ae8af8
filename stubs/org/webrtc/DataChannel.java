/*
 * Stand-in for org.webrtc.DataChannel (the WebRTC Android library, whose native code does not run
 * on this JVM). A channel is carried by its PeerConnection's loopback TCP transport instead of
 * SCTP over DTLS: messages keep their boundaries and their binary/string kind, and arrive reliably
 * and in order. Only negotiated channels (Init.negotiated with an id agreed by both sides) are
 * carried; the in-band open handshake is not implemented.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    /**
     * The WebRTC library's Init also has maxRetransmitTimeMs, maxRetransmits and protocol fields,
     * which are absent here.
     */
    public static class Init {
        /**
         * The transport is TCP, so every channel is ordered and reliable whatever this says.
         */
        public boolean ordered = true;
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    /**
     * The WebRTC library's enum also has CLOSING; here a channel goes straight from OPEN to
     * CLOSED.
     */
    public enum State {
        CONNECTING,
        OPEN,
        CLOSED
    }

    private final PeerConnection owner;
    private final String label;
    private final int id;
    private final AtomicLong bufferedAmount = new AtomicLong();
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection owner, String label, int id) {
        this.owner = owner;
        this.label = label;
        this.id = id;
    }

    int id() {
        return id;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /**
     * Bytes handed to send() that the transport has not yet written to its socket.
     */
    public long bufferedAmount() {
        return bufferedAmount.get();
    }

    /**
     * Queues the buffer's remaining bytes (its position is left as it was). False when the channel
     * is not open.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        bufferedAmount.addAndGet(bytes.length);
        if (!owner.sendOnTransport(this, bytes, buffer.binary)) {
            bufferedAmount.addAndGet(-bytes.length);
            return false;
        }
        return true;
    }

    /**
     * After this, state() still answers CLOSED and label() still answers, whereas the WebRTC
     * library throws IllegalStateException from a disposed channel.
     */
    public void dispose() {
        observer = null;
        state = State.CLOSED;
    }

    // Called by the transport's writer thread once the bytes are on the socket.
    void onWritten(int length) {
        long previous = bufferedAmount.getAndAdd(-length);
        Observer o = observer;
        if (o != null) {
            o.onBufferedAmountChange(previous);
        }
    }

    // Called by the transport's reader thread, in arrival order.
    void onReceived(byte[] bytes, boolean binary) {
        Observer o = observer;
        if (state == State.OPEN && o != null) {
            o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        }
    }

    void setState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        if (newState == State.CLOSED) {
            bufferedAmount.set(0);
        }
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }
}
