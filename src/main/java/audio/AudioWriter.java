/*
 * Frames Opus packets as an Ogg Opus stream (RFC 7845): createHeader gives the OpusHead and
 * OpusTags pages, and each writePacket gives one page holding one packet. The same bytes serve a
 * file and the recognition service's binary messages.
 */
package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public final class AudioWriter {
    // Ogg Opus counts granule positions at 48 kHz whatever the input rate (RFC 7845, 4).
    private static final int GRANULE_RATE = 48000;
    // Samples the decoder drops at the start: the usual encoder lookahead at 48 kHz.
    private static final int PRE_SKIP = 312;
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    private final int sampleRate;
    private final int channels;
    private final int serial;
    private int sequence;
    private long granule;

    public AudioWriter(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.serial = new Random().nextInt();
    }

    public byte[] createHeader() {
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) this.channels)
                .putShort((short) PRE_SKIP).putInt(this.sampleRate).putShort((short) 0).put((byte) 0);
        byte[] vendor = "io.bridge.speech".getBytes(StandardCharsets.UTF_8);
        ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
        byte[] first = this.page(head.array(), 0x02);
        byte[] second = this.page(tags.array(), 0);
        byte[] header = new byte[first.length + second.length];
        System.arraycopy(first, 0, header, 0, first.length);
        System.arraycopy(second, 0, header, first.length, second.length);
        return header;
    }

    public byte[] writePacket(byte[] packet) {
        this.granule += samplesAt48k(packet);
        return this.page(packet, 0);
    }

    // The packet's duration from its TOC byte (RFC 6716, 3.1): frame length times frame count.
    private static int samplesAt48k(byte[] packet) {
        if (packet.length == 0) {
            return 0;
        }
        int config = (packet[0] & 0xff) >> 3;
        int frame;
        if (config < 12) {
            frame = new int[]{480, 960, 1920, 2880}[config & 3];
        } else if (config < 16) {
            frame = (config & 1) == 0 ? 480 : 960;
        } else {
            frame = 120 << (config & 3);
        }
        int code = packet[0] & 3;
        int frames = code == 0 ? 1 : code < 3 ? 2 : packet.length > 1 ? packet[1] & 0x3f : 0;
        return frame * frames;
    }

    private byte[] page(byte[] packet, int headerType) {
        int segments = packet.length / 255 + 1;
        ByteBuffer page = ByteBuffer.allocate(27 + segments + packet.length).order(ByteOrder.LITTLE_ENDIAN);
        page.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) headerType)
                .putLong(this.granule).putInt(this.serial).putInt(this.sequence++).putInt(0).put((byte) segments);
        for (int i = 0; i < segments - 1; i++) {
            page.put((byte) 255);
        }
        page.put((byte) (packet.length % 255)).put(packet);
        byte[] bytes = page.array();
        int crc = 0;
        for (byte b : bytes) {
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ b) & 0xff];
        }
        ByteBuffer.wrap(bytes, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc);
        return bytes;
    }
}
