/*
 * libcalcblack991_core: the native calculation core behind NativeCalcBridge. A stack VM runs the
 * programs that MathEngine.compileToVm emits (packOp: opcode in the low 8 bits, argument above);
 * on it sit batch plotting, mesh evaluation, Brent root finding and adaptive Gauss-Kronrod 15
 * integration. Beside them: gamma-based factorials, nCr/nPr, gcd/lcm, continued-fraction best
 * rationals, 64-bit factorisation, Durand-Kerner polynomial roots, complex functions and the
 * yaw/pitch projection of GraphCanvasView.draw3D. Buffers and return values are those the Kotlin
 * wrappers read.
 */
#include <jni.h>
#include <math.h>
#include <complex.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_top_drarivan_calculatorblack991_data_engine_NativeCalcBridge_##name
#define STACK_MAX 256

typedef struct { const jint *ops; jsize n; const jdouble *consts; jsize nc; int angle; double vars[10]; } Vm;

static double to_rad(double x, int angle) { return angle == 1 ? x * M_PI / 180.0 : angle == 2 ? x * M_PI / 200.0 : x; }
static double from_rad(double x, int angle) { return angle == 1 ? x * 180.0 / M_PI : angle == 2 ? x * 200.0 / M_PI : x; }

static double factorial(double x) {
    if (isnan(x) || x < 0 || x > 170) return NAN;
    if (x == floor(x)) { double r = 1; for (int i = 2; i <= (int)x; i++) r *= i; return r; }
    return tgamma(x + 1.0);
}

static double ncr(int64_t n, int64_t r) {
    if (r < 0 || r > n) return 0.0;
    if (r > n - r) r = n - r;
    double res = 1;
    for (int64_t i = 1; i <= r; i++) res = res * (double)(n - r + i) / (double)i;
    return round(res);
}

static double npr(int64_t n, int64_t r) {
    if (r < 0 || r > n) return 0.0;
    double res = 1;
    for (int64_t i = 0; i < r; i++) res *= (double)(n - i);
    return res;
}

static int64_t gcd64(int64_t a, int64_t b) {
    a = llabs(a); b = llabs(b);
    while (b) { int64_t t = a % b; a = b; b = t; }
    return a;
}

static int64_t lcm64(int64_t a, int64_t b) { int64_t g = gcd64(a, b); return g ? llabs(a / g * b) : 0; }

/* Runs the program once; NaN for a malformed program, as for a value outside a domain. */
static double vm_run(const Vm *vm) {
    double st[STACK_MAX]; int sp = 0;
    for (jsize i = 0; i < vm->n; i++) {
        int op = vm->ops[i] & 0xFF, arg = (int)((unsigned)vm->ops[i] >> 8);
        if (op == 1 || op == 2) {
            if (sp >= STACK_MAX) return NAN;
            if (op == 1) { if (arg >= vm->nc) return NAN; st[sp++] = vm->consts[arg]; }
            else { if (arg >= 10) return NAN; st[sp++] = vm->vars[arg]; }
            continue;
        }
        int binary = (op >= 3 && op <= 8) || op == 24 || (op >= 31 && op <= 37);
        if (sp < (binary ? 2 : 1)) return NAN;
        double b = st[--sp], a = binary ? st[--sp] : b, r;
        switch (op) {
            case 3: r = a + b; break;
            case 4: r = a - b; break;
            case 5: r = a * b; break;
            case 6: r = a / b; break;
            case 7: r = fmod(a, b); break;
            case 8: r = pow(a, b); break;
            case 9: r = -a; break;
            case 10: r = factorial(a); break;
            case 11: r = sin(to_rad(a, vm->angle)); break;
            case 12: r = cos(to_rad(a, vm->angle)); break;
            case 13: r = tan(to_rad(a, vm->angle)); break;
            case 14: r = from_rad(asin(a), vm->angle); break;
            case 15: r = from_rad(acos(a), vm->angle); break;
            case 16: r = from_rad(atan(a), vm->angle); break;
            case 17: r = sinh(a); break;
            case 18: r = cosh(a); break;
            case 19: r = tanh(a); break;
            case 20: r = sqrt(a); break;
            case 21: r = cbrt(a); break;
            case 22: r = log(a); break;
            case 23: r = log10(a); break;
            case 24: r = log(b) / log(a); break;
            case 25: r = exp(a); break;
            case 26: r = fabs(a); break;
            case 27: r = floor(a); break;
            case 28: r = ceil(a); break;
            case 29: r = round(a); break;
            case 30: r = (a > 0) - (a < 0); break;
            case 31: r = ncr((int64_t)a, (int64_t)b); break;
            case 32: r = npr((int64_t)a, (int64_t)b); break;
            case 33: r = (double)gcd64((int64_t)a, (int64_t)b); break;
            case 34: r = (double)lcm64((int64_t)a, (int64_t)b); break;
            case 35: r = fmin(a, b); break;
            case 36: r = fmax(a, b); break;
            case 37: r = from_rad(atan2(a, b), vm->angle); break;
            case 38: r = asinh(a); break;
            case 39: r = acosh(a); break;
            case 40: r = atanh(a); break;
            default: return NAN;
        }
        st[sp++] = r;
    }
    return sp == 1 ? st[0] : NAN;
}

static double vm_at(Vm *vm, double x) { vm->vars[0] = x; return vm_run(vm); }

/* Takes the arrays out of the JVM; release with vm_close. */
static void vm_open(JNIEnv *env, Vm *vm, jintArray ops, jdoubleArray consts, jint angle, jdoubleArray vars10) {
    vm->n = (*env)->GetArrayLength(env, ops);
    vm->nc = (*env)->GetArrayLength(env, consts);
    vm->ops = (*env)->GetIntArrayElements(env, ops, NULL);
    vm->consts = (*env)->GetDoubleArrayElements(env, consts, NULL);
    vm->angle = angle;
    for (int i = 0; i < 10; i++) vm->vars[i] = 0.0;
    if (vars10) {
        jsize nv = (*env)->GetArrayLength(env, vars10);
        (*env)->GetDoubleArrayRegion(env, vars10, 0, nv < 10 ? nv : 10, vm->vars);
    }
}

static void vm_close(JNIEnv *env, Vm *vm, jintArray ops, jdoubleArray consts) {
    (*env)->ReleaseIntArrayElements(env, ops, (jint *)vm->ops, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, consts, (jdouble *)vm->consts, JNI_ABORT);
}

JNIEXPORT jdouble FN(nativeLnGamma)(JNIEnv *env, jclass cls, jdouble z) { return lgamma(z); }
JNIEXPORT jdouble FN(nativeFactorial)(JNIEnv *env, jclass cls, jdouble x) { return factorial(x); }
JNIEXPORT jdouble FN(nativeCombinationNcr)(JNIEnv *env, jclass cls, jlong n, jlong r) { return ncr(n, r); }
JNIEXPORT jdouble FN(nativePermutationNpr)(JNIEnv *env, jclass cls, jlong n, jlong r) { return npr(n, r); }
JNIEXPORT jlong FN(nativeGcd64)(JNIEnv *env, jclass cls, jlong a, jlong b) { return gcd64(a, b); }
JNIEXPORT jlong FN(nativeLcm64)(JNIEnv *env, jclass cls, jlong a, jlong b) { return lcm64(a, b); }

/* Samples x evenly from xMin to xMax, both ends included; returns the number written. */
JNIEXPORT jint FN(nativeEvalBatch1D)(JNIEnv *env, jclass cls, jintArray ops, jdoubleArray consts, jdouble xMin,
                                     jdouble xMax, jint samples, jint angle, jdoubleArray vars10, jdoubleArray outY) {
    Vm vm; vm_open(env, &vm, ops, consts, angle, vars10);
    jsize n = (*env)->GetArrayLength(env, outY);
    if (samples < n) n = samples;
    double *ys = (*env)->GetDoubleArrayElements(env, outY, NULL);
    for (jsize i = 0; i < n; i++) ys[i] = vm_at(&vm, xMin + (xMax - xMin) * i / (samples > 1 ? samples - 1 : 1));
    (*env)->ReleaseDoubleArrayElements(env, outY, ys, 0);
    vm_close(env, &vm, ops, consts);
    return n;
}

/* z over a gridN x gridN grid, row-major by y, with x in slot 0 and y in slot 1. */
JNIEXPORT jint FN(nativeEvalMesh3D)(JNIEnv *env, jclass cls, jintArray ops, jdoubleArray consts, jdouble xMin, jdouble xMax,
                                    jdouble yMin, jdouble yMax, jint gridN, jint angle, jdoubleArray outZ) {
    if (gridN < 2 || (*env)->GetArrayLength(env, outZ) < gridN * gridN) return 0;
    Vm vm; vm_open(env, &vm, ops, consts, angle, NULL);
    double *z = (*env)->GetDoubleArrayElements(env, outZ, NULL);
    for (int iy = 0; iy < gridN; iy++) {
        vm.vars[1] = yMin + (yMax - yMin) * iy / (gridN - 1);
        for (int ix = 0; ix < gridN; ix++) z[iy * gridN + ix] = vm_at(&vm, xMin + (xMax - xMin) * ix / (gridN - 1));
    }
    (*env)->ReleaseDoubleArrayElements(env, outZ, z, 0);
    vm_close(env, &vm, ops, consts);
    return gridN * gridN;
}

/* Brent's method on a bracket [a, b] where f changes sign. */
static double brent(Vm *vm, double a, double b, double fa, double fb) {
    double c = a, fc = fa, d = b - a, e = d;
    for (int it = 0; it < 100; it++) {
        if ((fb > 0) == (fc > 0)) { c = a; fc = fa; d = e = b - a; }
        if (fabs(fc) < fabs(fb)) { a = b; b = c; c = a; fa = fb; fb = fc; fc = fa; }
        double tol = 2e-15 * fabs(b) + 1e-15, m = 0.5 * (c - b);
        if (fabs(m) <= tol || fb == 0.0) return b;
        if (fabs(e) >= tol && fabs(fa) > fabs(fb)) {
            double s = fb / fa, p, q;
            if (a == c) { p = 2 * m * s; q = 1 - s; }
            else { double qq = fa / fc, r = fb / fc; p = s * (2 * m * qq * (qq - r) - (b - a) * (r - 1)); q = (qq - 1) * (r - 1) * (s - 1); }
            if (p > 0) q = -q; else p = -p;
            if (2 * p < fmin(3 * m * q - fabs(tol * q), fabs(e * q))) { e = d; d = p / q; } else { d = m; e = m; }
        } else { d = m; e = m; }
        a = b; fa = fb;
        b += fabs(d) > tol ? d : (m > 0 ? tol : -tol);
        fb = vm_at(vm, b);
    }
    return b;
}

/* Scans [minX, maxX] in 2000 steps for sign changes and refines each; returns the roots found. */
JNIEXPORT jint FN(nativeFindRootsBrent)(JNIEnv *env, jclass cls, jintArray ops, jdoubleArray consts, jdouble minX,
                                        jdouble maxX, jint angle, jdoubleArray vars10, jdoubleArray outRoots) {
    Vm vm; vm_open(env, &vm, ops, consts, angle, vars10);
    jsize cap = (*env)->GetArrayLength(env, outRoots), count = 0;
    double roots[256];
    const int steps = 2000;
    double x0 = minX, f0 = vm_at(&vm, x0);
    for (int i = 1; i <= steps && count < cap && count < 256; i++) {
        double x1 = minX + (maxX - minX) * i / steps, f1 = vm_at(&vm, x1), r = NAN;
        if (f0 == 0.0) r = x0;
        else if (isfinite(f0) && isfinite(f1) && (f0 < 0) != (f1 < 0) && f1 != 0.0) {
            r = brent(&vm, x0, x1, f0, f1);
            /* a jump such as tan's pole changes sign too, but is no root */
            double fr = vm_at(&vm, r);
            if (!(fabs(fr) <= 1e-6 * (1 + fmin(fabs(f0), fabs(f1))))) r = NAN;
        } else if (i == steps && f1 == 0.0) r = x1;
        if (!isnan(r) && (count == 0 || fabs(r - roots[count - 1]) > 1e-9 * (1 + fabs(r)))) roots[count++] = r;
        x0 = x1; f0 = f1;
    }
    if (count) (*env)->SetDoubleArrayRegion(env, outRoots, 0, count, roots);
    vm_close(env, &vm, ops, consts);
    return count;
}

static const double GK_X[8] = {0.991455371120812639, 0.949107912342758525, 0.864864423359769073, 0.741531185599394440,
                               0.586087235467691130, 0.405845151377397167, 0.207784955007898468, 0.0};
static const double GK_WK[8] = {0.022935322010529225, 0.063092092629978553, 0.104790010322250184, 0.140653259715525919,
                                0.169004726639267903, 0.190350578064785410, 0.204432940075298892, 0.209482141084727828};
static const double GK_WG[4] = {0.129484966168869693, 0.279705391489276668, 0.381830050505118945, 0.417959183673469388};

/* One 15-point Kronrod estimate over [a, b], with its distance from the 7-point Gauss one in *err. */
static double gk15(Vm *vm, double a, double b, double *err) {
    double c = 0.5 * (a + b), h = 0.5 * (b - a), fc = vm_at(vm, c);
    double k = fc * GK_WK[7], g = fc * GK_WG[3];
    for (int j = 0; j < 7; j++) {
        double f = vm_at(vm, c - h * GK_X[j]) + vm_at(vm, c + h * GK_X[j]);
        k += GK_WK[j] * f;
        if (j % 2 == 1) g += GK_WG[j / 2] * f;
    }
    *err = fabs((k - g) * h);
    return k * h;
}

static double gk_adapt(Vm *vm, double a, double b, double tol, int depth) {
    double err, r = gk15(vm, a, b, &err);
    if (err <= tol || depth >= 30 || !isfinite(r)) return r;
    double m = 0.5 * (a + b);
    return gk_adapt(vm, a, m, tol / 2, depth + 1) + gk_adapt(vm, m, b, tol / 2, depth + 1);
}

JNIEXPORT jdouble FN(nativeIntegrateGK15)(JNIEnv *env, jclass cls, jintArray ops, jdoubleArray consts, jdouble a, jdouble b,
                                          jint angle, jdoubleArray vars10) {
    Vm vm; vm_open(env, &vm, ops, consts, angle, vars10);
    double r = a == b ? 0.0 : gk_adapt(&vm, a, b, 1e-12, 0);
    vm_close(env, &vm, ops, consts);
    return r;
}

/* Continued fractions up to maxDenom; true only when p/q gives the value back to 1e-9. */
JNIEXPORT jboolean FN(nativeBestRational)(JNIEnv *env, jclass cls, jdouble value, jlong maxDenom, jlongArray out) {
    if (!isfinite(value) || maxDenom < 1 || fabs(value) > 1e15) return JNI_FALSE;
    int64_t p0 = 0, q0 = 1, p1 = 1, q1 = 0;
    double x = value;
    for (int i = 0; i < 64; i++) {
        double a = floor(x);
        int64_t ai = (int64_t)a, p2 = ai * p1 + p0, q2 = ai * q1 + q0;
        if (q2 > maxDenom) break;
        p0 = p1; q0 = q1; p1 = p2; q1 = q2;
        if (fabs((double)p1 / q1 - value) <= 1e-12 * fmax(1.0, fabs(value)) || x == a) break;
        x = 1.0 / (x - a);
        if (!isfinite(x)) break;
    }
    if (q1 < 1 || fabs((double)p1 / q1 - value) > 1e-9 * fmax(1.0, fabs(value))) return JNI_FALSE;
    jlong pq[2] = {p1, q1};
    (*env)->SetLongArrayRegion(env, out, 0, 2, pq);
    return JNI_TRUE;
}

/* (prime, power) pairs in ascending order; returns the number of pairs. */
JNIEXPORT jint FN(nativePrimeFactorize64)(JNIEnv *env, jclass cls, jlong n, jlongArray outPairs) {
    jsize cap = (*env)->GetArrayLength(env, outPairs) / 2, count = 0;
    jlong buf[128];
    if (cap > 64) cap = 64;
    uint64_t m = (uint64_t)n;
    if (n < 2) return 0;
    for (uint64_t p = 2; p <= m / p && count < cap; p += (p == 2 ? 1 : 2)) {
        if (m % p) continue;
        jlong e = 0;
        while (m % p == 0) { m /= p; e++; }
        buf[2 * count] = (jlong)p; buf[2 * count + 1] = e; count++;
    }
    if (m > 1 && count < cap) { buf[2 * count] = (jlong)m; buf[2 * count + 1] = 1; count++; }
    (*env)->SetLongArrayRegion(env, outPairs, 0, 2 * count, buf);
    return count;
}

/* Roots of coeffs[0]·x^n + … + coeffs[n] (highest degree first) by Durand-Kerner, as (re, im). */
JNIEXPORT jint FN(nativeSolvePolynomial)(JNIEnv *env, jclass cls, jdoubleArray coeffs, jdoubleArray outReIm) {
    jsize len = (*env)->GetArrayLength(env, coeffs), start = 0;
    double c[64];
    if (len > 64) return 0;
    (*env)->GetDoubleArrayRegion(env, coeffs, 0, len, c);
    while (start < len && c[start] == 0.0) start++;
    int deg = len - start - 1;
    if (deg < 1 || deg > (*env)->GetArrayLength(env, outReIm) / 2) return 0;
    double complex z[64];
    for (int i = 0; i < deg; i++) z[i] = cpow(0.4 + 0.9 * I, i);
    for (int it = 0; it < 1000; it++) {
        double change = 0;
        for (int i = 0; i < deg; i++) {
            double complex num = c[start], den = c[start];
            for (int k = start + 1; k < len; k++) num = num * z[i] + c[k];
            for (int j = 0; j < deg; j++) if (j != i) den *= z[i] - z[j];
            double complex d = num / den;
            z[i] -= d;
            change = fmax(change, cabs(d));
        }
        if (change < 1e-15) break;
    }
    double out[128];
    for (int i = 0; i < deg; i++) {
        out[2 * i] = creal(z[i]); out[2 * i + 1] = cimag(z[i]);
        /* clean the rounding dust of real and pure imaginary roots */
        if (fabs(out[2 * i + 1]) < 1e-10 * (1 + fabs(out[2 * i]))) out[2 * i + 1] = 0.0;
        if (fabs(out[2 * i]) < 1e-10 * (1 + fabs(out[2 * i + 1]))) out[2 * i] = 0.0;
    }
    (*env)->SetDoubleArrayRegion(env, outReIm, 0, 2 * deg, out);
    return deg;
}

JNIEXPORT jboolean FN(nativeComplexUnary)(JNIEnv *env, jclass cls, jint op, jdouble re, jdouble im, jdoubleArray out) {
    double complex z = re + im * I, r;
    switch (op) {
        case 1: r = csin(z); break;
        case 2: r = ccos(z); break;
        case 3: r = ctan(z); break;
        case 4: r = casin(z); break;
        case 5: r = cacos(z); break;
        case 6: r = catan(z); break;
        case 7: r = csinh(z); break;
        case 8: r = ccosh(z); break;
        case 9: r = ctanh(z); break;
        case 10: r = cexp(z); break;
        case 11: r = clog(z); break;
        case 12: r = clog(z) / log(10.0); break;
        case 13: r = csqrt(z); break;
        case 14: r = casinh(z); break;
        case 15: r = cacosh(z); break;
        case 16: r = catanh(z); break;
        case 17: r = 1.0 / z; break;
        default: return JNI_FALSE;
    }
    jdouble v[2] = {creal(r), cimag(r)};
    (*env)->SetDoubleArrayRegion(env, out, 0, 2, v);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(nativeComplexPow)(JNIEnv *env, jclass cls, jdouble re1, jdouble im1, jdouble re2, jdouble im2,
                                        jdoubleArray out) {
    double complex r = (re1 == 0.0 && im1 == 0.0) ? ((re2 > 0) ? 0.0 : NAN) : cpow(re1 + im1 * I, re2 + im2 * I);
    if (!isfinite(creal(r)) || !isfinite(cimag(r))) return JNI_FALSE;
    jdouble v[2] = {creal(r), cimag(r)};
    (*env)->SetDoubleArrayRegion(env, out, 0, 2, v);
    return JNI_TRUE;
}

/* Yaw about the vertical axis, pitch tilt, orthographic projection around the centre (cx, cy). */
JNIEXPORT jint FN(nativeProjectMesh3D)(JNIEnv *env, jclass cls, jdoubleArray zGrid, jint gridN, jdouble xMin, jdouble xMax,
                                       jdouble yMin, jdouble yMax, jfloat yaw, jfloat pitch, jfloat cx, jfloat cy,
                                       jfloat scale, jfloatArray outXy) {
    if (gridN < 2 || (*env)->GetArrayLength(env, zGrid) < gridN * gridN
        || (*env)->GetArrayLength(env, outXy) < 2 * gridN * gridN) return 0;
    double *z = (*env)->GetDoubleArrayElements(env, zGrid, NULL);
    float *o = (*env)->GetFloatArrayElements(env, outXy, NULL);
    double cyw = cos(yaw), syw = sin(yaw), cp = cos(pitch), sp = sin(pitch);
    for (int i = 0; i < gridN; i++) for (int j = 0; j < gridN; j++) {
        double y = yMin + i * (yMax - yMin) / (gridN - 1), x = xMin + j * (xMax - xMin) / (gridN - 1);
        double zz = isfinite(z[i * gridN + j]) ? z[i * gridN + j] : 0.0;
        double xr = x * cyw - y * syw, yr = x * syw + y * cyw, p = zz * cp - yr * sp;
        o[(i * gridN + j) * 2] = (float)(cx + xr * scale);
        o[(i * gridN + j) * 2 + 1] = (float)(cy - p * scale);
    }
    (*env)->ReleaseDoubleArrayElements(env, zGrid, z, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, outXy, o, 0);
    return gridN * gridN;
}
