/*
 * Calls the lossless JPEG decoders and the SOS fixer directly on the encoded fixtures, with no
 * DICOM file around them. TurboJpegDecoder is given the fixture's image layout,
 * JpegLosslessDecoder only a photometric interpretation. Each decoder must return null for a
 * stream it cannot decode.
 */
package elbelor.ext.turbojpeg;

import static elbelor.ext.TestDicom.resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import elbelor.ext.TestDicom;

class DecodersTest {

    @Test
    void turboJpegDecodesALosslessFrameAndRejectsDataWithoutSoi() throws Exception {
        byte[] jpeg = resource("g12-lossless.jpg");
        // The numbers mirror the fixture's 8x8, 16-bit allocated, 12-bit stored, single-sample
        // layout.
        BufferedImage bi = TurboJpegDecoder.getInstance().decodeLossless(jpeg, 8, 8, 16, 12, 1, "MONOCHROME2");
        TestDicom.assertGray(bi, BufferedImage.TYPE_USHORT_GRAY, (x, y) -> TestDicom.gray12(x, y) << 4);
        // Dropping the first two bytes removes the SOI marker.
        byte[] noSoi = Arrays.copyOfRange(jpeg, 2, jpeg.length);
        assertNull(TurboJpegDecoder.getInstance().decodeLossless(noSoi, 8, 8, 16, 12, 1, "MONOCHROME2"));
    }

    @Test
    void jpegLosslessDecoderConvertsYbrFullByBt601() throws Exception {
        // The stream keeps the samples as they were coded: read as Y, Cb, Cr under YBR_FULL.
        BufferedImage bi = JpegLosslessDecoder.getInstance().decodeLossless(resource("rgb-lossless.jpg"), "YBR_FULL");
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, bi.getType());
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int c = TestDicom.rgb(x, y);
                // Expected values use the BT.601 full-range conversion, clamped to 0..255 and
                // checked within 1. At (0,0), Y = 0, Cb = -128 and Cr = 72 give R of about 101,
                // while G and B fall below 0 and clamp to 0.
                double luma = c >> 16, cb = ((c >> 8) & 0xFF) - 128, cr = (c & 0xFF) - 128;
                double[] expected = { luma + 1.402 * cr, luma - 0.344136 * cb - 0.714136 * cr, luma + 1.772 * cb };
                for (int band = 0; band < 3; band++) {
                    double clamped = Math.max(0, Math.min(255, expected[band]));
                    assertEquals(clamped, bi.getRaster().getSample(x, y, band), 1.0, "(" + x + "," + y + ") band " + band);
                }
            }
        }
        // An SOI marker followed by junk bytes must give null.
        assertNull(JpegLosslessDecoder.getInstance().decodeLossless(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }, "RGB"));
    }

    @Test
    void sosFixerZeroesGarbageSeInACopy() throws Exception {
        byte[] jpeg = resource("g8-lossless.jpg");
        // The scan starts after SOI and looks for the FF DA marker. Se follows the marker, the
        // 2-byte length, Ns, two bytes for each of the Ns components and Ss, hence sos + 6 + 2*Ns.
        int sos = 2;
        while ((jpeg[sos] & 0xFF) != 0xFF || (jpeg[sos + 1] & 0xFF) != 0xDA) sos++;
        int se = sos + 6 + 2 * jpeg[sos + 4];
        jpeg[se] = 0x3F;
        byte[] original = jpeg.clone();
        byte[] fixed = JpegLosslessSosFixer.normalizeLosslessSos(jpeg);
        // The fixer must return a new array, leave the input untouched and change only the Se
        // byte, to 0.
        assertNotSame(jpeg, fixed);
        assertArrayEquals(original, jpeg);
        assertEquals(0, fixed[se]);
        fixed[se] = 0x3F;
        assertArrayEquals(original, fixed);

        // A baseline stream's Se of 63 is left alone.
        ByteArrayOutputStream baseline = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "jpeg", baseline);
        byte[] baselineJpeg = baseline.toByteArray();
        // A baseline stream comes back as the same instance, not a copy.
        assertSame(baselineJpeg, JpegLosslessSosFixer.normalizeLosslessSos(baselineJpeg));
    }
}
