package com.zaldalio.libs;

import java.nio.ByteBuffer;

final class FrameCodec {

    final class Segment {
        ByteBuffer data;
        long capacity;
        long used;
    }

    final class Context {
        Decoder decoder;
        FrameHeader header;
        FrameCodec.Context.Scratch scratch;
        FrameCodec.Timing timing;
        FrameCodec.Chunk input;
        FrameCodec.Segment output;
        long outputLength;
        long inputLength;
        FrameCodec.Cursor cursor;
        FrameCodec.Status status;
        boolean finished;
        boolean paused;
        byte flagA;
        byte flagB;

        final class Scratch {
            long offsetA;
            ByteBuffer bufferA;
            long offsetB;
            ByteBuffer bufferB;
            long limit;
        }

        Context() {
            this.decoder = new Decoder();
            this.header = new FrameHeader();
            this.scratch = new FrameCodec.Context.Scratch();
            this.timing = new Timing();
            this.input = new Chunk();
            this.output = new Segment();
            this.cursor = new Cursor();
            this.status = new Status();
        }
    }

    final class Chunk {
        ByteBuffer data;
        long capacity;
        long length;
    }

    final class Cursor {
        long position;
        long remaining;
    }

    final class Timing {
        long elapsed;
        long deadline;
        long start;
        long stop;
        long period;
        long limit;
        long count;
        long delay;
        Interval interval;
        Bracket window;
        Table table;
        Grid grid;

        final class Grid {
            long[] values;
            char size;
        }

        final class Interval {
            long first;
            long second;
        }

        final class Bracket {
            long low;
            long high;
        }

        final class Table {
            long[] values;
            char size;
        }

        Timing() {
            this.interval = new Interval();
            this.window = new Bracket();
            this.table = new Table();
            this.grid = new Grid();
        }
    }

    final class Range {
        final long low;
        final long high;

        Range() {
            this.low = 0L;
            this.high = 0L;
        }
    }

    final class Span {
        final long min;
        final long max;

        Span() {
            this.min = 0L;
            this.max = 0L;
        }
    }

    final class Packet {
        byte type;
        byte flags;
        byte size;
        ByteBuffer payload;

        Packet() {
            this.payload = ByteBuffer.allocate(255);
        }
    }

    final class ChannelState {
        char mode;
        short start;
        short count;
        long length;
        long offset;
        char flags;
    }

    final class FrameHeader {
        boolean compressed;
        long size;
        short typeCode;
        short sizeCode;
        short rateCode;
        short channelCode;
        short checkCode;
        long dataLength;
        FrameHeader.Payload payload;
        FrameHeader.Counter counter;
        Span span;
        Range range;
        FrameHeader.Limits limits;
        FrameHeader.Mark mark;
        FrameHeader.Layout layout;
        ChannelState channel;

        final class Payload {
            byte[] bytes;
            char kind;
        }

        final class Counter {
            int count;
        }

        final class Limits {
            long low;
            long high;
        }

        final class Mark {
            char code;
            long value;
        }

        final class Layout {
            char columns;
            char rows;
            char tileColumns;
            char checksumType;
            long sizeLow;
            long sizeHigh;
        }

        FrameHeader() {
            this.payload = new FrameHeader.Payload();
            this.counter = new FrameHeader.Counter();
            this.span = new Span();
            this.range = new Range();
            this.limits = new FrameHeader.Limits();
            this.mark = new FrameHeader.Mark();
            this.layout = new FrameHeader.Layout();
            this.channel = new ChannelState();
        }
    }

    final class Decoder {
        int bitCount;
        FrameCodec.Decoder.Primary primary;
        FrameCodec.Decoder.Secondary secondary;
        Triple triple;
        FrameCodec.Decoder.Window window;

        final class Window {
            int length;
            byte[] bytes = new byte[32];
        }

        final class Primary {
            int length;
            byte[] bytes = new byte[33];
        }

        final class Secondary {
            int length;
            byte[] bytes = new byte[33];
        }

        final class Triple {
            short first;
            short second;
            short third;
        }

        Decoder() {
            this.primary = new FrameCodec.Decoder.Primary();
            this.secondary = new FrameCodec.Decoder.Secondary();
            this.triple = new Triple();
            this.window = new FrameCodec.Decoder.Window();
        }
    }

    final class Status {
        long state;
        char retries;
        boolean ready;
        char marker;
        char phase;
        char bit;
        long resume;
        char counter;
        char errorCode;
        char blockMode;
        long totalBytes;
        char outputMode;
        long bytesOut;
        ByteBuffer window;
        boolean pending;
        char step;
        long bytesIn;
        char counterB;
    }

    FrameCodec() {
    }

    static long[][] factorTable = {
            {
                    0, 0
            }, {
                    1, 1
            }, {
                    2, 1
            }, {
                    4, 1
            }, {
                    8, 1
            }, {
                    16, 1
            }, {
                    32, 1
            }, {
                    64, 1
            }, {
                    12, 1
            }, {
                    20, 1
            }, {
                    20, 1
            }, {
                    20, 1
            }, {
                    20, 1
            }, {
                    20, 1
            }, {
                    20, 1
            }
    };

    static long[][] frequencyTable = {
            {
                    372, 4000000
            }, {
                    372, 5000000
            }, {
                    558, 6000000
            }, {
                    744, 8000000
            }, {
                    1116, 12000000
            }, {
                    1488, 16000000
            }, {
                    1860, 20000000
            }, {
                    372, 4000000
            }, {
                    372, 4000000
            }, {
                    512, 5000000
            }, {
                    768, 7500000
            }, {
                    1024, 10000000
            }, {
                    1536, 15000000
            }, {
                    2048, 20000000
            }, {
                    372, 4000000
            }, {
                    372, 4000000
            }
    };

    static long initBuffers(Context context) {
        long result = 0L;
        if (null == context) {
            result = -995;
        } else {
            if (context.output.capacity < 288L) {
                context.output.capacity = 288L;
            }
            if (context.input.capacity < 288L) {
                context.input.capacity = 288L;
            }
            context.output.data = ByteBuffer.allocate(288);
            context.input.data = ByteBuffer.allocate(288);
            if (null == context.output.data || null == context.input.data) {
                result = -997;
            }
            if (0 == result) {
                context.status.blockMode = (char) context.timing.count;
            }
        }
        return result;
    }

    static long startBlock(FrameCodec.Context context, IoBuffers.Result result) {
        FrameCodec.Segment output = context.output;
        if (!context.status.pending && 0L == context.status.bytesOut) {
            context.paused = false;
            if (null != context.status.window) {
                context.status.window = null;
            }
            if (context.scratch.limit < 2L) {
                return -992;
            }
            context.status.window = ByteBuffer.allocate(131072);
            if (null == context.status.window) {
                return -997;
            }
            context.status.totalBytes = context.scratch.offsetB;
            context.status.bytesOut = 0L;
            context.status.bytesIn = 0L;
            context.status.step = (char) (IoBuffers.B_INPUT - 10);
        }
        if (0L != context.status.totalBytes) {
            if (context.status.totalBytes > context.status.step) {
                context.status.pending = true;
                context.status.totalBytes = context.status.totalBytes - (IoBuffers.B_INPUT - 10);
                output.used = context.status.step;
            } else {
                context.status.pending = false;
                output.used = context.status.totalBytes;
                context.status.totalBytes = 0L;
            }
            System.arraycopy(context.scratch.bufferA.array(), (int) context.status.bytesOut, output.data.array(), 0,
                    (int) output.used);
            result.call.type = context.status.pending
                    ? context.status.totalBytes <= IoBuffers.B_INPUT
                            ? '\u0001'
                            : '\u0003'
                    : context.status.bytesOut <= 0L ? '\0'
                            : '\u0002';
            context.status.bytesOut += output.used;
            return 0L;
        }
        result.call.type = '\u0010';
        output.data = (null);
        output.used = 0L;
        return 0;
    }

    // Reverses the bit order of every byte in [offset, length) and inverts it.
    private static void invertBytes(ByteBuffer data, long length, int offset) {
        for (long i = (offset); i < length; ++i) {
            int value = 0;
            for (char bit = 0; bit < 8; bit = (char) (bit + 1)) {
                if ((data.get((int) i) & (1 << bit)) != 0) {
                    value |= (1 << (7 - bit));
                }
            }
            data.put((int) i, (byte) (value ^ 0xFF));
        }
    }

    // Writes or verifies the epilogue: a CRC when bit 0 of mode is set, otherwise an LRC.
    private static boolean crcCheck(ByteBuffer data, char mode, boolean verify, int baseOffset) {
        short end = (short) ((data.get(2) & 0xFF) + 3);
        short[] table_1 = new short[0x10];
        table_1[1] = (short) -16191;
        table_1[2] = (short) -15999;
        table_1[3] = (short) 320;
        table_1[4] = (short) -15615;
        table_1[5] = (short) 960;
        table_1[6] = (short) 640;
        table_1[7] = (short) -15807;
        table_1[8] = (short) -14847;
        table_1[9] = (short) 1728;
        table_1[10] = (short) 1920;
        table_1[11] = (short) -14527;
        table_1[12] = (short) 1280;
        table_1[13] = (short) -14911;
        table_1[14] = (short) -15231;
        table_1[15] = (short) 1088;

        short[] table_2 = new short[16];
        table_2[1] = (short) -13311;
        table_2[2] = (short) -10239;
        table_2[3] = (short) 5120;
        table_2[4] = (short) -4095;
        table_2[5] = (short) 15360;
        table_2[6] = (short) 10240;
        table_2[7] = (short) -7167;
        table_2[8] = (short) -24575;
        table_2[9] = (short) 27648;
        table_2[10] = (short) 30720;
        table_2[11] = (short) -19455;
        table_2[12] = (short) 20480;
        table_2[13] = (short) -25599;
        table_2[14] = (short) -30719;
        table_2[15] = (short) 17408;
        if ((mode & 1) != 0) {
            short accumulator = 0;
            for (short index = (short) baseOffset; index < end; ++index) {
                char byteValue = (char) ((data.get(index) ^ accumulator) & 0xFF);
                accumulator = (short) ((accumulator & 0xFFFF) >> 8
                        ^ table_1[byteValue & 0xF] ^ table_2[byteValue >> 4]);
            }
            if (verify) {
                return ((accumulator & 0xFFFF) == ((data.get(end) & 0xFF) << 8 | (data.get(end + 1) & 0xFF)));
            }
            data.put(end, (byte) (accumulator >> 8));
            data.put(end + 1, (byte) (accumulator & 0xFF));
            return true;
        } else {
            short accumulator = (short) data.get(0);
            for (short index = 1; index < end; ++index) {
                accumulator = (short) (accumulator ^ data.get(index));
            }
            if (verify) {
                return (accumulator == data.get(end));
            }
            data.put(end, (byte) accumulator);
            return true;
        }
    }

    static void releaseBuffers(FrameCodec.Context context) {
        if (null != context.output.data) {
            context.output.data = null;
        }
        if (null != context.input.data) {
            context.input.data = null;
        }
        if (null != context.status.window) {
            context.status.window = null;
        }
    }

    static long appendInput(FrameCodec.Context context) {
        FrameCodec.Segment segment = context.output;
        if ((segment.used + context.scratch.offsetB) >= segment.capacity) {
            return -1000;
        }
        long advance = context.scratch.offsetB;
        System.arraycopy(context.scratch.bufferA.array(), 0, segment.data.array(), (int) segment.used,
                (int) advance);
        segment.used += advance;
        if (advance >= 4L) {
            ByteBuffer work = segment.data;
            if (advance > 5L) {
                context.cursor.position = work.get(4);
                context.cursor.remaining = 0L;
                if ((context.cursor.position & 0xFFL) == (advance - 5L)) {
                } else if ((context.cursor.position + 1L) == (advance - 5L)) {
                    context.cursor.remaining = work.get((int) (advance - 1L));
                } else {
                    return -995;
                }
            } else {
                context.cursor.position = 0L;
                if (4L == advance) {
                    context.cursor.remaining = 0L;
                    segment.data.put(4, (byte) 0);
                    segment.used += 1L;
                } else {
                    context.cursor.remaining = (work.get(4) != 0) ? work.get(4) : 256;
                }
            }
            if (context.header.compressed) {
                invertBytes(segment.data, segment.used, 0);
            }
        } else {
            return -995;
        }
        return 0L;
    }

    static long flushOutput(FrameCodec.Context context) {
        FrameCodec.Chunk chunk = context.input;
        long status = 0L;
        if (context.scratch.limit < chunk.length) {
            status = -992;
        } else {
            if (context.header.compressed) {
                invertBytes(chunk.data, chunk.length, 0);
            }
            System.arraycopy(chunk.data.array(), 0, context.scratch.bufferB.array(), 0,
                    (int) chunk.length);
            context.scratch.offsetA = chunk.length;
        }
        return status;
    }

    // Parses the answer-to-reset bytes held in header.payload and derives the timing parameters.
    static long parseHeader(Context context) {
        FrameCodec.Timing timing = context.timing;
        FrameCodec.FrameHeader header = context.header;
        int[] payload = new int[header.payload.kind];
        byte payloadLength = (byte) header.payload.kind;
        if (payloadLength < 2 || payloadLength > 0x21L) {
            return -993;
        }
        for (int index = 0; index < payloadLength; ++index) {
            payload[index] = header.payload.bytes[index] & 0xFF;
        }
        int checksum = 0;
        for (int index = 1; index < payloadLength; ++index) {
            checksum ^= payload[index];
        }
        if ((0x3F != payload[0]) && (0x3B != payload[0])) {
            return -993;
        }
        header.limits.low = 0L;
        int[] channelKinds = new int[4];
        int[] primaryCounts = new int[4];
        int[] secondaryCounts = new int[4];
        int[] channelIds = new int[4];
        channelKinds[0] = 0x11;
        primaryCounts[0] = 0x25;
        secondaryCounts[1] = 0x0A;
        int header8 = payload[1];
        header.counter.count = header8 & 0x0F;

        boolean deluxe = false;
        int totalChannels = 0;
        byte channelIdMask = 0;
        int slot = 0;
        int offset = 1;
        while (offset < payloadLength) {
            if (0xFF == (header8 | 0xEF)) {
                channelKinds[slot] = payload[++offset];
                if (1 == slot) {
                    deluxe = true;
                }
            }
            if (0xFF == (header8 | 0xDF)) {
                primaryCounts[slot] = payload[++offset];
            }
            if (0xFF == (header8 | 0xBF)) {
                secondaryCounts[slot] = payload[++offset];
            }
            if (0xFF != (header8 | 0x7F)) {
                break;
            }
            header8 = payload[++offset];
            channelIds[slot] = header8 & 0x0F;
            if (0L == (channelIdMask & (1 << channelIds[slot]))) {
                ++totalChannels;
            }
            channelIdMask |= (byte) (1 << channelIds[slot]);
            ++slot;
        }
        if (((totalChannels <= 1) && (0L == (channelIdMask & ~1L)))) {
        } else if (0 == checksum) {
        } else {
            return -993;
        }
        header.typeCode = (short) ((0xF0 & channelKinds[0]) >> 4);
        header.sizeCode = (short) (0x0F & channelKinds[0]);
        header.rateCode = (short) ((0xC0 & primaryCounts[1]) >> 6);
        header.channelCode = (short) ((0L != primaryCounts[2]) ? primaryCounts[2]
                : (0x1F & primaryCounts[0]) * 10);
        header.checkCode = (short) secondaryCounts[0];
        if ((0L == FrameCodec.factorTable[header.sizeCode][0])
                || (0L == FrameCodec.frequencyTable[header.typeCode][0])) {
            return -993;
        }
        long interval = 0L;
        if (header.channel.mode == 0) {
            interval = 1000L * timing.interval.first;
            if (0L == interval) {
                interval = 3571200L;
            }
            header.channel.start = 1;
            header.channel.count = 1;
            header.channel.offset = timing.window.low;
            header.channel.length = timing.interval.first;
            header.size = 1L + (FrameCodec.factorTable[header.channel.count][1] * 1000000L
                    * FrameCodec.frequencyTable[header.channel.start][0])
                    / (FrameCodec.factorTable[header.channel.count][0] * interval);
        }
        long result = 0L;
        if (header.channel.mode != 0) {
            if ('\u0001' == header.channel.mode) {
                header.channel.start = header.typeCode;
            }
            if ((16L <= header.channel.start) || (0L == FrameCodec.frequencyTable[header.channel.start][0])) {
                return -995;
            }
            while (true) {
                if ((timing.grid.size == 0) || (null == timing.grid.values)) {
                    timing.grid.values[0] = timing.interval.first;
                    timing.grid.values[1] = timing.interval.second;
                    timing.grid.size = 2;
                }
                long maximum = FrameCodec.frequencyTable[header.channel.start][1] / 1000L;
                header.channel.length = timing.grid.values[0];
                for (int index = 0; index < timing.grid.size; ++index) {
                    if ((timing.grid.values[index] > header.channel.length)
                            && (timing.grid.values[index] <= maximum)) {
                        header.channel.length = timing.grid.values[index];
                    }
                }
                interval = 1000L * header.channel.length;
                header.channel.offset = 0L;
                if (0L == interval) {
                    result = -995;
                    break;
                }
                if ('\u0001' == header.channel.mode) {
                    header.channel.count = header.sizeCode;
                }
                if ((15L < header.channel.count) || (0L == FrameCodec.factorTable[header.channel.count][0])) {
                    result = -995;
                    break;
                }
                if ((timing.table.size == 0) || (null == timing.table.values)) {
                    timing.table.values[0] = timing.window.low;
                    timing.table.size = 2;
                }
                while (header.channel.count > 1) {
                    long refined = interval * FrameCodec.factorTable[header.channel.count][0]
                            / (FrameCodec.factorTable[header.channel.count][1]
                                    * FrameCodec.frequencyTable[header.channel.start][0]);
                    for (int index = 0; index < timing.table.size; ++index) {
                        if (((timing.table.values[index] * 101L) > (refined * 100L))
                                && ((timing.table.values[index] * 99L) < (refined * 100L))) {
                            header.channel.offset = timing.table.values[0];
                            break;
                        }
                    }
                    if (0L != header.channel.offset) {
                        break;
                    }
                    while (0L == FrameCodec.factorTable[--header.channel.count][0]) {}
                }
                if ((1 == header.channel.start) && (1 == header.channel.count)) {
                    header.channel.offset = timing.window.low;
                    header.channel.length = timing.interval.first;
                    break;
                }
                if (0L != header.channel.offset) {
                    break;
                }
                while (0 < header.channel.start) {
                    if (0L != FrameCodec.frequencyTable[--header.channel.start][0]) {
                        break;
                    }
                }
                if (0L != header.channel.offset) {
                    break;
                }
            }
        }
        header.size = 1L + (FrameCodec.factorTable[header.channel.count][1] * 1000000L
                * FrameCodec.frequencyTable[header.channel.start][0])
                / (FrameCodec.factorTable[header.channel.count][0] * interval);
        header.dataLength = 0L;
        if (header.checkCode == 0) {
            header.channel.flags = '\u0002';
        } else if (0xFF == header.checkCode) {
            header.channel.flags = '\u0001';
        } else {
            header.dataLength = header.checkCode * header.size;
        }
        if (!deluxe && ((totalChannels > 1) || (1 != header.typeCode) || (1 != header.sizeCode))) {
            timing.period = 5L;
        } else {
            timing.period = 6L;
        }
        int index = 0;
        if (0 == channelIds[0]) {
            header.limits.low |= 1L;
            header.mark.code = (char) secondaryCounts[1];
            if ((header.channel.count > 0) && (header.channel.count < 6)) {
                header.mark.value = header.mark.code * 960 * header.size
                        * ((long) (header.channel.count - 1) << 2) + 1L;
            } else {
                header.mark.value = header.mark.code * 960 * header.size
                        / ((char) (header.channel.count - 1) << 2) + 1L;
            }
        }
        if (0L != (channelIdMask & 2L)) {
            while ((index < 4) && (1 != channelIds[index])) {
                ++index;
            }
            while ((index < 4) && (1 == channelIds[index])) {
                ++index;
            }
            if (4 == channelIds[index]) {
                return -993;
            }
            header.limits.low |= 2L;
            header.layout.columns = (char) (0L != channelKinds[index]
                    ? channelKinds[index] : 32);
            header.layout.rows = (char) (0 != (primaryCounts[index] & 0x0F)
                    ? (primaryCounts[index] & 0x0F)
                    : 13);
            header.layout.tileColumns = (char) (0 != ((primaryCounts[index] & 0xF0) >> 4)
                    ? ((primaryCounts[index] & 0xF0) >> 4) : 4);
            header.layout.checksumType = (char) (secondaryCounts[index] & 0x01);
            header.layout.sizeLow = ((header.layout.rows << 0x02) + 0X0B) * header.size + 1L;
            header.layout.sizeHigh = (header.layout.tileColumns << 0x02) * 1000000L / 10L + 1L
                    + 11L * header.size;
        }
        if (6L == timing.period) {
            header.limits.high =
                    (deluxe ? (1 << channelKinds[1]) : header.limits.low);
        }
        header.limits.low |= 0X10000L;
        return result;
    }

    static long emitPending(FrameCodec.Context context) {

        if (context.header.compressed) {
            invertBytes(context.input.data, context.input.length, 0);
        }
        if (context.finished) {
            context.finished = false;
        } else {
            if (context.status.window.capacity() < context.status.bytesIn + context.input.length) {
                context.status.bytesOut = 0L;
                return -992;
            }
            System.arraycopy(context.input.data.array(), 0, context.status.window.array(),
                    (int) context.status.bytesIn,
                    (int) context.input.length);
            context.status.bytesIn += context.input.length;
            if (context.paused) {
                return -994;
            }
            if (context.scratch.limit < context.status.bytesIn) {
                context.status.bytesOut = 0L;
                return -992;
            }
            System.arraycopy(context.status.window.array(), 0, context.scratch.bufferB.array(), 0,
                    (int) context.status.bytesIn);
            context.scratch.offsetA = context.status.bytesIn;
            context.status.bytesOut = 0L;
            return 0L;
        }
        return -994;
    }

    final long decodeFrame(FrameCodec.Context context, IoBuffers.Sink target) {
        long result = 0L;
        FrameCodec.Packet packet = new Packet();
        new BlockDecoder();
        context.status.ready = false;
        if (context.header.compressed) {
            invertBytes(context.input.data, context.input.length, 0);
        }
        context.status.counterB = 0;
        short payloadLen = (short) (3 + (context.input.data.get(2) & 0xFF));
        short expectedLimit = (short) ((payloadLen + ((context.header.layout.checksumType & 1) != 0 ? 2 : 1)));
        boolean hasChecksum = false;
        boolean validChecksum = true;
        if ((context.input.length >= 4L) && context.input.length == expectedLimit) {
            hasChecksum = true;
            validChecksum = crcCheck(context.input.data, context.header.layout.checksumType, true, 0);
        }
        if (!(hasChecksum && validChecksum)) {
            context.status.errorCode = (char) (validChecksum ? 0x02 : 0x01);
            if (0x0L == context.status.resume) {
                context.status.resume = context.status.state;
            }
            if (context.flagA++ < 2) {
                if (0xC0L == (context.status.state & 0xC0L)
                        && 0x0L == (context.status.state & 0x20L)) {
                } else {
                    context.status.state = 3;
                }
                result = -994;
            } else {
                context.flagA = 0;
                if (context.finished) {
                    context.inputLength = 0L;
                    long decodeResult = BlockDecoder.recover(context, target);
                    result = !(0L == decodeResult) ? -997 : -998;
                } else {
                    context.status.state = 0xC0;
                    result = -994;
                }
            }
        } else {
            context.flagA = 0;
            context.status.errorCode = 0;
            packet.type = context.input.data.get(0);
            packet.flags = context.input.data.get(1);
            packet.size = context.input.data.get(2);
            System.arraycopy(context.input.data.array(), 3, packet.payload.array(), 0,
                    (int) (packet.size & 0xFF));
            if (0xC1L == context.status.state) {
                if (0xE1 == (packet.flags & 0xFF)) {
                    context.status.outputMode = (char) (packet.payload.get(0));
                    context.status.state = 0x02;
                    result = -994;
                } else if (0x82 == (packet.flags & 0x82)) {
                    context.status.state = 0x02;
                    result = -994;
                } else {
                    if (0x02 != context.status.counter++) {
                        context.status.state = 0x03;
                        result = -998;
                    } else {
                        context.status.counter = 0x0;
                        context.status.state = 0xC0;
                        result = -994;
                    }
                }
            } else if (0xC0L == context.status.state) {
                if ((packet.flags & 0xFF) != 0xE0 && context.flagB++ >= 2) {
                    context.flagB = 0;
                    context.inputLength = 0L;
                    long decodeResult = BlockDecoder.recover(context, target);
                    result = !(0L == decodeResult) ? -997 : -998;
                } else if ((packet.flags & 0xFF) == 0xE0) {
                    context.status.counter = 0;
                    context.status.marker = 0;
                    context.status.bit = 0;
                    context.finished = false;
                    context.status.state = 4;
                    result = -998;
                } else {
                    context.status.state = 0xC0;
                    result = -994;
                }
            } else if (0 == (packet.flags & 0x80)) {
                // I-block
                if (((packet.flags & 0x40) >> 6) == context.status.marker) {
                    context.finished = false;
                    context.status.counter = 0;
                    context.status.resume = 0L;
                    context.status.marker ^= 1;
                    long inputAdvance = context.status.bytesIn + (packet.size & 0xFF);
                    if (context.status.window.capacity() < inputAdvance) {
                        result = -992;
                    } else {
                        System.arraycopy(packet.payload.array(), 0, context.status.window.array(),
                                (int) context.status.bytesIn,
                                packet.size & 0xFF);
                        context.status.bytesIn += (packet.size & 0xFF);
                        if (0 == (packet.flags & 0x20)) {
                            context.status.bit ^= 1;
                            context.paused = false;
                            if (context.scratch.limit < inputAdvance) {
                                result = -992;
                            } else {
                                context.scratch.offsetA = context.status.bytesIn;
                                System.arraycopy(context.status.window.array(), 0,
                                        context.scratch.bufferB.array(), 0,
                                        (int) context.status.bytesIn);
                                result = 0L;
                            }
                        } else {
                            context.status.state = 0x03;
                            context.paused = true;
                            result = -994;
                        }
                    }
                } else {
                    context.status.errorCode = 0x2;
                    if (0 == context.status.resume) {
                        context.status.resume = context.status.state;
                    }
                    if (context.status.counter++ == 0x2) {
                        context.status.counter = 0;
                        context.status.state = 0xC0;
                    } else if (0xC0L != (context.status.state & 0xC0L)
                            || 0L != (context.status.state & 0x20L)) {
                        context.status.state = 0x03;
                    }
                    result = -994;
                }
            } else if (0x80 == (packet.flags & 0xC0)) {
                // R-block
                char sequence = (char) ((packet.flags & 0x10) >> 4);
                if (sequence != context.status.bit && context.status.pending) {
                    context.status.counter = 0x0;
                    context.finished = false;
                    context.status.bytesOut += context.status.step;
                    context.status.totalBytes -= context.status.step;
                    context.status.bit ^= 1;
                    context.status.state = 2;
                    result = -994;
                } else {
                    boolean repeat = false;
                    if (sequence == context.status.bit && 2L == context.status.state) {
                        context.finished = false;
                        repeat = context.status.counter++ < 0x02;
                    }
                    if (repeat) {
                        context.status.state = 2;
                        result = -994;
                    } else if (context.status.counter++ < 0x02) {
                        if (0xC0L != (context.status.state & 0xC0L)
                                || 0L != (context.status.state & 0x20L)) {
                            context.status.state = 0x03;
                        }
                        result = -994;
                    } else {
                        context.status.counter = 0x0;
                        if (0L == context.status.resume) {
                            context.status.resume = context.status.state;
                        }
                        if (context.finished) {
                            context.inputLength = 0L;
                            long decodeResult = BlockDecoder.recover(context, target);
                            result = !(0L == decodeResult) ? -997 : -998;
                        } else {
                            context.status.state = 0xC0;
                            result = -994;
                        }
                    }
                }
            } else {
                // S-block
                context.finished = false;
                if (packet.flags == (byte) 0xE4) {
                    result = -999;
                } else {
                    switch (packet.flags) {
                        case (byte) 0xC1:
                            context.status.outputMode = (char) context.input.data.get(3);
                            context.status.resume = context.status.state;
                            context.status.state = 0XE1;
                            result = -994;
                            break;
                        case (byte) 0xC2:
                            context.status.state = 0XE2;
                            result = -994;
                            break;
                        case (byte) 0xC3:
                            context.status.counterB =
                                    (char) context.input.data.get(3);
                            context.status.resume = context.status.state;
                            context.status.state = 0XE3;
                            result = -994;
                            break;
                        default:
                            result = -998;
                            break;
                    }
                }
            }
        }
        if (0xC0L == context.status.state) {
            if (2 == context.status.retries++) {
                result = -998;
            }
        }
        if (-994L == result) {
        } else {
            context.status.state = (0xC1L == context.status.resume) ? 0xC1 : 0x01;
            if (null != context.status.window) {
                context.status.window = null;
            }
            context.status.resume = 0X0;
            context.status.phase = 0x0;
        }
        return result;
    }

    final long encodeFrame(FrameCodec.Context context) {
        FrameCodec.Segment output = context.output;
        FrameCodec.Packet packet = new FrameCodec.Packet();
        int flags;
        if (context.status.ready) {
            context.status.state = 0;
        }
        context.status.ready = true;
        switch ((int) context.status.state) {
            case 0:
                context.status.state = 0XC1;
                context.finished = true;
            case 1:
                context.status.retries = 0;
                context.paused = false;
                context.flagA = 0;
                context.flagB = 0;
                if (null != context.status.window) {
                    context.status.window = null;
                }
                if (context.scratch.limit < 0x02) {
                    return -992;
                }
                context.status.window = ByteBuffer.allocate(131072);
                if (null == context.status.window) {
                    return -997;
                }
            case 0x04:
                context.status.totalBytes = context.scratch.offsetB;
                context.status.bytesOut = 0;
                context.status.bytesIn = 0;
                context.status.outputMode = context.header.layout.columns;
                context.status.counter = 0;
                context.status.resume = 0;
                context.status.pending = false;
            case 0XC1:
                if (0XC1L == context.status.state) {
                    context.status.state = 0XC1;
                    packet.type = (byte) context.status.phase;
                    packet.flags = (byte) 0XC1;
                    packet.size = (byte) 0x01;
                    packet.payload.put(0,
                            (byte) context.status.blockMode);
                    context.finished = true;
                    break;
                }
                context.status.state = 0x02;
            case 0x02:
                context.status.state = 0x02;
                context.status.step = context.status.outputMode;
                if (context.status.step > context.status.blockMode) {
                    context.status.step = context.status.blockMode;
                }
                if (context.status.totalBytes > context.status.step) {
                    context.status.pending = true;
                    flags = context.status.step;
                } else {
                    context.status.pending = false;
                    flags = (int) context.status.totalBytes;
                }
                packet.size = (byte) flags;
                packet.type = (byte) context.status.phase;
                packet.flags =
                        ((byte) (context.status.bit << 6 | (context.status.pending ? 0X20 : 0X00)));
                System.arraycopy(context.scratch.bufferA.array(), (int) context.status.bytesOut,
                        packet.payload.array(), 0, packet.size & 0xFF);
                break;
            case 0x03:
                packet.type = (byte) context.status.phase;
                packet.flags =
                        ((byte) (context.status.marker << 0X04 | 0x80 | context.status.errorCode));
                if (0 != context.status.errorCode) {
                    context.status.errorCode = 0;
                    if (0L == context.status.resume) {
                        context.status.state = 0x01;
                        return -996;
                    }
                    context.status.state = context.status.resume;
                }
                packet.size = (byte) 0;
                packet.payload = null;
                break;
            case 0XC0:
                packet.type = (byte) context.status.phase;
                packet.flags = (byte) 0XC0;
                packet.size = (byte) 0;
                packet.payload = null;
                context.status.bit = 0;
                break;
            case 0XC2:
                packet.type = (byte) context.status.phase;
                packet.flags = (byte) 0XC2;
                packet.size = (byte) 0;
                packet.payload = null;
                break;
            case 0XE1:
                if (0 == context.status.resume) {
                    context.status.state = context.status.resume;
                }
                packet.type = (byte) context.status.phase;
                packet.flags = (byte) 0XE1;
                packet.size = (byte) 0x01;
                packet.payload.put(0, (byte) context.status.outputMode);
                break;
            case 0XE2:
                context.status.state = 0X01;
                packet.type = (byte) context.status.phase;
                packet.flags = (byte) 0XE2;
                packet.size = (byte) 0;
                packet.payload = null;
                break;
            case 0XE3:
                context.status.state = context.status.resume;
                packet.type = (byte) context.status.phase;
                packet.flags = (byte) 0XE3;
                packet.size = (byte) 0x01;
                packet.payload.put(0, (byte) context.status.counterB);
                break;
            default:
                break;
        }
        output.data.put((int) output.used, packet.type);
        output.data.put((int) output.used + 1, packet.flags);
        output.data.put((int) output.used + 2, packet.size);
        if ((packet.size & 0xFF) > 0) {
            System.arraycopy(packet.payload.array(), 0, output.data.array(),
                    (int) (3 + output.used), (packet.size & 0xFF));
        }
        crcCheck(output.data, context.header.layout.checksumType, false, (int) output.used);
        if (context.header.compressed) {
            invertBytes(output.data,
                    (packet.size
                            + (((context.header.layout.checksumType & 1) != 0) ? 5 : 4)),
                    (int) output.used);
        }
        output.used +=
                (3 + (packet.size & 0xFF)
                        + (((context.header.layout.checksumType & 1) != 0) ? 2 : 1));
        return 0;
    }

    final void resetState(FrameCodec.Context context) {
        Span currentSpan = context.header.span;
        Range currentRange = context.header.range;
        context.header = new FrameHeader();
        context.header.span = currentSpan;
        context.header.range = currentRange;
        context.header.limits.low = 0x10000L;
        context.status.state = 0L;
        context.status.marker = 0;
        context.status.bit = 0;
        if (0L == context.timing.count
                || 0xFEL <= context.timing.count) {
            context.status.blockMode = (char) 0xFE;
        } else {
            context.status.blockMode = (char) context.timing.count;
        }
    }

}
