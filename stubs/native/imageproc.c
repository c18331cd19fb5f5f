/*
 * Stand-in for the maker's image-processing library "ImageProc-lib", which cannot be had. It
 * implements the four native methods of vd.samsung.mce.Process.CameraCalibration in plain C over
 * JNI, computing every result from the pixels it is given (nothing canned):
 *
 *  getLuminance(gain, bitmap, roi)
 *      Luma (Rec. 601, 0..255) of every pixel of the roi (clipped to the bitmap), read through the
 *      Bitmap's own Java methods; returns the level that the brightest (1 - gain) share of those
 *      pixels reach (gain 0.98 -> the top 2 %). -1 when it cannot measure (null bitmap or roi,
 *      empty roi, gain NaN, a Java call that throws).
 *
 *  getAreaColor(src, columns, rows, refX, refY, temp, exposure, calMode, gains, targetxyY, maxE,
 *               ids, model)
 *      Lays the rows x columns grid over the frame the way CoreDataProcess.SetLocation does (82 %
 *      of each axis, 90 % for 5x1, centred, 16:9 cells; landscape or portrait cells, whichever
 *      outline stands out more from its surround) and, per cell (row-major, 7 floats):
 *        [0..2] mean R, G, B (0..255) of the central 60 % x 60 % of the cell;
 *        [3..5] new R, G, B gains on the 0..512 scale: current gain x (target / measured) per
 *               channel in linear sRGB; if a cell would need more than 512 its three gains are
 *               scaled down together (keeps its colour), then clamped to 0..512;
 *        [6]    CIE76 Delta E (Lab) between the cell and the target.
 *      Colour model: sRGB -> linear -> XYZ (D65 matrix) -> Lab with the target as white.
 *      Target: calMode -> the reference cell (refX, refY) itself, colour and luminance;
 *      otherwise the white x = targetxyY[0]/1e4, y = targetxyY[1]/1e4. The camera cannot measure
 *      absolute luminance, so outside calMode the gains aim at the highest common level that every
 *      measurable cell can reach within 512, and Delta E uses the median cell luminance as the
 *      white level (a uniform wall at the target white gives Delta E ~0 everywhere).
 *      targetxyY[2] (nits), exposure, maxE, ids and model are not needed for this and are unused;
 *      temp is left untouched. Returns NULL on bad input (null arrays, too short arrays, bad grid
 *      size, reference cell outside the grid, invalid Mat, unusable target white) or when the
 *      cells are black.
 *
 *  vigFunc(mat, step, model)
 *      Turns the frame into a flat-field map in place: fits a radial fall-off
 *      Y(r) = a + b r^2 + c r^4 (r from the frame centre, normalised to the half diagonal) to the
 *      luma of the lit pixels, makes it non-increasing outwards, normalises it to its centre
 *      value, floors it at 1/4 and stores 255 * map in the R, G, B bytes (alpha 255). A radial fit
 *      rather than a blurred copy of the frame: the frame shows the wall itself, and a blurred
 *      copy would also flatten the cell-to-cell differences that getAreaColor has to measure.
 *      Too dark or degenerate frames give a flat map (no correction). step and model are unused.
 *
 *  vigOff(src, dst, map)
 *      dst = src * 255 / map per R, G, B (rounded, clamped 0..255), alpha copied. A map of another
 *      size is sampled at scaled coordinates. Does nothing if a Mat is invalid or dst's size
 *      differs from src's.
 *
 * Mats: the long arguments are cv::Mat* (Mat.getNativeObjAddr()). They are read through the
 * public fields of OpenCV 4's cv::Mat (mirrored below; same layout since OpenCV 3), validated by
 * the magic value, dims, type CV_8UC4, size, step and data bounds before any pixel is touched.
 * No Mat is created or freed here.
 */
#include <jni.h>
#include <math.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------------------------------------
 * cv::Mat (OpenCV 4, opencv2/core/mat.hpp): int flags; int dims; int rows, cols; uchar* data;
 * const uchar* datastart, *dataend, *datalimit; MatAllocator* allocator; UMatData* u;
 * MatSize size { int* p; }; MatStep step { size_t* p; size_t buf[2]; }.  No virtual methods.
 * ------------------------------------------------------------------------------------------- */
typedef struct {
    int flags;
    int dims;
    int rows, cols;
    unsigned char *data;
    const unsigned char *datastart;
    const unsigned char *dataend;
    const unsigned char *datalimit;
    void *allocator;
    void *u;
    int *size_p;
    size_t *step_p;
    size_t step_buf[2];
} cv_mat_layout;

#if UINTPTR_MAX == 0xFFFFFFFFFFFFFFFFu
_Static_assert(offsetof(cv_mat_layout, data) == 16, "cv::Mat layout: data");
_Static_assert(offsetof(cv_mat_layout, size_p) == 64, "cv::Mat layout: size");
_Static_assert(offsetof(cv_mat_layout, step_p) == 72, "cv::Mat layout: step");
_Static_assert(sizeof(cv_mat_layout) == 96, "cv::Mat layout: sizeof");
#endif

#define CV_MAGIC_MASK 0xFFFF0000u
#define CV_MAGIC_VAL  0x42FF0000u
#define CV_TYPE_MASK  0x00000FFFu
#define CV_8UC4_TYPE  24 /* CV_8U (0) + (4 - 1) << 3 */

/* A validated view of a CV_8UC4 Mat. */
typedef struct {
    unsigned char *data;
    size_t step;
    int rows, cols;
} frame_t;

static int frame_view(jlong addr, frame_t *f)
{
    const cv_mat_layout *m = (const cv_mat_layout *)(intptr_t)addr;
    size_t step;

    if (m == NULL)
        return 0;
    if (((unsigned)m->flags & CV_MAGIC_MASK) != CV_MAGIC_VAL)
        return 0;
    if (m->dims != 2 || ((unsigned)m->flags & CV_TYPE_MASK) != CV_8UC4_TYPE)
        return 0;
    if (m->rows <= 0 || m->cols <= 0 || m->data == NULL || m->step_p == NULL)
        return 0;
    step = m->step_p[0];
    if (step < (size_t)m->cols * 4)
        return 0;
    if (m->dataend != NULL &&
        (const unsigned char *)m->data + (size_t)(m->rows - 1) * step + (size_t)m->cols * 4 >
            m->dataend)
        return 0;
    f->data = m->data;
    f->step = step;
    f->rows = m->rows;
    f->cols = m->cols;
    return 1;
}

static inline unsigned char *px(const frame_t *f, int x, int y)
{
    return f->data + (size_t)y * f->step + (size_t)x * 4;
}

/* Rec. 601 luma, 0..255. */
static inline int luma8(int r, int g, int b)
{
    return (299 * r + 587 * g + 114 * b + 500) / 1000;
}

/* ---------------------------------------------------------------------------------------------
 * Colour helpers: sRGB (D65) <-> linear <-> XYZ, CIE Lab, CIE76 Delta E.
 * ------------------------------------------------------------------------------------------- */
static double srgb_lin_lut[256];
static int srgb_lut_ready;

static void init_srgb_lut(void)
{
    int i;
    if (srgb_lut_ready)
        return;
    for (i = 0; i < 256; i++) {
        double c = i / 255.0;
        srgb_lin_lut[i] = c <= 0.04045 ? c / 12.92 : pow((c + 0.055) / 1.055, 2.4);
    }
    srgb_lut_ready = 1;
}

static void lin_to_xyz(const double rgb[3], double xyz[3])
{
    xyz[0] = 0.4124564 * rgb[0] + 0.3575761 * rgb[1] + 0.1804375 * rgb[2];
    xyz[1] = 0.2126729 * rgb[0] + 0.7151522 * rgb[1] + 0.0721750 * rgb[2];
    xyz[2] = 0.0193339 * rgb[0] + 0.1191920 * rgb[1] + 0.9503041 * rgb[2];
}

static void xyz_to_lin(const double xyz[3], double rgb[3])
{
    rgb[0] = 3.2404542 * xyz[0] - 1.5371385 * xyz[1] - 0.4985314 * xyz[2];
    rgb[1] = -0.9692660 * xyz[0] + 1.8760108 * xyz[1] + 0.0415560 * xyz[2];
    rgb[2] = 0.0556434 * xyz[0] - 0.2040259 * xyz[1] + 1.0572252 * xyz[2];
}

static double lab_f(double t)
{
    const double d = 6.0 / 29.0;
    return t > d * d * d ? cbrt(t) : t / (3.0 * d * d) + 4.0 / 29.0;
}

/* CIE76 Delta E between colour xyz and the white xyzw (which is Lab 100, 0, 0). */
static double delta_e_to_white(const double xyz[3], const double xyzw[3])
{
    double fx = lab_f(xyz[0] / xyzw[0]);
    double fy = lab_f(xyz[1] / xyzw[1]);
    double fz = lab_f(xyz[2] / xyzw[2]);
    double L = 116.0 * fy - 16.0, a = 500.0 * (fx - fy), b = 200.0 * (fy - fz);
    return sqrt((L - 100.0) * (L - 100.0) + a * a + b * b);
}

static int cmp_double(const void *a, const void *b)
{
    double x = *(const double *)a, y = *(const double *)b;
    return (x > y) - (x < y);
}

/* ---------------------------------------------------------------------------------------------
 * getLuminance
 * ------------------------------------------------------------------------------------------- */
static int read_int_field(JNIEnv *env, jobject obj, jclass cls, const char *name, jint *out)
{
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "I");
    if (fid == NULL || (*env)->ExceptionCheck(env))
        return 0;
    *out = (*env)->GetIntField(env, obj, fid);
    return 1;
}

static jint luminance_impl(JNIEnv *env, jfloat gain, jobject bitmap, jobject roi)
{
    jclass bcls = NULL, rcls = NULL;
    jmethodID mw, mh, mp;
    jint w, h, left, top, right, bottom, rw, rh, strip, y0;
    jintArray arr = NULL;
    jint *buf = NULL;
    long long hist[256], n = 0, need, cum = 0;
    double share;
    int v, result = -1;

    if (bitmap == NULL || roi == NULL || isnan(gain))
        return -1;

    rcls = (*env)->GetObjectClass(env, roi);
    if (rcls == NULL || !read_int_field(env, roi, rcls, "left", &left) ||
        !read_int_field(env, roi, rcls, "top", &top) ||
        !read_int_field(env, roi, rcls, "right", &right) ||
        !read_int_field(env, roi, rcls, "bottom", &bottom))
        goto done;

    bcls = (*env)->GetObjectClass(env, bitmap);
    if (bcls == NULL)
        goto done;
    mw = (*env)->GetMethodID(env, bcls, "getWidth", "()I");
    if (mw == NULL || (*env)->ExceptionCheck(env))
        goto done;
    mh = (*env)->GetMethodID(env, bcls, "getHeight", "()I");
    if (mh == NULL || (*env)->ExceptionCheck(env))
        goto done;
    mp = (*env)->GetMethodID(env, bcls, "getPixels", "([IIIIIII)V");
    if (mp == NULL || (*env)->ExceptionCheck(env))
        goto done;
    w = (*env)->CallIntMethod(env, bitmap, mw);
    if ((*env)->ExceptionCheck(env))
        goto done;
    h = (*env)->CallIntMethod(env, bitmap, mh);
    if ((*env)->ExceptionCheck(env))
        goto done;

    /* Clip the roi to the bitmap; an empty or inverted roi cannot be measured. */
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > w) right = w;
    if (bottom > h) bottom = h;
    if (right <= left || bottom <= top)
        goto done;
    rw = right - left;
    rh = bottom - top;

    /* Read the roi in strips of about 256 K pixels. */
    strip = 262144 / rw;
    if (strip < 1) strip = 1;
    if (strip > rh) strip = rh;
    arr = (*env)->NewIntArray(env, rw * strip);
    buf = malloc(sizeof(jint) * (size_t)rw * (size_t)strip);
    if (arr == NULL || buf == NULL || (*env)->ExceptionCheck(env))
        goto done;

    memset(hist, 0, sizeof hist);
    for (y0 = 0; y0 < rh; y0 += strip) {
        jint sh = rh - y0 < strip ? rh - y0 : strip, i;
        (*env)->CallVoidMethod(env, bitmap, mp, arr, 0, rw, left, top + y0, rw, sh);
        if ((*env)->ExceptionCheck(env))
            goto done;
        (*env)->GetIntArrayRegion(env, arr, 0, rw * sh, buf);
        if ((*env)->ExceptionCheck(env))
            goto done;
        for (i = 0; i < rw * sh; i++) {
            uint32_t p = (uint32_t)buf[i]; /* ARGB */
            hist[luma8((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff)]++;
        }
        n += (long long)rw * sh;
    }

    /* The level reached by the brightest (1 - gain) share: walk down from 255 until at least
       that many pixels are at or above the level. */
    share = 1.0 - (double)gain;
    if (share < 0.0) share = 0.0;
    if (share > 1.0) share = 1.0;
    need = (long long)ceil(share * (double)n);
    if (need < 1) need = 1;
    for (v = 255; v >= 0; v--) {
        cum += hist[v];
        if (cum >= need)
            break;
    }
    result = v < 0 ? 0 : v;

done:
    if ((*env)->ExceptionCheck(env)) {
        /* A throwing Java call (e.g. a recycled Bitmap) means "cannot measure". */
        (*env)->ExceptionClear(env);
        result = -1;
    }
    free(buf);
    if (arr != NULL) (*env)->DeleteLocalRef(env, arr);
    if (bcls != NULL) (*env)->DeleteLocalRef(env, bcls);
    if (rcls != NULL) (*env)->DeleteLocalRef(env, rcls);
    return result;
}

JNIEXPORT jint JNICALL Java_vd_samsung_mce_Process_CameraCalibration_getLuminance(
    JNIEnv *env, jobject self, jfloat gain, jobject bitmap, jobject roi)
{
    (void)self;
    return luminance_impl(env, gain, bitmap, roi);
}

/* ---------------------------------------------------------------------------------------------
 * Grid geometry, as CoreDataProcess.SetLocation lays it out.
 * ------------------------------------------------------------------------------------------- */
typedef struct {
    int left, top, cellW, cellH;
} grid_t;

/* portrait == 0: 16:9 landscape cells (SetLocation's wall type 0); 1: 9:16 portrait cells. */
static void grid_layout(int W, int H, int cols, int rows, int portrait, grid_t *g)
{
    float f = (cols == 5 && rows == 1) ? 0.9f : 0.82f;
    float cW = (float)W * f / (float)cols, cH = (float)H * f / (float)rows;
    int w, h;

    if (!portrait) {
        if (cW * 0.56f * (float)rows <= (float)H) cH = cW * 0.56f;  /* width-driven, as for rotation 0 */
        else cW = cH * 1.77f;                              /* otherwise height-driven */
    } else {
        if (cH * 0.56f * (float)cols <= (float)W) cW = cH * 0.56f;
        else cH = cW * 1.77f;
    }
    w = (int)(cW * (float)cols);
    h = (int)(cH * (float)rows);
    g->left = (W - w) / 2;
    g->top = (H - h) / 2;
    g->cellW = w / cols;
    g->cellH = h / rows;
}

/* Mean luma inside the grid outline minus mean luma outside it (subsampled). */
static double grid_contrast(const frame_t *f, const grid_t *g, int cols, int rows)
{
    int x0 = g->left, y0 = g->top, x1 = g->left + g->cellW * cols, y1 = g->top + g->cellH * rows;
    double sin = 0, sout = 0;
    long nin = 0, nout = 0;
    int x, y;
    for (y = 0; y < f->rows; y += 4) {
        for (x = 0; x < f->cols; x += 4) {
            const unsigned char *p = px(f, x, y);
            int l = luma8(p[0], p[1], p[2]);
            if (x >= x0 && x < x1 && y >= y0 && y < y1) { sin += l; nin++; }
            else { sout += l; nout++; }
        }
    }
    return (nin ? sin / (double)nin : 0.0) - (nout ? sout / (double)nout : 0.0);
}

/* ---------------------------------------------------------------------------------------------
 * getAreaColor
 * ------------------------------------------------------------------------------------------- */
#define MAX_CELLS 4096
#define GAIN_MAX 512.0

static jfloatArray area_color_impl(JNIEnv *env, jlong srcAddr, jint cols, jint rows, jint refX,
                                   jint refY, jboolean calMode, jintArray gainsArr,
                                   jintArray targetArr, jintArray idsArr)
{
    frame_t f;
    grid_t g, gl, gp;
    int n, i, c, x, y;
    jint *gains = NULL, target[3];
    double *mean8 = NULL, *lin = NULL, *xyz = NULL, *ys = NULL;
    float *out = NULL;
    jfloatArray result = NULL;
    double tlin[3], wxyz[3], ymed, s;

    if (!frame_view(srcAddr, &f))
        return NULL;
    if (cols <= 0 || rows <= 0 || cols > MAX_CELLS || rows > MAX_CELLS ||
        (long)cols * rows > MAX_CELLS)
        return NULL;
    n = cols * rows;
    if (gainsArr == NULL || targetArr == NULL || idsArr == NULL)
        return NULL;
    if ((*env)->GetArrayLength(env, gainsArr) < 3 * n ||
        (*env)->GetArrayLength(env, targetArr) < 3 || (*env)->GetArrayLength(env, idsArr) < n)
        return NULL;
    if (calMode && (refX < 0 || refX >= cols || refY < 0 || refY >= rows))
        return NULL;
    (*env)->GetIntArrayRegion(env, targetArr, 0, 3, target);

    /* Cells: landscape 16:9 cells as SetLocation lays them for wall type 0, unless the portrait
       layout (wall type 1) stands clearly further out from its surround in this frame. */
    grid_layout(f.cols, f.rows, cols, rows, 0, &gl);
    grid_layout(f.cols, f.rows, cols, rows, 1, &gp);
    g = gl;
    if (gp.cellW > 0 && gp.cellH > 0 &&
        (gl.cellW <= 0 || gl.cellH <= 0 ||
         grid_contrast(&f, &gp, cols, rows) > grid_contrast(&f, &gl, cols, rows) + 4.0))
        g = gp;
    if (g.cellW <= 0 || g.cellH <= 0)
        return NULL;

    init_srgb_lut();
    gains = malloc(sizeof(jint) * 3 * (size_t)n);
    mean8 = malloc(sizeof(double) * 3 * (size_t)n);
    lin = malloc(sizeof(double) * 3 * (size_t)n);
    xyz = malloc(sizeof(double) * 3 * (size_t)n);
    ys = malloc(sizeof(double) * (size_t)n);
    out = malloc(sizeof(float) * 7 * (size_t)n);
    if (!gains || !mean8 || !lin || !xyz || !ys || !out)
        goto done;
    (*env)->GetIntArrayRegion(env, gainsArr, 0, 3 * n, gains);

    /* Measure the central 60 % x 60 % of each cell (clear of bezels and outline). */
    for (i = 0; i < n; i++) {
        int cx = i % cols, cy = i / cols;
        int x0 = g.left + cx * g.cellW + g.cellW / 5, x1 = g.left + (cx + 1) * g.cellW - g.cellW / 5;
        int y0 = g.top + cy * g.cellH + g.cellH / 5, y1 = g.top + (cy + 1) * g.cellH - g.cellH / 5;
        double s8[3] = {0, 0, 0}, sl[3] = {0, 0, 0};
        long cnt = 0;
        if (x0 < 0) x0 = 0;
        if (y0 < 0) y0 = 0;
        if (x1 > f.cols) x1 = f.cols;
        if (y1 > f.rows) y1 = f.rows;
        if (x1 <= x0 || y1 <= y0)
            goto done; /* the cell lies outside the frame: cannot measure */
        for (y = y0; y < y1; y++) {
            const unsigned char *p = px(&f, x0, y);
            for (x = x0; x < x1; x++, p += 4) {
                for (c = 0; c < 3; c++) {
                    s8[c] += p[c];
                    sl[c] += srgb_lin_lut[p[c]];
                }
            }
            cnt += x1 - x0;
        }
        for (c = 0; c < 3; c++) {
            mean8[3 * i + c] = s8[c] / (double)cnt;
            lin[3 * i + c] = sl[c] / (double)cnt;
        }
        lin_to_xyz(&lin[3 * i], &xyz[3 * i]);
        ys[i] = xyz[3 * i + 1];
    }

    qsort(ys, (size_t)n, sizeof(double), cmp_double);
    ymed = (n % 2) ? ys[n / 2] : 0.5 * (ys[n / 2 - 1] + ys[n / 2]);
    if (!(ymed > 1e-5))
        goto done; /* black wall: nothing to measure */

    if (calMode) {
        /* Target: the reference cell as it is, colour and luminance. */
        int r = refY * cols + refX;
        for (c = 0; c < 3; c++) {
            tlin[c] = lin[3 * r + c];
            wxyz[c] = xyz[3 * r + c];
        }
        if (!(tlin[0] > 1e-6 && tlin[1] > 1e-6 && tlin[2] > 1e-6))
            goto done;
        s = 1.0;
    } else {
        /* Target white x, y at unit luminance. */
        double tx = target[0] / 10000.0, ty = target[1] / 10000.0, txyz[3];
        if (!(tx > 0.0 && ty > 0.0 && tx + ty < 1.0))
            goto done;
        txyz[0] = tx / ty;
        txyz[1] = 1.0;
        txyz[2] = (1.0 - tx - ty) / ty;
        xyz_to_lin(txyz, tlin);
        if (!(tlin[0] > 1e-6 && tlin[1] > 1e-6 && tlin[2] > 1e-6))
            goto done; /* outside what RGB gains can produce */
        /* Delta E white: the target chromaticity at the median cell luminance. */
        for (c = 0; c < 3; c++)
            wxyz[c] = txyz[c] * ymed;
        /* Gains: the highest common level (scale s of tlin) that every measurable cell reaches
           with no gain above 512. Cells darker than a quarter of the median are not counted
           (a dead or unlit cell would drag the whole wall to black); they just clamp. */
        s = HUGE_VAL;
        for (i = 0; i < n; i++) {
            if (xyz[3 * i + 1] < 0.25 * ymed)
                continue;
            for (c = 0; c < 3; c++) {
                double g0 = gains[3 * i + c] > 0 ? gains[3 * i + c] : GAIN_MAX;
                double lc = lin[3 * i + c] > 1e-6 ? lin[3 * i + c] : 1e-6;
                double cap = GAIN_MAX * lc / (g0 * tlin[c]);
                if (cap < s) s = cap;
            }
        }
        if (!(s > 0.0 && s < HUGE_VAL))
            goto done;
    }

    for (i = 0; i < n; i++) {
        double ng[3], mx = 0.0;
        for (c = 0; c < 3; c++) {
            /* A gain of 0 or less carries no information (the app leaves 0 for a missing item):
               take the nominal 512. */
            double g0 = gains[3 * i + c] > 0 ? gains[3 * i + c] : GAIN_MAX;
            double lc = lin[3 * i + c] > 1e-6 ? lin[3 * i + c] : 1e-6;
            ng[c] = g0 * s * tlin[c] / lc;
            if (ng[c] > mx) mx = ng[c];
        }
        if (mx > GAIN_MAX)
            for (c = 0; c < 3; c++)
                ng[c] *= GAIN_MAX / mx; /* out of reach: keep the colour, lose luminance */
        for (c = 0; c < 3; c++) {
            double v = ng[c];
            if (!(v >= 0.0)) v = 0.0;
            if (v > GAIN_MAX) v = GAIN_MAX;
            out[7 * i + c] = (float)mean8[3 * i + c];
            out[7 * i + 3 + c] = (float)v;
        }
        out[7 * i + 6] = (float)delta_e_to_white(&xyz[3 * i], wxyz);
    }

    result = (*env)->NewFloatArray(env, 7 * n);
    if (result != NULL)
        (*env)->SetFloatArrayRegion(env, result, 0, 7 * n, out);

done:
    free(gains);
    free(mean8);
    free(lin);
    free(xyz);
    free(ys);
    free(out);
    return result;
}

JNIEXPORT jfloatArray JNICALL Java_vd_samsung_mce_Process_CameraCalibration_getAreaColor(
    JNIEnv *env, jobject self, jlong src, jint columns, jint rows, jint refX, jint refY,
    jlong temp, jfloat exposure, jboolean calMode, jintArray gains, jintArray targetxyY,
    jfloat maxE, jintArray ids, jint model)
{
    (void)self;
    (void)temp;     /* left untouched */
    (void)exposure; /* the frame is already exposed; not needed */
    (void)maxE;     /* the app compares Delta E with it */
    (void)model;
    return area_color_impl(env, src, columns, rows, refX, refY, calMode, gains, targetxyY, ids);
}

/* ---------------------------------------------------------------------------------------------
 * vigFunc / vigOff
 * ------------------------------------------------------------------------------------------- */
#define VIG_LUT 1024
#define VIG_FLOOR 0.25

/* Solves the 3x3 system a x = b by Gaussian elimination with partial pivoting. */
static int solve3(double a[3][3], double b[3], double x[3])
{
    int i, j, k;
    for (k = 0; k < 3; k++) {
        int p = k;
        for (i = k + 1; i < 3; i++)
            if (fabs(a[i][k]) > fabs(a[p][k])) p = i;
        if (fabs(a[p][k]) < 1e-12)
            return 0;
        if (p != k) {
            for (j = 0; j < 3; j++) { double t = a[k][j]; a[k][j] = a[p][j]; a[p][j] = t; }
            { double t = b[k]; b[k] = b[p]; b[p] = t; }
        }
        for (i = k + 1; i < 3; i++) {
            double m = a[i][k] / a[k][k];
            for (j = k; j < 3; j++) a[i][j] -= m * a[k][j];
            b[i] -= m * b[k];
        }
    }
    for (i = 2; i >= 0; i--) {
        double s = b[i];
        for (j = i + 1; j < 3; j++) s -= a[i][j] * x[j];
        x[i] = s / a[i][i];
    }
    return 1;
}

/* Fills map[0..VIG_LUT] with the normalised fall-off at r = k / VIG_LUT (1 = half diagonal). */
static void vig_profile(const frame_t *f, double *map)
{
    const int sub = 4;
    long hist[256], n = 0, need, cum = 0;
    double cx = (f->cols - 1) / 2.0, cy = (f->rows - 1) / 2.0;
    double hd = sqrt(cx * cx + cy * cy);
    double S[9] = {0}, T[3] = {0}, A[3][3], B[3], co[3], rmax = 0.0, v0;
    int x, y, k, p98, thr;

    for (k = 0; k <= VIG_LUT; k++)
        map[k] = 1.0; /* flat unless a fit succeeds */
    if (hd <= 0.0)
        return;

    memset(hist, 0, sizeof hist);
    for (y = 0; y < f->rows; y += sub)
        for (x = 0; x < f->cols; x += sub) {
            const unsigned char *p = px(f, x, y);
            hist[luma8(p[0], p[1], p[2])]++;
            n++;
        }
    need = n / 50 > 0 ? n / 50 : 1;
    for (p98 = 255; p98 > 0; p98--) {
        cum += hist[p98];
        if (cum >= need) break;
    }
    if (p98 < 8)
        return; /* too dark to tell */
    thr = p98 / 4;

    /* Least squares Y = c0 + c1 r^2 + c2 r^4 over the lit samples. */
    n = 0;
    for (y = 0; y < f->rows; y += sub)
        for (x = 0; x < f->cols; x += sub) {
            const unsigned char *p = px(f, x, y);
            int l = luma8(p[0], p[1], p[2]);
            double dx, dy, r2, r4;
            if (l < thr) continue;
            dx = (x - cx) / hd;
            dy = (y - cy) / hd;
            r2 = dx * dx + dy * dy;
            r4 = r2 * r2;
            S[0] += 1; S[1] += r2; S[2] += r4; S[3] += r4 * r2; S[4] += r4 * r4;
            T[0] += l; T[1] += l * r2; T[2] += l * r4;
            if (r2 > rmax) rmax = r2;
            n++;
        }
    if (n < 64)
        return;
    rmax = sqrt(rmax);
    A[0][0] = S[0]; A[0][1] = S[1]; A[0][2] = S[2];
    A[1][0] = S[1]; A[1][1] = S[2]; A[1][2] = S[3];
    A[2][0] = S[2]; A[2][1] = S[3]; A[2][2] = S[4];
    B[0] = T[0]; B[1] = T[1]; B[2] = T[2];
    if (!solve3(A, B, co))
        return;
    v0 = co[0];
    if (!(v0 > 1.0))
        return;

    /* Non-increasing outwards, held constant beyond the lit area, normalised to the centre,
       floored so no pixel is boosted more than 4x. */
    {
        double run = v0;
        for (k = 0; k <= VIG_LUT; k++) {
            double r = (double)k / VIG_LUT, v;
            if (r > rmax) r = rmax;
            v = co[0] + co[1] * r * r + co[2] * r * r * r * r;
            if (v < run) run = v;
            map[k] = run / v0;
            if (!(map[k] >= VIG_FLOOR)) map[k] = VIG_FLOOR;
            if (map[k] > 1.0) map[k] = 1.0;
        }
    }
}

JNIEXPORT void JNICALL Java_vd_samsung_mce_Process_CameraCalibration_vigFunc(
    JNIEnv *env, jobject self, jlong mat, jint step, jint model)
{
    frame_t f;
    double *map;
    double cx, cy, hd;
    int x, y;

    (void)env;
    (void)self;
    (void)step;  /* the lens fall-off does not depend on the exposure step */
    (void)model;
    if (!frame_view(mat, &f))
        return;
    map = malloc(sizeof(double) * (VIG_LUT + 1));
    if (map == NULL)
        return;
    vig_profile(&f, map);

    cx = (f.cols - 1) / 2.0;
    cy = (f.rows - 1) / 2.0;
    hd = sqrt(cx * cx + cy * cy);
    for (y = 0; y < f.rows; y++) {
        unsigned char *p = px(&f, 0, y);
        double dy = hd > 0 ? (y - cy) / hd : 0.0;
        for (x = 0; x < f.cols; x++, p += 4) {
            double dx = hd > 0 ? (x - cx) / hd : 0.0;
            double r = sqrt(dx * dx + dy * dy);
            int k = (int)(r * VIG_LUT + 0.5), v;
            if (k > VIG_LUT) k = VIG_LUT;
            v = (int)(map[k] * 255.0 + 0.5);
            if (v < 1) v = 1;
            p[0] = p[1] = p[2] = (unsigned char)v;
            p[3] = 255;
        }
    }
    free(map);
}

JNIEXPORT void JNICALL Java_vd_samsung_mce_Process_CameraCalibration_vigOff(
    JNIEnv *env, jobject self, jlong srcAddr, jlong dstAddr, jlong mapAddr)
{
    frame_t s, d, m;
    int x, y, c;

    (void)env;
    (void)self;
    if (!frame_view(srcAddr, &s) || !frame_view(dstAddr, &d) || !frame_view(mapAddr, &m))
        return;
    if (d.rows != s.rows || d.cols != s.cols)
        return;
    for (y = 0; y < s.rows; y++) {
        int my = (m.rows == s.rows) ? y : (int)((long long)y * m.rows / s.rows);
        const unsigned char *ps = px(&s, 0, y);
        unsigned char *pd = px(&d, 0, y);
        for (x = 0; x < s.cols; x++, ps += 4, pd += 4) {
            int mx = (m.cols == s.cols) ? x : (int)((long long)x * m.cols / s.cols);
            const unsigned char *pm = px(&m, mx, my);
            unsigned char a = ps[3];
            for (c = 0; c < 3; c++) {
                int mv = pm[c] ? pm[c] : 1;
                int v = (ps[c] * 255 + mv / 2) / mv;
                pd[c] = (unsigned char)(v > 255 ? 255 : v);
            }
            pd[3] = a;
        }
    }
}
