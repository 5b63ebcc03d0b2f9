/*
 * Handles the update method channel for the activity. It reports the installed package identity,
 * drives download notifications and the download service, and passes verify and install calls to a
 * single background thread. Verification copies a caller-named APK from the cache or files
 * directory into a staging file while checking its size and SHA-256. It then compares package
 * name, version code and signing certificates with the installed app before keeping the copy as
 * verified-<sha>.apk. installApk streams such a file into a PackageInstaller session and commits
 * it, and the outcome is broadcast with installAction.
 */
package app.update;

import ai.komorebi.komorebi_phone.MainActivity;
import ai.komorebi.komorebi_phone.UpdateDownloadService;
import ai.komorebi.komorebi_phone.UpdateNotifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import callbacks.FlutterResult;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class UpdateInstaller implements MethodChannel.MethodCallHandler {
    /**
     * A single thread runs verify and install calls one at a time, off the channel's calling
     * thread, so they never share the fixed staging file.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MainActivity activity;
    /**
     * 536870912 is 2^29 bytes, that is 512 MiB, the largest sizeBytes a caller may declare.
     */
    public final long maxApkBytes = 536870912;
    /**
     * GET_SIGNATURES is always set; from API 28 on GET_SIGNING_CERTIFICATES is added so
     * signingInfo is filled in for signingCertificateHashes.
     */
    public final int installFlags;
    /**
     * Built from the package name so the commit status broadcast can be matched to this app.
     */
    public final String installAction;
    public InstallStatusReceiver updateListener;

    public UpdateInstaller(MainActivity activity) {
        this.activity = activity;
        installFlags = (Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : 0) | PackageManager.GET_SIGNATURES;
        installAction = activity.getPackageName() + ".UPDATE_INSTALL_STATUS";
    }

    /**
     * Reads the APK content signers from signingInfo on API 28 and later, or the legacy signatures
     * array on older systems, and throws if there are none. Each certificate is hashed with
     * SHA-256 and hex-encoded. A set is returned so that two packages compare equal when they have
     * the same signers, in any order.
     */
    public static Set signingCertificateHashes(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
        Signature[] signatures = (Build.VERSION.SDK_INT >= 28
                ? packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signatures);
        if (signatures == null || signatures.length == 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ArrayList hashes = new ArrayList(signatures.length);
        for (Signature signature : signatures)
            hashes.add(toHex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        int size = hashes.size();
        if (size == 0) {
            return SetsKt.emptySet();
        }
        if (size == 1) {
            return Collections.singleton(hashes.get(0));
        }
        LinkedHashSet hashSet = new LinkedHashSet(MapsKt.mapCapacity(hashes.size()));
        CollectionsKt.toCollection(hashes, hashSet);
        return hashSet;
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending: byte -1 becomes 255 and prints
     * as "ff". A 32-byte SHA-256 digest therefore gives 64 lowercase characters, the form that
     * stageVerifiedApk expects.
     */
    public static String toHex(byte[] bytes) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            builder.append(String.format("%02x", Integer.valueOf(item & 0xFF)));
        }
        return builder.toString();
    }

    /**
     * Throws on any write or commit failure after abandoning the session. A successful return
     * means only that the session was committed; the install result arrives later as the
     * installAction broadcast.
     */
    public final void installApk(File file) throws IOException {
        Context context = activity;
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        // Drop sessions left over from earlier attempts before starting a new one
        for (PackageInstaller.SessionInfo sessionInfo : packageInstaller.getMySessions()) {
            try {
                packageInstaller.abandonSession(sessionInfo.getSessionId());
            } catch (Throwable ex) {
                // A session that cannot be abandoned is left to the system.
            }
        }
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package name, so it can only update this app.
        params.setAppPackageName(context.getPackageName());
        params.setSize(file.length());
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            NotificationChannelHelpers.setUpdateInstallReason(params);
        }
        if (sdk >= 31) {
            // From API 31, asks the platform to install without a confirmation prompt where its
            // rules allow that.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = packageInstaller.createSession(params);
        try {
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            Throwable sessionFailure = null;
            try {
                InputStream inputStream = new FileInputStream(file);
                Throwable inputFailure = null;
                try {
                    OutputStream outputStream = session.openWrite("base.apk", 0L, file.length());
                    Throwable outputFailure = null;
                    try {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            // An interrupt on the executor thread aborts the copy; the exception
                            // reaches the outer catch, which abandons the session.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                // fsync at end of input makes sure the written bytes are persisted
                                // before the stream is closed and the session committed.
                                session.fsync(outputStream);
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable ex) {
                        outputFailure = ex;
                        throw ex;
                    } finally {
                        // closeFinally closes the stream; if the block already failed, a failure
                        // while closing is attached to that exception instead of replacing it.
                        CloseableKt.closeFinally(outputStream, outputFailure);
                    }
                } catch (Throwable ex) {
                    inputFailure = ex;
                    throw ex;
                } finally {
                    CloseableKt.closeFinally(inputStream, inputFailure);
                }
                // setPackage limits the status broadcast to this app.
                Intent intent = new Intent(installAction).setPackage(context.getPackageName());
                // Using sessionId as the request code gives each session its own PendingIntent.
                // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the intent.
                session.commit(PendingIntent.getBroadcast(context, sessionId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0))
                        .getIntentSender());
            } catch (Throwable ex) {
                sessionFailure = ex;
                throw ex;
            } finally {
                CloseableKt.closeFinally(session, sessionFailure);
            }
        } catch (Exception ex) {
            try {
                // A failed write or commit abandons the session so it does not linger. A failure
                // while abandoning is caught and dropped, and the original exception is rethrown.
                packageInstaller.abandonSession(sessionId);
            } catch (Throwable abandonFailure) {
            }
            throw ex;
        }
    }

    /**
     * Returns a copy that passed every check, or throws. Every failed requirement throws
     * IllegalArgumentException, and a missing argument throws IllegalStateException.
     */
    public final File stageVerifiedApk(MethodCall call) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        File stagedFile;
        String value = (String) call.argument("path");
        if (value == null) throw new IllegalStateException("missing path");
        // The canonical path resolves ".." segments and symlinks, so the root check below compares
        // real locations.
        File sourceFile = new File(value).getCanonicalFile();
        String sha = (String) call.argument("sha256");
        if (sha == null) throw new IllegalStateException("missing checksum");
        Number size = (Number) call.argument("sizeBytes");
        if (size == null) throw new IllegalStateException("missing size");
        long sizeBytes = size.longValue();
        Number version = (Number) call.argument("versionCode");
        if (version == null) throw new IllegalStateException("missing version");
        long versionCode = version.longValue();
        // The checksum must be exactly 64 lowercase hex characters, matching toHex output, so an
        // uppercase checksum is rejected. The declared size must be from 1 byte to maxApkBytes.
        if (!(Pattern.compile("[a-f0-9]{64}").matcher(sha).matches()
                && 1L <= sizeBytes && sizeBytes <= maxApkBytes)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        List allowedRoots = CollectionsKt.listOf(new String[]{
                activity.getCacheDir().getCanonicalPath(),
                activity.getFilesDir().getCanonicalPath()});
        if (allowedRoots.isEmpty()) throw new IllegalArgumentException("Failed requirement.");
        Iterator rootIterator = allowedRoots.iterator();
        boolean allowed;
        while (true) {
            if (!rootIterator.hasNext()) {
                allowed = false;
                break;
            }
            String root = (String) rootIterator.next();
            String path = sourceFile.getPath();
            // The appended separator keeps a sibling folder such as files2/x.apk from matching the
            // root files. A path equal to a root itself also fails.
            if (StringsKt.startsWith(path, root + File.separator, false)) {
                allowed = true;
                break;
            }
        }
        if (allowed) {
            // The declared size is checked against the file before copying and again while
            // copying.
            if (!(sourceFile.isFile() && sourceFile.length() == sizeBytes)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File updatesDir = new File(activity.getFilesDir(), "phone_updates");
            updatesDir.mkdirs();
            // Naming the kept file after its checksum ties the name to its verified contents.
            File verifiedFile = new File(updatesDir, "verified-" + sha + ".apk");
            File stagingFile = new File(updatesDir, "staging.apk");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The staging copy is removed on every path; on success it has already been renamed
            try {
                InputStream inputStream = new FileInputStream(sourceFile);
                Throwable inputFailure = null;
                try {
                    OutputStream outputStream = new FileOutputStream(stagingFile);
                    Throwable outputFailure = null;
                    try {
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        while (true) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                // Ending short of sizeBytes fails here, and growing past it fails
                                // below, so a file that changes after the length check is still
                                // caught.
                                if (total != sizeBytes) throw new IllegalArgumentException("Failed requirement.");
                                break;
                            }
                            total += read;
                            if (total > sizeBytes) throw new IllegalArgumentException("Failed requirement.");
                            // Only bytes written to the staging copy are hashed, so the checksum
                            // covers exactly the file that is parsed and kept.
                            digest.update(buffer, 0, read);
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable ex) {
                        outputFailure = ex;
                        throw ex;
                    } finally {
                        CloseableKt.closeFinally(outputStream, outputFailure);
                    }
                } catch (Throwable ex) {
                    inputFailure = ex;
                    throw ex;
                } finally {
                    CloseableKt.closeFinally(inputStream, inputFailure);
                }
                byte[] hash = digest.digest();
                if (!toHex(hash).equals(sha)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                // The archive is parsed from the staging copy, not the source, so the package
                // checks apply to the bytes that were hashed.
                PackageInfo stagedPackage = activity.getPackageManager()
                        .getPackageArchiveInfo(stagingFile.getPath(), installFlags);
                if (stagedPackage == null) throw new IllegalStateException("Invalid signed APK");
                PackageInfo installedPackage = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), installFlags);
                // The package name must equal both this app's own name and the fixed literal.
                if (!(Objects.equals(stagedPackage.packageName, activity.getPackageName())
                        && Objects.equals(stagedPackage.packageName, "ai.komorebi.komorebi_phone"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                long stagedVersion = Build.VERSION.SDK_INT >= 28
                        ? stagedPackage.getLongVersionCode()
                        : (long) stagedPackage.versionCode;
                long installedVersion = Build.VERSION.SDK_INT >= 28
                        ? installedPackage.getLongVersionCode()
                        : (long) installedPackage.versionCode;
                // With 41 installed, an APK and request both at 42 pass. An APK at 42 sent as 43
                // fails, and so does any version equal to or below 41.
                if (!(stagedVersion == versionCode && versionCode > installedVersion)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                Set stagedHashes = signingCertificateHashes(stagedPackage);
                Set installedHashes = signingCertificateHashes(installedPackage);
                // The signing certificates must match the installed app's set exactly; an extra or
                // missing signer fails.
                if (!stagedHashes.equals(installedHashes)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                // Any earlier file for the same checksum is removed before the rename, and the
                // call fails if that removal fails.
                if (verifiedFile.exists() && !verifiedFile.delete()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!stagingFile.renameTo(verifiedFile)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Every other entry in the updates folder is deleted, older verified copies
                // included, so only the new file remains; failed deletions are ignored.
                File[] existingFiles = updatesDir.listFiles();
                if (existingFiles != null) {
                    ArrayList stalePaths = new ArrayList();
                    for (File updateFile : existingFiles) {
                        if (!Objects.equals(updateFile, verifiedFile)) stalePaths.add(updateFile);
                    }
                    Iterator staleIterator = stalePaths.iterator();
                    while (staleIterator.hasNext()) {
                        File staleFile = (File) staleIterator.next();
                        staleFile.delete();
                    }
                }
                stagedFile = verifiedFile;
            } finally {
                stagingFile.delete();
            }
        } else {
            // Reached when the canonical source path is under neither the cache nor the files
            // directory.
            throw new IllegalArgumentException("Failed requirement.");
        }
        return stagedFile;
    }

    /**
     * "installed" and "backgroundDownload" are answered on the calling thread, "verify" and
     * "install" are queued on the executor, and any other method gets notImplemented.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (Objects.equals(call.method, "installed")) {
            try {
                PackageInfo packageInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), installFlags);
                // The version is sent as a Long on every API level; before API 28 the int
                // versionCode is widened.
                Object version = Build.VERSION.SDK_INT >= 28
                        ? Long.valueOf(packageInfo.getLongVersionCode())
                        : Long.valueOf((long) packageInfo.versionCode);
                String versionName = packageInfo.versionName;
                LinkedHashMap info = new LinkedHashMap(MapsKt.mapCapacity(3));
                MapsKt.putAll(info, new Pair[]{
                        new Pair("packageName", packageInfo.packageName),
                        new Pair("versionCode", version),
                        new Pair("versionName", versionName != null ? versionName : "")
                });
                result.success(info);
                return;
            } catch (Exception ex) {
                // Any failure while reading the package info is reported under this one error
                // code.
                result.error("update_unavailable", "Installed application identity unavailable", null);
                return;
            }
        }
        if (Objects.equals(call.method, "backgroundDownload")) {
            try {
                Object safeVersion = call.argument("versionName");
                String versionName = safeVersion != null ? (String) safeVersion : "";
                Object stateValue = call.argument("state");
                String state = stateValue != null ? (String) stateValue : null;

                // A missing state, like any unknown state, ends the download notices with no
                // version.
                if (state == null) {
                    UpdateNotifications.finishDownload(activity, null);
                } else {
                    switch (state) {
                        case "started":
                            // 0 is PERMISSION_GRANTED, so on API 33+ the notification permission
                            // is requested only when it is not yet granted.
                            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 4107);
                            }
                            Context context = activity;
                            UpdateNotifications.createChannel(context);
                            // Any earlier ready notice is cleared before a new download starts.
                            NotificationManagerCompat.from(context).cancel(null, UpdateNotifications.READY_NOTICE_ID);
                            Intent intent = new Intent(context, UpdateDownloadService.class)
                                    .putExtra("versionName", versionName);
                            // From API 26 the service is started as a foreground service.
                            if (Build.VERSION.SDK_INT >= 26) ContextCompat.startForegroundService(context, intent);
                            else context.startService(intent);
                            break;
                        case "progress":
                            Context context2 = activity;
                            Object percentValue = call.argument("percent");
                            // A missing percent counts as 0. The notice is posted only while the
                            // download service is running, and a SecurityException from notify is
                            // dropped so the call still succeeds.
                            int percent = percentValue != null ? ((Number) percentValue).intValue() : 0;
                            if (UpdateDownloadService.running) {
                                try {
                                    NotificationManagerCompat.from(context2).notify(null, UpdateNotifications.PROGRESS_NOTICE_ID,
                                            UpdateNotifications.progressNotice(context2, versionName, percent));
                                } catch (SecurityException ignored) {
                                }
                            }
                            break;
                        case "ready":
                            // Only the ready state passes the version name on to finishDownload.
                            UpdateNotifications.finishDownload(activity, versionName);
                            break;
                        default:
                            UpdateNotifications.finishDownload(activity, null);
                            break;
                    }
                }
                result.success(null);
            } catch (Exception ex) {
                result.error("background_unavailable", "Background download unavailable", null);
            }
        } else if (!Objects.equals(call.method, "verify") && !Objects.equals(call.method, "install")) {
            result.notImplemented();
        } else {
            // The result is wrapped in FlutterResult before the call is queued, and the runnable
            // is built with kind 1.
            executor.execute(new BackgroundTaskRunnable(this, call, new FlutterResult(result), 1));
        }
    }
}
