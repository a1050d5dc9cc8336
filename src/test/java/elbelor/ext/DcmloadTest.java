/*
 * Exercises dcmload end to end. Each test builds a small DICOM file in a temporary folder with
 * TestDicom, loads it through one of the public entry points (loadImgs in its three forms,
 * loadCenterFrame, loadSegImgs) and compares every sample with the generator that made the pixels
 * (gray8, gray12, rgb). The lossless and HTJ2K tests wrap encoded fixtures from the test
 * resources. Native, JPEG baseline, JPEG Lossless, HTJ2K, palette and SEG files are covered, as
 * well as absent and unreadable files.
 */
package elbelor.ext;

import static elbelor.ext.TestDicom.assertGray;
import static elbelor.ext.TestDicom.gray12;
import static elbelor.ext.TestDicom.gray8;
import static elbelor.ext.TestDicom.rgb;
import static elbelor.ext.TestDicom.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;

import org.dcm4che3.imageio.codec.ImageReaderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ext.turbojpeg.TurboJpegDecoder;

class DcmloadTest {

    /**
     * JUnit injects a fresh empty directory here for each test, so no test sees another's files.
     */
    @TempDir
    File dir;

    /** 8x8 samples of f, one or two bytes each (little endian). */
    private static byte[] samples(int bytes, IntBinaryOperator f) {
        // Samples are written row-major with x fastest, as a native frame is stored; with two
        // bytes, gray12(7,7) = 3570 = 0x0DF2 is written as F2 0D.
        ByteBuffer b = ByteBuffer.allocate(64 * bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (bytes == 1) b.put((byte) f.applyAsInt(x, y)); else b.putShort((short) f.applyAsInt(x, y));
            }
        }
        return b.array();
    }

    /**
     * Requires the 3-byte BGR type; getRGB returns ARGB, so alpha is masked off before comparing
     * with the packed rgb(x, y).
     */
    private static void assertRgb(BufferedImage bi) {
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, bi.getType());
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                assertEquals(rgb(x, y), bi.getRGB(x, y) & 0xFFFFFF, "(" + x + "," + y + ")");
            }
        }
    }

    /**
     * Builds an 8x8 single-sample image with 16 bits allocated and 12 stored, carrying the given
     * photometric interpretation and encapsulated items.
     */
    private File gray12File(String name, String photometric, String transferSyntax, byte[]... items) throws Exception {
        return TestDicom.image(8, 8, 1, photometric, 16, 12).writeEncapsulated(new File(dir, name), transferSyntax, items);
    }

    @Test
    void initializeSetsUpImageIO() {
        dcmload.initialize();
        // After initialize, dcm4che's factory must map JPEG baseline (4.50), JPEG Lossless (4.57)
        // and JPEG Lossless SV1 (4.70) to the TwelveMonkeys reader.
        for (String ts : new String[] { "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.57", "1.2.840.10008.1.2.4.70" }) {
            assertEquals("com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader",
                ImageReaderFactory.getDefault().get(ts).className, ts);
        }
        // No TwelveMonkeys ImageInputStreamSpi may remain registered in the default IIORegistry.
        Iterator<ImageInputStreamSpi> spis = IIORegistry.getDefaultInstance().getServiceProviders(ImageInputStreamSpi.class, false);
        while (spis.hasNext()) {
            String name = spis.next().getClass().getName();
            assertTrue(!name.startsWith("com.twelvemonkeys.imageio.stream."), name);
        }
    }

    @Test
    void loadsNativeGrayFrames() throws Exception {
        // Two 64-byte frames back to back: the first holds gray8 and the second is all 77, so both
        // the split at byte 64 and the frame order are checked.
        byte[] twoFrames = new byte[128];
        System.arraycopy(samples(1, TestDicom::gray8), 0, twoFrames, 0, 64);
        Arrays.fill(twoFrames, 64, 128, (byte) 77);
        File file = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8).text(0x00280008, "IS", "2")
            .write(new File(dir, "8bit.dcm"), twoFrames);
        List<BufferedImage> frames = dcmload.loadImgs(file);
        assertEquals(2, frames.size());
        assertGray(frames.get(0), BufferedImage.TYPE_BYTE_GRAY, TestDicom::gray8);
        assertGray(frames.get(1), BufferedImage.TYPE_BYTE_GRAY, (x, y) -> 77);
    }

    @Test
    void keepsMonochrome16AsShiftedUshort() throws Exception {
        File mono2 = TestDicom.image(8, 8, 1, "MONOCHROME2", 16, 12).write(new File(dir, "m2.dcm"), samples(2, TestDicom::gray12));
        // The twelve stored bits move to the top of the 16-bit sample: gray12(7,7) = 3570 comes
        // back as 3570 << 4 = 57120.
        assertGray(dcmload.loadImgs(mono2).get(0), BufferedImage.TYPE_USHORT_GRAY, (x, y) -> gray12(x, y) << 4);
        // MONOCHROME1 is inverted against the 12 stored bits before the shift.
        File mono1 = TestDicom.image(8, 8, 1, "MONOCHROME1", 16, 12).write(new File(dir, "m1.dcm"), samples(2, TestDicom::gray12));
        // At (0,0) the stored 0 becomes 4095 and then 65520.
        assertGray(dcmload.loadImgs(mono1).get(0), BufferedImage.TYPE_USHORT_GRAY, (x, y) -> (4095 - gray12(x, y)) << 4);
    }

    @Test
    void loadsRgbAndPaletteColour() throws Exception {
        // PlanarConfiguration 0 means the three samples of a pixel are interleaved, as rgbSamples
        // writes them.
        File rgbFile = TestDicom.image(8, 8, 3, "RGB", 8, 8).us(0x00280006, 0)
            .write(new File(dir, "rgb.dcm"), rgbSamples());
        assertRgb(dcmload.loadImgs(rgbFile).get(0));

        // Stored values 10..73 map through 16-bit entries, first mapped value 10: entry i is rgb of pixel i.
        ByteBuffer red = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer green = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer blue = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 64; i++) {
            int c = rgb(i % 8, i / 8);
            // Multiplying by 257 repeats the 8-bit value in both bytes (200 becomes 0xC8C8), so
            // the entry holds the colour in its high byte and in its low byte.
            red.putShort((short) ((c >> 16) * 257));
            green.putShort((short) (((c >> 8) & 0xFF) * 257));
            blue.putShort((short) ((c & 0xFF) * 257));
        }
        File palette = TestDicom.image(8, 8, 1, "PALETTE COLOR", 8, 8)
            .us(0x00281101, 64, 10, 16).us(0x00281102, 64, 10, 16).us(0x00281103, 64, 10, 16)
            .put(0x00281201, "OW", red.array()).put(0x00281202, "OW", green.array()).put(0x00281203, "OW", blue.array())
            .write(new File(dir, "palette.dcm"), samples(1, (x, y) -> 10 + y * 8 + x));
        BufferedImage bi = dcmload.loadImgs(palette).get(0);
        // The palette image must report 8 bits per colour component even though its table entries
        // are 16 bits.
        assertEquals(8, bi.getColorModel().getComponentSize(0));
        assertRgb(bi);
    }

    /**
     * Interleaved R, G, B bytes for the 64 pixels, 192 bytes in all; the buffer's byte order does
     * not matter, because only single bytes are put.
     */
    private static byte[] rgbSamples() {
        ByteBuffer b = ByteBuffer.allocate(192);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int c = rgb(x, y);
                b.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
            }
        }
        return b.array();
    }

    @Test
    void loadsJpegBaselineThroughTwelveMonkeys() throws Exception {
        BufferedImage source = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
        // The left half (x < 4) is 40 and the right half is 200.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) source.getRaster().setSample(x, y, 0, x < 4 ? 40 : 200);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(source, "jpeg", jpeg);
        // The empty first item is an empty Basic Offset Table, and the JPEG stream is the single
        // frame's only fragment.
        File file = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8)
            .writeEncapsulated(new File(dir, "baseline.dcm"), TestDicom.JPEG_BASELINE, new byte[0], jpeg.toByteArray());
        BufferedImage bi = dcmload.loadImgs(file).get(0);
        // Lossy JPEG is only checked to within 8 of the source, at (1,1) and (6,6), away from the
        // step between columns 3 and 4.
        assertEquals(40, bi.getRaster().getSample(1, 1, 0), 8);
        assertEquals(200, bi.getRaster().getSample(6, 6, 0), 8);
    }

    @Test
    void loadCenterFrameGivesTheMiddleFrame() throws Exception {
        // Frames 0 and 2 stay zero and only frame 1 is 20, so an all-20 result can only come from
        // the middle frame of the three.
        byte[] threeFrames = new byte[192];
        Arrays.fill(threeFrames, 64, 128, (byte) 20);
        File file = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8).text(0x00280008, "IS", "3")
            .write(new File(dir, "three.dcm"), threeFrames);
        // The first trailing number equals the file's BitsAllocated (8 here, 16 below) and the
        // other two its 8x8 size.
        assertGray(dcmload.loadCenterFrame(file, 8, 8, 8), BufferedImage.TYPE_BYTE_GRAY, (x, y) -> 20);
        // JPEG Lossless and HTJ2K files are left to loadImgs.
        assertNull(dcmload.loadCenterFrame(gray12File("lossless.dcm", "MONOCHROME2", TestDicom.JPEG_LOSSLESS_SV1,
            new byte[0], resource("g12-lossless.jpg")), 16, 8, 8));
    }

    /** A SEG file of two 3x3 frames. */
    private File seg(String type, int bits, byte[] pixels) throws Exception {
        // BitsAllocated and BitsStored are both set to bits. A second SOPClassUID replaces the
        // secondary capture one, because the builder keeps one element per tag. (0062,0001)
        // carries the segmentation type.
        return TestDicom.image(3, 3, 1, "MONOCHROME2", bits, bits).text(0x00080016, "UI", TestDicom.SEG_SOP_CLASS)
            .text(0x00280008, "IS", "2").text(0x00620001, "CS", type).write(new File(dir, type + ".dcm"), pixels);
    }

    @Test
    void loadsSegFrames() throws Exception {
        // BINARY: 1 bit a pixel, least significant first, frames packed with no padding (frame 1 from bit 9).
        File binary = seg("BINARY", 1, new byte[] { (byte) 0b1000_0101, 0b0010_0001, 0, 0 });
        // Reading from bit 0, byte 0b1000_0101 gives pixels 1,0,1,0,0,0,0,1 and bit 0 of the next
        // byte gives pixel 8; set bits come back as 255. Bit 5 of byte 1 is frame 1's pixel 4.
        // Both loaders must give the same frames.
        for (List<BufferedImage> frames : List.of(dcmload.loadSegImgs(binary), dcmload.loadImgs(binary))) {
            assertEquals(2, frames.size());
            int[][] expected = { { 255, 0, 255, 0, 0, 0, 0, 255, 255 }, { 0, 0, 0, 0, 255, 0, 0, 0, 0 } };
            for (int f = 0; f < 2; f++) {
                assertEquals(BufferedImage.TYPE_BYTE_GRAY, frames.get(f).getType());
                for (int i = 0; i < 9; i++) {
                    assertEquals(expected[f][i], frames.get(f).getRaster().getSample(i % 3, i / 3, 0), "frame " + f + " pixel " + i);
                }
            }
        }
        // FRACTIONAL keeps one byte per pixel. Frame 1's last pixel is byte 17, whose value 17 *
        // 14 = 238 must come back unscaled.
        byte[] fractional = new byte[18];
        for (int i = 0; i < 18; i++) fractional[i] = (byte) (i * 14);
        List<BufferedImage> frames = dcmload.loadSegImgs(seg("FRACTIONAL", 8, fractional));
        assertEquals(2, frames.size());
        assertEquals(17 * 14, frames.get(1).getRaster().getSample(2, 2, 0));
    }

    @Test
    void loadImgsWithGivenValuesPicksTheSameLoaders() throws Exception {
        File segFile = seg("FRACTIONAL", 8, new byte[18]);
        // The given values are transfer syntax, SOP Class, BitsAllocated and the 3x3 size. Each
        // case repeats an earlier check with the values passed in rather than read from the file.
        assertEquals(2, dcmload.loadImgs(segFile, TestDicom.EXPLICIT_LE, TestDicom.SEG_SOP_CLASS, 8, 3, 3).size());
        File lossless = gray12File("lossless.dcm", "MONOCHROME2", TestDicom.JPEG_LOSSLESS_SV1, new byte[0], resource("g12-lossless.jpg"));
        // 1.2.840.10008.5.1.4.1.1.7 is the secondary capture SOP Class that TestDicom.image writes
        // by default.
        assertGray(dcmload.loadImgs(lossless, TestDicom.JPEG_LOSSLESS_SV1, "1.2.840.10008.5.1.4.1.1.7", 16, 8, 8).get(0),
            BufferedImage.TYPE_USHORT_GRAY, (x, y) -> gray12(x, y) << 4);
        File htj2k = gray12File("htj2k.dcm", "MONOCHROME2", TestDicom.HTJ2K, new byte[0], resource("g12-htj2k.j2c"));
        assertGray(dcmload.loadImgs(htj2k, TestDicom.HTJ2K, "1.2.840.10008.5.1.4.1.1.7", 16, 8, 8).get(0),
            BufferedImage.TYPE_USHORT_GRAY, (x, y) -> gray12(x, y) << 4);
        File plain = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8).write(new File(dir, "plain.dcm"), samples(1, TestDicom::gray8));
        assertGray(dcmload.loadImgs(plain, TestDicom.EXPLICIT_LE, "1.2.840.10008.5.1.4.1.1.7", 8, 8, 8).get(0),
            BufferedImage.TYPE_BYTE_GRAY, TestDicom::gray8);
    }

    @Test
    void missingFileGivesNullAndUnreadableFileNoFrames() throws Exception {
        // Every entry point answers null for a file that does not exist.
        File missing = new File(dir, "missing.dcm");
        assertNull(dcmload.loadImgs(missing));
        assertNull(dcmload.loadImgs(missing, TestDicom.EXPLICIT_LE, null, 8, 8, 8));
        assertNull(dcmload.loadImgs(missing, 8, 8, 8));
        assertNull(dcmload.loadCenterFrame(missing, 8, 8, 8));
        assertNull(dcmload.loadSegImgs(missing));
        File garbage = new File(dir, "garbage.dcm");
        Files.write(garbage.toPath(), new byte[] { 1, 2, 3 });
        // An existing file that holds no readable DICOM gives an empty list, not null, so the two
        // cases can be told apart.
        assertTrue(dcmload.loadImgs(garbage, 8, 8, 8).isEmpty());
    }

    @Test
    void loadsJpegLosslessGrayThroughTurboJpeg() throws Exception {
        // This needs the native TurboJPEG library; without it the assertion fails instead of
        // skipping the test.
        assertTrue(TurboJpegDecoder.getInstance().isAvailable());
        File g8 = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8)
            .writeEncapsulated(new File(dir, "g8.dcm"), TestDicom.JPEG_LOSSLESS_SV1, new byte[0], resource("g8-lossless.jpg"));
        // 8-bit, 12-bit and MONOCHROME1 12-bit lossless frames must match their generators
        // exactly, the last one inverted as 4095 - v before the 4-bit shift.
        assertGray(dcmload.loadImgs(g8).get(0), BufferedImage.TYPE_BYTE_GRAY, TestDicom::gray8);
        File g12 = gray12File("g12.dcm", "MONOCHROME2", TestDicom.JPEG_LOSSLESS_SV1, new byte[0], resource("g12-lossless.jpg"));
        assertGray(dcmload.loadImgs(g12).get(0), BufferedImage.TYPE_USHORT_GRAY, (x, y) -> gray12(x, y) << 4);
        File mono1 = gray12File("mono1.dcm", "MONOCHROME1", TestDicom.JPEG_LOSSLESS_SV1, new byte[0], resource("g12-lossless.jpg"));
        assertGray(dcmload.loadImgs(mono1).get(0), BufferedImage.TYPE_USHORT_GRAY, (x, y) -> (4095 - gray12(x, y)) << 4);
    }

    @Test
    void jpegLosslessFallsBackToTheReaderForASplitFrame() throws Exception {
        byte[] jpeg = resource("g12-lossless.jpg");
        // Cutting at byte 60 spreads the single frame over two fragments after the empty offset
        // table; exactly one frame with exact samples must still come back.
        byte[] head = Arrays.copyOfRange(jpeg, 0, 60);
        byte[] tail = Arrays.copyOfRange(jpeg, 60, jpeg.length);
        File split = gray12File("split.dcm", "MONOCHROME2", TestDicom.JPEG_LOSSLESS_SV1, new byte[0], head, tail);
        List<BufferedImage> frames = dcmload.loadImgs(split);
        assertEquals(1, frames.size());
        assertGray(frames.get(0), BufferedImage.TYPE_USHORT_GRAY, (x, y) -> gray12(x, y) << 4);
    }

    @Test
    void loadsColourJpegLosslessThroughJpegLosslessDecoder() throws Exception {
        // The same fixture that DecodersTest reads as YBR_FULL must come back here as the plain
        // rgb generator, since this file declares RGB.
        File file = TestDicom.image(8, 8, 3, "RGB", 8, 8).us(0x00280006, 0)
            .writeEncapsulated(new File(dir, "rgb.dcm"), TestDicom.JPEG_LOSSLESS_SV1, new byte[0], resource("rgb-lossless.jpg"));
        assertRgb(dcmload.loadImgs(file).get(0));
    }

    @Test
    void loadsHtj2kFrames() throws Exception {
        byte[] g8 = resource("g8-htj2k.j2c");
        // The one codestream fills both fragments, so frame 1 must decode like frame 0.
        File twoFrames = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8).text(0x00280008, "IS", "2")
            .writeEncapsulated(new File(dir, "g8.dcm"), TestDicom.HTJ2K, new byte[0], g8, g8);
        List<BufferedImage> frames = dcmload.loadImgs(twoFrames);
        assertEquals(2, frames.size());
        assertGray(frames.get(1), BufferedImage.TYPE_BYTE_GRAY, TestDicom::gray8);
        File mono1 = gray12File("mono1.dcm", "MONOCHROME1", TestDicom.HTJ2K, new byte[0], resource("g12-htj2k.j2c"));
        assertGray(dcmload.loadImgs(mono1).get(0), BufferedImage.TYPE_USHORT_GRAY, (x, y) -> (4095 - gray12(x, y)) << 4);
        File rgbFile = TestDicom.image(8, 8, 3, "RGB", 8, 8).us(0x00280006, 0)
            .writeEncapsulated(new File(dir, "rgb.dcm"), TestDicom.HTJ2K, new byte[0], resource("rgb-htj2k.j2c"));
        assertRgb(dcmload.loadImgs(rgbFile).get(0));
        // A codestream that OpenJPH rejects drops its frame instead of reaching the JVM.
        File broken = TestDicom.image(8, 8, 1, "MONOCHROME2", 8, 8)
            .writeEncapsulated(new File(dir, "broken.dcm"), TestDicom.HTJ2K, new byte[0], Arrays.copyOf(g8, 40));
        // Keeping only the first 40 bytes truncates the codestream; the file is still read but
        // yields an empty list.
        assertTrue(dcmload.loadImgs(broken).isEmpty());
    }
}
