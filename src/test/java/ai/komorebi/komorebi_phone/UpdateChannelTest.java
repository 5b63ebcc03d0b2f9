/*
 * Exercises the update method channel through DartSide against a Robolectric MainActivity. setUp
 * writes a small file into the cache directory and records its SHA-256. It marks the installed
 * package as signed by "cafe" and makes the staged copy parse as the same package at version 2
 * with the same signer, which is the passing baseline for verify and install. Each refusal test
 * changes exactly one of these facts. Other tests follow install through the installer session,
 * the status broadcast and the background download service with its notifications.
 */
package ai.komorebi.komorebi_phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    private static final String UPDATE = MainActivity.UPDATE_CHANNEL;
    private MainActivity activity;
    private File apk;
    private String sha;
    private File staging;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        apk = new File(activity.getCacheDir(), "update.apk");
        byte[] bytes = "not really an apk".getBytes();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        // The checksum is the hex of the digest of exactly the bytes written, so send(..., sha)
        // matches unless a test changes it.
        sha = app.update.UpdateInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        // The file the archive parse is registered for; stageAs only affects what the parser
        // reports for this path.
        staging = new File(activity.getFilesDir(), "phone_updates/staging.apk");
        PackageManager pm = activity.getPackageManager();
        // Gives the installed package a signer, so a staged copy's signer can be compared with it.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("cafe");
        stageAs("ai.komorebi.komorebi_phone", 2, "cafe");
    }

    private static SigningInfo signedBy(String signer) {
        // SigningInfo has no public constructor here, so reflection builds an empty one and its
        // shadow is given the signatures.
        SigningInfo info = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer)});
        return info;
    }

    /** Stands in for the device's APK parser reading the staged copy. */
    private void stageAs(String packageName, long versionCode, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Versions are compared against the installed versionCode, which
        // installedReportsTheManifest shows is 1.
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(staging.getPath(), info);
    }

    private DartSide send(String method, String path, String checksum) {
        // Besides path and checksum, every request carries the file's real length and versionCode
        // 2.
        return DartSide.call(activity, UPDATE, method, "path", path, "sha256", checksum,
                "sizeBytes", apk.length(), "versionCode", 2);
    }

    @Test
    public void installedReportsTheManifest() {
        Map<?, ?> info = (Map<?, ?>) DartSide.call(activity, UPDATE, "installed").value;
        assertEquals("ai.komorebi.komorebi_phone", info.get("packageName"));
        // Numeric fields come back as Long, so the expected value must be 1L and not 1.
        assertEquals(1L, info.get("versionCode"));
        assertEquals("1.0.0", info.get("versionName"));
    }

    @Test
    public void verifyStagesOnlyTheVerifiedApk() throws IOException {
        File updates = new File(activity.getFilesDir(), "phone_updates");
        updates.mkdirs();
        // A leftover verified file that must be gone after a successful verify.
        new File(updates, "verified-old.apk").createNewFile();
        assertEquals(Map.of("status", "verified"), send("verify", apk.getPath(), sha).value);
        // Only the newly verified copy remains, named after its checksum, so the earlier
        // verified-old.apk was removed.
        assertArrayEquals(new String[]{"verified-" + sha + ".apk"}, updates.list());
    }

    @Test
    public void verifyRefusesWhatDoesNotMatch() throws IOException {
        String failed = "update_verification_failed";
        // Swapping every occurrence of the first hex digit for another gives a checksum of the
        // same length that no longer matches the file.
        assertEquals(failed, send("verify", apk.getPath(), sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a')).error);
        File outside = File.createTempFile("update", ".apk");
        // A file created in the system temp directory rather than the activity's cache directory
        // is refused even with the apk's checksum.
        assertEquals(failed, send("verify", outside.getPath(), sha).error);
        // A request carrying only a path, with no checksum, size or version, is refused.
        assertEquals(failed, DartSide.call(activity, UPDATE, "verify", "path", apk.getPath()).error);
        // Same package and version, but a signer that differs from the installed "cafe".
        stageAs("ai.komorebi.komorebi_phone", 2, "beef");
        assertEquals(failed, send("verify", apk.getPath(), sha).error);
        // Signer matches, but version 1 is not above the installed version 1.
        stageAs("ai.komorebi.komorebi_phone", 1, "cafe");
        assertEquals(failed, send("verify", apk.getPath(), sha).error);
    }

    private DartSide install() {
        // Allowing unknown-source installs first keeps install on the path that opens a session
        // rather than the permission path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        return send("install", apk.getPath(), sha);
    }

    @Test
    public void installOpensAnInstallerSessionThatReportsBack() {
        assertEquals(Map.of("status", "installerOpened"), install().value);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(activity.getPackageName(), session.getAppPackageName());
        // Failing the session makes the installer report back, and the idle delivers that result,
        // which must produce the toast.
        shadowOf(installer).setSessionFails(session.getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Android did not install the update.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installAsksForUnknownSourcesFirst() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(Map.of("status", "permissionRequired"), send("install", apk.getPath(), sha).value);
        // When installs from unknown sources are not allowed, the settings screen for that
        // permission is started and nothing is installed.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installStatusOpensTheConfirmation() {
        install();
        // The status action is built from the package name, and setPackage limits the broadcast to
        // this app's receiver.
        String action = activity.getPackageName() + ".UPDATE_INSTALL_STATUS";
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // A pending-user-action status must start the confirmation intent carried in EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backgroundDownloadRunsTheServiceAndItsNotices() {
        DartSide.call(activity, UPDATE, "backgroundDownload", "state", "started", "versionName", "2.0");
        // The "started" state starts the download service with the version name. Robolectric does
        // not run it, so the next line builds it from that intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("2.0", started.getStringExtra("versionName"));
        UpdateDownloadService service = Robolectric.buildService(UpdateDownloadService.class, started).create().startCommand(0, 1).get();
        // The service must have entered the foreground under id 4107, the id the progress update
        // then rewrites.
        assertEquals(4107, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(UpdateDownloadService.running);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        DartSide.call(activity, UPDATE, "backgroundDownload", "state", "progress", "versionName", "2.0", "percent", 40);
        // A progress call updates the same notification with the percent as its progress value.
        assertEquals(40, shadowOf(manager).getNotification(4107).extras.getInt(Notification.EXTRA_PROGRESS));
        DartSide.call(activity, UPDATE, "backgroundDownload", "state", "ready", "versionName", "2.0");
        // "ready" stops the service and posts a separate notice under id 4108.
        assertEquals(UpdateDownloadService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(manager).getNotification(4108));
        DartSide.call(activity, UPDATE, "backgroundDownload", "state", "cancelled");
        // "cancelled" stops the service again, so a second stop is recorded.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // Any method the handler does not know answers notImplemented rather than error.
        assertTrue(DartSide.call(activity, UPDATE, "reboot").notImplemented);
    }
}
