// JNI half of elbelor.ext.htj2k.OpenJphWrapper: decodes HTJ2K codestreams with OpenJPH.
// No exception from OpenJPH escapes into the JVM: a failure gives null.
#include <jni.h>
#include <cstdio>
#include <exception>
#include <vector>
#include <openjph/ojph_arch.h>
#include <openjph/ojph_codestream.h>
#include <openjph/ojph_file.h>
#include <openjph/ojph_mem.h>
#include <openjph/ojph_params.h>
#include <openjph/ojph_version.h>

namespace {

std::vector<ojph::ui8> toBytes(JNIEnv* env, jbyteArray array) {
    std::vector<ojph::ui8> bytes(env->GetArrayLength(array));
    env->GetByteArrayRegion(array, 0, (jsize) bytes.size(), (jbyte*) bytes.data());
    return bytes;
}

// Reads the main header of the codestream in bytes; file must stay open while cs is used.
ojph::param_siz readHeaders(ojph::codestream& cs, ojph::mem_infile& file, const std::vector<ojph::ui8>& bytes) {
    file.open(bytes.data(), bytes.size());
    cs.read_headers(&file);
    return cs.access_siz();
}

}

extern "C" {

JNIEXPORT jstring JNICALL Java_elbelor_ext_htj2k_OpenJphWrapper_getVersionNative(JNIEnv* env, jclass) {
    char version[32];
    snprintf(version, sizeof version, "%d.%d.%d",
             OPENJPH_VERSION_MAJOR, OPENJPH_VERSION_MINOR, OPENJPH_VERSION_PATCH);
    return env->NewStringUTF(version);
}

JNIEXPORT jintArray JNICALL Java_elbelor_ext_htj2k_OpenJphWrapper_getImageSizeNative(
        JNIEnv* env, jclass, jbyteArray codestream) {
    std::vector<ojph::ui8> bytes = toBytes(env, codestream);
    try {
        ojph::mem_infile file;
        ojph::codestream cs;
        ojph::param_siz siz = readHeaders(cs, file, bytes);
        ojph::point extent = siz.get_image_extent();
        ojph::point offset = siz.get_image_offset();
        jint size[2] = { (jint) (extent.x - offset.x), (jint) (extent.y - offset.y) };
        jintArray result = env->NewIntArray(2);
        env->SetIntArrayRegion(result, 0, 2, size);
        return result;
    } catch (const std::exception&) {
        return nullptr;
    }
}

// Samples of all components interleaved: 1 byte each up to 8 bits, else 2 bytes little-endian.
JNIEXPORT jbyteArray JNICALL Java_elbelor_ext_htj2k_OpenJphWrapper_decodeNative(
        JNIEnv* env, jclass, jbyteArray codestream, jint skipResolutions) {
    std::vector<ojph::ui8> bytes = toBytes(env, codestream);
    try {
        ojph::mem_infile file;
        ojph::codestream cs;
        ojph::param_siz siz = readHeaders(cs, file, bytes);
        cs.restrict_input_resolution(skipResolutions, skipResolutions);
        ojph::ui32 components = siz.get_num_components();
        ojph::ui32 width = siz.get_recon_width(0);
        ojph::ui32 height = siz.get_recon_height(0);
        ojph::ui32 depth = siz.get_bit_depth(0);
        bool isSigned = siz.is_signed(0);
        size_t sampleBytes = depth <= 8 ? 1 : 2;
        jint low = isSigned ? -(1 << (depth - 1)) : 0;
        jint high = isSigned ? (1 << (depth - 1)) - 1 : (1 << depth) - 1;
        std::vector<ojph::ui8> out((size_t) width * height * components * sampleBytes);
        cs.set_planar(false);
        cs.create();
        for (ojph::ui32 y = 0; y < height; y++) {
            for (ojph::ui32 c = 0; c < components; c++) {
                ojph::ui32 comp;
                ojph::line_buf* line = cs.pull(comp);
                for (ojph::ui32 x = 0; x < width; x++) {
                    jint v = line->i32[x];
                    v = v < low ? low : (v > high ? high : v);
                    size_t at = (((size_t) y * width + x) * components + comp) * sampleBytes;
                    out[at] = (ojph::ui8) v;
                    if (sampleBytes == 2) out[at + 1] = (ojph::ui8) (v >> 8);
                }
            }
        }
        cs.close();
        jbyteArray result = env->NewByteArray((jsize) out.size());
        env->SetByteArrayRegion(result, 0, (jsize) out.size(), (const jbyte*) out.data());
        return result;
    } catch (const std::exception&) {
        return nullptr;
    }
}

}
