package com.zaldalio.libs;

/**
 * Buffer sizes and hand-over types of FrameCodec's T=1 block exchange.
 */
final class IoBuffers {

    /**
     * Input buffer size: the largest information field of a T=1 block (254 bytes, the IFS that
     * FrameCodec.resetState caps blockMode at) plus 10 bytes of prologue and epilogue room.
     */
    static final int B_INPUT = 264;

    /** What startBlock hands on: the kind of the next call. */
    static final class Call {
        /**
         * 0x00 a single block, 0x01 more follows and the rest fits one input buffer, 0x03 more
         * follows beyond that, 0x02 the last block of a chain, 0x10 nothing left to send.
         */
        char type;
    }

    static final class Result {
        final Call call = new Call();
    }

    /** Where decoded data goes. */
    interface Sink {
    }

    private IoBuffers() {
    }
}
