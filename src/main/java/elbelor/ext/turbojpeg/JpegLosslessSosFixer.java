package elbelor.ext.turbojpeg;

/**
 * SOS Se 바이트에 garbage(0이 아닌 값)이 있는 non-conformant JPEG Lossless 정규화.
 *
 * <p>lossless SOF에서는 SOS Se가 0이어야 하며, 0이 아니면 디코더가 에러로 처리할 수 있음.
 * Se=garbage만 0으로 교체하여 디코딩 가능하게 함.
 */
public final class JpegLosslessSosFixer {

    private JpegLosslessSosFixer() {}

    /**
     * SOS Se garbage 자동 감지 및 정규화.
     * 출력은 입력과 동일 길이, SOS Se byte만 필요 시 0으로 변환됨.
     * SOF가 lossless인지는 marker(0xC3, 0xC7, 0xCB, 0xCF)로 판정.
     *
     * @param jpeg 원본 JPEG byte array
     * @return 정규화된 JPEG byte array (변경 없으면 원본 참조 그대로)
     */
    public static byte[] normalizeLosslessSos(byte[] jpeg) {
        // Anything shorter than SOI plus one marker, or not starting with FF D8, is returned as
        // is.
        if (jpeg == null || jpeg.length < 4) return jpeg;
        if ((jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) return jpeg;

        byte[] out = null;
        boolean isLossless = false;
        int i = 2;
        // Four bytes are needed to read the marker and its length field.
        while (i + 4 <= jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) break;
            int marker = jpeg[i + 1] & 0xFF;
            // Extra FF fill bytes before a marker are skipped one at a time.
            if (marker == 0xFF) { i++; continue; }
            if (marker == 0xD9) break;        // EOI
            // TEM and RST markers carry no length field.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += 2;                        // standalone
                continue;
            }
            int segLen = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            // The length counts itself but not the marker. A truncated segment ends the scan and
            // keeps any fix made so far.
            if (segLen < 2 || i + 2 + segLen > jpeg.length) break;

            // SOF comes before SOS, so an SOS is altered only after a lossless SOF has been seen.
            if (isLosslessSof(marker)) isLossless = true;

            if (marker == 0xDA) {            // SOS
                if (segLen < 3) break;
                int ns = jpeg[i + 4] & 0xFF;
                // With i=100 and ns=3, Ns is at 104, the component pairs are at 105..110, Ss is at
                // 111, and Se is at 112.
                int seOff = i + 5 + 2 * ns + 1; // marker(2) + length(2) + Ns(1) + Ns×2 + Ss(1) → Se
                if (isLossless && seOff < i + 2 + segLen && jpeg[seOff] != 0) {
                    // Copy on first change only, so the input is never modified.
                    if (out == null) out = jpeg.clone();
                    out[seOff] = 0;
                }
                // 엔트로피 데이터까지 skip
                i = skipEntropyData(jpeg, i + 2 + segLen);
            } else {
                i += 2 + segLen;
            }
        }
        return out != null ? out : jpeg;
    }

    /** lossless SOF marker 판정 (baseline 0xC0/0xC1·progressive 0xC2 제외) */
    static boolean isLosslessSof(int marker) {
        return marker == 0xC3 || marker == 0xC7 || marker == 0xCB || marker == 0xCF;
    }

    /** SOS 엔트로피 데이터 끝(다음 비-스터핑 marker 위치) 반환 */
    private static int skipEntropyData(byte[] jpeg, int start) {
        for (int j = start; j + 1 < jpeg.length; j++) {
            if ((jpeg[j] & 0xFF) == 0xFF) {
                int next = jpeg[j + 1] & 0xFF;
                // FF 00 is a stuffed data byte and FF FF is fill; neither ends the data.
                if (next == 0x00 || next == 0xFF) continue; // byte stuffing/fill
                if (next >= 0xD0 && next <= 0xD7) continue; // RST
                return j; // 비-스터핑 marker = 엔트로피 끝
            }
        }
        return jpeg.length;
    }
}
