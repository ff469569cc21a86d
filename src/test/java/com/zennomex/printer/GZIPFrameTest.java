/*
 * Checks the frame GZIPFrame.codec makes from a GBK-encoded printer command. The frame starts with
 * the gzip magic bytes and stores its own length little-endian at bytes 4 to 7. Its last four
 * bytes hold a CRC32 taken over the frame between those fields, and its deflate body still
 * inflates back to the command.
 */
package com.zennomex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class GZIPFrameTest {

    /**
     * Reads an unsigned 32-bit little-endian value. The 0xffL masks stop sign extension, so byte
     * 0x8b adds 139 rather than -117.
     */
    private static long littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | (bytes[offset + 1] & 0xffL) << 8
                | (bytes[offset + 2] & 0xffL) << 16 | (bytes[offset + 3] & 0xffL) << 24;
    }

    @Test
    public void frameCarriesItsLengthAndTheChecksumOfItsBody() throws IOException {
        byte[] command = "! 0 200 200 210 1\r\nTEXT 4 0 30 40 标签\r\nPRINT\r\n".getBytes(Charset.forName("gbk"));
        byte[] frame = GZIPFrame.codec(command);

        assertEquals(0x1f, frame[0] & 0xff);
        assertEquals(0x8b, frame[1] & 0xff);
        assertEquals(frame.length, littleEndian(frame, 4));
        CRC32 crc = new CRC32();
        // Covers from byte 8 up to the last four bytes. For a 60-byte frame that is bytes 8 to 55,
        // 48 bytes in all, including the trailer's first four bytes.
        crc.update(frame, 8, frame.length - 12);
        assertEquals(crc.getValue(), littleEndian(frame, frame.length - 4));

        // The deflate body between the 10-byte header and the 8-byte trailer is untouched.
        InflaterInputStream body = new InflaterInputStream(
                new ByteArrayInputStream(frame, 10, frame.length - 18), new Inflater(true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.transferTo(out);
        assertArrayEquals(command, out.toByteArray());
    }
}
