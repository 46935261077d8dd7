/*
 * Robolectric tests of the Volley pieces: how RequestQueue sorts requests by cache key, and how
 * NetworkImageView shows a bitmap from ImageLoader or else its default image. The queue test reads
 * the queue's private collections through reflection. The image test serves a real PNG from
 * ThemeServer and pumps the main looper until the background load is delivered, then checks the
 * path for a bitmap the loader already holds.
 */
package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cydemex.flashlockscreen.theme.sexygirlyoga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyTest {

    /**
     * A request whose caching is chosen per instance, so the same URL can be sent both cacheable
     * and not.
     */
    static class Get extends Request<String> {
        private final boolean cacheable;

        Get(String url, boolean cacheable) {
            super(url);
            this.cacheable = cacheable;
        }

        @Override
        public boolean shouldCache() {
            return cacheable;
        }
    }

    @Test
    public void requestQueueRoutesRequestsByCacheKey() {
        RequestQueue queue = new RequestQueue();
        PriorityBlockingQueue<Request<?>> network = ReflectionHelpers.getField(queue, "mNetworkQueue");
        PriorityBlockingQueue<Request<?>> cache = ReflectionHelpers.getField(queue, "mCacheQueue");
        Map<String, Queue<Request<?>>> staged = ReflectionHelpers.getField(queue, "mWaitingRequests");
        Get first = new Get("http://img/a", true);
        Get second = new Get("http://img/a", true);
        Get third = new Get("http://img/a", true);
        Get uncached = new Get("http://img/a", false);
        Get other = new Get("http://img/b", true);
        // Order matters: uncached is added third, so it gets sequence 3 before third gets 4.
        for (Get request : Arrays.asList(first, second, uncached, third, other)) {
            assertSame(request, queue.add(request));
            assertSame(queue, request.queue);
            assertEquals(Arrays.asList("add-to-queue"), request.markers);
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5),
                Arrays.asList(first.sequence, second.sequence, uncached.sequence, third.sequence, other.sequence));
        // Only the uncacheable request skips the cache and goes straight to the network queue.
        assertEquals(Arrays.asList(uncached), Arrays.asList(network.toArray()));
        // The first request for each cache key goes to the cache queue, which polls in sequence
        // order: first (1) before other (5).
        assertEquals(first, cache.poll());
        assertEquals(other, cache.poll());
        // Later cacheable requests for a key that is already in flight wait behind it in arrival
        // order. A key with only one request has no waiting entry.
        assertEquals(Arrays.asList(second, third), Arrays.asList(staged.get("http://img/a").toArray()));
        assertNull(staged.get("http://img/b"));
    }

    private static Bitmap shown(NetworkImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Polls up to 200 times, 10 ms apart (about two seconds), draining main-looper tasks so the
     * loader's posted delivery can run.
     */
    private static void waitFor(NetworkImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void networkImageViewShowsLoadedBitmapElseDefault() throws Exception {
        ThemeServer server = ThemeServer.start();
        Files.copy(Paths.get("src/main/assets/preview_1.png"), new File(server.themesDir, "preview.png").toPath());
        String url = "http://theme-server.example:16070/themes/preview.png";
        ImageLoader loader = new ImageLoader();

        NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication());
        view.setDefaultImageResId(R.drawable.theme_failure_img);
        view.setImageUrl(url, loader);
        waitFor(view);
        Bitmap loaded = shown(view);
        assertNotNull(loaded);

        NetworkImageView missing = new NetworkImageView(RuntimeEnvironment.getApplication());
        missing.setDefaultImageResId(R.drawable.theme_failure_img);
        missing.setImageUrl("http://theme-server.example:16070/themes/missing.png", loader);
        waitFor(missing);
        // The missing file loads as a null bitmap, so the view falls back to its default resource.
        assertEquals(R.drawable.theme_failure_img, shadowOf(missing.getDrawable()).getCreatedFromResId());

        // held by the loader: answered at once, shown once the posted delivery runs
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkImageView again = new NetworkImageView(screen);
        screen.setContentView(again);
        shadowOf(Looper.getMainLooper()).idle();
        again.setImageUrl(url, loader);
        // The held bitmap is answered at once, but the listener reposts it through the view, so
        // nothing shows yet and a task is waiting on the looper.
        assertNull(again.getDrawable());
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // The same Bitmap object comes back from the loader's memory, not a new decode.
        assertSame(loaded, shown(again));
    }
}
