/*
 * Fetches images on a two-thread background pool and posts each decoded bitmap back to the main
 * thread. The view's tag remembers the latest URL asked for, so a slow earlier fetch cannot
 * overwrite a later one. Failures are only logged.
 */
package com.solvalor.barcelona.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches an image off the main thread and shows it in an ImageView. A failed fetch leaves the
 * view's placeholder; a view given another URL meanwhile keeps the newer one.
 */
public final class ImageLoader {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Two daemon threads cap concurrent fetches at two; extra loads wait in the queue, and the
     * threads do not keep the process alive.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });

    private ImageLoader() {
    }

    public static void load(final String url, final ImageView target) {
        // Set on the caller's thread before queueing, so it already holds the newest URL when any
        // earlier fetch finishes.
        target.setTag(R.id.image_loader_url, url);
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = fetch(url);
            if (bitmap == null) {
                return;
            }
            BarcelonaApplication.getApplication().getMainThreadExecutor().execute(() -> {
                // Compared on the main thread. If load was called again for this view with another
                // URL, this bitmap is dropped.
                if (url.equals(target.getTag(R.id.image_loader_url))) {
                    target.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static Bitmap fetch(String url) {
        // Closing the response releases its connection. Any exception in the call or in decoding
        // yields null, as a non-success answer does.
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                Log.w("Image %s answered %d", url, response.code());
                return null;
            }
            try (InputStream body = response.body().byteStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(body);
                if (bitmap == null) {
                    Log.w("Image %s could not be decoded", url);
                }
                return bitmap;
            }
        } catch (Exception e) {
            Log.w("Image %s failed: %s", url, e);
            return null;
        }
    }
}
