// Stand-in for dcm4che (org.dcm4che3.imageio.plugins.dcm.DicomImageReader): an ImageIO reader of
// DICOM frames. Native pixel data is decoded here; the frames of an encapsulated transfer syntax
// go to the ImageIO reader that ImageReaderFactory.getDefault() names for it.
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.codec.ImageReaderFactory;
import org.dcm4che3.io.DicomInputStream;

public class DicomImageReader extends ImageReader {

    private DicomMetaData metadata;
    private String transferSyntax;

    public DicomImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        metadata = null;
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new DicomImageReadParam();
    }

    @Override
    public DicomMetaData getStreamMetadata() throws IOException {
        if (metadata == null) {
            ImageInputStream iis = (ImageInputStream) getInput();
            if (iis == null) throw new IllegalStateException("Input not set");
            InputStream in = new InputStream() {
                @Override
                public int read() throws IOException {
                    return iis.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return iis.read(b, off, len);
                }
            };
            // Reads the whole data set, Pixel Data included, into memory, whereas dcm4che stops at
            // Pixel Data and reads each frame from the stream when it is asked for.
            DicomInputStream dis = new DicomInputStream(in);
            dis.readFileMetaInformation();
            Attributes attrs = dis.readDataset();
            transferSyntax = dis.getTransferSyntax();
            metadata = new DicomMetaData(attrs);
        }
        return metadata;
    }

    private Attributes attrs() throws IOException {
        return getStreamMetadata().getAttributes();
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return attrs().getInt(Tag.NumberOfFrames, 1);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return attrs().getInt(Tag.Columns, 0);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return attrs().getInt(Tag.Rows, 0);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        // Decodes the whole frame just to learn its type, whereas dcm4che builds the type from the
        // data set's attributes without reading any pixels.
        return List.of(ImageTypeSpecifier.createFromRenderedImage(read(imageIndex, null))).iterator();
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    /** The stored values of a frame: one band for 8 or 16 bits, three interleaved for RGB. */
    @Override
    public Raster readRaster(int frame, ImageReadParam param) throws IOException {
        Attributes attrs = attrs();
        Object pixelData = attrs.getValue(Tag.PixelData);
        if (pixelData instanceof Fragments fragments) {
            return readCompressed(fragments, frame).getRaster();
        }
        byte[] data = (byte[]) pixelData;
        if (data == null) throw new IOException("No Pixel Data");
        int w = attrs.getInt(Tag.Columns, 0);
        int h = attrs.getInt(Tag.Rows, 0);
        int spp = attrs.getInt(Tag.SamplesPerPixel, 1);
        int bytes = attrs.getInt(Tag.BitsAllocated, 8) > 8 ? 2 : 1;
        int length = w * h * spp;
        int offset = frame * length * bytes;
        if (offset + length * bytes > data.length) throw new IOException("Pixel Data too short for frame " + frame);
        if (bytes == 2) {
            short[] samples = new short[length];
            for (int i = 0; i < length; i++) {
                samples[i] = (short) ((data[offset + 2 * i] & 0xFF) | (data[offset + 2 * i + 1] & 0xFF) << 8);
            }
            return Raster.createInterleavedRaster(new DataBufferUShort(samples, length), w, h, w, 1, new int[] { 0 }, null);
        }
        byte[] samples = new byte[length];
        boolean planar = spp == 3 && attrs.getInt(Tag.PlanarConfiguration, 0) == 1;
        for (int i = 0; i < length; i++) {
            // Planar: all red, then all green, then all blue; interleaved here.
            samples[i] = data[offset + (planar ? (i % 3) * w * h + i / 3 : i)];
        }
        int[] bandOffsets = spp == 3 ? new int[] { 0, 1, 2 } : new int[] { 0 };
        return Raster.createInterleavedRaster(new DataBufferByte(samples, length), w, h, w * spp, spp, bandOffsets, null);
    }

    @Override
    public BufferedImage read(int frame, ImageReadParam param) throws IOException {
        Attributes attrs = attrs();
        Object pixelData = attrs.getValue(Tag.PixelData);
        if (pixelData instanceof Fragments fragments) {
            return readCompressed(fragments, frame);
        }
        WritableRaster raster = (WritableRaster) readRaster(frame, param);
        int bits = attrs.getInt(Tag.BitsAllocated, 8);
        String pmi = attrs.getString(Tag.PhotometricInterpretation, "MONOCHROME2");
        if ("PALETTE COLOR".equals(pmi)) {
            return new BufferedImage(new PaletteColorModel(bits, attrs), raster, false, null);
        }
        int w = raster.getWidth();
        int h = raster.getHeight();
        if (raster.getNumBands() == 3) {
            // Three samples are copied as RGB whatever the Photometric Interpretation says,
            // whereas dcm4che converts YBR data through its colour model.
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
            bi.getRaster().setRect(raster);
            return bi;
        }
        // Window Center, Window Width, Rescale values and any DicomImageReadParam settings are not
        // applied here, whereas dcm4che maps stored values through lookup tables built from them.
        int[] samples = raster.getSamples(0, 0, w, h, 0, (int[]) null);
        if (bits > 8) {
            // Mapped linearly from the frame's lowest to its highest value.
            int bitsStored = attrs.getInt(Tag.BitsStored, bits);
            boolean signed = attrs.getInt(Tag.PixelRepresentation, 0) == 1;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < samples.length; i++) {
                int v = samples[i] & ((1 << bitsStored) - 1);
                if (signed) v = v << (32 - bitsStored) >> (32 - bitsStored);
                samples[i] = v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            for (int i = 0; i < samples.length; i++) {
                samples[i] = max == min ? 0 : (int) ((samples[i] - min) * 255L / (max - min));
            }
        }
        if ("MONOCHROME1".equals(pmi)) {
            for (int i = 0; i < samples.length; i++) samples[i] = 255 - samples[i];
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        bi.getRaster().setSamples(0, 0, w, h, 0, samples);
        return bi;
    }

    /** A frame of an encapsulated Pixel Data, decoded by the reader named for the transfer syntax. */
    private BufferedImage readCompressed(Fragments fragments, int frame) throws IOException {
        ImageReaderFactory.ImageReaderParam readerParam = ImageReaderFactory.getDefault().get(transferSyntax);
        if (readerParam == null) throw new IOException("Unsupported Transfer Syntax: " + transferSyntax);
        ImageReader reader = null;
        // Matches the reader by class name alone among all registered readers, whereas dcm4che
        // looks readers up by the param's format name and then picks the one with that class name.
        Iterator<ImageReaderSpi> spis = IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class, true);
        while (reader == null && spis.hasNext()) {
            ImageReaderSpi spi = spis.next();
            if (readerParam.className.equals(spi.getPluginClassName())) {
                reader = spi.createReaderInstance();
            }
        }
        if (reader == null) throw new IOException("No ImageIO reader " + readerParam.className + " for " + transferSyntax);
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(frameBytes(fragments, frame)))) {
            reader.setInput(iis);
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Item frame + 1, or the items of a frame split over several: all of them in a one-frame file,
     * else those that the Basic Offset Table gives the frame.
     */
    private byte[] frameBytes(Fragments fragments, int frame) throws IOException {
        int frames = getNumImages(true);
        if (fragments.size() - 1 <= frames) return (byte[]) fragments.get(frame + 1);
        byte[] bot = (byte[]) fragments.get(0);
        long start = frames == 1 ? 0 : offset(bot, frame);
        long end = frames == 1 || frame + 1 >= frames ? Long.MAX_VALUE : offset(bot, frame + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long itemOffset = 0;
        for (int i = 1; i < fragments.size(); i++) {
            byte[] item = (byte[]) fragments.get(i);
            if (itemOffset >= start && itemOffset < end) out.write(item);
            itemOffset += 8 + item.length;
        }
        return out.toByteArray();
    }

    private static long offset(byte[] bot, int frame) throws IOException {
        if (bot.length < 4 * (frame + 1)) throw new IOException("No Basic Offset Table entry for frame " + frame);
        int i = 4 * frame;
        return (bot[i] & 0xFFL) | (bot[i + 1] & 0xFFL) << 8 | (bot[i + 2] & 0xFFL) << 16 | (bot[i + 3] & 0xFFL) << 24;
    }

    public void close() {
        setInput(null);
    }
}
