/*
 * Gzip-compresses a byte array, then rewrites its header and trailer into a custom frame: the
 * total compressed length goes into bytes 4–7 and a CRC32 into the last four bytes, both
 * little-endian.
 */
package com.zennomex.printer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class GZIPFrame {

    public static byte[] codec(byte[] bytes) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(byteOutputStream));
            gzipOutputStream.write(bytes);
            gzipOutputStream.close();
         } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] zipData = byteOutputStream.toByteArray();
        int dataLength = zipData.length;
        CRC32 crc32 = new CRC32();
        // The CRC covers all but the first 8 and last 4 bytes; for a 30-byte result that is
        // indices 8 to 25.
        crc32.update(zipData, 8, dataLength - 8 - 4);
        long checkSum = crc32.getValue();
        // Overwrites the gzip timestamp field; a length of 30 is written as 0x1E, 0, 0, 0.
        zipData[4] = (byte) (dataLength >> 0 & 0xff);
        zipData[5] = (byte) (dataLength >> 8 & 0xff);
        zipData[6] = (byte) (dataLength >> 16 & 0xff);
        zipData[7] = (byte) (dataLength >> 24 & 0xff);
        zipData[dataLength - 4] = (byte) (checkSum >> 0 & 0xff);
        zipData[dataLength - 3] = (byte) (checkSum >> 8 & 0xff);
        zipData[dataLength - 2] = (byte) (checkSum >> 16 & 0xff);
        zipData[dataLength - 1] = (byte) (checkSum >> 24 & 0xff);
        return zipData;
    }
}
