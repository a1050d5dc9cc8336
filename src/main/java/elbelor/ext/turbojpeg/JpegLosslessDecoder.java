package elbelor.ext.turbojpeg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 네이티브 libjpeg-lossless JNI 디코더.
 *
 * <p>3채널 lossless JPEG을 native로 디코딩하여 BGR BufferedImage로 변환.
 * native 라이브러리 로드는 static 초기화 시 1회 수행.
 *
 * <p>Singleton 패턴.
 */
public class JpegLosslessDecoder {

    private static final Logger log = LoggerFactory.getLogger(JpegLosslessDecoder.class);

    /** 네이티브 라이브러리 이름 (Windows: libjpeg_lossless_jni.dll) */
    private static final String LIBRARY_NAME = "libjpeg_lossless_jni";

    /** JNI outInfo[3]의 colorspace 코드 — JCS_RGB */
    private static final int JCS_RGB = 2;
    /** JNI outInfo[3]의 colorspace 코드 — JCS_YCbCr */
    private static final int JCS_YCbCr = 3;

    private static volatile JpegLosslessDecoder instance;
    private static volatile boolean libraryLoaded = false;
    /**
     * Stays null when any load attempt succeeds. It is set only after both the file paths and the
     * system path fail.
     */
    private static volatile Throwable loadError = null;

    static {
        // Runs once when the class loads. A load failure never throws from here; it only leaves
        // libraryLoaded false.
        loadNativeLibrary();
    }

    private static void loadNativeLibrary() {
        // 1. 알려진 배포 경로에서 시도
        String userDir = System.getProperty("user.dir");
        String dllFileName = LIBRARY_NAME + ".dll";
        String[] possiblePaths = {
            // jdk/bin/
            userDir + File.separator + "jdk" + File.separator + "bin" + File.separator + dllFileName,
            // libs/
            userDir + File.separator + "libs" + File.separator + dllFileName,
            // 상위 디렉토리들
            userDir + File.separator + ".." + File.separator + "libs" + File.separator + dllFileName,
            userDir + File.separator + ".." + File.separator + ".." + File.separator + "libs" + File.separator + dllFileName,
            // build_requires/dlls/
            userDir + File.separator + "build_requires" + File.separator + "dlls" + File.separator + dllFileName,
            userDir + File.separator + ".." + File.separator + "build_requires" + File.separator + "dlls" + File.separator + dllFileName
        };

        log.debug("[DICOM] libjpeg-lossless JNI 라이브러리 탐색: user.dir = {}", userDir);

        // The first existing file wins. A file that exists but fails to link is logged, and the
        // next path is tried.
        for (String path : possiblePaths) {
            try {
                File libFile = new File(path);
                log.debug("[DICOM] 경로 시도: {} (존재: {})", libFile.getAbsolutePath(), libFile.exists());
                if (libFile.exists()) {
                    System.load(libFile.getAbsolutePath());
                    libraryLoaded = true;
                    log.info("[DICOM] 네이티브 라이브러리 로드 성공: {}", libFile.getAbsolutePath());
                    return;
                }
            } catch (UnsatisfiedLinkError e) {
                log.debug("[DICOM] 경로 로드 실패 {}: {}", path, e.getMessage());
            }
        }

        // 2. 시스템 라이브러리 경로에서 시도
        try {
            // The name is mapped per platform, so on Windows this looks for
            // libjpeg_lossless_jni.dll on java.library.path.
            System.loadLibrary(LIBRARY_NAME);
            libraryLoaded = true;
            log.info("[DICOM] 시스템 경로에서 네이티브 라이브러리 로드 성공");
        } catch (UnsatisfiedLinkError e) {
            loadError = e;
            log.warn("[DICOM] 네이티브 라이브러리를 찾을 수 없습니다. {}.dll을 빌드 후 배포 경로에 배치하세요. 오류: {}",
                     LIBRARY_NAME, e.getMessage());
        }
    }

    private JpegLosslessDecoder() {
    }

    public static JpegLosslessDecoder getInstance() {
        // Double-checked locking; it depends on instance being volatile so other threads never see
        // a half-built object.
        if (instance == null) {
            synchronized (JpegLosslessDecoder.class) {
                if (instance == null) {
                    instance = new JpegLosslessDecoder();
                }
            }
        }
        return instance;
    }

    public boolean isAvailable() {
        return libraryLoaded;
    }

    public Throwable getLoadError() {
        return loadError;
    }

    /**
     * lossless JPEG 전체를 native libjpeg-lossless로 디코딩.
     *
     * <p>3채널 이미지만 지원하며, 색공간 해석은 JPEG colorspace와 PI를 함께 사용.
     *
     * @param photometricInterpretation DICOM Photometric Interpretation (null 가능)
     * @return BGR BufferedImage (TYPE_3BYTE_BGR), 또는 null (실패 시 Java fallback)
     */
    public BufferedImage decodeLossless(byte[] jpegData, String photometricInterpretation) {
        // Every failure path returns null so the caller can use its Java decoder instead.
        if (!libraryLoaded) {
            log.debug("[DICOM] 라이브러리 미로드 상태에서 호출됨");
            return null;
        }
        // Fewer than two bytes cannot hold even the SOI marker.
        if (jpegData == null || jpegData.length < 2) {
            log.warn("[DICOM] jpegData가 null이거나 비어 있습니다.");
            return null;
        }

        // The native side fills these as width, height, components, colorspace.
        int[] outInfo = new int[4];
        byte[] rgbData = null;
        try {
            rgbData = decodeRgbLosslessNative(jpegData, outInfo);
        } catch (Throwable t) {
            log.warn("[DICOM] native 디코딩 중 예외 발생: {}", t.getMessage());
            return null;
        }
        if (rgbData == null) {
            log.warn("[DICOM] native 디코딩 실패 (null 반환)");
            return null;
        }

        int width = outInfo[0];
        int height = outInfo[1];
        int components = outInfo[2];
        int cs = outInfo[3];
        log.debug("[DICOM] native 디코딩 완료: {}x{}, comp={}, cs={}, PI={}",
                width, height, components, cs, photometricInterpretation);

        // Only 3-channel output is handled; the converters below assume 3 bytes per pixel.
        if (components != 3 || width <= 0 || height <= 0) {
            log.warn("[DICOM] 비지원 이미지 구성: {}x{} comp={}", width, height, components);
            return null;
        }

        // RGB/YCbCr 이외의 색공간은 미지원
        if (cs != JCS_RGB && cs != JCS_YCbCr) {
            log.warn("[DICOM] 비지원 JPEG 색공간: cs={} → fallback", cs);
            return null;
        }

        // rgbData 크기 sanity — width*height*components 일치 검증. 부분 decode 등 비정상 output 차단
        long expectedRgbBytes = (long)width * height * components;
        // The product is computed as a long so that, for example, 50000x50000x3 = 7.5e9 does not
        // wrap. Because it must equal an int array length, width*height*3 also fits in int in the
        // loops below.
        if (rgbData.length != expectedRgbBytes) {
            log.warn("[DICOM] rawPixels 크기 불일치: 예상 {}B, 실제 {}B → fallback",
                expectedRgbBytes, rgbData.length);
            return null;
        }

        return convertToBGR(rgbData, width, height, cs, photometricInterpretation);
    }

    /**
     * PI 인자 받는 conversion 메서드.
     *
     * <p>PI=YBR_*이면 JPEG colorspace와 무관하게 YCbCr로 해석하고,
     * PI=RGB이면 JCS_YCbCr이어도 RGB로 해석 (PI 우선).
     */
    private static BufferedImage convertToBGR(byte[] rgbData, int width, int height, int cs, String photometricInterpretation) {
        // PI 우선 정책 (PI=YBR_*은 BT.601 강제, libjpeg colorspace 결과 따름 X)
        if (photometricInterpretation != null && photometricInterpretation.toUpperCase().startsWith("YBR")) {
            // Precedence: a YBR PI always forces YCbCr. Otherwise JCS_RGB is swapped, null PI
            // falls back, PI=RGB is swapped, and any other PI is treated as YCbCr.
            log.debug("[DICOM] PI={} (JPEG cs={}) → BT.601 YCbCr→BGR (PI 우선)", photometricInterpretation, cs);
            return createBgrFromYCbCr(rgbData, width, height);
        }

        // PI가 YBR이 아니면 cs 의존 분기
        if (cs == JCS_RGB) {
            log.debug("[DICOM] JCS_RGB → R↔B swap");
            return createBgrFromRgb(rgbData, width, height);
        }

        // JCS_YCbCr + PI 부재 → 색공간 불명확
        if (photometricInterpretation == null) {
            log.warn("[DICOM] JCS_YCbCr + PI=null → 색공간 불명확, fallback");
            return null;
        }

        // PI=RGB + JCS_YCbCr 케이스 — real-RGB 처리
        if ("RGB".equalsIgnoreCase(photometricInterpretation)) {
            log.debug("[DICOM] JCS_YCbCr + PI=RGB → R↔B swap (PI 우선, Hologic 케이스)");
            return createBgrFromRgb(rgbData, width, height);
        }

        // JCS_YCbCr + 그 외 PI
        log.debug("[DICOM] JCS_YCbCr + PI={} → BT.601 YCbCr→BGR", photometricInterpretation);
        return createBgrFromYCbCr(rgbData, width, height);
    }

    /** 네이티브 메서드 — outInfo에 width, height, components, colorspace를 채우고 interleaved 픽셀 데이터 반환. */
    private static native byte[] decodeRgbLosslessNative(byte[] jpegData, int[] outInfo);

    private static BufferedImage createBgrFromRgb(byte[] rgbData, int width, int height) {
        BufferedImage bgrImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] bgrData = ((DataBufferByte) bgrImage.getRaster().getDataBuffer()).getData();

        int pixelCount = width * height;
        // The source is R,G,B per pixel and TYPE_3BYTE_BGR stores B,G,R, so bytes 0 and 2 trade
        // places.
        for (int i = 0; i < pixelCount; i++) {
            int srcIdx = i * 3;
            bgrData[srcIdx]     = rgbData[srcIdx + 2];  // B <- B
            bgrData[srcIdx + 1] = rgbData[srcIdx + 1];  // G <- G
            bgrData[srcIdx + 2] = rgbData[srcIdx];      // R <- R
        }
        return bgrImage;
    }

    /**
     * YCbCr → BGR 변환 (BT.601 full-range, fixed-point).
     */
    private static BufferedImage createBgrFromYCbCr(byte[] ycbcrData, int width, int height) {
        BufferedImage bgrImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] bgrData = ((DataBufferByte) bgrImage.getRaster().getDataBuffer()).getData();

        int pixelCount = width * height;
        for (int i = 0; i < pixelCount; i++) {
            int srcIdx = i * 3;
            // The & 0xFF masks read bytes as 0..255, since Java bytes are signed. Cb and Cr are
            // then centred on zero.
            int y = ycbcrData[srcIdx] & 0xFF;
            int cb = (ycbcrData[srcIdx + 1] & 0xFF) - 128;
            int cr = (ycbcrData[srcIdx + 2] & 0xFF) - 128;

            // BT.601 fixed-point (×1024 scale + 512 rounding)
            int r = (1024 * y + 1436 * cr + 512) >> 10;
            int g = (1024 * y - 352 * cb - 731 * cr + 512) >> 10;
            int b = (1024 * y + 1815 * cb + 512) >> 10;

            // Results can leave 0..255 and must be clamped. For example, y=128, cr=127 gives
            // r=(131072+182372+512)>>10=306, which becomes 255.
            bgrData[srcIdx] = (byte) Math.min(255, Math.max(0, b));
            bgrData[srcIdx + 1] = (byte) Math.min(255, Math.max(0, g));
            bgrData[srcIdx + 2] = (byte) Math.min(255, Math.max(0, r));
        }
        return bgrImage;
    }
}
