package elbelor.ext.htj2k;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenJPH JNI 디코더 싱글톤 클래스
 *
 * HTJ2K 코드스트림을 네이티브 OpenJPH로 디코딩합니다.
 * 네이티브 라이브러리 로드는 클래스 로드 시 1회 수행.
 */
public class OpenJphWrapper {

    private static final Logger log = LoggerFactory.getLogger(OpenJphWrapper.class);

    /** 네이티브 라이브러리 이름 (Linux: libopenjph_jni.so) */
    private static final String LIBRARY_NAME = "openjph_jni";

    private static volatile OpenJphWrapper instance;
    private static volatile boolean libraryLoaded = false;
    private static volatile Throwable loadError = null;

    static {
        // A load failure never throws from here; it only leaves libraryLoaded false.
        try {
            System.loadLibrary(LIBRARY_NAME);
            libraryLoaded = true;
            log.info("[DICOM] OpenJPH 네이티브 라이브러리 로드 성공");
        } catch (UnsatisfiedLinkError e) {
            loadError = e;
            log.warn("[DICOM] OpenJPH 네이티브 라이브러리를 찾을 수 없습니다. java.library.path: {}, 오류: {}",
                     System.getProperty("java.library.path"), e.getMessage());
        }
    }

    private OpenJphWrapper() {
    }

    public static OpenJphWrapper getInstance() {
        if (instance == null) {
            synchronized (OpenJphWrapper.class) {
                if (instance == null) {
                    instance = new OpenJphWrapper();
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

    /** OpenJPH 버전 (예: "0.9.0"), 라이브러리가 없으면 null */
    public String getVersion() {
        return libraryLoaded ? getVersionNative() : null;
    }

    /**
     * HTJ2K 코드스트림 디코딩.
     *
     * @param skipResolutions 건너뛸 해상도 단계 수 (0 = 전체 해상도)
     * @return 샘플 데이터 (bit depth 8 이하: 1바이트, 그 외: 2바이트 little-endian; 3채널은 R, G, B interleaved),
     *         디코딩 실패 시 null
     */
    public byte[] decode(byte[] codestream, int skipResolutions) {
        if (!libraryLoaded || codestream == null) {
            return null;
        }
        return decodeNative(codestream, skipResolutions);
    }

    /** 코드스트림 헤더의 {width, height}, 읽지 못하면 null */
    public int[] getImageSize(byte[] codestream) {
        if (!libraryLoaded || codestream == null) {
            return null;
        }
        return getImageSizeNative(codestream);
    }

    private static native String getVersionNative();

    private static native byte[] decodeNative(byte[] codestream, int skipResolutions);

    private static native int[] getImageSizeNative(byte[] codestream);
}
