// Stand-in for the libjpeg-turbo 3 Java API (org.libjpegturbo.turbojpeg.TJ): the parameter,
// colour space and pixel format constants that TurboJpegDecoder uses.
package org.libjpegturbo.turbojpeg;

public final class TJ {
    public static final int PARAM_PRECISION = 0;
    public static final int PARAM_LOSSLESS = 1;
    public static final int PARAM_JPEGWIDTH = 2;
    public static final int PARAM_JPEGHEIGHT = 3;
    public static final int PARAM_COLORSPACE = 4;

    public static final int CS_RGB = 0;
    public static final int CS_YCbCr = 1;
    public static final int CS_GRAY = 2;

    public static final int PF_GRAY = 6;

    private TJ() {}
}
