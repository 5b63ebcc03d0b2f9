/*
 * Runs BackgroundTaskRunnable against several kinds of collaborators and checks the effect of each
 * run(). The cases are a player queue, a media-item tracker, an emoji font load, external-tool
 * metadata and a render driver. Each case builds it with a different set of arguments and a
 * trailing int. The file also covers SharedExecutorPool's shared release executor and
 * EmojiFontLoader on its own. The tests use Robolectric shadows for the platform services, the
 * provider and the content resolver, and use arrays and latches to carry results out of callbacks.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import audio.SharedExecutorPool;
import collections.MediaItemSource;
import emoji.EmojiFontLoader;
import loading.LoadErrorListener;
import mediastate.MediaPlayerState;
import player.PlayerComponent;
import player.PlayerPlan;
import providers.FontProviderFactory;
import rendering.ChildRenderable;
import rendering.ComponentEvent;
import rendering.FrameHolder;
import rendering.LayoutState;
import rendering.RenderDriver;
import rendering.RenderHost;
import sources.DataSourceState;
import tracks.MediaTrackItem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskRunnableTest {
    /**
     * The Robolectric application context; each test gets a fresh one, so provider and resolver
     * registrations do not leak between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playerQueueUpdatesTracker() {
        MediaTrackItem a = new MediaTrackItem();
        MediaTrackItem b = new MediaTrackItem();
        PlayerPlan plan = new PlayerPlan();
        plan.index = 1;
        plan.state = 3;
        MediaPlayerState tracker = new MediaPlayerState();
        PlayerComponent component = new PlayerComponent(new DataSourceState(tracker, plan));

        // Item source (a, b) with b as the selected item: the tracker's queue, first, selected and
        // resolved items and the player state copied from plan.state 3 are all asserted next.
        new BackgroundTaskRunnable(component, new MediaItemSource(a, b), b, 2).run();
        assertEquals(List.of(a, b), tracker.queue);
        // The stored queue is unmodifiable, so holders of the tracker cannot change it.
        assertThrows(UnsupportedOperationException.class, () -> tracker.queue.add(a));
        assertSame(a, tracker.firstItem);
        assertSame(b, tracker.selectedItem);
        assertSame(b, tracker.resolvedItem);
        assertEquals(3, tracker.playerState);

        // An empty queue keeps the first and selected items; the resolved item is not computed again.
        plan.index = 0;
        // The state still follows the plan on the second run, going from 3 to 4, even though the
        // queue is empty.
        plan.state = 4;
        new BackgroundTaskRunnable(component, new MediaItemSource(), a, 2).run();
        assertTrue(tracker.queue.isEmpty());
        assertSame(a, tracker.firstItem);
        assertSame(b, tracker.selectedItem);
        assertSame(b, tracker.resolvedItem);
        assertEquals(4, tracker.playerState);
    }

    @Test
    public void audioTrackReleasesShareOneExecutor() throws Exception {
        AudioTrack[] tracks = {newTrack(), newTrack()};
        Handler handler = new Handler(Looper.getMainLooper());
        List<Thread> callbackThreads = new ArrayList<>();
        ExecutorService executor;
        // Both releases are counted before either can finish.
        synchronized (SharedExecutorPool.releaseLock) {
            for (AudioTrack track : tracks) {
                // Each callback records the thread it ran on, which shows it was posted through
                // the main-looper handler.
                SharedExecutorPool.release(track, handler, () -> callbackThreads.add(Thread.currentThread()));
            }
            executor = SharedExecutorPool.releaseExecutor;
        }
        // The executor shuts itself down once the last pending release finishes; awaitTermination
        // returning true proves that within 5 s.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertNull(SharedExecutorPool.releaseExecutor);
        assertEquals(0, SharedExecutorPool.pendingReleases);
        for (AudioTrack track : tracks) {
            // Each released track is uninitialized and its head position has gone from the
            // positive value newTrack checked to 0.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
            assertEquals(0, track.getPlaybackHeadPosition());
        }
        // Callbacks are posted to the main looper, so they run only at this idle and on the test
        // thread, once per track.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), callbackThreads);
    }

    @Test
    public void emojiFontWithoutProviderFails() {
        Throwable[] failure = new Throwable[1];
        // A one-thread executor handed to the runnable, so its shutdown state can be checked
        // afterwards.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // No font provider is registered, so only onFailed is expected; the null array and latch
        // would be touched only by onLoaded.
        new BackgroundTaskRunnable(new EmojiFontLoader(context), listener(null, failure, null), executor, 4).run();
        assertEquals("EmojiCompat font provider not available on this device.", failure[0].getMessage());
        // The runnable shuts the executor down even when the load fails.
        assertTrue(executor.isShutdown());
    }

    @Test
    public void emojiFontLoadsFromProvider() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = FontProviderFactory.AUTHORITY;
        provider.packageName = "device.fonts";
        provider.name = "device.fonts.EmojiFontProvider";
        // Registers a provider under FontProviderFactory.AUTHORITY in the package manager, so the
        // loader finds one.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        byte[] fontFile = {1, 2, 3};
        // The resolver serves these three bytes for the provider's root URI.
        shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://" + FontProviderFactory.AUTHORITY), new ByteArrayInputStream(fontFile));

        byte[][] font = new byte[1][];
        CountDownLatch done = new CountDownLatch(1);
        new EmojiFontLoader(context).load(listener(font, new Throwable[1], done));
        // load works asynchronously, so the test waits up to 5 s for onLoaded before comparing the
        // bytes.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(fontFile, font[0]);
    }

    @Test
    public void externalToolOutputFillsMetadata() {
        ExternalParser parser = new ExternalParser();
        // The first pattern stores group 1 under the fixed key "duration". The second has an empty
        // key, so its group 1 becomes the name and group 2 the value.
        parser.setMetadataExtractionPatterns(Map.of(Pattern.compile("^Duration: (.+)$"), "duration", Pattern.compile("^(\\w+)=(\\w+)$"), ""));
        Metadata metadata = new Metadata();
        String output = "Duration: 3s\nCodec=aac\nnoise\n";
        new BackgroundTaskRunnable(parser, new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)), metadata, 5).run();
        assertEquals("3s", metadata.get("duration"));
        assertEquals("aac", metadata.get("Codec"));
        // "noise" matches neither pattern, so only two entries are added: duration=3s and
        // Codec=aac.
        assertEquals(2, metadata.size());
    }

    @Test
    public void renderedChildIsStoredAndDriverInvalidated() {
        RenderDriver driver = new RenderDriver(context);
        LayoutState layout = new LayoutState(driver);
        ComponentEvent event = new ComponentEvent(new RenderHost(layout));
        ChildRenderable child = new ChildRenderable();

        // A frame holder with key 2 and a child: the name is set on the layout, the child is
        // stored under 2, and the driver is marked dirty and invalidated.
        new BackgroundTaskRunnable(event, "header", new FrameHolder(2, child), 6).run();
        assertEquals("header", layout.currentName);
        assertEquals(Map.of(2, child), driver.registry.store.entries);
        assertTrue(driver.dirty);
        assertTrue(shadowOf(driver).wasInvalidated());

        // Both flags are reset so the second run's effects can be seen on their own.
        driver.dirty = false;
        shadowOf(driver).clearWasInvalidated();
        // With a null child the name still changes and invalidate is still called, but the store
        // keeps its entries and dirty stays false.
        new BackgroundTaskRunnable(event, "footer", new FrameHolder(5, null), 6).run();
        assertEquals("footer", layout.currentName);
        assertEquals(Map.of(2, child), driver.registry.store.entries);
        assertFalse(driver.dirty);
        assertTrue(shadowOf(driver).wasInvalidated());
    }

    private static AudioTrack newTrack() {
        // 44100 Hz mono 16-bit stream track with a 1024-byte buffer.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM);
        track.play();
        track.write(new byte[512], 0, 512);
        // A positive head position before release is what lets the later check for 0 show that
        // release reset the track.
        assertTrue(track.getPlaybackHeadPosition() > 0);
        return track;
    }

    /**
     * Arrays act as out-parameters for the anonymous listener. Callers pass null font and done
     * only when onLoaded is not expected.
     */
    private static LoadErrorListener listener(byte[][] font, Throwable[] failure, CountDownLatch done) {
        return new LoadErrorListener() {
            @Override
            public void onLoaded(byte[] loaded) {
                font[0] = loaded;
                done.countDown();
            }

            @Override
            public void onFailed(Throwable th) {
                failure[0] = th;
            }
        };
    }
}
