// Stand-in for dcm4che (org.dcm4che3.imageio.codec.ImageReaderFactory): which ImageIO reader
// decodes the frames of each encapsulated transfer syntax. The default factory starts empty.
package org.dcm4che3.imageio.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageReaderFactory {

    public static class ImageReaderParam {
        public final String formatName;
        public final String className;

        /**
         * Drops patchJPEGLS and imageReadParams, which dcm4che keeps on the param; only the two
         * names are stored.
         */
        public ImageReaderParam(String formatName, String className, String patchJPEGLS, String[] imageReadParams) {
            this.formatName = formatName;
            this.className = className;
        }
    }

    private static final ImageReaderFactory DEFAULT = new ImageReaderFactory();

    private final Map<String, ImageReaderParam> params = new ConcurrentHashMap<>();

    public static ImageReaderFactory getDefault() {
        return DEFAULT;
    }

    public ImageReaderParam put(String tsuid, ImageReaderParam param) {
        return params.put(tsuid, param);
    }

    public ImageReaderParam get(String tsuid) {
        return params.get(tsuid);
    }
}
