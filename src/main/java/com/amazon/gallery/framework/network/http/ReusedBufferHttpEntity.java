/*
 * Wraps an HTTP entity and, when it is not repeatable or its length is unknown, reads the whole
 * body into a pooled, growable byte buffer so it can be read or written any number of times.
 * Buffers come from a static pool of 50 that fails instead of waiting when empty, and close()
 * hands the buffer back, so each buffered instance must be closed. Without a buffer every accessor
 * delegates to the wrapped entity.
 */
package com.amazon.gallery.framework.network.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public final class ReusedBufferHttpEntity extends HttpEntityWrapper {
    /**
     * With at most 50 active and WHEN_EXHAUSTED_FAIL, borrowObject throws once 50 buffers are out;
     * returned buffers stay idle for reuse, so one grown large keeps its size for the next
     * borrower.
     */
    private static final ObjectPool<ExpandableByteBuffer> SHARED_BUFFERS = new GenericObjectPool(new BufferFactory(), 50, GenericObjectPool.WHEN_EXHAUSTED_FAIL, 50L, -1);
    private ExpandableByteBuffer buffer;
    /**
     * Number of bytes of buffer.buffer that hold the body; the array itself may be longer.
     */
    private int bufferLength;

    private static final class ExpandableByteBuffer {
        byte[] buffer;

        public ExpandableByteBuffer() {
            // Starts at 20480 bytes; expandCapacity only grows the array, copying its existing
            // contents.
            this.buffer = new byte[20480];
        }

        /**
         * Requests no larger than the current length do nothing, e.g. 10000 on a 20480-byte array
         * keeps it.
         */
        public final void expandCapacity(int capacity) {
            if (capacity > this.buffer.length) {
                byte[] newBuffer = new byte[capacity];
                System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
                this.buffer = newBuffer;
            }
        }
    }

    static class BufferFactory extends BasePoolableObjectFactory {
        BufferFactory() {
        }

        public final Object makeObject() throws Exception {
            return new ExpandableByteBuffer();
        }

        /**
         * Nothing to release and nothing to check, so every returned buffer is accepted for reuse.
         */
        public final void destroyObject(Object buffer) throws Exception {
        }

        public final boolean validateObject(Object buffer) {
            return true;
        }
    }

    public ReusedBufferHttpEntity(HttpEntity wrapped) throws IOException {
        super(wrapped);
        this.bufferLength = 0;
        // Repeatable entities of known length stay unbuffered, leaving buffer null so every
        // accessor delegates.
        if (!wrapped.isRepeatable() || wrapped.getContentLength() < 0) {
            try {
                this.buffer = SHARED_BUFFERS.borrowObject();
            } catch (Exception x) {
                throw new RuntimeException("No shared buffers available,\nDid you forget to close previous ReusedBufferHttpEntitys?");
            }
            try {
                this.bufferLength = toByteArray(wrapped, this.buffer);
            } catch (IOException e) {
                // The borrowed buffer goes back before rethrowing, since the caller never gets an
                // instance to close.
                close();
                throw e;
            }
            return;
        }
        this.buffer = null;
    }

    public final long getContentLength() {
        // Buffered length is the number of bytes actually read, not the header value.
        return this.buffer != null ? (long) this.bufferLength : this.wrappedEntity.getContentLength();
    }

    public final InputStream getContent() throws IOException {
        return this.buffer != null ? new ByteArrayInputStream(this.buffer.buffer, 0, this.bufferLength) : this.wrappedEntity.getContent();
    }

    public final boolean isChunked() {
        return this.buffer == null && this.wrappedEntity.isChunked();
    }

    /**
     * True in both cases: buffered content is served from the array, and unbuffered content comes
     * from an entity that was repeatable.
     */
    public final boolean isRepeatable() {
        return true;
    }

    public final void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        } else if (this.buffer != null) {
            outstream.write(this.buffer.buffer, 0, this.bufferLength);
        } else {
            this.wrappedEntity.writeTo(outstream);
        }
    }

    public final boolean isStreaming() {
        return this.buffer == null && this.wrappedEntity.isStreaming();
    }

    /**
     * Only an instance holding a buffer returns anything; a pool failure becomes a
     * RuntimeException.
     */
    public final void close() {
        if (this.buffer != null) {
            try {
                SHARED_BUFFERS.returnObject(this.buffer);
            } catch (Exception x) {
                throw new RuntimeException("could not return buffer to pool, this shouldnt happen?");
            }
        }
    }

    private static int toByteArray(HttpEntity entity, ExpandableByteBuffer buffer) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return 0;
        }
        // An unknown length of -1 passes this check, and expandCapacity(-1) then leaves the buffer
        // unchanged.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        buffer.expandCapacity((int) entity.getContentLength());
        byte[] tmp = buffer.buffer;
        int totalRead = 0;
        try {
            int read;
            do {
                // Keeps at least 4096 free bytes ahead of each read, growing to exactly totalRead
                // + 4096, e.g. after 18000 bytes in a 20480-byte array it grows to 22096.
                if (tmp.length < totalRead + 4096) {
                    buffer.expandCapacity(totalRead + 4096);
                    tmp = buffer.buffer;
                }
                // Reads at most 4096 bytes per call until end of stream; the finally block closes
                // the input on success and on error.
                read = instream.read(tmp, totalRead, 4096);
                if (read != -1) {
                    totalRead += read;
                }
            } while (read != -1);
            return totalRead;
        } finally {
            instream.close();
        }
    }
}
