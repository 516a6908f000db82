/*
 * LanraNoNDK: pixel effects for GraffitiView (blur, mosaics, eraser).
 *
 * Pixels are reached only through the Java methods of android.graphics.Bitmap
 * (getWidth/getHeight/getPixels/setPixels), never through AndroidBitmap_*, so
 * the library also runs on a plain JVM (Robolectric).
 *
 * Colours are int ARGB (not premultiplied). "Painted" in a mask means alpha != 0.
 * Averages are alpha-weighted, so transparent pixels add no colour.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define A_OF(c) (((uint32_t)(c) >> 24) & 0xff)
#define R_OF(c) (((uint32_t)(c) >> 16) & 0xff)
#define G_OF(c) (((uint32_t)(c) >> 8) & 0xff)
#define B_OF(c) ((uint32_t)(c) & 0xff)
#define ARGB(a, r, g, b) \
    ((jint)(((uint32_t)(a) << 24) | ((uint32_t)(r) << 16) | ((uint32_t)(g) << 8) | (uint32_t)(b)))

/* ---------- Bitmap access through JNI ---------- */

/* Reads width and height; returns 0 on a null bitmap or a pending exception. */
static int bmp_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass cls;
    jmethodID mw, mh;

    if (bmp == NULL)
        return 0;
    cls = (*env)->GetObjectClass(env, bmp);
    mw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    mh = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (mw == NULL || mh == NULL)
        return 0;
    *w = (*env)->CallIntMethod(env, bmp, mw);
    if ((*env)->ExceptionCheck(env))
        return 0;
    *h = (*env)->CallIntMethod(env, bmp, mh);
    if ((*env)->ExceptionCheck(env))
        return 0;
    return 1;
}

/* Smallest common size of up to three bitmaps (c may be NULL); 0 if unusable. */
static int common_size(JNIEnv *env, jobject a, jobject b, jobject c, int *w, int *h)
{
    jobject bm[3];
    int i, n, bw, bh;

    bm[0] = a;
    bm[1] = b;
    bm[2] = c;
    n = (c != NULL) ? 3 : 2;
    *w = 0x7fffffff;
    *h = 0x7fffffff;
    for (i = 0; i < n; i++) {
        if (!bmp_size(env, bm[i], &bw, &bh))
            return 0;
        if (bw < *w)
            *w = bw;
        if (bh < *h)
            *h = bh;
    }
    return *w > 0 && *h > 0;
}

/* Calls getPixels or setPixels(int[], 0, w, 0, 0, w, h) on bmp. */
static int bmp_pixels(JNIEnv *env, jobject bmp, jintArray arr, int w, int h, int set)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, set ? "setPixels" : "getPixels", "([IIIIIII)V");

    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL)
        return 0;
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
    return !(*env)->ExceptionCheck(env);
}

/* Returns a malloc'd copy of the top-left w x h pixels of bmp, or NULL. */
static jint *bmp_read(JNIEnv *env, jobject bmp, int w, int h)
{
    size_t n = (size_t)w * (size_t)h;
    jint *px;
    jintArray arr = (*env)->NewIntArray(env, (jsize)n);

    if (arr == NULL)
        return NULL;
    px = (jint *)malloc(n * sizeof(jint));
    if (px != NULL) {
        if (bmp_pixels(env, bmp, arr, w, h, 0))
            (*env)->GetIntArrayRegion(env, arr, 0, (jsize)n, px);
        if ((*env)->ExceptionCheck(env)) {
            free(px);
            px = NULL;
        }
    }
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

/* Writes w x h pixels into the top-left of bmp. */
static void bmp_write(JNIEnv *env, jobject bmp, const jint *px, int w, int h)
{
    size_t n = (size_t)w * (size_t)h;
    jintArray arr = (*env)->NewIntArray(env, (jsize)n);

    if (arr == NULL)
        return;
    (*env)->SetIntArrayRegion(env, arr, 0, (jsize)n, px);
    if (!(*env)->ExceptionCheck(env))
        bmp_pixels(env, bmp, arr, w, h, 1);
    (*env)->DeleteLocalRef(env, arr);
}

/* ---------- Small maths (no libm needed) ---------- */

#define SQRT3 1.7320508075688772

static double fl(double v)
{
    double t = (double)(int64_t)v;
    return (t > v) ? t - 1.0 : t;
}

static double ce(double v)
{
    return -fl(-v);
}

static double ab(double v)
{
    return v < 0 ? -v : v;
}

/* ---------- Colour helpers ---------- */

/* Colour from alpha-weighted sums: sa = sum(a), sc = sum(c * a), n pixels. */
static jint avg_colour(uint64_t sa, uint64_t sr, uint64_t sg, uint64_t sb, uint64_t n)
{
    uint32_t a;

    if (n == 0 || sa == 0)
        return 0;
    a = (uint32_t)((sa + n / 2) / n);
    if (a == 0)
        return 0;
    return ARGB(a, (sr + sa / 2) / sa, (sg + sa / 2) / sa, (sb + sa / 2) / sa);
}

/* Lightens (amount > 0) or darkens (amount < 0) the RGB of c by a third. */
static jint shade(jint c, int amount)
{
    uint32_t r = R_OF(c), g = G_OF(c), b = B_OF(c);

    if (amount > 0) {
        r += (255 - r) / 3;
        g += (255 - g) / 3;
        b += (255 - b) / 3;
    } else {
        r = r * 2 / 3;
        g = g * 2 / 3;
        b = b * 2 / 3;
    }
    return ARGB(A_OF(c), r, g, b);
}

/* ---------- Blur ---------- */

/* One box pass of radius r over len values at stride step (edges clamped). */
static void box_line(int32_t *p, size_t step, int len, int r, int32_t *buf)
{
    int i, win = 2 * r + 1;
    int64_t sum;

    for (i = 0; i < len; i++)
        buf[i] = p[(size_t)i * step];
    sum = (int64_t)(r + 1) * buf[0];
    for (i = 1; i <= r; i++)
        sum += buf[i < len ? i : len - 1];
    for (i = 0; i < len; i++) {
        int in = i + r + 1, out = i - r;
        p[(size_t)i * step] = (int32_t)((sum + win / 2) / win);
        sum += buf[in < len ? in : len - 1] - buf[out > 0 ? out : 0];
    }
}

/* Separable box blur of one w x h plane, applied `passes` times. */
static void box_plane(int32_t *p, int w, int h, int r, int passes, int32_t *buf)
{
    int k, x, y;

    for (k = 0; k < passes; k++) {
        for (y = 0; y < h; y++)
            box_line(p + (size_t)y * w, 1, w, r, buf);
        for (x = 0; x < w; x++)
            box_line(p + x, (size_t)w, h, r, buf);
    }
}

/* Blurs src (premultiplied planes) and writes it into out where mask is painted. */
static int blur_into(const jint *src, const jint *mask, jint *out, int w, int h, int r)
{
    size_t i, n = (size_t)w * (size_t)h;
    int32_t *pl, *buf;
    int c, maxside = w > h ? w : h;

    if (r <= 0) {   /* radius 0: plain copy under the mask */
        for (i = 0; i < n; i++)
            out[i] = A_OF(mask[i]) ? src[i] : 0;
        return 1;
    }
    if (r > maxside)
        r = maxside;
    pl = (int32_t *)malloc(4 * n * sizeof(int32_t));
    buf = (int32_t *)malloc((size_t)maxside * sizeof(int32_t));
    if (pl == NULL || buf == NULL) {
        free(pl);
        free(buf);
        return 0;
    }
    /* planes: a*255, r*a, g*a, b*a (all 0..65025) */
    for (i = 0; i < n; i++) {
        uint32_t a = A_OF(src[i]);
        pl[i] = (int32_t)(a * 255);
        pl[n + i] = (int32_t)(R_OF(src[i]) * a);
        pl[2 * n + i] = (int32_t)(G_OF(src[i]) * a);
        pl[3 * n + i] = (int32_t)(B_OF(src[i]) * a);
    }
    for (c = 0; c < 4; c++)   /* two box passes: a tent, close to gaussian */
        box_plane(pl + c * n, w, h, r, 2, buf);
    for (i = 0; i < n; i++) {
        int32_t sa = pl[i];
        uint32_t a, rr, gg, bb;

        if (!A_OF(mask[i]) || sa <= 0) {
            out[i] = 0;
            continue;
        }
        a = (uint32_t)(sa + 127) / 255;
        rr = (uint32_t)(((int64_t)pl[n + i] * 255 + sa / 2) / sa);
        gg = (uint32_t)(((int64_t)pl[2 * n + i] * 255 + sa / 2) / sa);
        bb = (uint32_t)(((int64_t)pl[3 * n + i] * 255 + sa / 2) / sa);
        out[i] = ARGB(a > 255 ? 255 : a, rr > 255 ? 255 : rr, gg > 255 ? 255 : gg,
                      bb > 255 ? 255 : bb);
    }
    free(pl);
    free(buf);
    return 1;
}

/* ---------- Mosaics ---------- */

enum { M_SQUARE, M_TILE, M_TRIANGLE, M_HONEY };

/* Cell layout of one mosaic kind; cell_of() maps a pixel to a cell index. */
typedef struct {
    int kind, s, w, h;
    int ncx, ncy;          /* square grids */
    int off;               /* tile grid offset (half a cell) */
    double hr;             /* hexagon radius (centre to corner) */
    int qmin, rmin, nq, nr; /* hexagon axial bounds */
    int ncell;
} Grid;

/* Axial (q, r) coordinates before rounding, pointy-top hexagons. */
static void hex_frac(const Grid *g, double px, double py, double *fq, double *fr)
{
    *fq = (SQRT3 / 3.0 * px - py / 3.0) / g->hr;
    *fr = (2.0 / 3.0 * py) / g->hr;
}

static void grid_init(Grid *g, int kind, int s, int w, int h)
{
    memset(g, 0, sizeof(*g));
    g->kind = kind;
    g->s = s;
    g->w = w;
    g->h = h;
    if (kind == M_TILE)
        g->off = s / 2;
    if (kind == M_HONEY) {
        /* neighbouring centres are s apart horizontally */
        double xs[4] = { 0, (double)w, 0, (double)w }, ys[4] = { 0, 0, (double)h, (double)h };
        double qlo = 1e30, qhi = -1e30, rlo = 1e30, rhi = -1e30, fq, fr;
        int i;

        g->hr = s / SQRT3;
        for (i = 0; i < 4; i++) {
            hex_frac(g, xs[i], ys[i], &fq, &fr);
            if (fq < qlo) qlo = fq;
            if (fq > qhi) qhi = fq;
            if (fr < rlo) rlo = fr;
            if (fr > rhi) rhi = fr;
        }
        g->qmin = (int)fl(qlo) - 1;
        g->rmin = (int)fl(rlo) - 1;
        g->nq = (int)ce(qhi) + 2 - g->qmin;
        g->nr = (int)ce(rhi) + 2 - g->rmin;
        g->ncell = g->nq * g->nr;
        return;
    }
    g->ncx = (w + g->off + s - 1) / s;
    g->ncy = (h + g->off + s - 1) / s;
    g->ncell = g->ncx * g->ncy * (kind == M_TRIANGLE ? 2 : 1);
}

static int cell_of(const Grid *g, int x, int y)
{
    int s = g->s;

    if (g->kind == M_HONEY) {
        double fq, fr, fs, rq, rr, rs, dq, dr, ds;
        int q, r;

        hex_frac(g, x + 0.5, y + 0.5, &fq, &fr);
        fs = -fq - fr;
        rq = fl(fq + 0.5);
        rr = fl(fr + 0.5);
        rs = fl(fs + 0.5);
        dq = ab(rq - fq);
        dr = ab(rr - fr);
        ds = ab(rs - fs);
        /* cube rounding: fix the coordinate that moved most */
        if (dq > dr && dq > ds)
            rq = -rr - rs;
        else if (dr > ds)
            rr = -rq - rs;
        q = (int)rq - g->qmin;
        r = (int)rr - g->rmin;
        if (q < 0) q = 0;
        if (q >= g->nq) q = g->nq - 1;
        if (r < 0) r = 0;
        if (r >= g->nr) r = g->nr - 1;
        return r * g->nq + q;
    } else {
        int cx = (x + g->off) / s, cy = (y + g->off) / s;
        int cell = cy * g->ncx + cx;

        if (g->kind == M_TRIANGLE) {
            int lx = x % s, ly = y % s, half;

            if ((cx + cy) & 1)          /* "/" diagonal */
                half = (lx + ly <= s - 1) ? 0 : 1;
            else                        /* "\" diagonal */
                half = (lx >= ly) ? 0 : 1;
            cell = cell * 2 + half;
        }
        return cell;
    }
}

typedef struct {
    uint64_t a, r, g, b, n;
} Sum;

/* Cell averages of src, written into out where mask is painted. */
static int mosaic_into(const jint *src, const jint *mask, jint *out, int w, int h, int s, int kind)
{
    Grid g;
    Sum *sum;
    jint *col;
    int x, y, i;

    grid_init(&g, kind, s, w, h);
    sum = (Sum *)calloc((size_t)g.ncell, sizeof(Sum));
    col = (jint *)malloc((size_t)g.ncell * sizeof(jint));
    if (sum == NULL || col == NULL) {
        free(sum);
        free(col);
        return 0;
    }
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            jint c = src[(size_t)y * w + x];
            uint32_t a = A_OF(c);
            Sum *p = &sum[cell_of(&g, x, y)];

            p->a += a;
            p->r += R_OF(c) * a;
            p->g += G_OF(c) * a;
            p->b += B_OF(c) * a;
            p->n++;
        }
    }
    for (i = 0; i < g.ncell; i++)
        col[i] = avg_colour(sum[i].a, sum[i].r, sum[i].g, sum[i].b, sum[i].n);
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            size_t k = (size_t)y * w + x;
            jint c;

            if (!A_OF(mask[k])) {
                out[k] = 0;
                continue;
            }
            c = col[cell_of(&g, x, y)];
            if (kind == M_TILE && s >= 3 && c != 0) {
                /* bevel: light top/left edge, dark bottom/right edge */
                int lx = (x + g.off) % s, ly = (y + g.off) % s;

                if (lx == 0 || ly == 0)
                    c = shade(c, 1);
                else if (lx == s - 1 || ly == s - 1)
                    c = shade(c, -1);
            }
            out[k] = c;
        }
    }
    free(sum);
    free(col);
    return 1;
}

/* Shared body of the four mosaic natives. */
static void run_mosaic(JNIEnv *env, jobject src, jobject mask, jobject out, jint size, int kind)
{
    int w, h;
    jint *ps = NULL, *pm = NULL, *po = NULL;

    if (!common_size(env, src, mask, out, &w, &h))
        return;
    if (size <= 0)
        size = 1;
    ps = bmp_read(env, src, w, h);
    pm = ps ? bmp_read(env, mask, w, h) : NULL;
    po = pm ? (jint *)malloc((size_t)w * h * sizeof(jint)) : NULL;
    if (po != NULL && mosaic_into(ps, pm, po, w, h, size, kind))
        bmp_write(env, out, po, w, h);
    free(ps);
    free(pm);
    free(po);
}

/* ---------- JNI entry points ---------- */

JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativeLanraNo(JNIEnv *env, jobject thiz,
        jobject src, jobject mask, jobject out, jint radius)
{
    int w, h;
    jint *ps = NULL, *pm = NULL, *po = NULL;

    (void)thiz;
    if (!common_size(env, src, mask, out, &w, &h))
        return;
    ps = bmp_read(env, src, w, h);
    pm = ps ? bmp_read(env, mask, w, h) : NULL;
    po = pm ? (jint *)malloc((size_t)w * h * sizeof(jint)) : NULL;
    if (po != NULL && blur_into(ps, pm, po, w, h, radius))
        bmp_write(env, out, po, w, h);
    free(ps);
    free(pm);
    free(po);
}

JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaic(JNIEnv *env, jobject thiz,
        jobject src, jobject mask, jobject out, jint size)
{
    (void)thiz;
    run_mosaic(env, src, mask, out, size, M_SQUARE);
}

JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaic2(JNIEnv *env, jobject thiz,
        jobject src, jobject mask, jobject out, jint size)
{
    (void)thiz;
    run_mosaic(env, src, mask, out, size, M_TILE);
}

JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaicTriangle(JNIEnv *env,
        jobject thiz, jobject src, jobject mask, jobject out, jint size)
{
    (void)thiz;
    run_mosaic(env, src, mask, out, size, M_TRIANGLE);
}

JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaicHoneycomb(JNIEnv *env,
        jobject thiz, jobject src, jobject mask, jobject out, jint size)
{
    (void)thiz;
    run_mosaic(env, src, mask, out, size, M_HONEY);
}

/* One pixel of f drawn over t. A half-transparent f (the edge of a blur scaled back up) blends
 * with t instead of replacing it, so the photo gets no see-through fringe. */
static jint over(jint f, jint t)
{
    uint32_t fa = A_OF(f), ta = A_OF(t) * (255 - fa) / 255, oa = fa + ta;

    if (oa == 0)
        return 0;
    return ARGB(oa, (R_OF(f) * fa + R_OF(t) * ta) / oa, (G_OF(f) * fa + G_OF(t) * ta) / oa,
                (B_OF(f) * fa + B_OF(t) * ta) / oa);
}

/* Draws the non-transparent pixels of from over to. */
JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePutBlurImg(JNIEnv *env, jobject thiz,
        jobject from, jobject to)
{
    int w, h;
    size_t i, n;
    jint *pf, *pt;

    (void)thiz;
    if (!common_size(env, from, to, NULL, &w, &h))
        return;
    pf = bmp_read(env, from, w, h);
    pt = pf ? bmp_read(env, to, w, h) : NULL;
    if (pt != NULL) {
        n = (size_t)w * h;
        for (i = 0; i < n; i++)
            if (A_OF(pf[i]))
                pt[i] = over(pf[i], pt[i]);
        bmp_write(env, to, pt, w, h);
    }
    free(pf);
    free(pt);
}

/* Where mask is painted, display gets the original's pixels back. */
JNIEXPORT void JNICALL
Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointEraser(JNIEnv *env, jobject thiz,
        jobject display, jobject mask, jobject original)
{
    int w, h;
    size_t i, n;
    jint *pd, *pm = NULL, *po = NULL;

    (void)thiz;
    if (!common_size(env, display, mask, original, &w, &h))
        return;
    pd = bmp_read(env, display, w, h);
    pm = pd ? bmp_read(env, mask, w, h) : NULL;
    po = pm ? bmp_read(env, original, w, h) : NULL;
    if (po != NULL) {
        n = (size_t)w * h;
        for (i = 0; i < n; i++)
            if (A_OF(pm[i]))
                pd[i] = po[i];
        bmp_write(env, display, pd, w, h);
    }
    free(pd);
    free(pm);
    free(po);
}
