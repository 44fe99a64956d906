package com.zaldalio.libs;

/**
 * Recovery of FrameCodec's T=1 exchange after three failed retransmissions.
 */
final class BlockDecoder {

    BlockDecoder() {
    }

    /**
     * Resynchronises the exchange: both send and receive sequence numbers start again at 0, the
     * retry counters are cleared and the receive window is dropped. 0 when done (FrameCodec then
     * ends the exchange with -998), non-zero when there is no exchange to recover (-997).
     */
    static long recover(FrameCodec.Context context, IoBuffers.Sink target) {
        if (null == context || null == context.status) {
            return 1L;
        }
        context.status.marker = 0;
        context.status.bit = 0;
        context.status.counter = 0;
        context.status.retries = 0;
        context.status.pending = false;
        context.status.bytesIn = 0L;
        context.status.bytesOut = 0L;
        context.status.window = null;
        context.flagA = 0;
        context.flagB = 0;
        context.finished = false;
        return 0L;
    }
}
