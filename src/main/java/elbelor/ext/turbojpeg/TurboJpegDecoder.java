package elbelor.ext.turbojpeg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;

import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;
import org.libjpegturbo.turbojpeg.TJException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TurboJPEG 디코더 싱글톤 클래스
 * 
 * JPEG Lossless (Process 14) 디코딩을 지원합니다.
 * 
 * 클래스 로드 시 네이티브 라이브러리 로드를 시도합니다.
 */
public class TurboJpegDecoder {
    
    private static final Logger log = LoggerFactory.getLogger(TurboJpegDecoder.class);
    
    private static final String LIBRARY_NAME = "turbojpeg";
    
    /**
     * Double-checked locking in getInstance relies on this field being volatile.
     */
    private static volatile TurboJpegDecoder instance;
    /**
     * Set only by the static initializer; isAvailable never retries a failed load.
     */
    private static volatile boolean libraryLoaded = false;
    private static volatile Throwable loadError = null;
    
    // 클래스 로드 시 즉시 네이티브 라이브러리 로드 시도
    static {
        loadNativeLibrary();
    }
    
    /**
     * 네이티브 라이브러리를 로드합니다.
     * 
     * 동작 방식:
     * 1. 여러 후보 경로에서 turbojpeg.dll을 찾아 System.load로 로드 시도
     * 2. 실패하면 System.loadLibrary로 시스템 경로에서 로드 시도
     * 3. TJDecompressor 생성으로 라이브러리 사용 가능 여부 최종 확인
     */
    private static void loadNativeLibrary() {
        String userDir = System.getProperty("user.dir");
        String dllFileName = LIBRARY_NAME + ".dll";
        
        // 다양한 경로에서 DLL 찾기
        String[] possiblePaths = {
            // jdk/bin 폴더
            userDir + File.separator + "jdk" + File.separator + "bin" + File.separator + dllFileName,
            // libs 폴더
            userDir + File.separator + "libs" + File.separator + dllFileName,
            // 상위 디렉토리의 libs 폴더
            userDir + File.separator + ".." + File.separator + "libs" + File.separator + dllFileName,
            // 상위 상위 디렉토리의 libs 폴더
            userDir + File.separator + ".." + File.separator + ".." + File.separator + "libs" + File.separator + dllFileName,
            // 빌드 요구사항 dll 폴더
            userDir + File.separator + "build_requires" + File.separator + "dlls" + File.separator + dllFileName,
            // 상위 디렉토리의 빌드 요구사항 dll 폴더
            userDir + File.separator + ".." + File.separator + "build_requires" + File.separator + "dlls" + File.separator + dllFileName
        };
        
        log.debug("[DICOM] TurboJPEG 라이브러리 탐색: user.dir = {}", userDir);
        
        // 명시적으로 라이브러리 로드 시도
        boolean nativeLoadedByUs = false;
        for (String libPath : possiblePaths) {
            try {
                File libFile = new File(libPath);
                log.debug("[DICOM] TurboJPEG 경로 시도: {} (존재: {})", libFile.getAbsolutePath(), libFile.exists());
                if (libFile.exists()) {
                    // System.load only takes an absolute path. The first existing file that loads
                    // ends the search, and a link failure moves on to the next candidate.
                    System.load(libFile.getAbsolutePath());
                    nativeLoadedByUs = true;
                    log.info("[DICOM] TurboJPEG 네이티브 라이브러리 로드 성공: {}", libFile.getAbsolutePath());
                    break;
                }
            } catch (UnsatisfiedLinkError e) {
                log.debug("[DICOM] TurboJPEG 경로 로드 실패 {}: {}", libPath, e.getMessage());
                // 다음 경로로 계속 시도
            }
        }
        
        // 전체 경로로 로드 실패 시 시스템 경로에서 turbojpeg만 로드 시도
        if (!nativeLoadedByUs) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                nativeLoadedByUs = true;
                log.info("[DICOM] TurboJPEG 시스템 경로에서 네이티브 라이브러리 로드 성공");
            } catch (UnsatisfiedLinkError e) {
                log.debug("[DICOM] TurboJPEG System.loadLibrary 실패: {}", e.getMessage());
                // 로드 실패해도 TJ API로 최종 확인 시도
            }
        }
        
        // 네이티브 로드 성공 여부와 관계없이 TJ API로 최종 검증
        // TJ API가 성공하면 라이브러리 사용 가능으로 판단
        try {
            // Creating a decompressor needs the native library, so this is the real availability
            // test whichever load path ran above. Throwable is caught because link and initializer
            // failures are Errors, not Exceptions.
            TJDecompressor testDecompressor = new TJDecompressor();
            testDecompressor.close();
            libraryLoaded = true;
            log.info("[DICOM] TurboJPEG TJ API 검증 완료 - 디코딩 활성화됨");
        } catch (Throwable e) {
            // TJ API 초기화 실패 (UnsatisfiedLinkError, ExceptionInInitializerError 등 모두 캐치)
            loadError = e;
            // The two messages separate the case where a DLL was loaded but the TJ API still
            // failed from the case where no DLL was found at all.
            if (nativeLoadedByUs) {
                log.warn("[DICOM] TurboJPEG DLL 로드는 성공했으나 TJ API 초기화 실패. java.library.path에 turbojpeg.dll 디렉토리가 포함되어 있는지 확인하세요. java.library.path: {}, 오류: {}",
                    System.getProperty("java.library.path"), e.getMessage());
            } else {
                log.warn("[DICOM] TurboJPEG TJ API 초기화 실패. 디코딩이 비활성화됩니다. DLL을 찾을 수 없습니다. java.library.path: {}, 오류: {}",
                    System.getProperty("java.library.path"), e.getMessage());
            }
        }
    }
    
    /**
     * Private 생성자 (싱글톤)
     */
    private TurboJpegDecoder() {
        // 네이티브 라이브러리 로드는 클래스 로드 시 수행됨
    }
    
    /**
     * 싱글톤 인스턴스 반환
     * 
     * @return TurboJpegDecoder 인스턴스
     */
    public static TurboJpegDecoder getInstance() {
        if (instance == null) {
            synchronized (TurboJpegDecoder.class) {
                if (instance == null) {
                    instance = new TurboJpegDecoder();
                }
            }
        }
        return instance;
    }
    
    /**
     * TurboJPEG 라이브러리가 사용 가능한지 확인
     * 
     * @return 사용 가능하면 true, 아니면 false
     */
    public boolean isAvailable() {
        return libraryLoaded;
    }
    
    /**
     * 라이브러리 로드 오류를 반환 (디버깅용)
     * 
     * @return 로드 오류 (없으면 null)
     */
    public Throwable getLoadError() {
        return loadError;
    }
    
    /**
     * JPEG Lossless 데이터를 디코딩하여 BufferedImage로 반환
     * 
     * @param jpegData JPEG 데이터 (DICOM 픽셀 데이터에서 추출한 부분)
     * @param width 이미지 너비 (DICOM 헤더에서 읽은 값)
     * @param height 이미지 높이 (DICOM 헤더에서 읽은 값)
     * @param bitsAllocated DICOM 헤더의 BitsAllocated (8, 16)
     * @param bitsStored DICOM 헤더의 BitsStored (8~16)
     * @param samplesPerPixel 픽셀당 샘플 수 (1=grayscale, 3=color)
     * @param photometricInterpretation DICOM Photometric Interpretation
     * @return 디코딩된 BufferedImage, 디코딩 실패 시 null
     * 
     * 디코딩 경로:
     *   - grayscale (samplesPerPixel=1) → TJDecompressor.decompress8/12/16
     *   - color (JPEG colorspace=RGB 또는 YCbCr, 8비트) → JpegLosslessDecoder
     *   - 그 외 color → null (fallback)
     * 
     * 주의:
     *   - bitsStored < 16인 16비트 결과에는 MSB 정렬을 위해 left-shift(16 - bitsStored)를 적용합니다.
     *   - decompress8의 반환값 byte[]는 부호 있는 바이트입니다.
     *   - decompress12/16의 반환값 short[]는 부호 있는 짧은 정수입니다.
     *   - 호출 후 항상 decompressor.close()를 호출합니다.
     */
    public BufferedImage decodeLossless(byte[] jpegData, int width, int height, 
                                       int bitsAllocated, int bitsStored, 
                                       int samplesPerPixel, String photometricInterpretation) {
        
        // With no library, decoding is skipped outright instead of triggering a link error.
        if (!libraryLoaded) {
            log.debug("[DICOM] TurboJPEG 라이브러리가 로드되지 않아 디코딩을 수행할 수 없습니다.");
            return null;
        }
        
        // JPEG SOI(Start of Image) 마커 사전 검증
        if (jpegData == null || jpegData.length < 2) {
            log.warn("[DICOM] TurboJPEG jpegData가 null이거나 비어 있습니다.");
            return null;
        }
        // 0xFF 0xD8 is the JPEG SOI marker. Checking it here rejects non-JPEG data before it
        // reaches native code.
        if ((jpegData[0] & 0xFF) != 0xFF || (jpegData[1] & 0xFF) != 0xD8) {
            log.warn("[DICOM] TurboJPEG 유효하지 않은 JPEG 데이터 - SOI 마커 없음 (0x{}{}) — fallback",
                     String.format("%02X", jpegData[0] & 0xFF),
                     String.format("%02X", jpegData[1] & 0xFF));
            return null;
        }
        
        TJDecompressor tjd = null;
        long t0 = System.currentTimeMillis();
        try {
            // TJDecompressor 생성 및 JPEG 핸들에 데이터 설정
            tjd = new TJDecompressor(jpegData, jpegData.length);
            
            // JPEG 헤더 정보 읽기
            int precision = tjd.get(TJ.PARAM_PRECISION);
            // The header values below come from the JPEG stream itself, and the DICOM arguments
            // are only compared against them.
            int isLossless = tjd.get(TJ.PARAM_LOSSLESS);
            int actualWidth = tjd.get(TJ.PARAM_JPEGWIDTH);
            int actualHeight = tjd.get(TJ.PARAM_JPEGHEIGHT);
            int colorspace = tjd.get(TJ.PARAM_COLORSPACE);
            
            log.debug("[DICOM] TurboJPEG JPEG 헤더 - precision: {}, lossless: {}, colorspace: {}, size: {}x{}",
                     precision, isLossless, colorspace, actualWidth, actualHeight);
            
            // lossless 플래그가 1이 아니어도 경고만 하고 디코딩을 계속 시도
            if (isLossless != 1) {
                log.warn("[DICOM] TurboJPEG: DICOM Transfer Syntax는 JPEG Lossless이나 " +
                        "JPEG 헤더의 lossless 플래그가 {} — 디코딩 계속 시도", isLossless);
            }
            
            // JPEG 헤더에서 읽은 실제 이미지 크기와 DICOM 헤더 값 비교
            if (actualWidth != width || actualHeight != height) {
                log.warn("[DICOM] TurboJPEG 이미지 크기 불일치 — DICOM: {}x{}, JPEG 실제: {}x{}. 실제 크기를 사용합니다.",
                        width, height, actualWidth, actualHeight);
                // JPEG 헤더의 실제 크기를 우선 사용
                width = actualWidth;
                height = actualHeight;
            }
            
            // colorspace: TJ.CS_RGB(0), TJ.CS_YCbCr(1), TJ.CS_GRAY(2) 등
            if (samplesPerPixel != 1) {
                // 컬러 이미지
                if (precision > 8) {
                    // 8비트 초과 컬러는 미지원
                    log.debug("[DICOM] TurboJPEG: precision {} > 8 미지원 — fallback", precision);
                    return null;
                }
                if (colorspace != TJ.CS_RGB && colorspace != TJ.CS_YCbCr) {
                    log.debug("[DICOM] TurboJPEG: JPEG colorspace {} 직접 BGR 변환 미지원 — fallback", colorspace);
                    return null;
                }
                // colorspace가 CS_RGB(0) 또는 CS_YCbCr(1)이면 JpegLosslessDecoder로 디코딩
                long t1 = System.currentTimeMillis();
                log.debug("[DICOM][JPEG] CS_{} → JpegLosslessDecoder 시도 | {}x{} {}bit {}ch {}",
                        (colorspace == TJ.CS_RGB ? "RGB" : "YCbCr"), width, height,
                        bitsAllocated, samplesPerPixel, photometricInterpretation);
                JpegLosslessDecoder jld = JpegLosslessDecoder.getInstance();
                if (jld.isAvailable()) {
                    // The raw stream is decoded again by the other decoder, and the width and
                    // height read here are not passed on. tjd is still closed in finally after
                    // this return.
                    BufferedImage jldResult = jld.decodeLossless(jpegData, photometricInterpretation);
                    if (jldResult != null) {
                        log.debug("[DICOM][JPEG] JpegLosslessDecoder 성공 ({}ms) | {}x{} {}bit {}ch {}",
                                System.currentTimeMillis() - t1, width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);
                    } else {
                        log.debug("[DICOM][JPEG] JpegLosslessDecoder 실패 ({}ms) → fallback | {}x{} {}bit {}ch {}",
                                System.currentTimeMillis() - t1, width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);
                    }
                    return jldResult;
                } else {
                    log.debug("[DICOM][JPEG] JpegLosslessDecoder 미사용 (라이브러리 없음) → fallback | setup: {}ms",
                            System.currentTimeMillis() - t0);
                    return null;
                }
            }
            
            // grayscale 디코딩
            long decodeStart = System.currentTimeMillis();
            BufferedImage bi;
            
            if (precision <= 8) {
                // A pitch of 0 asks TurboJPEG for tightly packed rows, which is what the copy
                // helpers expect.
                byte[] pixels = tjd.decompress8(0, TJ.PF_GRAY);
                bi = createGray8Image(pixels, width, height);
            } else if (precision <= 12) {
                short[] pixels = tjd.decompress12(0, TJ.PF_GRAY);
                bi = createGray16Image(pixels, width, height);
            } else {
                // 13~16비트
                short[] pixels = tjd.decompress16(0, TJ.PF_GRAY);
                bi = createGray16Image(pixels, width, height);
            }
            
            log.debug("[DICOM][JPEG] decompress{}(GRAY) | {}ms | {}x{} {}bit {}",
                    precision,
                    System.currentTimeMillis() - decodeStart,
                    width, height, bitsAllocated, photometricInterpretation);
            
            // MONOCHROME1인 경우 반전 처리
            if ("MONOCHROME1".equals(photometricInterpretation)) {
                // MONOCHROME1 stores bright-is-low values, so it is inverted to match MONOCHROME2
                // display.
                invertGrayscale(bi, bitsStored);
            }
            // 16비트 이미지이고 bitsStored < 16인 경우 (10, 12, 14비트 등)
            // 값을 left-shift(16-bitsStored)하여 16비트 범위로 정규화한다.
            if (bi.getType() == BufferedImage.TYPE_USHORT_GRAY && bitsStored > 0 && bitsStored < 16) {
                int shift = 16 - bitsStored;
                short[] data = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < data.length; i++) {
                    // 부호 없는 16비트 값으로 취급 후 left-shift
                    data[i] = (short) ((data[i] & 0xFFFF) << shift);
                }
                log.debug("[DICOM] TurboJPEG {}bit → 16bit 정규화 완료 (left-shift {}): {}x{}",
                         bitsStored, shift, width, height);
            }
            
            log.debug("[DICOM][JPEG] decodeLossless 완료 | {}ms 합계 | {}x{} {}bit {}ch {}",
                    System.currentTimeMillis() - t0, width, height, bitsAllocated, samplesPerPixel,
                    photometricInterpretation);
            return bi;
            
        } catch (TJException e) {
            log.warn("[DICOM][JPEG] 디코딩 실패({}ms) → fallback | {}x{} {}bit {}ch {} | {}",
                    System.currentTimeMillis() - t0, width, height, bitsAllocated, samplesPerPixel, photometricInterpretation, e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("[DICOM] TurboJPEG 예상치 못한 오류 (fallback) - {}x{}: {}", width, height, e.getMessage(), e);
            return null;
        } finally {
            // 리소스 정리
            if (tjd != null) {
                // A close failure is only logged, so it never replaces the value already being
                // returned.
                try {
                    tjd.close();
                } catch (TJException e) {
                    log.debug("[DICOM] TurboJPEG TJDecompressor close 오류 (무시): {}", e.getMessage());
                }
            }
        }
    }
    
    /**
     * 8비트 tightly-packed byte 배열로 BufferedImage 생성
     */
    private BufferedImage createGray8Image(byte[] pixels, int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] dstData = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        // Math.min keeps the copy in bounds. A shorter source leaves the trailing pixels at zero,
        // and a longer one is cut off.
        System.arraycopy(pixels, 0, dstData, 0, Math.min(pixels.length, dstData.length));
        return bi;
    }
    
    /**
     * 16비트 tightly-packed short 배열로 BufferedImage 생성
     */
    private BufferedImage createGray16Image(short[] pixels, int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
        short[] dstData = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
        System.arraycopy(pixels, 0, dstData, 0, Math.min(pixels.length, dstData.length));
        return bi;
    }
    
    /**
     * Grayscale 이미지 반전 (MONOCHROME1용)
     * 
     * @param bi BufferedImage
     * @param bitsStored bitsStored 값
     */
    private void invertGrayscale(BufferedImage bi, int bitsStored) {
        int totalPixels = bi.getWidth() * bi.getHeight();
        DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
        // Samples are masked to bitsStored bits and subtracted from the largest value. For
        // example, with bitsStored=12 the mask is 0xFFF, so 100 becomes 4095-100=3995. For 8-bit
        // buffers the cap stays at 0xFF whatever bitsStored is.
        int mask = (1 << bitsStored) - 1;
        
        // precision 8 or lower produces a byte raster, and anything higher produces an unsigned
        // short raster.
        if (dataBuffer instanceof DataBufferByte byteBuffer) {
            // 8비트인 경우
            int maxValue = Math.min(mask, 0xFF);
            byte[] data = byteBuffer.getData();
            // The loop runs to width*height, which equals the buffer length for the single-band
            // gray types built here.
            for (int i = 0; i < totalPixels; i++) {
                data[i] = (byte) (maxValue - (data[i] & 0xFF & mask));
            }
        } else if (dataBuffer instanceof DataBufferUShort ushortBuffer) {
            // 16비트인 경우
            int maxValue = Math.min(mask, 0xFFFF);
            short[] data = ushortBuffer.getData();
            for (int i = 0; i < totalPixels; i++) {
                data[i] = (short) (maxValue - (data[i] & 0xFFFF & mask));
            }
        } else {
            // DataBuffer 타입을 확인할 수 없으면 경고
            log.warn("[DICOM] TurboJPEG invertGrayscale: 지원하지 않는 DataBuffer 타입 - {}", dataBuffer.getClass().getSimpleName());
        }
    }
}
