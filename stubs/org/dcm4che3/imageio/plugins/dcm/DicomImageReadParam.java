// Stand-in for dcm4che (org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam): the read param of
// the stand-in DicomImageReader, with no settings of its own.
package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

public class DicomImageReadParam extends ImageReadParam {
}
