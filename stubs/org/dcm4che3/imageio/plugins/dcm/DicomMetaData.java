// Stand-in for dcm4che (org.dcm4che3.imageio.plugins.dcm.DicomMetaData): the stream metadata of the
// stand-in DicomImageReader, giving the file's data set.
package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.dcm4che3.data.Attributes;
import org.w3c.dom.Node;

public class DicomMetaData extends IIOMetadata {

    private final Attributes attributes;

    public DicomMetaData(Attributes attributes) {
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Node getAsTree(String formatName) {
        // Gives an empty node for any format name, where IIOMetadata throws
        // IllegalArgumentException for unsupported ones.
        return new IIOMetadataNode(formatName);
    }

    @Override
    public void mergeTree(String formatName, Node root) {
        throw new IllegalStateException("read only");
    }

    @Override
    public void reset() {
        throw new IllegalStateException("read only");
    }
}
