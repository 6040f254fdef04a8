package example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Makes the stand-in streams that the example's pages and the tests play: a play stream (a 40-byte
 * header, then frames of an 8-byte capture time, a 4-byte length and one JPEG picture) and a talk
 * stream (a 4-byte encode type, then chunks of a 4-byte length and that many bytes).
 */
public final class SampleStreams {

    public static final String DEFAULT_START = "2026-03-01T08:00:00.000+08:00";

    private SampleStreams() {
    }

    /** The header names the picture size, so streams of one size share their header. */
    public static byte[] header(int width, int height) {
        // The 12 ASCII marker bytes and two 4-byte ints fill 20 of the 40 bytes; the rest stay
        // zero. ByteBuffer writes big-endian.
        ByteBuffer header = ByteBuffer.allocate(40);
        header.put("IMKH-STANDIN".getBytes(StandardCharsets.US_ASCII));
        header.putInt(width).putInt(height);
        return header.array();
    }

    public static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** One frame as the stream carries it: capture time, length, JPEG. */
    public static byte[] frame(long time, byte[] jpeg) {
        // 12 bytes are the 8-byte time plus the 4-byte length.
        return ByteBuffer.allocate(12 + jpeg.length).putLong(time).putInt(jpeg.length).put(jpeg).array();
    }

    /** Frame i of a sample stream, its colour stepping round the hue circle. */
    public static byte[] frame(int i, int frames, long startMillis, int stepMillis, int width, int height)
            throws IOException {
        // Hue i/frames spreads the frames evenly round the circle: 4 frames give hues 0, 0.25, 0.5
        // and 0.75. The mask drops the alpha byte HSBtoRGB sets.
        int rgb = Color.HSBtoRGB(i / (float) frames, 0.8f, 0.9f) & 0xFFFFFF;
        // The cast to long comes before the multiply, so large frame counts times the step cannot
        // overflow int.
        return frame(startMillis + (long) i * stepMillis, jpeg(width, height, rgb));
    }

    public static File play(File file, int frames, String start, int stepMillis, int width, int height)
            throws IOException {
        // The start must carry an offset such as "+08:00", or OffsetDateTime.parse throws.
        long startMillis = OffsetDateTime.parse(start).toInstant().toEpochMilli();
        mkdirs(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header(width, height));
            for (int i = 0; i < frames; i++) {
                out.write(frame(i, frames, startMillis, stepMillis, width, height));
            }
        }
        return file;
    }

    /** Chunk i is chunkBytes bytes of the value i. */
    public static File talk(File file, int encodeType, int chunks, int chunkBytes) throws IOException {
        mkdirs(file);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes the ints big-endian, the same as the play stream's
            // ByteBuffer.
            out.writeInt(encodeType);
            for (int i = 0; i < chunks; i++) {
                byte[] chunk = new byte[chunkBytes];
                // The byte cast wraps, so chunk 256 is filled with 0 again.
                Arrays.fill(chunk, (byte) i);
                out.writeInt(chunkBytes);
                out.write(chunk);
            }
        }
        return file;
    }

    private static void mkdirs(File file) {
        // The absolute form gives a bare file name a parent directory to create.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
