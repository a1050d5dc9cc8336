// Stand-in for dcm4che (org.dcm4che3.image.PaletteColorModel): the colours of PALETTE COLOR stored
// values, from the Red, Green and Blue Palette Color Lookup Table Descriptors and Data.
package org.dcm4che3.image;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class PaletteColorModel extends ColorModel {

    private final byte[] r, g, b;
    private final int[] firstMapped = new int[3];

    /** bits is the stored value's size, 8 or 16; the raster's transfer type follows it. */
    public PaletteColorModel(int bits, Attributes attrs) {
        super(bits, new int[] { 8, 8, 8 }, ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
            OPAQUE, bits <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);
        r = lut(attrs, Tag.RedPaletteColorLookupTableDescriptor, Tag.RedPaletteColorLookupTableData, 0);
        g = lut(attrs, Tag.GreenPaletteColorLookupTableDescriptor, Tag.GreenPaletteColorLookupTableData, 1);
        b = lut(attrs, Tag.BluePaletteColorLookupTableDescriptor, Tag.BluePaletteColorLookupTableData, 2);
    }

    /** Descriptor: entries (0 meaning 65536), first mapped value, bits an entry (8 or 16). */
    private byte[] lut(Attributes attrs, int descTag, int dataTag, int index) {
        byte[] desc = attrs.getBytes(descTag);
        byte[] data = attrs.getBytes(dataTag);
        int entries = ushort(desc, 0) == 0 ? 65536 : ushort(desc, 0);
        firstMapped[index] = ushort(desc, 1);
        int bitsPerEntry = ushort(desc, 2);
        byte[] lut = new byte[entries];
        for (int i = 0; i < entries; i++) {
            if (bitsPerEntry > 8) {
                lut[i] = data[2 * i + 1];                   // high byte of a 16-bit entry
            } else {
                lut[i] = data.length >= 2 * entries ? data[2 * i] : data[i];
            }
        }
        return lut;
    }

    private static int ushort(byte[] b, int i) {
        return (b[2 * i] & 0xFF) | (b[2 * i + 1] & 0xFF) << 8;
    }

    private int entry(byte[] lut, int index, int pixel) {
        int i = Math.max(0, Math.min(lut.length - 1, pixel - firstMapped[index]));
        return lut[i] & 0xFF;
    }

    @Override
    public int getRed(int pixel) {
        return entry(r, 0, pixel);
    }

    @Override
    public int getGreen(int pixel) {
        return entry(g, 1, pixel);
    }

    @Override
    public int getBlue(int pixel) {
        return entry(b, 2, pixel);
    }

    @Override
    public int getAlpha(int pixel) {
        return 255;
    }

    @Override
    public boolean isCompatibleRaster(Raster raster) {
        return raster.getNumBands() == 1 && raster.getTransferType() == getTransferType();
    }
}
