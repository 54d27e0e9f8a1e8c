/*
 * Reads the packets out of a run of whole Ogg pages (RFC 3533), such as QwenSpeech's binary
 * messages or a saved .opus file. Checking each page's CRC makes a framing fault in AudioWriter
 * show up here rather than as a puzzling decoder error.
 */
package io.bridge.speech.service;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OggReader {
    private OggReader() {
    }

    public static List<byte[]> readPackets(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        // Kept across pages, since a packet whose last segment is 255 continues on the next page.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (int pos = 0, end; pos < data.length; pos = end) {
            if (data.length - pos < 27 || !new String(data, pos, 4, StandardCharsets.US_ASCII).equals("OggS") || data[pos + 4] != 0) {
                throw new IllegalArgumentException("Ogg: bad capture pattern or version at " + pos);
            }
            int segments = data[pos + 26] & 0xff;
            end = pos + 27 + segments;
            for (int i = 0; i < segments && pos + 27 + segments <= data.length; i++) {
                end += data[pos + 27 + i] & 0xff;
            }
            if (end > data.length) {
                throw new IllegalArgumentException("Ogg: truncated page at " + pos);
            }
            byte[] page = Arrays.copyOfRange(data, pos, end);
            int stored = ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            Arrays.fill(page, 22, 26, (byte) 0);
            // Ogg's CRC-32: polynomial 0x04c11db7, MSB first, initial 0, no final xor.
            int crc = 0;
            for (byte b : page) {
                crc ^= b << 24;
                for (int bit = 0; bit < 8; bit++) {
                    crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
                }
            }
            if (crc != stored) {
                throw new IllegalArgumentException("Ogg: bad CRC in page at " + pos);
            }
            for (int i = 0, body = pos + 27 + segments; i < segments; i++) {
                int lace = data[pos + 27 + i] & 0xff;
                packet.write(data, body, lace);
                body += lace;
                if (lace < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
        }
        return packets;
    }
}
