// Stand-in for the libjpeg-turbo 3 Java API (org.libjpegturbo.turbojpeg.TJException).
package org.libjpegturbo.turbojpeg;

public class TJException extends Exception {

    public TJException(String message) {
        super(message);
    }

    public TJException(String message, Throwable cause) {
        super(message, cause);
    }
}
