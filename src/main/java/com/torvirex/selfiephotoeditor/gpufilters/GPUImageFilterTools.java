/*
 * Builds a photo filter for a position: createFilter maps each index to a new filter object,
 * either a GPUImage library filter with fixed settings or one of the nested classes. Those classes
 * preset a tone curve, a colour matrix or a chain of library filters run as a group. The helpers
 * points, scale and vignette supply the curve points, the matrices and the shared vignette
 * settings that those classes pass on. Applyeffects is the public entry point and hands the built
 * filter straight to the listener.
 */
package com.torvirex.selfiephotoeditor.gpufilters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.torvirex.selfiephotoeditor.R;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * The 31 filters, in the order of MainActivity's filter_names. Each position gives a filter of
 * its own class, since MainActivity keeps the current filter when the new one has the same class.
 */
public class GPUImageFilterTools {

    /**
     * Receives the chosen filter, which is null for an index that has no case.
     */
    public interface OnGpuImageFilterChosenListener {
        void onGpuImageFilterChosenListener(GPUImageFilter filter);
    }

    /**
     * Hands the filter at position index to the listener; an index outside 0 to 30 hands null.
     */
    public void Applyeffects(int index, Context context, OnGpuImageFilterChosenListener listener) {
        // The filter is built on the calling thread and handed over before this method returns;
        // every call builds a new object, so the listener owns it.
        listener.onGpuImageFilterChosenListener(createFilter(index, context));
    }

    /**
     * Only case 28 uses the context, to decode its lookup bitmap from resources on every call.
     */
    private static GPUImageFilter createFilter(int index, Context context) {
        switch (index) {
            case 0: return new Look1977();
            case 1: return new Amaro();
            case 2: return new Brannan();
            case 3: return new Earlybird();
            case 4: return new Hefe();
            case 5: return new Hudson();
            case 6: return new Inkwell();
            case 7: return new Lomo();
            case 8: return new LordKelvin();
            case 9: return new Nashville();
            case 10: return new Rise();
            case 11: return new Sierra();
            case 12: return new Sutro();
            case 13: return new Toaster();
            case 14: return new Valencia();
            case 15: return new XPro();
            case 16: return new GPUImageContrastFilter(1.5f);
            case 17: return new GPUImageGrayscaleFilter();
            case 18: return new GPUImageEmbossFilter();
            case 19: return new GPUImageHighlightShadowFilter(0.5f, 0.7f);
            // The pixelation filter gets its pixel size from a setter after it is built rather
            // than from its constructor.
            case 20:
                GPUImagePixelationFilter pixelation = new GPUImagePixelationFilter();
                pixelation.setPixel(12f);
                return pixelation;
            case 21: return new GPUImagePosterizeFilter();
            case 22: return new GPUImageSepiaToneFilter();
            case 23: return new GPUImageColorInvertFilter();
            case 24: return vignette();
            case 25: return new GPUImageWhiteBalanceFilter(6500f, 0f);
            case 26: return new XThree();
            case 27: return new GPUImageExposureFilter(0.6f);
            case 28:
                GPUImageLookupFilter lookup = new GPUImageLookupFilter();
                lookup.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.raw.lookup_table));
                return lookup;
            case 29: return new Chrome();
            case 30: return new GPUImageGammaFilter(1.6f);
            // Any other index, negatives included, gives null, and the listener receives that null
            // as it is.
            default: return null;
        }
    }

    /**
     * The vignette is centred in the image and uses black (0, 0, 0), shading from 0.3 to 0.75 of
     * the distance out. Each call makes a new object, so no two groups share one vignette filter.
     */
    private static GPUImageVignetteFilter vignette() {
        return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.75f);
    }

    /** Control points as x, y pairs from 0 to 1. */
    private static PointF[] points(float... xy) {
        // Integer halving means an odd-length input drops its last value; for example, six values
        // give three points, (0, 0.1), (0.5, 0.55) and (1, 1).
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }

    /** A colour matrix that scales red, green and blue. */
    private static float[] scale(float red, float green, float blue) {
        // A row-major 4x4 matrix with red, green, blue and alpha on the diagonal, so alpha stays
        // at 1 and no channel mixes into another; for example, scale(1.2f, 1f, 0.8f) lifts red by
        // a fifth and cuts blue by a fifth.
        return new float[]{red, 0f, 0f, 0f, 0f, green, 0f, 0f, 0f, 0f, blue, 0f, 0f, 0f, 0f, 1f};
    }

    /**
     * The tone-curve classes set only some channels, and any channel not set keeps the filter's
     * default curve.
     */
    static class Look1977 extends GPUImageToneCurveFilter {
        Look1977() {
            // Raising the black point from 0 to 0.1 on the composite curve lifts the shadows of
            // every channel, and red also gets a higher midpoint of 0.62.
            setRgbCompositeControlPoints(points(0f, 0.1f, 0.5f, 0.55f, 1f, 1f));
            setRedControlPoints(points(0f, 0.1f, 0.5f, 0.62f, 1f, 1f));
        }
    }

    static class Amaro extends GPUImageColorMatrixFilter {
        Amaro() {
            // An intensity of 1 applies the matrix in full, whereas Valencia passes 0.8 so that
            // part of the original colour is mixed back in.
            super(1f, scale(1.1f, 1.05f, 1.15f));
        }
    }

    static class Brannan extends GPUImageFilterGroup {
        Brannan() {
            // A group runs its filters in list order, so contrast is raised first and sepia is
            // applied to that result.
            super(Arrays.asList(new GPUImageContrastFilter(1.3f), new GPUImageSepiaToneFilter(0.4f)));
        }
    }

    static class Earlybird extends GPUImageToneCurveFilter {
        Earlybird() {
            setRgbCompositeControlPoints(points(0f, 0.08f, 0.5f, 0.56f, 1f, 0.92f));
            // Two points make a straight line for blue, so pure blue 1 comes out at 0.8 and every
            // blue level is pulled down in proportion.
            setBlueControlPoints(points(0f, 0f, 1f, 0.8f));
        }
    }

    static class Hefe extends GPUImageFilterGroup {
        Hefe() {
            super(Arrays.asList(new GPUImageContrastFilter(1.25f), new GPUImageSaturationFilter(1.35f)));
        }
    }

    static class Hudson extends GPUImageToneCurveFilter {
        Hudson() {
            setRedControlPoints(points(0f, 0f, 0.5f, 0.44f, 1f, 0.95f));
            setBlueControlPoints(points(0f, 0.1f, 0.5f, 0.58f, 1f, 1f));
        }
    }

    static class Inkwell extends GPUImageFilterGroup {
        Inkwell() {
            // Grayscale runs first, so the contrast step works on the grey image.
            super(Arrays.asList(new GPUImageGrayscaleFilter(), new GPUImageContrastFilter(1.4f)));
        }
    }

    static class Lomo extends GPUImageFilterGroup {
        Lomo() {
            // vignette() is called again here instead of reusing one object, so each group holds
            // its own vignette filter.
            super(Arrays.asList(new GPUImageSaturationFilter(1.5f), vignette()));
        }
    }

    static class LordKelvin extends GPUImageToneCurveFilter {
        LordKelvin() {
            setRedControlPoints(points(0f, 0.2f, 0.5f, 0.7f, 1f, 1f));
            setBlueControlPoints(points(0f, 0f, 0.5f, 0.35f, 1f, 0.75f));
        }
    }

    static class Nashville extends GPUImageColorMatrixFilter {
        Nashville() {
            super(1f, scale(1.12f, 0.98f, 1.05f));
        }
    }

    static class Rise extends GPUImageToneCurveFilter {
        Rise() {
            setRgbCompositeControlPoints(points(0f, 0.12f, 0.5f, 0.6f, 1f, 1f));
            setRedControlPoints(points(0f, 0.05f, 1f, 1f));
        }
    }

    static class Sierra extends GPUImageFilterGroup {
        Sierra() {
            super(Arrays.asList(new GPUImageSaturationFilter(0.7f), new GPUImageContrastFilter(0.85f)));
        }
    }

    static class Sutro extends GPUImageFilterGroup {
        Sutro() {
            // This group runs three steps in order: it darkens, then desaturates, then adds the
            // vignette.
            super(Arrays.asList(new GPUImageBrightnessFilter(-0.1f), new GPUImageSaturationFilter(0.6f), vignette()));
        }
    }

    static class Toaster extends GPUImageColorMatrixFilter {
        Toaster() {
            super(1f, scale(1.2f, 1f, 0.8f));
        }
    }

    static class Valencia extends GPUImageColorMatrixFilter {
        Valencia() {
            // An intensity of 0.8 blends the scaled colour with the original instead of replacing
            // it.
            super(0.8f, scale(1.08f, 1.02f, 0.9f));
        }
    }

    static class XPro extends GPUImageFilterGroup {
        XPro() {
            super(Arrays.asList(new GPUImageContrastFilter(1.4f), vignette()));
        }
    }

    static class XThree extends GPUImageToneCurveFilter {
        XThree() {
            // Four points give green an S-shaped curve: input 0.25 maps to 0.18 and 0.75 maps to
            // 0.85, so dark tones get darker and light tones lighter.
            setGreenControlPoints(points(0f, 0f, 0.25f, 0.18f, 0.75f, 0.85f, 1f, 1f));
            setBlueControlPoints(points(0f, 0.2f, 1f, 0.8f));
        }
    }

    static class Chrome extends GPUImageFilterGroup {
        Chrome() {
            // A colour-matrix filter can sit in a group like any other filter; here it runs after
            // the contrast step and tilts the colour toward blue.
            super(Arrays.asList(new GPUImageContrastFilter(1.2f), new GPUImageColorMatrixFilter(1f, scale(0.95f, 1f, 1.08f))));
        }
    }
}
