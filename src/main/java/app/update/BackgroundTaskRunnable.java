/*
 * Runs one of seven unrelated background jobs, picked by kind, using three untyped slots whose
 * types depend on that kind. The update kinds form a chain: kind 1 verifies and stages an APK and
 * passes the file to UpdateInstallRunnable on the UI thread, which may schedule kind 0 to install
 * it and report back through UpdateResultRunnable. The other kinds rebuild a media queue, release
 * an audio track, start emoji font loading, extract parser metadata, or store a rendered child and
 * invalidate its driver. The slots are cast without checks, so a kind paired with the wrong
 * arguments fails with a ClassCastException.
 */
package app.update;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Handler;

import audio.SharedExecutorPool;

import callbacks.FlutterResult;

import collections.ListUtils;
import collections.MediaItemList;
import collections.MediaItemSource;

import emoji.EmojiFontLoader;

import fonts.FontLoadRunnable;
import fonts.FontLoaderState;
import fonts.FontRequestHolder;

import loading.LoadErrorListener;

import media.RendererContext;

import mediastate.MediaPlayerState;

import playback.ReleaseCallback;

import player.PlayerComponent;
import player.PlayerPlan;

import providers.FontProviderFactory;

import rendering.ChildRenderable;
import rendering.ComponentEvent;
import rendering.FrameHolder;
import rendering.LayoutState;
import rendering.RenderDriver;

import sources.DataSourceState;

import tracks.MediaTrackItem;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackgroundTaskRunnable implements Runnable {
    /**
     * Values 0 to 5 pick a case in run(); any other value runs the render-child job.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void run() {
        ExecutorService executorService;
        switch (this.kind) {
            case 0:
                UpdateInstaller updateInstaller = (UpdateInstaller) this.first;
                Activity mainActivity = updateInstaller.activity;
                File file = (File) this.second;
                FlutterResult flutterResult = (FlutterResult) this.third;
                try {
                    // Runs off the UI thread; both outcomes are posted to the UI thread, kind 1
                    // replying installerOpened and kind 2 replying update_install_failed.
                    updateInstaller.installApk(file);
                    mainActivity.runOnUiThread(new UpdateResultRunnable(flutterResult, 1));
                    return;
                } catch (Exception unused) {
                    mainActivity.runOnUiThread(new UpdateResultRunnable(flutterResult, 2));
                    return;
                }
            case 1:
                UpdateInstaller updateInstaller2 = (UpdateInstaller) this.first;
                Activity mainActivity2 = updateInstaller2.activity;
                MethodCall updateRequest = (MethodCall) this.second;
                FlutterResult flutterResult2 = (FlutterResult) this.third;
                try {
                    // Any exception from staging is reported as update_verification_failed through
                    // UpdateResultRunnable kind 0; a staged file goes on to UpdateInstallRunnable
                    // kind 0 with the original request.
                    File stageVerifiedApk = updateInstaller2.stageVerifiedApk(updateRequest);
                    mainActivity2.runOnUiThread(new UpdateInstallRunnable(updateInstaller2, updateRequest, flutterResult2, stageVerifiedApk, 0));
                    return;
                } catch (Exception unused2) {
                    mainActivity2.runOnUiThread(new UpdateResultRunnable(flutterResult2, 0));
                    return;
                }
            case 2:
                PlayerComponent playerComponent = (PlayerComponent) this.first;
                MediaItemSource mediaItemSource = (MediaItemSource) this.second;
                MediaTrackItem mediaTrackItem = (MediaTrackItem) this.third;
                DataSourceState dataSourceState = playerComponent.state;
                MediaItemList queue = mediaItemSource.build();
                MediaPlayerState mediaPlayerState = dataSourceState.tracker;
                RendererContext rendererContext = dataSourceState.player;
                mediaPlayerState.queue = ListUtils.copyOf(queue);
                // An empty queue still replaces the tracker's queue but leaves firstItem and
                // selectedItem at their previous values.
                if (!queue.isEmpty()) {
                    mediaPlayerState.firstItem = queue.get(0);
                    mediaPlayerState.selectedItem = mediaTrackItem;
                }
                // The item is resolved only once; a non-null resolvedItem stays unchanged across
                // later queue rebuilds.
                if (mediaPlayerState.resolvedItem == null) {
                    mediaPlayerState.resolvedItem = MediaPlayerState.resolve(rendererContext, mediaPlayerState.queue, mediaPlayerState.firstItem, mediaPlayerState.slot);
                }
                // The renderer context must also be a PlayerPlan, or this cast throws.
                mediaPlayerState.update(((PlayerPlan) rendererContext).currentState());
                return;
            case 3:
                AudioTrack audioTrack = (AudioTrack) this.first;
                Handler handler = (Handler) this.second;
                ReleaseCallback releaseCallback = (ReleaseCallback) this.third;
                try {
                    // If flush or release throws, the finally block still runs and the exception
                    // then reaches the executor.
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    // The release callback is posted only while the handler's thread is alive;
                    // otherwise it is skipped.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(() -> releaseCallback.onReleased());
                    }
                    // The shared release executor is shut down once no release is pending
                    synchronized (SharedExecutorPool.releaseLock) {
                        // The count works only if each scheduled release raised it by one. For
                        // example, with two pending, the first release leaves 1 and the executor
                        // keeps running; the second reaches 0, shuts it down and clears the field.
                        int i = SharedExecutorPool.pendingReleases - 1;
                        SharedExecutorPool.pendingReleases = i;
                        if (i == 0) {
                            executorService = SharedExecutorPool.releaseExecutor;
                            executorService.shutdown();
                            SharedExecutorPool.releaseExecutor = null;
                        }
                    }
                }
            case 4:
                EmojiFontLoader emojiFontLoader = (EmojiFontLoader) this.first;
                LoadErrorListener loadErrorListener = (LoadErrorListener) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    FontRequestHolder fontRequest = FontProviderFactory.create(emojiFontLoader.context);
                    // Throwing here lets the catch below report a missing provider through the
                    // listener like any other failure.
                    if (fontRequest == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontLoaderState fontLoaderState = fontRequest.loader;
                    // The executor is stored under the loader's lock before load is called, so the
                    // loader sees it once loading starts.
                    synchronized (fontLoaderState.lock) {
                        fontLoaderState.executor = threadPoolExecutor;
                    }
                    fontRequest.loader.load(new FontLoadRunnable(loadErrorListener, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    // On any failure, including a missing provider, the listener is told and this
                    // job's executor is shut down.
                    loadErrorListener.onFailed(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 5:
                extractMetadata((ExternalParser) this.first, (InputStream) this.second, (Metadata) this.third);
                return;
            default:
                ComponentEvent componentEvent = (ComponentEvent) this.first;
                String str = (String) this.second;
                FrameHolder frameHolder = (FrameHolder) this.third;
                LayoutState layoutState = componentEvent.host.layoutState;
                RenderDriver renderDriver = layoutState.driver;
                // The name is set even when there is no child to store.
                layoutState.currentName = str;
                ChildRenderable child = frameHolder.getChild();
                if (child != null) {
                    // A non-null child is filed under the frame's index and the driver marked
                    // dirty; invalidate runs in both cases.
                    renderDriver.registry.store.entries.put(frameHolder.getIndex(), child);
                    renderDriver.dirty = true;
                }
                renderDriver.invalidate();
                return;
        }
    }

    // Adds each match of the parser's patterns in the stream's lines: group 1 under the pattern's
    // name, or, for an unnamed pattern, group 2 under group 1.
    private static void extractMetadata(ExternalParser parser, InputStream stream, Metadata metadata) {
        // Try-with-resources closes the reader, and through it the caller's stream, whether
        // reading ends or fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Every pattern is tried on every line, and each pattern's first match on a line
                // adds one value. For example, a pattern "Version: (\S+)" named "version" adds
                // version=2.1 for the line "Version: 2.1", while an unnamed "(\w+)=(\w+)" adds
                // lang=en for "lang=en".
                for (Map.Entry<Pattern, String> e : parser.getMetadataExtractionPatterns().entrySet()) {
                    Matcher m = e.getKey().matcher(line);
                    if (m.find()) {
                        // An unnamed pattern needs two groups, or group(2) throws.
                        if (e.getValue() == null || e.getValue().isEmpty()) {
                            metadata.add(m.group(1), m.group(2));
                        } else {
                            metadata.add(e.getValue(), m.group(1));
                        }
                    }
                }
            }
        } catch (IOException ignored) {
            // As the parser does: a failed read ends the extraction.
        }
    }

    /**
     * The three slots are filled in order and the kind comes last.
     */
    public BackgroundTaskRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }
}
