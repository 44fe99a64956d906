package com.zaldalio.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FrameCodecTest {

    private final byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    private FrameCodec codec;
    private FrameCodec.Context context;

    @Before
    public void setUp() {
        codec = new FrameCodec();
        context = codec.new Context();
        context.timing.count = 32;
        codec.resetState(context);
        FrameCodec.initBuffers(context);
        context.header.layout.columns = 32;
        context.scratch.bufferA = ByteBuffer.wrap(apdu);
        context.scratch.offsetB = apdu.length;
        context.scratch.bufferB = ByteBuffer.allocate(288);
        context.scratch.limit = 288;
        context.status.state = 1;
    }

    /** The block that the codec sends, handed back as the card's answer. */
    private void receiveSentBlock() {
        context.input.data.put(context.output.data.array(), 0, (int) context.output.used);
        context.input.length = context.output.used;
    }

    @Test
    public void encodedInformationBlockDecodesToItsData() {
        assertEquals(0L, codec.encodeFrame(context));

        byte[] block = Arrays.copyOf(context.output.data.array(), (int) context.output.used);
        assertEquals(apdu.length + 4, block.length);
        assertEquals(0x00, block[1]);                 // I-block, send sequence 0, no chaining
        assertEquals(apdu.length, block[2]);
        byte lrc = 0;
        for (int i = 0; i < block.length - 1; i++) lrc ^= block[i];
        assertEquals(lrc, block[block.length - 1]);

        receiveSentBlock();
        assertEquals(0L, codec.decodeFrame(context, null));
        assertEquals(apdu.length, context.scratch.offsetA);
        assertArrayEquals(apdu, Arrays.copyOf(context.scratch.bufferB.array(), apdu.length));
    }

    @Test
    public void blockWithACrcDecodesToItsData() {
        context.header.layout.checksumType = 1;       // the CRC epilogue, two bytes
        assertEquals(0L, codec.encodeFrame(context));
        assertEquals(apdu.length + 5, context.output.used);
        assertEquals(0x32, context.output.data.get(apdu.length + 3) & 0xFF);   // CRC-16 of the block: 0x3219
        assertEquals(0x19, context.output.data.get(apdu.length + 4) & 0xFF);

        receiveSentBlock();
        assertEquals(0L, codec.decodeFrame(context, null));
        assertArrayEquals(apdu, Arrays.copyOf(context.scratch.bufferB.array(), apdu.length));
    }

    @Test
    public void blockWithBadChecksumAsksForRetransmission() {
        codec.encodeFrame(context);
        context.output.data.put(3, (byte) 0x55);      // corrupted on the line

        receiveSentBlock();
        assertEquals(-994L, codec.decodeFrame(context, null));
        assertEquals(3L, context.status.state);      // an R-block goes out next
        assertEquals(1, context.status.errorCode);
    }
}
