package com.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * A phone whose decoder reads no picture from a stream, as from a damaged file: decodeStream gives
 * null. Use: @Config(shadows = ShadowUndecodableStreams.class) on the test.
 */
@Implements(BitmapFactory.class)
public class ShadowUndecodableStreams extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream stream, Rect outPadding, BitmapFactory.Options opts) {
        return null;
    }
}
