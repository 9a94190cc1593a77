/*
 * Checks that GPUImageFilterTools.Applyeffects maps each of positions 0 to 30 to a filter of its
 * own class. Positions 16 to 25 and 27, 28 and 30 are pinned to library filters, and the look
 * positions to subclasses built on them. The filter helper captures what Applyeffects passes to
 * its listener, so each position is tested through the same call the app makes, and position 31
 * yields nothing.
 */
package com.torvirex.selfiephotoeditor.gpufilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterToolsTest {

    /** The filter that Applyeffects hands on for a position. */
    public static GPUImageFilter filter(int position) {
        // A one-element array lets the lambda store the filter, since a lambda cannot assign a
        // local variable; it stays null if the listener never receives one.
        GPUImageFilter[] chosen = new GPUImageFilter[1];
        new GPUImageFilterTools().Applyeffects(position, RuntimeEnvironment.getApplication(), filter -> chosen[0] = filter);
        return chosen[0];
    }

    @Test
    public void the31PositionsGiveFiltersOfTheirOwnClassInTheOrderOfTheirNames() {
        Set<Class<?>> classes = new HashSet<>();
        // 31 distinct classes over 31 positions means no two positions share a filter class.
        for (int position = 0; position < 31; position++) {
            classes.add(filter(position).getClass());
        }
        assertEquals(31, classes.size());

        Class<?>[] named = {GPUImageContrastFilter.class, GPUImageGrayscaleFilter.class, GPUImageEmbossFilter.class,
                GPUImageHighlightShadowFilter.class, GPUImagePixelationFilter.class, GPUImagePosterizeFilter.class,
                GPUImageSepiaToneFilter.class, GPUImageColorInvertFilter.class, GPUImageVignetteFilter.class,
                GPUImageWhiteBalanceFilter.class};
        for (int k = 0; k < named.length; k++) {
            // Position 16 + k must give named[k], so 16 is contrast and 25 is white balance.
            assertEquals(named[k], filter(16 + k).getClass());
        }
        assertEquals(GPUImageExposureFilter.class, filter(27).getClass());
        // The cast also checks the class. A non-null bitmap shows the lookup table image was set
        // when the filter was built.
        assertNotNull(((GPUImageLookupFilter) filter(28)).getBitmap());
        assertEquals(GPUImageGammaFilter.class, filter(30).getClass());
        // The looks (1977 to XPROLL, X-THREE, CHROME) build on the library's filters.
        for (int position : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 26, 29}) {
            // A superclass other than GPUImageFilter rules out a bare base filter for these
            // positions.
            assertNotSame(GPUImageFilter.class, filter(position).getClass().getSuperclass());
        }
        // One past the last position gives null, whether the listener receives null or is never
        // called.
        assertNull(filter(31));
    }
}
