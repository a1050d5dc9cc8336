/*
 * Loads every frame of the DICOM file named by args[0] through dcmload, after calling initialize,
 * and saves frame i as frame<i>.png in the folder args[1], printing each file's size and
 * BufferedImage type constant.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import elbelor.ext.dcmload;

/** Writes every frame of a DICOM file as PNG: DcmToPng <file.dcm> <output folder> */
public class DcmToPng {
    public static void main(String[] args) throws Exception {
        dcmload.initialize();
        List<BufferedImage> frames = dcmload.loadImgs(new File(args[0]));
        // A null or empty result ends the run with exit status 1.
        if (frames == null || frames.isEmpty()) {
            System.err.println("Cannot load " + args[0]);
            System.exit(1);
        }
        File out = new File(args[1]);
        out.mkdirs();
        for (int i = 0; i < frames.size(); i++) {
            BufferedImage frame = frames.get(i);
            File png = new File(out, "frame" + i + ".png");
            ImageIO.write(frame, "png", png);
            System.out.println(png + ": " + frame.getWidth() + "x" + frame.getHeight() + " type " + frame.getType());
        }
    }
}
