/* JNI half of elbelor.ext.turbojpeg.JpegLosslessDecoder: decodes a (lossless) JPEG from a Java
 * array with the IJG libjpeg of GDCM (gdcmjpeg8), keeping its colour space. A libjpeg error gives
 * null instead of ending the process. */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <gdcmjpeg/8/jpeglib.h>

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void error_exit(j_common_ptr cinfo) {
    longjmp(((struct error_mgr*) cinfo->err)->jump, 1);
}

static void output_message(j_common_ptr cinfo) {
}

/* The whole JPEG is in memory: the source manager hands it over at once. */
static const JOCTET eoi[2] = { 0xFF, JPEG_EOI };

static void init_source(j_decompress_ptr cinfo) {
}

static boolean fill_input_buffer(j_decompress_ptr cinfo) {
    /* Past the end: an EOI ends the image, as libjpeg's own sources do. */
    cinfo->src->next_input_byte = eoi;
    cinfo->src->bytes_in_buffer = 2;
    return TRUE;
}

static void skip_input_data(j_decompress_ptr cinfo, long count) {
    if (count <= 0) return;
    if ((size_t) count > cinfo->src->bytes_in_buffer) {
        fill_input_buffer(cinfo);
    } else {
        cinfo->src->next_input_byte += count;
        cinfo->src->bytes_in_buffer -= count;
    }
}

static void term_source(j_decompress_ptr cinfo) {
}

JNIEXPORT jbyteArray JNICALL Java_elbelor_ext_turbojpeg_JpegLosslessDecoder_decodeRgbLosslessNative(
        JNIEnv* env, jclass cls, jbyteArray jpegData, jintArray outInfo) {
    struct jpeg_decompress_struct cinfo;
    struct error_mgr jerr;
    struct jpeg_source_mgr src;
    jsize length = (*env)->GetArrayLength(env, jpegData);
    JOCTET* volatile jpeg = (JOCTET*) malloc(length);
    JSAMPLE* volatile pixels = NULL;
    jbyteArray result = NULL;
    if (jpeg == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, jpegData, 0, length, (jbyte*) jpeg);

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = error_exit;
    jerr.pub.output_message = output_message;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(jpeg);
        free(pixels);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    src.next_input_byte = jpeg;
    src.bytes_in_buffer = length;
    src.init_source = init_source;
    src.fill_input_buffer = fill_input_buffer;
    src.skip_input_data = skip_input_data;
    src.resync_to_restart = jpeg_resync_to_restart;
    src.term_source = term_source;
    cinfo.src = &src;

    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = cinfo.jpeg_color_space;
    jpeg_start_decompress(&cinfo);
    {
        size_t row = (size_t) cinfo.output_width * cinfo.output_components;
        size_t size = row * cinfo.output_height;
        jint info[4];
        pixels = (JSAMPLE*) malloc(size);
        if (pixels == NULL) longjmp(jerr.jump, 1);
        while (cinfo.output_scanline < cinfo.output_height) {
            JSAMPROW rows[1];
            rows[0] = pixels + row * cinfo.output_scanline;
            jpeg_read_scanlines(&cinfo, rows, 1);
        }
        jpeg_finish_decompress(&cinfo);
        info[0] = cinfo.output_width;
        info[1] = cinfo.output_height;
        info[2] = cinfo.output_components;
        info[3] = cinfo.jpeg_color_space;
        (*env)->SetIntArrayRegion(env, outInfo, 0, 4, info);
        result = (*env)->NewByteArray(env, (jsize) size);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (jbyte*) pixels);
    }
    jpeg_destroy_decompress(&cinfo);
    free(jpeg);
    free(pixels);
    return result;
}
