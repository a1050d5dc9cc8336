// Stand-in for the libjpeg-turbo 3 Java API (org.libjpegturbo.turbojpeg.TJDecompressor), in pure
// Java: the frame header is read here, and decoding is handed on to TwelveMonkeys' JPEGImageReader,
// which reads lossless JPEG (process 14, 2 to 16 bits).
package org.libjpegturbo.turbojpeg;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;

import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi;

public class TJDecompressor {

    private byte[] jpeg;
    private int precision, lossless, width, height, colorspace;

    public TJDecompressor() {
    }

    public TJDecompressor(byte[] jpegImage, int imageSize) throws TJException {
        jpeg = Arrays.copyOf(jpegImage, imageSize);
        if (imageSize < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new TJException("Not a JPEG image");
        }
        boolean jfif = false;
        int adobeTransform = -1;
        int i = 2;
        while (i + 4 <= imageSize && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            if (marker == 0xFF) { i++; continue; }
            int len = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            if (marker == 0xE0 && len >= 7 && new String(jpeg, i + 4, 4, StandardCharsets.US_ASCII).equals("JFIF")) {
                jfif = true;
            } else if (marker == 0xEE && len >= 12 && i + 15 < imageSize) {
                adobeTransform = jpeg[i + 15] & 0xFF;
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (i + 10 > imageSize) break;
                precision = jpeg[i + 4] & 0xFF;
                height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                int components = jpeg[i + 9] & 0xFF;
                lossless = (marker & 0x03) == 0x03 ? 1 : 0;
                boolean rgbIds = components == 3 && i + 16 < imageSize
                    && jpeg[i + 10] == 'R' && jpeg[i + 13] == 'G' && jpeg[i + 16] == 'B';
                // Four-component images come out as YCbCr here, whereas libjpeg-turbo reports CMYK
                // or YCCK for them.
                colorspace = components == 1 ? TJ.CS_GRAY
                    : adobeTransform == 0 || (!jfif && adobeTransform < 0 && rgbIds) ? TJ.CS_RGB : TJ.CS_YCbCr;
                return;
            }
            i += 2 + len;
        }
        throw new TJException("No frame header in the JPEG image");
    }

    /** The frame header's value of a TJ.PARAM_ constant. */
    public int get(int param) {
        switch (param) {
            case TJ.PARAM_PRECISION: return precision;
            case TJ.PARAM_LOSSLESS: return lossless;
            case TJ.PARAM_JPEGWIDTH: return width;
            case TJ.PARAM_JPEGHEIGHT: return height;
            case TJ.PARAM_COLORSPACE: return colorspace;
            default: return -1;
        }
    }

    /**
     * Ignores pitch and pixelFormat and gives only the first band, one sample per pixel with no
     * row padding, whereas libjpeg-turbo pads each row to pitch and converts to the requested
     * pixel format.
     */
    public byte[] decompress8(int pitch, int pixelFormat) throws TJException {
        int[] samples = decode();
        byte[] out = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) out[i] = (byte) samples[i];
        return out;
    }

    public short[] decompress12(int pitch, int pixelFormat) throws TJException {
        return decompress16(pitch, pixelFormat);
    }

    public short[] decompress16(int pitch, int pixelFormat) throws TJException {
        int[] samples = decode();
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) out[i] = (short) samples[i];
        return out;
    }

    /** The first band's samples, tightly packed. */
    private int[] decode() throws TJException {
        if (jpeg == null) throw new TJException("No JPEG image set");
        ImageReader reader = null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
            reader = IIORegistry.getDefaultInstance().getServiceProviderByClass(JPEGImageReaderSpi.class).createReaderInstance();
            reader.setInput(iis);
            Raster raster = reader.read(0).getRaster();
            return raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0, (int[]) null);
        } catch (IOException | RuntimeException e) {
            throw new TJException("Decoding failed: " + e.getMessage(), e);
        } finally {
            if (reader != null) reader.dispose();
        }
    }

    public void close() throws TJException {
        jpeg = null;
    }
}
