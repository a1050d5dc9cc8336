/*
 * Builds minimal DICOM Part 10 files: a 128-byte zero preamble, DICM, a File Meta group holding
 * only its group length and the Transfer Syntax UID, then the dataset elements in ascending tag
 * order and the Pixel Data last. image starts a builder with the Image Pixel attributes, put, text
 * and us add or replace elements, and write or writeEncapsulated produce the file. The static
 * generators and assertGray define and check the 8x8 samples the tests expect.
 */
package elbelor.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntBinaryOperator;

/**
 * Writes small Explicit VR Little Endian DICOM files for the tests, and reads the fixtures in
 * src/test/resources: 8x8 images whose samples are {@link #gray8}, {@link #gray12} and {@link #rgb},
 * made once with dcmtk (dcmcjpeg +e1) and OpenJPH (ojph_compress -reversible true -num_decomps 2).
 */
public final class TestDicom {

    public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    public static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";
    public static final String JPEG_LOSSLESS_SV1 = "1.2.840.10008.1.2.4.70";
    public static final String HTJ2K = "1.2.840.10008.1.2.4.201";
    public static final String SEG_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.66.4";

    /**
     * A TreeMap keyed by tag writes elements in ascending order and lets a second put of a tag
     * replace the first. Every tag used is below 0x80000000, so signed Integer order equals tag
     * order.
     */
    private final Map<Integer, byte[]> elements = new TreeMap<>();

    public static int gray8(int x, int y) {
        // Values range from 0 to 245 for x and y in 0..7, e.g. (7,7) gives 224 + 21; the mask
        // changes nothing in that range.
        return (x * 32 + y * 3) & 0xFF;
    }

    public static int gray12(int x, int y) {
        // The maximum is 3570 at (7,7), which fits in 12 stored bits (at most 4095).
        return x * 500 + y * 10;
    }

    public static int rgb(int x, int y) {
        // Red is x*30 (0..210), green y*30, blue 200 - 10x (130..200), packed as 0xRRGGBB.
        return (x * 30) << 16 | (y * 30) << 8 | (200 - x * 10);
    }

    /** Checks an 8x8 one-band image's type and samples. */
    public static void assertGray(BufferedImage bi, int type, IntBinaryOperator expected) {
        assertEquals(type, bi.getType());
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                assertEquals(expected.applyAsInt(x, y), bi.getRaster().getSample(x, y, 0), "(" + x + "," + y + ")");
            }
        }
    }

    public static byte[] resource(String name) throws IOException {
        // getResourceAsStream gives null for a missing fixture, so that case ends in a
        // NullPointerException rather than an IOException.
        try (InputStream in = TestDicom.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** An image's Image Pixel attributes, as a secondary capture unless SOPClassUID is put again. */
    public static TestDicom image(int rows, int columns, int samples, String photometric, int bitsAllocated, int bitsStored) {
        // PixelRepresentation 0 marks the samples as unsigned.
        return new TestDicom()
            .text(0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.7")
            .us(0x00280002, samples)
            .text(0x00280004, "CS", photometric)
            .us(0x00280010, rows)
            .us(0x00280011, columns)
            .us(0x00280100, bitsAllocated)
            .us(0x00280101, bitsStored)
            .us(0x00280103, 0);
    }

    public TestDicom put(int tag, String vr, byte[] value) {
        elements.put(tag, element(tag, vr, value));
        return this;
    }

    private static byte[] element(int tag, String vr, byte[] value) {
        // Values are padded to even length: the 19-character UID EXPLICIT_LE gets length 20 and
        // one 0 byte, for a 28-byte element.
        int length = value.length + (value.length & 1);
        // VRs starting with O, and SQ, take the long form (2 reserved bytes and a 4-byte length
        // after the VR, a 12-byte header); all others use a 2-byte length and an 8-byte header.
        boolean longForm = vr.startsWith("O") || vr.equals("SQ");
        ByteBuffer b = ByteBuffer.allocate((longForm ? 12 : 8) + length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (tag >>> 16)).putShort((short) tag).put(vr.getBytes(StandardCharsets.US_ASCII));
        if (longForm) {
            b.putShort((short) 0).putInt(length);
        } else {
            b.putShort((short) length);
        }
        b.put(value);
        // UIDs and long-form values are padded with 0, text with a space.
        if (length > value.length) b.put((byte) (vr.equals("UI") || longForm ? 0 : ' '));
        return b.array();
    }

    public TestDicom text(int tag, String vr, String value) {
        return put(tag, vr, value.getBytes(StandardCharsets.US_ASCII));
    }

    public TestDicom us(int tag, int... values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putShort((short) v);
        return put(tag, "US", b.array());
    }

    /** Native Pixel Data. */
    public File write(File file, byte[] pixels) throws IOException {
        // Native Pixel Data goes in as an ordinary OB element, last in tag order, so the final
        // write adds no further pixel bytes.
        put(0x7FE00010, "OB", pixels);
        return write(file, EXPLICIT_LE, new byte[0]);
    }

    /** Encapsulated Pixel Data: items[0] is the Basic Offset Table. */
    public File writeEncapsulated(File file, String transferSyntax, byte[]... items) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // The Pixel Data header has undefined length (-1 is written as 0xFFFFFFFF), so the
        // Sequence Delimitation Item after the items marks its end.
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 0x7FE0).putShort((short) 0x0010).put("OB".getBytes(StandardCharsets.US_ASCII))
            .putShort((short) 0).putInt(-1);
        pixels.write(header.array());
        for (byte[] item : items) {
            // An odd-length item gets one zero byte so that every item length stays even.
            byte[] even = item.length % 2 == 0 ? item : Arrays.copyOf(item, item.length + 1);
            pixels.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0xFFFE).putShort((short) 0xE000).putInt(even.length).array());
            pixels.write(even);
        }
        pixels.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 0xFFFE).putShort((short) 0xE0DD).putInt(0).array());
        // Drops any native Pixel Data left by an earlier write on this builder, so the tag is not
        // written twice.
        elements.remove(0x7FE00010);
        return write(file, transferSyntax, pixels.toByteArray());
    }

    private File write(File file, String transferSyntax, byte[] pixelData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.US_ASCII));
        byte[] ts = element(0x00020010, "UI", transferSyntax.getBytes(StandardCharsets.US_ASCII));
        // The group length counts only the bytes after it in group 2, which here is the Transfer
        // Syntax element alone: 28 bytes for EXPLICIT_LE.
        out.write(element(0x00020000, "UL", ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ts.length).array()));
        out.write(ts);
        // Dataset elements go out in tag order, followed by the pixel bytes, which are empty for
        // native data.
        for (byte[] element : elements.values()) out.write(element);
        out.write(pixelData);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }
}
