/*
 * Writes an 8x8 JPEG in memory with ImageIO, loads it through Glide as a Bitmap into an 8x8
 * target, and checks the config of the decoded bitmap.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Glide applies the manifest's GlideConfiguration: an opaque JPEG decodes as ARGB_8888, not the
 * RGB_565 Glide 3 chooses by default.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void jpegDecodesAsArgb8888() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An RGB image with no alpha channel, so the JPEG written from it is opaque.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A one-element array lets the anonymous target store the bitmap it is handed.
        final Bitmap[] loaded = new Bitmap[1];
        Glide.with(RuntimeEnvironment.getApplication()).load(jpeg.toByteArray()).asBitmap()
                .into(new SimpleTarget<Bitmap>(8, 8) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = bitmap;
                    }
                });
        // Glide decodes off the main thread and posts the result back. The loop sleeps and drains
        // the main looper up to 500 times, about five seconds. If nothing arrived by then,
        // loaded[0] is null and getConfig throws.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
