// Stand-in for dcm4che (org.dcm4che3.io.DicomInputStream): reads a DICOM file's meta information
// and data set, in Implicit VR Little Endian or Explicit VR Little Endian.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;

public class DicomInputStream implements Closeable {

    public enum IncludeBulkData { NO, YES }

    private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
    private static final long UNDEFINED = 0xFFFFFFFFL;
    /** VRs with two reserved bytes and a 4-byte length in explicit VR. */
    private static final Set<String> LONG_VRS =
        Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

    private final InputStream in;
    private long pos;
    private boolean fmiRead;
    private boolean explicitVR = true;
    private String transferSyntax = EXPLICIT_VR_LE;
    private IncludeBulkData includeBulkData = IncludeBulkData.YES;

    public DicomInputStream(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public DicomInputStream(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    /** Group 0002 after the preamble and "DICM", or null when the file has none. */
    public Attributes readFileMetaInformation() throws IOException {
        fmiRead = true;
        in.mark(132);
        byte[] head = in.readNBytes(132);
        if (head.length < 132 || head[128] != 'D' || head[129] != 'I' || head[130] != 'C' || head[131] != 'M') {
            in.reset();
            // Without meta information the syntax is guessed from whether a VR follows the first tag.
            in.mark(6);
            byte[] first = in.readNBytes(6);
            in.reset();
            // Only the two little endian syntaxes are considered, whereas dcm4che's guess also
            // covers Explicit VR Big Endian.
            explicitVR = first.length == 6 && Character.isUpperCase(first[4]) && Character.isUpperCase(first[5]);
            transferSyntax = explicitVR ? EXPLICIT_VR_LE : IMPLICIT_VR_LE;
            return null;
        }
        pos = 132;
        Attributes fmi = new Attributes();
        readElements(fmi, Long.MAX_VALUE, 0x00030000);
        String ts = fmi.getString(Tag.TransferSyntaxUID);
        if (ts != null) transferSyntax = ts;
        // Any syntax other than Implicit VR Little Endian, including big endian and deflated ones,
        // is then read as uncompressed Explicit VR Little Endian, whereas dcm4che switches byte
        // order or inflates the data set.
        explicitVR = !IMPLICIT_VR_LE.equals(transferSyntax);
        return fmi;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    /** The data set up to, not including, Pixel Data. */
    public Attributes readDatasetUntilPixelData() throws IOException {
        if (!fmiRead) readFileMetaInformation();
        Attributes attrs = new Attributes();
        readElements(attrs, Long.MAX_VALUE, Tag.PixelData);
        return attrs;
    }

    public Attributes readDataset() throws IOException {
        if (!fmiRead) readFileMetaInformation();
        Attributes attrs = new Attributes();
        readElements(attrs, Long.MAX_VALUE, -1);
        return attrs;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads elements into attrs until end, an item delimitation, the end of the stream, or a tag
     * not below stopTag (unsigned; -1 reads everything).
     */
    private void readElements(Attributes attrs, long end, int stopTag) throws IOException {
        while (pos < end) {
            in.mark(8);
            int b0 = in.read();
            if (b0 < 0) return;
            int tag = (readUShort(b0) << 16) | readUShort(-1);
            if (Integer.compareUnsigned(tag, stopTag) >= 0) {
                in.reset();
                pos -= 4;
                return;
            }
            if (tag == Tag.ItemDelimitationItem || tag == Tag.SequenceDelimitationItem) {
                readUInt();
                return;
            }
            boolean explicit = explicitVR || (tag >>> 16) == 0x0002;
            String vr;
            long len;
            if (explicit) {
                vr = new String(readBytes(2), StandardCharsets.US_ASCII);
                if (LONG_VRS.contains(vr)) {
                    readBytes(2);
                    len = readUInt();
                } else {
                    len = readUShort(-1);
                }
            } else {
                vr = implicitVR(tag);
                len = readUInt();
            }
            if (tag == Tag.PixelData && len == UNDEFINED) {
                attrs.setValue(tag, vr, readFragments());
            } else if (vr.equals("SQ") || len == UNDEFINED) {
                attrs.setValue(tag, "SQ", readItems(len));
            } else if (tag == Tag.PixelData && includeBulkData == IncludeBulkData.NO) {
                in.skipNBytes(len);
                pos += len;
            } else {
                attrs.setValue(tag, vr, readBytes((int) len));
            }
        }
    }

    private List<Attributes> readItems(long len) throws IOException {
        List<Attributes> items = new ArrayList<>();
        long end = len == UNDEFINED ? Long.MAX_VALUE : pos + len;
        while (pos < end) {
            int tag = readTag();
            long itemLen = readUInt();
            if (tag == Tag.SequenceDelimitationItem) break;
            Attributes item = new Attributes();
            readElements(item, itemLen == UNDEFINED ? Long.MAX_VALUE : pos + itemLen, -1);
            items.add(item);
        }
        return items;
    }

    private Fragments readFragments() throws IOException {
        Fragments fragments = new Fragments();
        while (true) {
            int tag = readTag();
            long len = readUInt();
            if (tag != Tag.Item) return fragments;
            fragments.add(readBytes((int) len));
        }
    }

    /** VRs that Implicit VR Little Endian leaves out, for the binary elements this stand-in reads. */
    private static String implicitVR(int tag) {
        if ((tag & 0xFFFF) == 0) return "UL";
        if (tag == Tag.PixelData) return "OW";
        if (tag == Tag.ModalityLUTSequence) return "SQ";
        if ((tag >>> 16) == 0x0028) {
            int element = tag & 0xFFFF;
            if (element == 0x0002 || element == 0x0006 || element == 0x0010 || element == 0x0011
                    || (element >= 0x0100 && element <= 0x0103)
                    || (element >= 0x1101 && element <= 0x1103)) return "US";
            if (element >= 0x1201 && element <= 0x1203) return "OW";
        }
        // Any other tag gets UN here, so implicit VR strings and numbers come back as UN, whereas
        // dcm4che takes the VR from its element dictionary.
        return "UN";
    }

    private int readTag() throws IOException {
        return (readUShort(-1) << 16) | readUShort(-1);
    }

    /** An unsigned 16-bit little endian value; first is its low byte when already read, else -1. */
    private int readUShort(int first) throws IOException {
        int lo = first >= 0 ? first : in.read();
        int hi = in.read();
        if (lo < 0 || hi < 0) throw new EOFException();
        pos += 2;
        return lo | hi << 8;
    }

    private long readUInt() throws IOException {
        return readUShort(-1) | (long) readUShort(-1) << 16;
    }

    private byte[] readBytes(int len) throws IOException {
        byte[] b = in.readNBytes(len);
        if (b.length < len) throw new EOFException();
        pos += len;
        return b;
    }
}
