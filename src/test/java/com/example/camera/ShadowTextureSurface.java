package com.example.camera;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeSurface;

/**
 * Part of the camera stand-in (see FakeCamera): native graphics make no Surface from a
 * SurfaceTexture (its handle is 0, so CameraX refuses PreviewView's TextureView surface as
 * invalid). Here such a surface gets a placeholder handle that reads as valid and frees nothing.
 */
@Implements(value = Surface.class, isInAndroidSdk = false)
public class ShadowTextureSurface extends ShadowNativeSurface {
    private static final long TEXTURE_SURFACE = 0x7E570000L;

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        return TEXTURE_SURFACE;
    }

    @Implementation
    protected static boolean nativeIsValid(long ptr) {
        return ptr == TEXTURE_SURFACE || ShadowNativeSurface.nativeIsValid(ptr);
    }

    @Implementation
    protected static void nativeRelease(long ptr) {
        if (ptr != TEXTURE_SURFACE) ShadowNativeSurface.nativeRelease(ptr);
    }
}
