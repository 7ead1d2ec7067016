/*
 * Loads posters and channel logos for image views off the main thread, with the catalog's image
 * headers, scaled down and kept in memory caches. A view that is reused or recycled cancels its
 * earlier request.
 */
package e;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.talvavel.tv.legacy.data.TvRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * requests is touched only by load, cancel and the result posted to the main looper; the worker
 * threads only download and decode.
 */
public final class PosterCache {
    public final TvRepository repository;
    /**
     * Three workers cap concurrent downloads; further requests wait in the executor's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Results go to the main thread even for a view that is not attached (yet).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each view to its in-flight call; a newer load for the same view replaces the entry, so
     * the older call's result is later dropped.
     */
    public final HashMap<ImageView, Call> requests = new HashMap<>();
    /**
     * Capped at 12 × 1024 × 1024 = 12,582,912 bytes by bitmap byte count; a 360 by 540 bitmap at
     * four bytes per pixel takes 777,600 bytes, so about 16 of them fit.
     */
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * With no sizeOf override this limit counts entries, so it holds 128 logos whatever their
     * size.
     */
    public final LruCache<String, Bitmap> thumbCache = new LruCache<>(128);
    public volatile boolean closed;

    public PosterCache(TvRepository repository) {
        this.repository = repository;
    }

    public void load(String url, ImageView view, boolean logo) {
        // Cancelling first means a view shows only its latest URL, even when that URL is served
        // from the cache.
        cancel(view);
        Bitmap cached = (logo ? thumbCache : bitmapCache).get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Once closed, cache hits still display, but no new network request starts.
        if (closed) return;
        Request.Builder builder = new Request.Builder().url(url);
        // Headers are chosen per URL by the repository, so posters from different catalogs can
        // carry different headers.
        for (Map.Entry<String, String> header : repository.imageHeaders(url).entrySet()) builder.header(header.getKey(), header.getValue());
        Call call = repository.session.httpClient.newCall(builder.build());
        requests.put(view, call);
        executor.execute(() -> {
            Bitmap bitmap = null;
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                // A failed status, a missing body, an I/O error or a cancelled call all leave
                // bitmap null; logos are decoded toward 128 px wide, posters toward 360.
                if (response.isSuccessful() && body != null) bitmap = decode(body.bytes(), logo ? 128 : 360);
            } catch (Exception ignored) {
            }
            Bitmap loaded = bitmap;
            handler.post(() -> {
                // If the view was reloaded or cancelled meanwhile, its entry is another call or
                // absent, so this result is dropped without being cached.
                if (requests.get(view) != call) return;
                requests.remove(view);
                // A failed decode or a closed cache stops here; the request entry has already been
                // cleared, so nothing is left pending for the view.
                if (loaded == null || closed) return;
                (logo ? thumbCache : bitmapCache).put(url, loaded);
                view.setImageBitmap(loaded);
            });
        });
    }

    /**
     * Decodes at the smallest power-of-two reduction that still covers the target width.
     */
    public static Bitmap decode(byte[] data, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public void cancel(ImageView view) {
        Call call = requests.remove(view);
        if (call != null) call.cancel();
    }

    /**
     * Both caches are emptied, but in-flight downloads continue and still cache their results if
     * they finish.
     */
    public void trim() {
        bitmapCache.evictAll();
        thumbCache.evictAll();
    }
}
