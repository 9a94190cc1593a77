/*
 * Stand-in for GPUImage's offscreen PixelBuffer (stubs/, see README), registered in
 * robolectric.properties: the JVM has no EGL or GPU, so it renders nothing and returns a blank
 * bitmap of the asked size.
 */
package com.torvirex.selfiephotoeditor.phone;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

@Implements(value = PixelBuffer.class, isInAndroidSdk = false)
public class ShadowPixelBuffer {
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
    }

    @Implementation
    protected Bitmap getBitmap() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void destroy() {
    }
}
