/*
 * Loads DICOM files into lists of BufferedImage, or a single middle frame, and picks a decoder
 * from the transfer syntax and SOP Class UID read from the file header. Segmentation objects go to
 * a bit/byte unpacker. HTJ2K frames go to the OpenJPH wrapper, limited by a shared semaphore. JPEG
 * Lossless tries TurboJPEG first and falls back to dcm4che's DicomImageReader, which also handles
 * every other syntax. Each public loader first calls ensureSpiConfigured so the ImageIO registry
 * and reader factory are prepared on the calling thread. Unsigned 16-bit monochrome is read as a
 * raw raster to keep ushort values, palette images are expanded to 8-bit sRGB, and static counters
 * feed periodic HTJ2K throughput logs.
 */
package elbelor.ext;

import java.awt.Graphics;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import elbelor.ext.htj2k.OpenJphWrapper;
import elbelor.ext.turbojpeg.TurboJpegDecoder;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.codec.ImageReaderFactory;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.imageio.plugins.dcm.DicomMetaData;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM 파일에서 이미지를 로드하기 위한 유틸리티 클래스
 */
public class dcmload {
    
    /**
     * Shared by every method; the HTJ2K throughput summaries go out at info level and most
     * per-frame traces at debug.
     */
    protected static Logger log = LoggerFactory.getLogger(dcmload.class);
    
    // ThreadLocal을 사용하여 각 스레드별로 SPI 설정 상태 관리
    private static final ThreadLocal<Boolean> spiConfigured = ThreadLocal.withInitial(() -> Boolean.FALSE);

    // ── HTJ2K 디코드 동시 실행 상한 (mview.htj2k.maxConcurrentDecode) ──
    // 기본값: CPU 코어 수. 1 미만이거나 숫자가 아니면 기본값 사용.
    private static final int MAX_CONCURRENT_DECODE = resolveMaxConcurrentDecode();
    /**
     * Permits are held only around the native decode call in decodeHTJ2KFrame, so at most
     * MAX_CONCURRENT_DECODE HTJ2K frames decode at the same moment across all threads.
     */
    private static final Semaphore DECODE_SEMAPHORE = new Semaphore(MAX_CONCURRENT_DECODE);

    // ── [Timing] 디코드 합산 시간 vs wall-clock → "유효 병렬도" 신호 (항상 켜짐) ──
    //   - 유효 병렬도 ≈ DECODE_LOG_EVERY 프레임 구간의 디코드 합산 시간 / wallMs
    //   - ≈ permits면 디코드가 병목(CPU 포화)
    //   - 훨씬 낮으면 다운로드/렌더가 병목
    private static final AtomicLong DECODE_ACC_NANOS = new AtomicLong();
    /**
     * Counts every HTJ2K frame since class load and is never reset; the modulo test in
     * recordDecodeTiming uses it to trigger summaries.
     */
    private static final AtomicInteger DECODE_TOTAL_FRAMES = new AtomicInteger();
    /**
     * Starts at class load, so the first window also counts the time before the first HTJ2K
     * decode.
     */
    private static final AtomicLong DECODE_WINDOW_START_NANOS = new AtomicLong(System.nanoTime());
    /**
     * A summary is logged after every 100 decoded frames (frames 100, 200, …).
     */
    private static final int DECODE_LOG_EVERY = 100;
    /**
     * Compared with the header's SOPClassUID in both routing overloads to send segmentation
     * objects to loadSegImgs.
     */
    private static final String SEG_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.66.4";

    /**
     * Reads the system property and falls back to the core count when it is missing, blank,
     * non-numeric or below 1; for example, " 4 " gives 4 after trim, while "0" or "abc" give the
     * core count.
     */
    private static int resolveMaxConcurrentDecode() {
        // Clamped to at least 1 so the semaphore always has a permit, even if the runtime reports
        // zero processors.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        String prop = System.getProperty("mview.htj2k.maxConcurrentDecode");
        // A missing or whitespace-only property returns early, before parseInt can throw.
        if (prop == null || prop.isBlank()) return cores;
        try {
            int v = Integer.parseInt(prop.trim());
            return v < 1 ? cores : v;
        } catch (NumberFormatException e) {
            return cores;
        }
    }

    /**
     * Called once for each HTJ2K frame that reached the native decoder, including frames whose
     * output turns out empty. Interrupted waits return before this point and are not counted.
     */
    private static void recordDecodeTiming(long nanos) {
        DECODE_ACC_NANOS.addAndGet(nanos);
        int frames = DECODE_TOTAL_FRAMES.incrementAndGet();
        // Only the very first frame logs the permit count, so the setting appears once per
        // process.
        if (frames == 1) {
            log.info("[LoadTiming] HTJ2K 디코드 동시 실행 상한 permits={} (조정: -Dmview.htj2k.maxConcurrentDecode=N)",
                    MAX_CONCURRENT_DECODE);
        }
        // Worked example: if 100 frames took 4000 ms of decode time in total during a 1000 ms wall
        // window, the logged parallelism is 4.0x. This is close to permits=4 and points to
        // CPU-bound decoding.
        if (frames % DECODE_LOG_EVERY == 0) {
            long now = System.nanoTime();
            // getAndSet starts the next window at the same instant the current one ends, so
            // successive windows do not overlap.
            long windowStart = DECODE_WINDOW_START_NANOS.getAndSet(now);
            long decodeSumMs = DECODE_ACC_NANOS.getAndSet(0) / 1_000_000L;
            // Clamped to at least 1 ms so the division below never divides by zero on a very short
            // window.
            long wallMs = Math.max(1, (now - windowStart) / 1_000_000L);
            double parallelism = (double) decodeSumMs / wallMs;
            log.info("[LoadTiming] HTJ2K {}프레임: decodeSum={}ms, wall={}ms, 유효병렬도={}x (permits={}). " +
                     "병렬도≈permits면 디코드=병목(CPU포화), 훨씬 낮으면 다운로드/렌더=병목",
                    DECODE_LOG_EVERY, decodeSumMs, wallMs,
                    String.format("%.1f", parallelism), MAX_CONCURRENT_DECODE);
        }
    }
    
    /**
     * dcmload 클래스를 명시적으로 초기화하는 메서드
     * 현재 스레드의 ImageIO SPI 설정을 수행하고 ImageIO 스트림 생성을 한 번 시험합니다.
     * 
     * 여러 번 호출되어도 안전하며, SPI 설정은 스레드별로 한 번만 수행됩니다.
     */
    public static void initialize() {
        // Any IOException from the SPI step or the temp-file probe is logged only at trace level,
        // so a failed probe is invisible at normal log levels.
        try {
            ensureSpiConfigured();
            
            // ImageIO 스트림이 실제로 생성되는지 확인하기 위한 간단한 테스트
            File dcmf = File.createTempFile("dummy_", "");
            // Opening and closing a FileImageInputStream on an empty temp file checks that ImageIO
            // streams can be created before any real file is read.
            FileImageInputStream fis = new FileImageInputStream(dcmf);
            fis.close();
            // The return value of delete is ignored, so a temp file that cannot be deleted is left
            // behind without any message.
            dcmf.delete();
            
        } catch (IOException e) {
            log.trace("ImageIO 초기화 실패", e);
        }
    }
    
    /**
     * 현재 스레드에 대해 SPI 설정을 확인하고 필요시 설정
     */
    private static void ensureSpiConfigured() {
        // The order of the steps matters. Classpath SPIs must be registered first so the
        // TwelveMonkeys stream providers exist to be removed, and only then is the reader factory
        // remapped.
        if (!spiConfigured.get()) {
            try {
                // The default registry instance is used, so the registrations and removals here
                // apply to ImageIO lookups in general, even though the flag that guards them is
                // per thread.
                IIORegistry registry = IIORegistry.getDefaultInstance();
                
                // 모든 SPI 등록
                registry.registerApplicationClasspathSpis();
                
                // 기존 TwelveMonkeys ImageInputStreamSpi 비활성화
                deregisterTwelveMonkeysStreamSpis(registry);

                // JPEG Lossless / Baseline 전송구문에 TwelveMonkeys JPEG 리더 등록
                configureJpegLosslessDecoder();
                
                // 설정 완료로 표시
                spiConfigured.set(Boolean.TRUE);
                // The flag is set just before this log line, so any exception thrown earlier
                // leaves the flag false and the whole setup runs again on the thread's next call.
                log.info("[DICOM] 스레드 SPI 설정 완료: {}", Thread.currentThread().getName());
                
            } catch (Exception e) {
                // Errors are swallowed, and the loaders go on with whatever registry state the
                // failed attempt left behind.
                log.error("[DICOM] SPI 설정 중 오류 발생", e);
            }
        }
    }
    
    /**
     * JPEG Lossless(.57/.70)와 JPEG Baseline(.50) 전송구문에
     * TwelveMonkeys JPEGImageReader를 디코더로 등록합니다.
     */
    private static void configureJpegLosslessDecoder() {
        // Maps both JPEG Lossless UIDs and the Baseline UID in dcm4che's default
        // ImageReaderFactory to the TwelveMonkeys JPEGImageReader class. DicomImageReader then
        // uses that reader for those syntaxes, including the fallback after a TurboJPEG failure.
        try {
            ImageReaderFactory factory = ImageReaderFactory.getDefault();
            ImageReaderFactory.ImageReaderParam losslessParam =
                new ImageReaderFactory.ImageReaderParam("JPEG-LOSSLESS",
                    "com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader",
                    null, new String[0]);
            // JPEG Lossless 전송구문 UID
            for (String tsUID : JPEG_LOSSLESS_TRANSFER_SYNTAXES) {
                // Both lossless syntaxes share one parameter object, so they resolve to the same
                // reader class.
                factory.put(tsUID, losslessParam);
            }

            // JPEG Baseline — TwelveMonkeys 위임
            ImageReaderFactory.ImageReaderParam jpegParam =
                new ImageReaderFactory.ImageReaderParam("JPEG",
                    "com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader",
                    null, new String[0]);
            // Only the Baseline UID is remapped here; other JPEG syntaxes keep whatever mapping
            // the factory already has.
            String[] jpegTsUIDs = { "1.2.840.10008.1.2.4.50" };
            for (String tsUID : jpegTsUIDs) {
                factory.put(tsUID, jpegParam);
            }

        } catch (Exception e) {
            // A failure here is only logged; the loaders continue with the factory's existing
            // mappings.
            log.warn("[DICOM] JPEG Lossless 디코더 설정 실패: {}", e.getMessage());
        }
    }

    /**
     * TwelveMonkeys의 ImageInputStreamSpi 구현체들만 비활성화
     */
    private static void deregisterTwelveMonkeysStreamSpis(IIORegistry registry) {
        try {
            // These are matched by class name. On a classpath without TwelveMonkeys, each lookup
            // falls into the ClassNotFoundException branch and nothing is removed.
            String[] twelvemonkeysSpiClasses = {
                "com.twelvemonkeys.imageio.stream.BufferedFileImageInputStreamSpi",
                "com.twelvemonkeys.imageio.stream.BufferedRAFImageInputStreamSpi", 
                "com.twelvemonkeys.imageio.stream.BufferedInputStreamImageInputStreamSpi"
            };
            
            for (String className : twelvemonkeysSpiClasses) {
                try {
                    // Loading the class first means isInstance below also matches any subclass of
                    // these providers.
                    Class<?> spiClass = Class.forName(className);
                    // A fresh iterator is taken for each class name. The true flag asks the
                    // registry for ordered results, which makes no difference to which providers
                    // match.
                    Iterator<?> providers = registry.getServiceProviders(ImageInputStreamSpi.class, true);
                    
                    while (providers.hasNext()) {
                        Object provider = providers.next();
                        if (spiClass.isInstance(provider)) {
                            // Removes the matching provider instance from the ImageInputStreamSpi
                            // category.
                            registry.deregisterServiceProvider(provider);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // 클래스가 없으면 무시
                    log.debug("[DICOM] TwelveMonkeys SPI 클래스 로드 생략 (선택적): {}", className);
                }
            }
        } catch (Exception e) {
            // Any other failure aborts the remaining class names, but the rest of
            // ensureSpiConfigured still runs.
            log.warn("[DICOM] TwelveMonkeys ImageInputStreamSpi 비활성화 실패: {}", e.getMessage());
        }
    }
    
    /**
     * DICOM 파일에서 이미지 리스트를 로드
     * 
     * - SEG SOP Class는 SEG 전용 로더 사용
     * - HTJ2K / JPEG Lossless 전송구문은 헤더를 직접 읽는 loadImgs(File)로 처리
     * - 그 외는 DicomImageReader 경로 사용
     */
    public static List<BufferedImage> loadImgs(File dcmf, String transferSyntax, String sopClassUID, int bitsAllocated, int width, int height) {
        // SPI 설정 확인 (ThreadLocal 기반)
        ensureSpiConfigured();
        
        // A null or missing file returns null rather than an empty list, so callers can tell "no
        // file" apart from "file read but no frames decoded".
        if (dcmf == null || !dcmf.exists()) {
            return null;
        }
        
        // SEG 파일 확인 - SEG 전용 로더 사용
        if (SEG_SOP_CLASS_UID.equals(sopClassUID)) {
            // SEG routing is decided from the caller's sopClassUID before the transfer syntax is
            // looked at.
            return loadSegImgs(dcmf);
        }
        
        // HTJ2K Transfer Syntax 확인 - HTJ2K 전용 로더 사용
        if (transferSyntax != null && HTJ2K_TRANSFER_SYNTAXES.contains(transferSyntax)) {
            // The caller's transfer syntax only chooses this route. The single-argument overload
            // re-reads the header and routes again from the file's own values.
            return loadImgs(dcmf); // 파라미터 없는 버전에서 HTJ2K 처리
        }
        
        // JPEG Lossless Transfer Syntax 확인 - TurboJPEG 분기 진입용 트리거로만 사용
        if (transferSyntax != null && JPEG_LOSSLESS_TRANSFER_SYNTAXES.contains(transferSyntax)) {
            // JPEG Lossless goes through the same re-read so the TurboJPEG attempt and its
            // fallback both happen there.
            return loadImgs(dcmf); // 파라미터 없는 버전에서 JPEG Lossless 처리
        }
        
        // 일반 이미지는 기존 방식 사용
        return loadImgs(dcmf, bitsAllocated, width, height);
    }
    
    /**
     * HTJ2K Transfer Syntax 집합
     * HTJ2K 파일 식별을 위한 상수
     */
    private static final Set<String> HTJ2K_TRANSFER_SYNTAXES = Set.of(
        "1.2.840.10008.1.2.4.201",  // HTJ2K Lossless Only
        "1.2.840.10008.1.2.4.202",  // HTJ2K with RPCL Options (Lossless Only)
        "1.2.840.10008.1.2.4.203"   // HTJ2K
    );

    /**
     * JPEG Lossless Transfer Syntax 집합.
     */
    private static final Set<String> JPEG_LOSSLESS_TRANSFER_SYNTAXES = Set.of(
        "1.2.840.10008.1.2.4.57",   // JPEG Lossless (non-hierarchical)
        "1.2.840.10008.1.2.4.70"    // JPEG Lossless SV1 (First Order Prediction)
    );
    
    /**
     * DICOM 헤더에서 전송구문과 SOP Class UID를 직접 읽어 적절한 로더를 선택합니다.
     */
    public static List<BufferedImage> loadImgs(File dcmf) {
        // SPI 설정 확인 (ThreadLocal 기반)
        ensureSpiConfigured();
        
        // Like the other loaders, this one signals "no input" with null; decode failures further
        // down return lists instead.
        if (dcmf == null) {
            log.debug("[DICOM] loadImgs: dcmf가 null입니다");
            return null;
        }
        
        // Returns null without reading anything when the path does not exist.
        if (!dcmf.exists()) {
            log.debug("[DICOM] loadImgs: 파일이 존재하지 않음: {}", dcmf.getAbsolutePath());
            return null;
        }
        
        // DICOM 헤더에서 Transfer Syntax와 SOP Class UID 읽기
        String sopClassUID = null;
        // attrMeta holds only the tags before Pixel Data; the decoders re-open the file to read
        // pixel data themselves.
        Attributes attrMeta = null;
        Attributes fileMetaInfo = null;
        String transferSyntax = null;
        
        // This stream is closed before any decoder re-opens the file, so only one stream per call
        // is open at a time.
        try (DicomInputStream dis = new DicomInputStream(dcmf)) {
            // 전송구문은 FMI(File Meta Information)에서 읽고, FMI가 없으면 DicomInputStream의 TS 사용
            fileMetaInfo = dis.readFileMetaInformation();
            if (fileMetaInfo != null) {
                transferSyntax = fileMetaInfo.getString(Tag.TransferSyntaxUID);
                log.debug("[DICOM] Transfer Syntax (FMI): {}, 파일: {}", transferSyntax, dcmf.getName());
            } else {
                // Without file meta information, the syntax the stream detected from the data is
                // used, and a warning is logged.
                transferSyntax = dis.getTransferSyntax();
                log.warn("[DICOM] FileMetaInformation 없음 — DicomInputStream TS 사용: {}, 파일: {}", transferSyntax, dcmf.getName());
            }

            // PixelData(7FE0,0010) 이전 태그만 읽기 (벌크데이터 제외)
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
            // Bulk data is turned off before this read, so parsing stops at Pixel Data without
            // loading the pixel bytes.
            attrMeta = dis.readDatasetUntilPixelData();
            
        } catch (Exception e) {
            log.error("[DICOM] DicomInputStream 읽기 실패 - 파일: {}: {}", dcmf.getName(), e.getMessage(), e);
            // Any header parse failure ends the load with null; no decoder is tried.
            return null;
        }
        
        // A null header is treated the same as a parse failure.
        if (attrMeta == null) {
            log.error("[DICOM] attrMeta 파싱 실패 - 파일: {}", dcmf.getName());
            return null;
        }
        
        // SOP Class UID 확인 (SEG 파일 식별용)
        sopClassUID = attrMeta.getString(Tag.SOPClassUID);
        
        // SEG 파일 확인 - SEG 전용 로더 사용
        if (SEG_SOP_CLASS_UID.equals(sopClassUID)) {
            log.debug("[DICOM] SEG 파일 감지 - SEG 전용 로더 사용: {}", dcmf.getName());
            // SEG detection comes first, so a segmentation object is unpacked by loadSegImgs
            // whatever its transfer syntax.
            return loadSegImgs(dcmf);
        }
        
        // HTJ2K Transfer Syntax 확인 - 전용 OpenJPH JNI 디코더 사용
        if (transferSyntax != null && HTJ2K_TRANSFER_SYNTAXES.contains(transferSyntax)) {
            log.debug("[DICOM] HTJ2K 파일 감지 - OpenJPH JNI 디코더 사용: {}", dcmf.getName());
            // The HTJ2K path never falls back to DicomImageReader; a failed decode yields an empty
            // or partial list.
            return loadHTJ2KImgs(dcmf, attrMeta);
        }

        // JPEG Lossless — TurboJPEG로 먼저 디코딩을 시도하고,
        // 실패(디코더 없음/예외/결과 없음)하면 TwelveMonkeys로 fallback 합니다.
        boolean isJpegLossless = transferSyntax != null
            && JPEG_LOSSLESS_TRANSFER_SYNTAXES.contains(transferSyntax);
        // Set only on the lossless path; it is reported in the TwelveMonkeys log line so the two
        // decoders' times can be compared.
        long turboMs = -1L;
        if (isJpegLossless) {
            long turboStart = System.currentTimeMillis();
            List<BufferedImage> turboResult = loadJpegLosslessViaTurboJPEG(dcmf, attrMeta);
            turboMs = System.currentTimeMillis() - turboStart;
            // An empty list counts as failure too, for example when Pixel Data has only the
            // offset-table fragment, so such files still reach the fallback.
            if (turboResult != null && !turboResult.isEmpty()) {
                log.debug("[DICOM][JPEG] TurboJPEG 성공 | {}x{} {}bit {}ch {} | {}ms | {}",
                    attrMeta.getInt(Tag.Columns, 0),
                    attrMeta.getInt(Tag.Rows, 0),
                    attrMeta.getInt(Tag.BitsAllocated, 8),
                    attrMeta.getInt(Tag.SamplesPerPixel, 1),
                    attrMeta.getString(Tag.PhotometricInterpretation, "?"),
                    turboMs, dcmf.getName());
                return turboResult;
            }
            // The fallback runs as a full re-read of every frame through DicomImageReader, not
            // just the frame that failed.
            log.debug("[DICOM][JPEG] TurboJPEG 실패({}ms) → TwelveMonkeys fallback | {}x{} {}bit {}ch {} | {}",
                turboMs,
                attrMeta.getInt(Tag.Columns, 0),
                attrMeta.getInt(Tag.Rows, 0),
                attrMeta.getInt(Tag.BitsAllocated, 8),
                attrMeta.getInt(Tag.SamplesPerPixel, 1),
                attrMeta.getString(Tag.PhotometricInterpretation, "?"),
                dcmf.getName());
        }

        // 이미지 정보 추출
        int bitAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
        // BitsStored falls back to BitsAllocated when it is missing or zero; here it is only used
        // in the log line below.
        int bitStored = attrMeta.getInt(Tag.BitsStored, 0);
        if (bitStored == 0) {
            bitStored = attrMeta.getInt(Tag.BitsAllocated, 8);
        }
        // Columns and Rows default to 0 and are passed on only for logging in the DicomImageReader
        // loader.
        int width = attrMeta.getInt(Tag.Columns, 0);
        int height = attrMeta.getInt(Tag.Rows, 0);
        
        log.debug("[DICOM] 이미지 정보 — TS: {}, {}x{}, BitsAllocated: {}, BitsStored: {}",
            transferSyntax, width, height, bitAllocated, bitStored);

        // 기존 경로 (DicomImageReader)
        long twStart = System.currentTimeMillis();
        // Both plain syntaxes and failed TurboJPEG attempts end up here.
        List<BufferedImage> result = loadImgs(dcmf, bitAllocated, width, height);
        long twMs = System.currentTimeMillis() - twStart;
        // The timing comparison is only logged when the file took the TurboJPEG path first.
        if (isJpegLossless) {
            int spp = attrMeta.getInt(Tag.SamplesPerPixel, 1);
            String pi = attrMeta.getString(Tag.PhotometricInterpretation, "?");
            log.debug("[DICOM][JPEG] TwelveMonkeys 완료 | {}x{} {}bit {}ch {} | TurboJPEG: {}ms / TwelveMonkeys: {}ms | {}",
                width, height, bitAllocated, spp, pi, turboMs, twMs, dcmf.getName());
        }
        return result;
    }
    
    /**
     * HTJ2K 파일 전용 로더 (OpenJPH JNI 디코더 사용)
     * 
     * - HTJ2K Transfer Syntax 파일의 PixelData를 OpenJPH JNI 디코더로 직접 처리
     * - 프레임 단위 디코딩 (fragment 하나를 하나의 코드스트림으로 처리)
     * - 그레이스케일(8/16-bit) 및 RGB Color 지원
     */
    private static List<BufferedImage> loadHTJ2KImgs(File dcmf, Attributes attrMeta) {
        // Never returns null: an unavailable library, an unreadable file or failed frames all
        // yield an empty or partial list.
        List<BufferedImage> listBiResult = new ArrayList<>();
        
        // OpenJPH 디코더 로딩 상태 확인
        OpenJphWrapper jph = OpenJphWrapper.getInstance();
        // If the native library failed to load, no frame is attempted; the load error message is
        // logged if present.
        if (!jph.isAvailable()) {
            log.error("[DICOM] OpenJPH 네이티브 라이브러리를 사용할 수 없습니다: {}", 
                jph.getLoadError() != null ? jph.getLoadError().getMessage() : "unknown");
            return listBiResult;
        }
        
        log.debug("[DICOM] HTJ2K 디코더 버전: {}", jph.getVersion());
        
        int width = attrMeta.getInt(Tag.Columns, 0);
        int height = attrMeta.getInt(Tag.Rows, 0);
        int bitsAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
        // BitsStored defaults to BitsAllocated and later drives MONOCHROME1 inversion and the
        // 16-bit left shift.
        int bitsStored = attrMeta.getInt(Tag.BitsStored, bitsAllocated);
        int samplesPerPixel = attrMeta.getInt(Tag.SamplesPerPixel, 1);
        // NumberOfFrames is only logged here; the number of frames returned comes from the
        // fragments actually decoded.
        int numberOfFrames = attrMeta.getInt(Tag.NumberOfFrames, 1);
        // A missing PhotometricInterpretation is treated as MONOCHROME2, so no inversion is
        // applied.
        String photometricInterpretation = attrMeta.getString(Tag.PhotometricInterpretation, "MONOCHROME2");
        
        log.debug("[DICOM] HTJ2K 이미지 정보 - {}x{} {}프레임 {}bit(stored:{}) {}ch {}", 
            width, height, numberOfFrames, bitsAllocated, bitsStored, samplesPerPixel, photometricInterpretation);
        
        // DicomInputStream으로 PixelData 직접 읽기
        try (DicomInputStream dis = new DicomInputStream(dcmf)) {
            // This second read loads the full dataset, including the encapsulated fragments, into
            // memory.
            Attributes attrs = dis.readDataset();
            Object pixelDataObj = attrs.getValue(Tag.PixelData);
            
            // In the encapsulated case, each data fragment is passed to the decoder on its own as
            // one complete codestream.
            if (pixelDataObj instanceof Fragments) {
                Fragments fragments = (Fragments) pixelDataObj;
                log.debug("[DICOM] HTJ2K Encapsulated PixelData - Fragment 수: {}", fragments.size());
                
                // 각 프레임을 개별 HTJ2K 코드스트림으로 디코딩
                // fragment[0]은 Basic Offset Table이므로 건너뜀
                for (int i = 1; i < fragments.size(); i++) {
                    Object fragment = fragments.get(i);
                    // Fragments that are not byte arrays are skipped without a log entry, and the
                    // loop moves on.
                    if (fragment instanceof byte[]) {
                        byte[] htj2kData = (byte[]) fragment;
                        
                        try {
                            BufferedImage bi = decodeHTJ2KFrame(jph, htj2kData, width, height, 
                                bitsAllocated, bitsStored, samplesPerPixel, photometricInterpretation);
                            // A null result with the thread's interrupt flag set means the
                            // semaphore wait was cancelled. A null without the flag, such as empty
                            // output or an unsupported SamplesPerPixel, only skips that frame.
                            if (bi != null) {
                                listBiResult.add(bi);
                                log.debug("[DICOM] HTJ2K 프레임 {} 디코딩 성공 - {}x{}", i-1, bi.getWidth(), bi.getHeight());
                            } else if (Thread.currentThread().isInterrupted()) {
                                // 취소된 경우 남은 프레임 디코드 없이 loop 탈출
                                log.debug("[DICOM] HTJ2K 디코드 취소 감지 — 남은 프레임 스킵(프레임 {}에서 중단)", i - 1);
                                // Leaving the loop keeps the frames already decoded; the interrupt
                                // flag stays set for the caller.
                                break;
                            }
                        } catch (Exception e) {
                            // A per-frame exception is logged and the loop continues, so the
                            // result can have fewer frames than the fragment count.
                            log.warn("[DICOM] HTJ2K 프레임 {} 디코딩 실패: {}", i-1, e.getMessage());
                        }
                    }
                }
            } else if (pixelDataObj instanceof byte[]) {
                // Native PixelData (전체가 하나의 HTJ2K 코드스트림)
                byte[] rawPixelData = (byte[]) pixelDataObj;
                // Native (unencapsulated) pixel data is treated as a single HTJ2K codestream and
                // yields at most one image.
                log.debug("[DICOM] HTJ2K Native PixelData - 크기: {} bytes", rawPixelData.length);
                
                try {
                    BufferedImage bi = decodeHTJ2KFrame(jph, rawPixelData, width, height, 
                        bitsAllocated, bitsStored, samplesPerPixel, photometricInterpretation);
                    if (bi != null) {
                        listBiResult.add(bi);
                    }
                } catch (Exception e) {
                    log.error("[DICOM] HTJ2K 단일 프레임 디코딩 실패: {}", e.getMessage(), e);
                }
            } else {
                // Any other value, including a missing Pixel Data element, logs an error and
                // returns the empty list.
                log.error("[DICOM] HTJ2K 지원하지 않는 PixelData 형식: {}", 
                    pixelDataObj != null ? pixelDataObj.getClass().getName() : "null");
            }
            
        } catch (IOException e) {
            // Read failures are logged, and whatever frames were decoded before the failure are
            // still returned.
            log.error("[DICOM] HTJ2K DICOM 파일 읽기 실패: {}", e.getMessage(), e);
        }
        
        log.debug("[DICOM] HTJ2K 디코딩 완료: 총 {} 프레임", listBiResult.size());
        return listBiResult;
    }
    
    /**
     * JPEG Lossless(.57/.70) 파일을 TurboJPEG로 fragment 단위로 직접 디코딩합니다.
     *
     * 디코더를 사용할 수 없거나, PixelData가 encapsulated가 아니거나, 어느 프레임이든
     * 디코딩에 실패하거나, 파일 읽기 중 예외가 발생하면 null을 반환하며
     * 호출부는 TwelveMonkeys(DicomImageReader)로 fallback 합니다.
     */
    private static List<BufferedImage> loadJpegLosslessViaTurboJPEG(File dcmf, Attributes attrMeta) {
        // All or nothing: any missing decoder, non-encapsulated data, undecodable frame, non-byte
        // fragment or exception returns null. The caller then re-decodes the whole file, so a
        // partial list never comes back from here.
        TurboJpegDecoder decoder = TurboJpegDecoder.getInstance();
        if (!decoder.isAvailable()) {
            log.debug("[DICOM] TurboJPEG 라이브러리를 사용할 수 없습니다: {}",
                decoder.getLoadError() != null ? decoder.getLoadError().getMessage() : "unknown");
            return null; // TwelveMonkeys 위임
        }

        // These header values are passed unchanged to decodeLossless for every fragment.
        int width = attrMeta.getInt(Tag.Columns, 0);
        int height = attrMeta.getInt(Tag.Rows, 0);
        int bitsAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
        int bitsStored = attrMeta.getInt(Tag.BitsStored, bitsAllocated);
        int samplesPerPixel = attrMeta.getInt(Tag.SamplesPerPixel, 1);
        int numberOfFrames = attrMeta.getInt(Tag.NumberOfFrames, 1);
        String photometricInterpretation = attrMeta.getString(Tag.PhotometricInterpretation, "MONOCHROME2");

        log.debug("[DICOM][JPEG] TurboJPEG 가속 시도 - {}x{} {}프레임 {}bit(stored:{}) {}ch {}, 파일: {}",
            width, height, numberOfFrames, bitsAllocated, bitsStored, samplesPerPixel,
            photometricInterpretation, dcmf.getName());

        List<BufferedImage> listBiResult = new ArrayList<>();

        try (DicomInputStream dis = new DicomInputStream(dcmf)) {
            Attributes attrs = dis.readDataset();
            Object pixelDataObj = attrs.getValue(Tag.PixelData);

            // Native pixel data falls back immediately, since this path decodes only per-fragment
            // JPEG streams.
            if (!(pixelDataObj instanceof Fragments)) {
                log.debug("[DICOM][JPEG] Encapsulated PixelData가 아님 — TwelveMonkeys fallback");
                return null;
            }

            Fragments fragments = (Fragments) pixelDataObj;
            log.debug("[DICOM][JPEG] Encapsulated PixelData - Fragment 수: {}", fragments.size());

            // fragment[0]=BOT(Basic Offset Table), fragment[1..N]이 프레임 데이터
            // - (N-1) == numberOfFrames → 프레임당 1 fragment (정상 케이스)
            // - (N-1) != numberOfFrames → 경고 로그만 남기고 디코딩 시도
            int dataFragmentCount = fragments.size() - 1;
            // A mismatch only warns; if a frame spread over several fragments fails to decode, the
            // null return below triggers the fallback.
            if (dataFragmentCount != numberOfFrames) {
                log.warn("[DICOM][JPEG] fragment 수({})와 frame 수({}) 불일치 — multi-fragment 패킹 가능성. 디코딩 실패 시 TwelveMonkeys fallback 적용됨",
                    dataFragmentCount, numberOfFrames);
            }

            // fragment[0]은 Basic Offset Table이므로 건너뜀
            for (int i = 1; i < fragments.size(); i++) {
                Object fragment = fragments.get(i);
                if (fragment instanceof byte[]) {
                    byte[] jpegData = (byte[]) fragment;

                    long frameStart = System.currentTimeMillis();
                    // Each data fragment is decoded on its own; unlike HTJ2K, this call is not
                    // limited by the decode semaphore.
                    BufferedImage bi = decoder.decodeLossless(jpegData, width, height,
                        bitsAllocated, bitsStored, samplesPerPixel, photometricInterpretation);
                    long frameMs = System.currentTimeMillis() - frameStart;

                    if (bi != null) {
                        listBiResult.add(bi);
                        log.debug("[DICOM][JPEG] 프레임 {}/{} | {}ms | {}x{} {}bit {}ch {}",
                            i - 1, numberOfFrames, frameMs,
                            width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);
                    } else {
                        // 프레임 디코딩 실패 시 TwelveMonkeys fallback
                        log.warn("[DICOM][JPEG] 프레임 {}/{} 실패({}ms) → fallback | {}x{} {}bit {}ch {}",
                            i - 1, numberOfFrames, frameMs,
                            width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);
                        // Frames decoded so far are discarded, so the fallback starts from a clean
                        // state.
                        return null;
                    }
                } else {
                    log.warn("[DICOM][JPEG] fragment {}가 byte[]가 아님 ({}) — TwelveMonkeys fallback",
                        i - 1, fragment != null ? fragment.getClass().getSimpleName() : "null");
                    return null;
                }
            }

        } catch (IOException e) {
            // IOExceptions and all other exceptions lead to the same null result; only the log
            // wording differs.
            log.warn("[DICOM][JPEG] DICOM 파일 읽기 실패: {} — TwelveMonkeys fallback", e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("[DICOM][JPEG] 예상치 못한 오류 — TwelveMonkeys fallback: {}", e.getMessage(), e);
            return null;
        }

        // Can be empty when Pixel Data holds only the offset-table fragment; loadImgs(File) treats
        // that as failure.
        return listBiResult;
    }

    /**
     * HTJ2K 프레임 단일 디코딩 (OpenJPH 디코더 사용). Mono16(uint16) 처리 지원.
     */
    private static BufferedImage decodeHTJ2KFrame(OpenJphWrapper jph, byte[] htj2kData,
            int width, int height, int bitsAllocated, int bitsStored, int samplesPerPixel,
            String photometricInterpretation) {
        // 동시 디코드 수를 세마포어로 제한 (permits = MAX_CONCURRENT_DECODE)
        boolean permitAcquired = false;
        // Stays 0 only if the decode call throws, in which case the exception propagates before
        // the timing is recorded.
        long decodeNanos = 0L;
        byte[] decodedData;
        try {
            // Blocks until a permit is free; the wait can be interrupted, which is how a cancelled
            // load stops queued frames.
            DECODE_SEMAPHORE.acquire();
            // The flag is set only after acquire returns, so the finally block releases a permit
            // only when one was actually taken.
            permitAcquired = true;
            long t0 = System.nanoTime();
            decodedData = jph.decode(htj2kData, 0);
            // Only the native decode is timed; waiting for a permit is left out of the parallelism
            // figure.
            decodeNanos = System.nanoTime() - t0;
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets the frame loop in loadHTJ2KImgs see the
            // cancellation and stop.
            Thread.currentThread().interrupt();
            log.warn("[DICOM] HTJ2K 디코드 대기 중 인터럽트(취소 추정) — 프레임 스킵");
            return null;
        } finally {
            // The permit is released even when the native decode throws, so a failing frame cannot
            // exhaust the semaphore.
            if (permitAcquired) DECODE_SEMAPHORE.release();
        }
        // Recorded before the output is checked, so frames that decode to empty still count toward
        // the summary windows.
        recordDecodeTiming(decodeNanos);

        // Empty output ends this frame with null; the caller then skips it unless the thread is
        // interrupted.
        if (decodedData == null || decodedData.length == 0) {
            log.error("[DICOM] HTJ2K OpenJPH 디코딩 결과가 비어있습니다");
            return null;
        }
        
        // 디코딩된 이미지 크기 확인
        int[] imageSize = jph.getImageSize(htj2kData);
        int actualWidth = imageSize[0];
        int actualHeight = imageSize[1];
        
        // 크기가 다르면 로그 출력 (하지만 디코딩된 크기 사용)
        if (actualWidth != width || actualHeight != height) {
            log.warn("[DICOM] HTJ2K 이미지 크기 불일치 — DICOM: {}x{}, HTJ2K: {}x{}", 
                width, height, actualWidth, actualHeight);
            // 실제 디코딩된 크기 사용
            width = actualWidth;
            height = actualHeight;
        }
        
        log.debug("[DICOM] HTJ2K 프레임 디코딩 완료 - {} bytes, {}x{}, {}bit, {}ch",
            decodedData.length, width, height, bitsAllocated, samplesPerPixel);
        
        // BufferedImage 생성
        BufferedImage bi;
        
        // Only 1 or 3 samples per pixel are handled; any other count returns null, and the frame
        // is skipped.
        if (samplesPerPixel == 1) {
            // Grayscale
            if (bitsAllocated <= 8) {
                // Up to 8 bits allocated uses one byte per pixel.
                bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                DataBufferByte dataBuffer = (DataBufferByte) bi.getRaster().getDataBuffer();
                byte[] pixelData = dataBuffer.getData();
                
                // 데이터 길이 검증
                int totalPixels = width * height;
                // Copies no more than the image holds. If the output is short, the remaining
                // pixels keep the zero values of the new image, and extra bytes are ignored.
                int copyLength = Math.min(totalPixels, decodedData.length);
                if (copyLength < totalPixels) {
                    log.warn("[DICOM] HTJ2K 8-bit 데이터 길이 불일치 — 예상: {} px, 실제: {} bytes",
                        totalPixels, decodedData.length);
                }
                
                System.arraycopy(decodedData, 0, pixelData, 0, copyLength);
            } else {
                // 16-bit Grayscale (TYPE_USHORT_GRAY)
                bi = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                DataBufferUShort dataBuffer = (DataBufferUShort) bi.getRaster().getDataBuffer();
                short[] pixelData = dataBuffer.getData();

                // 데이터 길이 검증 (각 픽셀이 2바이트)
                int totalPixels = width * height;
                // Worked example: 512x512 gives 262144 pixels and 524288 expected bytes; shorter
                // output fills only decodedData.length / 2 pixels.
                int expectedBytes = totalPixels * 2;
                int safePixelCount = Math.min(totalPixels, decodedData.length / 2);
                if (safePixelCount < totalPixels) {
                    log.warn("[DICOM] HTJ2K 16-bit 데이터 길이 불일치 — 예상: {} bytes, 실제: {} bytes",
                        expectedBytes, decodedData.length);
                }

                // little-endian으로 short 배열로 변환
                for (int i = 0; i < safePixelCount; i++) {
                    int srcIdx = i * 2;
                    // Decoder output is read little-endian: bytes 0x34 then 0x12 become 0x1234.
                    pixelData[i] = (short) (
                        (decodedData[srcIdx] & 0xFF) |
                        ((decodedData[srcIdx + 1] & 0xFF) << 8)
                    );
                }
            }
            // Runs for both grayscale widths. The left shift only affects TYPE_USHORT_GRAY, so
            // 8-bit frames only get MONOCHROME1 inversion.
            applyMono16PostProcess(bi, bitsStored, photometricInterpretation);
        } else if (samplesPerPixel == 3) {
            // RGB Color - OpenJPH는 RGB 순서로 출력
            bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            DataBufferByte dataBuffer = (DataBufferByte) bi.getRaster().getDataBuffer();
            byte[] pixelData = dataBuffer.getData();
            
            // 데이터 길이 검증
            int totalPixels = width * height;
            int expectedBytes = totalPixels * 3;
            // Integer division drops a trailing partial pixel; pixels beyond the available data
            // stay black.
            int safePixelCount = Math.min(totalPixels, decodedData.length / 3);
            if (safePixelCount < totalPixels) {
                log.warn("[DICOM] HTJ2K RGB 데이터 길이 불일치 — 예상: {} bytes, 실제: {} bytes",
                    expectedBytes, decodedData.length);
            }
            
            // OpenJPH는 RGB 순서로 출력하지만 BufferedImage는 BGR 사용
            // RGB -> BGR 변환
            for (int i = 0; i < safePixelCount; i++) {
                int srcIdx = i * 3;
                int dstIdx = i * 3;
                // Worked example: decoded R=10, G=20, B=30 is stored as 30, 20, 10, which the
                // image reads back as R=10, G=20, B=30.
                pixelData[dstIdx] = decodedData[srcIdx + 2];     // B <- B
                pixelData[dstIdx + 1] = decodedData[srcIdx + 1]; // G <- G
                pixelData[dstIdx + 2] = decodedData[srcIdx];     // R <- R
            }
        } else {
            log.error("[DICOM] HTJ2K 지원하지 않는 SamplesPerPixel: {}", samplesPerPixel);
            return null;
        }
        
        return bi;
    }

    /**
     * Mono 후처리 — MONOCHROME1 반전 + TYPE_USHORT_GRAY의 bitsStored 정규화(좌측시프트).
     * HTJ2K 그레이스케일 디코딩과 buildMono16FromRaster()가 공유.
     */
    private static void applyMono16PostProcess(BufferedImage bi, int bitsStored,
                                                String photometricInterpretation) {
        // Inversion runs first, on values still in the bitsStored range. Example with 12 bits: 100
        // becomes 4095 − 100 = 3995, and the shift by 4 then gives 63920.
        if ("MONOCHROME1".equals(photometricInterpretation)) {
            invertGrayscale(bi, bitsStored);
        }
        // The shift is skipped for 8-bit images and for bitsStored of 0 or 16 and above, so full
        // 16-bit data is left as it is.
        if (bi.getType() == BufferedImage.TYPE_USHORT_GRAY
                && bitsStored > 0 && bitsStored < 16) {
            int shift = 16 - bitsStored;
            DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
            // The image type check above implies a ushort buffer; this instanceof guard only
            // protects the cast.
            if (dataBuffer instanceof DataBufferUShort) {
                DataBufferUShort uShortBuf = (DataBufferUShort) dataBuffer;
                short[] data = uShortBuf.getData();
                for (int j = 0; j < data.length; j++) {
                    // Masking with 0xFFFF treats the stored short as unsigned before shifting, and
                    // bits pushed above 16 are dropped by the cast.
                    data[j] = (short) ((data[j] & 0xFFFF) << shift);
                }
                log.debug("[DICOM] {}bit → 16bit 정규화 완료 (left-shift {}): {}x{}",
                    bitsStored, shift, bi.getWidth(), bi.getHeight());
            }
        }
    }

    /**
     * Mono16 전용 Raster → BufferedImage(TYPE_USHORT_GRAY) 변환. photometric/정규화 적용.
     *
     * raster가 단일 밴드의 연속 uint16 버퍼(오프셋/translate 없음, 크기 w*h)이면 통째로 복사하고,
     * 그 외에는 픽셀 단위로 샘플을 읽어 채운다.
     */
    private static BufferedImage buildMono16FromRaster(Raster raster, int bitsStored,
                                                        String photometricInterpretation) {
        // The output always matches the raster's size and is a new image, so the reader's raster
        // is never modified.
        int w = raster.getWidth();
        int h = raster.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
        short[] out = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
        DataBuffer srcBuf = raster.getDataBuffer();
        // The bulk copy is used only when the source is one bank, at offset 0, exactly w*h long,
        // single-band and untranslated. Then array index i is pixel (i % w, i / w), for example a
        // 512x512 raster backed by exactly 262144 shorts.
        if (srcBuf instanceof DataBufferUShort) {
            DataBufferUShort us = (DataBufferUShort) srcBuf;
            if (us.getNumBanks() == 1 && us.getOffset() == 0
                    && us.getData().length == w * h
                    && raster.getNumBands() == 1
                    && raster.getSampleModelTranslateX() == 0
                    && raster.getSampleModelTranslateY() == 0) {
                // The buffer data is copied, so the post-processing below cannot change the
                // reader's raster.
                System.arraycopy(us.getData(), 0, out, 0, w * h);
                applyMono16PostProcess(bi, bitsStored, photometricInterpretation);
                return bi;
            }
        }
        // Slow path for any other layout: samples of band 0 are read row by row, and each value is
        // cast to short, keeping its low 16 bits.
        int idx = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[idx++] = (short) raster.getSample(x, y, 0);
            }
        }
        // Both paths apply the same inversion and normalisation, so the output does not depend on
        // which path was taken.
        applyMono16PostProcess(bi, bitsStored, photometricInterpretation);
        return bi;
    }

    /**
     * 16-bit MONOCHROME 판별 — readRaster() 경로 사용 여부 게이트.
     * 해당하면 outBitsStored[0], outPhotometric[0]에 BitsStored와 PhotometricInterpretation을 채운다.
     *
     * @param fallbackBits  BitsAllocated 태그가 없을 때 사용할 값
     */
    private static boolean isMono16(DicomImageReader reader, int[] outBitsStored,
                                     String[] outPhotometric, int fallbackBits) {
        // Any exception while reading metadata counts as "not mono16", so the frame is read
        // through read() instead.
        try {
            // Readers that cannot read rasters are kept on the read() path.
            if (!reader.canReadRaster()) return false;
            DicomMetaData meta = reader.getStreamMetadata();
            Attributes attrs = (meta != null) ? meta.getAttributes() : null;
            // Missing stream metadata also falls back to read().
            if (attrs == null) return false;
            // fallbackBits is the BitsAllocated passed in by the caller and is used only when the
            // tag is absent from the stream metadata.
            int ba = attrs.getInt(Tag.BitsAllocated, fallbackBits);
            int spp = attrs.getInt(Tag.SamplesPerPixel, 1);
            int pixelRep = attrs.getInt(Tag.PixelRepresentation, 0);
            String pmi = attrs.getString(Tag.PhotometricInterpretation, "");
            // A Modality LUT Sequence disqualifies raw reading, since the LUT would map the stored
            // values.
            boolean hasModalityLut = attrs.contains(Tag.ModalityLUTSequence);
            boolean mono16 = mono16RawEligible(ba, spp, pixelRep, pmi, hasModalityLut);
            if (mono16) {
                // The output arrays are written only on a true result; otherwise they keep the
                // caller's initial values.
                outBitsStored[0] = attrs.getInt(Tag.BitsStored, ba);
                outPhotometric[0] = pmi;
            }
            return mono16;
        } catch (Exception e) {
            log.debug("[DICOM] 16-bit MONOCHROME 판별 실패 → read() 경로 사용: {}", e.getMessage());
            return false;
        }
    }

    /**
     * raw uint16 그대로 사용할 수 있는지 판별하는 순수 함수.
     * 1-sample, BitsAllocated > 8, unsigned(PixelRepresentation == 0),
     * Modality LUT Sequence 없음, MONOCHROME 계열일 때만 true.
     */
    static boolean mono16RawEligible(int bitsAllocated, int samplesPerPixel,
                                      int pixelRepresentation, String photometricInterpretation,
                                      boolean hasModalityLutSequence) {
        // Examples: BitsAllocated 16, 1 sample, unsigned, MONOCHROME2, no LUT gives true.
        // PixelRepresentation 1 (signed), 8 bits allocated, 3 samples, or PALETTE COLOR each give
        // false.
        return samplesPerPixel == 1
            && bitsAllocated > 8
            && pixelRepresentation == 0
            && !hasModalityLutSequence
            && photometricInterpretation != null
            && photometricInterpretation.startsWith("MONOCHROME");
    }

    /**
     * 그레이스케일 반전 처리
     */
    private static void invertGrayscale(BufferedImage bi, int bitsStored) {
        // Only the first width*height elements are inverted, which covers every sample of the
        // single-band images built in this class.
        int totalPixels = bi.getWidth() * bi.getHeight();
        DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
        
        if (dataBuffer instanceof DataBufferByte) {
            // The maximum comes from bitsStored and is clamped to the buffer's range. For example,
            // bitsStored 8 gives 255, and bitsStored 12 in a byte buffer is also clamped to 255.
            int maxValue = (1 << bitsStored) - 1;
            int clampedMax = Math.min(maxValue, 0xFF);
            DataBufferByte byteBuffer = (DataBufferByte) dataBuffer;
            byte[] data = byteBuffer.getData();
            for (int i = 0; i < totalPixels; i++) {
                data[i] = (byte) (clampedMax - (data[i] & 0xFF));
            }
        } else if (dataBuffer instanceof DataBufferUShort) {
            // For ushort data, bitsStored 12 gives a maximum of 4095, so 0 becomes 4095 and 4095
            // becomes 0; bitsStored 16 gives 65535.
            int maxValue = (1 << bitsStored) - 1;
            int clampedMax = Math.min(maxValue, 0xFFFF);
            DataBufferUShort ushortBuffer = (DataBufferUShort) dataBuffer;
            // Buffers of any other type are left unchanged.
            short[] data = ushortBuffer.getData();
            for (int i = 0; i < totalPixels; i++) {
                data[i] = (short) (clampedMax - (data[i] & 0xFFFF));
            }
        }
    }
    
    /**
     * SEG (Segmentation Storage) 파일 로더
     * 
     * 프레임마다 TYPE_BYTE_GRAY 이미지를 생성합니다.
     *
     * BINARY = 1 bit per sample (bit-mapped)
     * FRACTIONAL = 8 bits per sample
     */
    public static List<BufferedImage> loadSegImgs(File dcmf) {
        // Reached directly, and also from both routing overloads when the SOP Class matches
        // SEG_SOP_CLASS_UID.
        if (dcmf == null) {
            log.debug("[DICOM] loadSegImgs: dcmf가 null입니다");
            return null;
        }
        
        if (!dcmf.exists()) {
            log.debug("[DICOM] loadSegImgs: 파일이 존재하지 않음: {}", dcmf.getAbsolutePath());
            return null;
        }
        
        // Returned even when Pixel Data is missing or the file cannot be read, so only a null or
        // missing file gives null.
        List<BufferedImage> listBiResult = new ArrayList<>();
        
        // DICOM 태그에서 SEG 정보 읽기
        try {
            // The nested try closes the stream first, and the outer catch then handles read
            // failures.
            try (DicomInputStream dis = new DicomInputStream(dcmf)) {
                Attributes attrs = dis.readDataset();
                
                // SEG 관련 태그 읽기
                int rows = attrs.getInt(Tag.Rows, 0);
                int columns = attrs.getInt(Tag.Columns, 0);
                int numberOfFrames = attrs.getInt(Tag.NumberOfFrames, 1);
                // A missing BitsAllocated defaults to 1, so such a file is treated as bit-packed.
                int bitsAllocated = attrs.getInt(Tag.BitsAllocated, 1);
                
                // SegmentationType 태그 읽기 (0062,0001)
                // BINARY: 1비트 per 샘플 (bit-mapped)
                // FRACTIONAL: 8비트 per 샘플
                final int SegmentationType = 0x00620001;
                // A missing Segmentation Type defaults to BINARY.
                String segmentationType = attrs.getString(SegmentationType, "BINARY");
                
                log.debug("[DICOM] SEG 정보 - Type: {}, {}x{}, {}프레임, BitsAllocated: {}", 
                    segmentationType, columns, rows, numberOfFrames, bitsAllocated);
                
                // getBytes returns the Pixel Data value as one byte array; a null value means
                // there is nothing to unpack.
                byte[] pixelData = attrs.getBytes(Tag.PixelData);
                if (pixelData == null) {
                    log.error("[DICOM] SEG PixelData가 없습니다");
                    return listBiResult;
                }
                
                log.debug("[DICOM] SEG PixelData 크기: {} bytes", pixelData.length);
                
                // Either signal selects bit unpacking. FRACTIONAL data with 8 bits allocated uses
                // the byte path.
                boolean isBinary = "BINARY".equals(segmentationType) || bitsAllocated == 1;
                // The loop runs NumberOfFrames times, not by data length. Frames that run past the
                // end of Pixel Data come out partly or fully black.
                for (int frameIdx = 0; frameIdx < numberOfFrames; frameIdx++) {
                    try {
                        BufferedImage bi = extractSegFrame(pixelData, frameIdx, rows, columns, isBinary);
                        if (bi != null) {
                            listBiResult.add(bi);
                        } else {
                            log.warn("[DICOM] SEG 프레임 {} 추출 실패", frameIdx);
                        }
                    } catch (Exception e) {
                        // A failing frame is logged and skipped, so later frames can still be
                        // extracted.
                        log.warn("[DICOM] SEG 프레임 {} 추출 중 예외: {}", frameIdx, e.getMessage());
                    }
                }
                
                log.debug("[DICOM] SEG 디코딩 완료: {} 프레임 중 {} 성공", numberOfFrames, listBiResult.size());
            }
        } catch (IOException e) {
            // Read failures return the list as it stands, which is empty since frames are only
            // added after a successful read.
            log.error("[DICOM] SEG 파일 읽기 실패: {}", e.getMessage(), e);
        }
        
        return listBiResult;
    }
    
    /**
     * SEG PixelData에서 특정 프레임의 이미지를 추출
     * 
     * - BINARY: 프레임당 rows * columns 비트, 프레임 사이 패딩 없음, 비트는 LSB부터 사용, 1 → 255
     * - FRACTIONAL: 프레임당 rows * columns 바이트, 값 그대로 사용
     */
    private static BufferedImage extractSegFrame(
            byte[] pixelData, int frameIdx, int rows, int columns, boolean isBinary) {
        
        // Computed as int. In the binary branch it is widened to long before being multiplied by
        // the frame index.
        int pixelsPerFrame = rows * columns;
        
        // BufferedImage 생성 (grayscale)
        BufferedImage bi = new BufferedImage(
            columns, rows, BufferedImage.TYPE_BYTE_GRAY);
        
        WritableRaster raster = bi.getRaster();
        
        if (isBinary) {
            // BINARY 타입: 1비트 per 샘플
            // 프레임 비트 오프셋: frameIdx * pixelsPerFrame (프레임 사이 패딩 없음)
            // Frames are packed bit after bit. For 5x5 = 25 pixels frame 2 starts at bit 50, which
            // is bit 2 of byte 6.
            long frameOffset = (long) frameIdx * pixelsPerFrame;
            
            for (int i = 0; i < pixelsPerFrame; i++) {
                int byteIdx = (int) ((frameOffset + i) / 8);
                // Bits are read least significant first, so bit n of the data is bit n % 8 of
                // byte n / 8.
                int bitIdx = (int) ((frameOffset + i) % 8);
                
                // Bits past the end of the data are skipped, which leaves those pixels at 0.
                if (byteIdx < pixelData.length) {
                    // 현재 바이트의 특정 비트만 확인
                    int bitValue = (pixelData[byteIdx] >> (bitIdx)) & 0x01;
                    
                    // 바이너리 값을 그레이스케일 값으로 변환 (0 또는 255)
                    // 0 = 배경 (검정), 1 = 세그먼테이션 (흰색)
                    int pixelValue = (bitValue == 1) ? 255 : 0;
                    
                    // x, y 좌표 계산 (행 단위 우선)
                    int x = i % columns;
                    // Row-major order: with 5 columns, pixel 7 is at x = 2, y = 1.
                    int y = i / columns;
                    
                    // Writes band 0 of the gray raster, so every binary pixel ends up as 0 or 255.
                    raster.setSample(x, y, 0, pixelValue);
                }
            }
        } else {
            // FRACTIONAL 타입: 8비트 per 샘플
            // 1바이트 = 1 픽셀
            int frameOffset = frameIdx * pixelsPerFrame;
            
            // Byte offsets are frameIdx * rows * columns, with no padding between frames; frame 2
            // of a 4x4 series starts at byte 32.
            for (int i = 0; i < pixelsPerFrame; i++) {
                int srcIdx = frameOffset + i;
                
                // Source bytes past the end are skipped, and those pixels stay 0.
                if (srcIdx < pixelData.length) {
                    // 바이트를 부호 없는 값으로 변환 (0-255 범위)
                    int pixelValue = pixelData[srcIdx] & 0xFF;
                    
                    // 픽셀 위치를 2D 좌표로 변환
                    int x = i % columns;
                    int y = i / columns;
                    
                    // Values 0–255 are stored unchanged, so fractional probabilities keep their
                    // byte scale.
                    raster.setSample(x, y, 0, pixelValue);
                }
            }
        }
        
        // Always returns an image; missing data only shows as black pixels.
        return bi;
    }

    /**
     * DicomImageReader로 DICOM 파일의 모든 프레임을 로드하는 메소드
     *
     * 개별 프레임 로드에 실패하면 해당 프레임만 건너뛰고 계속 진행한다.
     */
    public static List<BufferedImage> loadImgs(File dcmf, int bitAllocated, int width, int height) {
        // SPI 설정 확인 (ThreadLocal 기반)
        ensureSpiConfigured();
        
        // Null for a missing file; every decode failure below returns a list instead.
        if (dcmf == null || !dcmf.exists()) {
            return null;
        }
        
        // Frames that fail or read as null are left out, so list positions can differ from frame
        // numbers.
        List<BufferedImage> listBiResult = new ArrayList<BufferedImage>();
        
        try {
            // A new reader is created for each call and closed in the outer finally, so no reader
            // state is shared between threads.
            DicomImageReader reader = new DicomImageReader(null);
            DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();
            
            try {
                // The stream is opened directly on the file and closed in the inner finally before
                // the reader is closed.
                ImageInputStream iis = new FileImageInputStream(dcmf);
                
                try {
                    reader.setInput(iis);
                    // Pre-filled with the caller's bitAllocated; isMono16 overwrites it with the
                    // file's BitsStored when it returns true.
                    int[] mono16BitsStored = new int[] { bitAllocated };
                    String[] mono16Photometric = new String[] { null };
                    // Decided once per file from the stream metadata and used for every frame.
                    boolean mono16 = isMono16(reader, mono16BitsStored, mono16Photometric, bitAllocated);
                    
                    // 전체 프레임 수 확인
                    int iImgCount = reader.getNumImages(true);
                    
                    // Each frame is attempted independently; one bad frame does not stop the rest.
                    for (int i = 0; i < iImgCount; i++) {
                        BufferedImage bi = null;
                        try {
                            long frameStart = System.currentTimeMillis();
                            if (mono16) {
                                // 16-bit MONOCHROME: raster를 직접 읽어 ushort 값 보존
                                Raster raster = reader.readRaster(i, param);
                                // A null raster gives a null image, which the check below skips.
                                bi = (raster != null)
                                    ? buildMono16FromRaster(raster, mono16BitsStored[0], mono16Photometric[0])
                                    : null;
                            } else {
                                // Frames that do not qualify as mono16 go through the reader's
                                // normal read, with its own conversion and color handling.
                                bi = reader.read(i, param);
                            }
                            long frameMs = System.currentTimeMillis() - frameStart;
                            
                            // null이면 즉시 continue
                            if (bi == null) {
                                // Skips the add below because bi is null; this frame is missing
                                // from the result.
                                continue;
                            }
                            
                            // 로그 최적화: 대용량 시에만 샘플링
                            // 6장 이상: 첫장, 마지막장, 1초 초과 느린장만 로깅
                            // 5장 이하: 모든 프레임 로깅
                            if (iImgCount > 5 && i != 0 && i != iImgCount - 1) {
                                // 중간 프레임: 1초 초과 느린 프레임만 로깅
                                if (frameMs > 1000) {
                                    // With more than 5 frames, only the first and last frames are
                                    // always logged. For 10 frames, frames 1–8 appear only if one
                                    // takes more than 1000 ms.
                                    log.debug("[DICOM] 프레임 {}/{} | {}ms (느림) | {}x{} {}bit",
                                        i, iImgCount, frameMs, width, height, bitAllocated);
                                }
                            } else {
                                // 첫장, 마지막장, 또는 5장 이하: 모든 프레임 로깅
                                log.debug("[DICOM] 프레임 {}/{} | {}ms | {}x{} {}bit {}",
                                    i, iImgCount, frameMs, width, height, bitAllocated,
                                    mono16 ? "16bit(readRaster)" : "read");
                            }
                            
                            // TYPE_CUSTOM 이미지는 TYPE_3BYTE_BGR로 변환. Mono16 프레임은 ushort 보존.
                            if (!mono16 && bi.getType() == BufferedImage.TYPE_CUSTOM) {
                                // TYPE_CUSTOM images from read() are redrawn into a standard BGR
                                // image through Graphics; mono16 frames skip this so their 16-bit
                                // values are kept.
                                BufferedImage bi2 = new BufferedImage(
                                    bi.getWidth(), bi.getHeight(), 
                                    BufferedImage.TYPE_3BYTE_BGR
                                );
                                Graphics g = bi2.getGraphics();
                                g.drawImage(bi, 0, 0, null);
                                // Releases the graphics context right after the single draw.
                                g.dispose();
                                bi = bi2;
                            }
                        } catch (Exception e) {
                            // 프레임 로드 실패해도 계속 진행
                            log.warn("[DICOM] 프레임 {} 로드 실패: {}", i, e.getMessage());
                        }
                        
                        // 로드된 프레임만 리스트에 추가
                        if (bi != null) {
                            // Palette images are expanded to sRGB here. Images that were redrawn
                            // to BGR, or that were never palette-based, pass through as the same
                            // object.
                            listBiResult.add(convertPaletteToRGB(bi));
                        }
                    }
                } finally {
                    // Closing the stream in finally covers the early return-free loop and
                    // exceptions thrown by getNumImages.
                    iis.close();
                }
            } finally {
                // The reader is closed even when setInput or getNumImages throws.
                reader.close();
            }
        } catch (Exception e) {
            // DicomImageReader의 getNumImages, read 등에서 예외 발생 시
            log.error("[DICOM] DicomImageReader 전체 실패 - 파일: {}, 예외: {}", 
                dcmf.getName(), e.getMessage(), e);
        }
        
        // May be empty if the reader failed as a whole; the error was already logged with the file
        // name.
        return listBiResult;
    }
    
    /**
     * Decodes only the middle frame, index frameCount / 2: 7 frames give index 3 and 8 give index
     * 4. Returns null for a missing file, an HTJ2K or JPEG Lossless syntax, zero frames, a read
     * failure or a null frame.
     */
    public static BufferedImage loadCenterFrame(File dcmf, int bitAllocated, int width, int height) {
        // SPI 설정 확인 (ThreadLocal 기반)
        ensureSpiConfigured();
        
        if (dcmf == null || !dcmf.exists()) {
            return null;
        }

        // 전송구문 UID 사전 확인 — HTJ2K/JPEG Lossless는 이 경로에서 처리하지 않음
        String transferSyntax = null;
        // This read only looks up the transfer syntax; Pixel Data is not loaded.
        try (DicomInputStream dis = new DicomInputStream(dcmf)) {
            Attributes fmi = dis.readFileMetaInformation();
            // File meta information takes priority, and the stream's detected syntax is the
            // fallback, as in loadImgs(File).
            if (fmi != null) {
                transferSyntax = fmi.getString(Tag.TransferSyntaxUID);
            } else {
                transferSyntax = dis.getTransferSyntax();
            }
        } catch (Exception e) {
            // 전송구문 확인 실패 시 그냥 진행
            log.debug("[DICOM] loadCenterFrame TS 확인 실패, 진행: {}", e.getMessage());
        }

        // HTJ2K, JPEG Lossless 등 특수 전송구문은 null 반환(호출부의 다른 로딩 경로에 맡김)
        if (transferSyntax != null
                && (HTJ2K_TRANSFER_SYNTAXES.contains(transferSyntax)
                    || JPEG_LOSSLESS_TRANSFER_SYNTAXES.contains(transferSyntax))) {
            // Null here asks the caller to use another loader, such as loadImgs(File), for these
            // syntaxes.
            log.debug("[DICOM] loadCenterFrame 특수 TS({}) — fallback 요청: {}", transferSyntax, dcmf.getName());
            // Returns before a reader is created, so nothing needs closing.
            return null;
        }

        BufferedImage result = null;

        try {
            DicomImageReader reader = new DicomImageReader(null);
            DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();

            try {
                ImageInputStream iis = new FileImageInputStream(dcmf);
                try {
                    reader.setInput(iis);

                    int frameCount = reader.getNumImages(true);
                    // The early return inside the try still runs both finally blocks, so the
                    // stream and reader are closed.
                    if (frameCount <= 0) {
                        log.debug("[DICOM] loadCenterFrame: 프레임 0개: {}", dcmf.getName());
                        return null;
                    }

                    // Integer division puts even counts on the upper of the two middle frames, for
                    // example index 2 of 4.
                    int centerIndex = frameCount / 2;

                    int[] mono16BitsStored = new int[] { bitAllocated };
                    String[] mono16Photometric = new String[] { null };
                    // Uses the same mono16 check as the full loader, so the middle frame matches
                    // the corresponding frame from loadImgs.
                    boolean mono16 = isMono16(reader, mono16BitsStored, mono16Photometric, bitAllocated);

                    long frameStart = System.currentTimeMillis();
                    BufferedImage bi;
                    if (mono16) {
                        // 16-bit MONOCHROME: raster를 직접 읽어 ushort 값 보존
                        Raster raster = reader.readRaster(centerIndex, param);
                        bi = (raster != null)
                            ? buildMono16FromRaster(raster, mono16BitsStored[0], mono16Photometric[0])
                            : null;
                    } else {
                        // Any exception here is caught by the outer handler and leaves result
                        // null.
                        bi = reader.read(centerIndex, param);
                    }
                    long frameMs = System.currentTimeMillis() - frameStart;

                    log.debug("[DICOM] 중앙 프레임 {} / 전체 {} | {}ms | {}x{} {}bit {}",
                        centerIndex, frameCount, frameMs, width, height, bitAllocated,
                        mono16 ? "16bit(readRaster)" : "read");

                    if (bi != null) {
                        // TYPE_CUSTOM 이미지는 TYPE_3BYTE_BGR로 변환. Mono16 프레임은 ushort 보존.
                        if (!mono16 && bi.getType() == BufferedImage.TYPE_CUSTOM) {
                            BufferedImage bi2 = new BufferedImage(
                                bi.getWidth(), bi.getHeight(),
                                BufferedImage.TYPE_3BYTE_BGR
                            );
                            Graphics g = bi2.getGraphics();
                            g.drawImage(bi, 0, 0, null);
                            g.dispose();
                            bi = bi2;
                        }
                        // result stays null when the frame read as null.
                        result = convertPaletteToRGB(bi);
                    }
                } finally {
                    iis.close();
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Logs reader failures and returns null instead of throwing.
            log.error("[DICOM] loadCenterFrame DicomImageReader 실패 - 파일: {}, 예외: {}",
                dcmf.getName(), e.getMessage(), e);
        }

        return result;
    }

	/**
	 * Non-palette images are returned unchanged as the same object. Palette images are copied
	 * pixel by pixel into a new opaque 8-bit-per-channel sRGB image.
	 */
	private static BufferedImage convertPaletteToRGB(BufferedImage src) {
		ColorModel pcm = src.getColorModel();
		// Only dcm4che's PaletteColorModel triggers conversion; other indexed color models pass
		// through.
		if (!(pcm instanceof PaletteColorModel)) {
			return src;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		// 팔레트 컬러 이미지를 8bit x 3 sRGB 이미지로 변환
        ColorModel cmodel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                new int[] { 8, 8, 8 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
		// A compatible sample model for this color model interleaves three byte bands per pixel in
		// R, G, B order.
		SampleModel sampleModel = cmodel.createCompatibleSampleModel(width, height);
		DataBuffer dataBuffer = sampleModel.createDataBuffer();
		// A null origin places the new raster at (0, 0), matching the source coordinates.
		WritableRaster rasterDst = Raster.createWritableRaster(sampleModel, dataBuffer, null);
		BufferedImage dst = new BufferedImage(cmodel, rasterDst, false, null);
		WritableRaster raster = src.getRaster();
		
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// getDataElements returns the pixel's index as a byte[] or short[], depending on
				// the source transfer type.
				byte[] b = convertPixel_ColorModelTo3BytesColor(pcm, raster.getDataElements(j, i, null));
				rasterDst.setDataElements(j, i, b);
			}
		}
		
		return dst;
	}

	// 픽셀(byte[] 또는 short[])의 첫 샘플을 컬러 모델로 RGB 3바이트로 변환
	private static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object pixel) {
		byte[] b = new byte[3];
		int pix;
		// Byte indices are masked to 0–255 so indices above 127 are not read as negative.
		if (pixel instanceof byte[] bytePixel) {
			pix = cm.getRGB(bytePixel[0] & 0xFF);
		} else {
			// Any element array that is not a byte[] is treated as short[] and masked to 0–65535
			// for 16-bit palettes.
			short[] sPixel = (short[]) pixel;
			pix = cm.getRGB(sPixel[0] & 0xFFFF);
		}

		// getRGB returns packed ARGB; for example 0xFF102030 becomes bytes 0x10, 0x20, 0x30 (R, G,
		// B), and alpha is dropped because the target is opaque.
		b[0] = (byte) ((pix >> 16) & 0xFF);
		b[1] = (byte) ((pix >> 8) & 0xFF);
		b[2] = (byte) ((pix) & 0xFF);

		// A fresh array is built for each pixel, and setDataElements copies it into the
		// destination raster.
		return b;
	}
}
