/*
 * Robolectric tests of the update flow, with MainActivity run against a stub UpdateServer that
 * serves a version.json feed written to a temporary folder. The installed package is versionCode
 * 10, so a feed of 10 means up to date and 11 means an update. Each test builds the activity
 * through start(), which lets Start.settle run posted work and join the update threads. Buttons
 * are then pressed by their text, and the test checks the dialogs, the started intents, the cached
 * APK file and what the content provider returns. serve creates the server and the After hook
 * closes it. Looping tests close each round's server themselves and clear the field.
 */
package app.ixbevia.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import app.ixbevia.editor.stubs.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * The feed's download URL. The URL test shows that a different host, a .zip ending or plain
     * http each stop the offer from appearing.
     */
    private static final String APK_URL = "https://updates.example/descargas/ixbevia-11.apk";
    /**
     * The content URI the installer is handed. Before any download, opening it throws
     * FileNotFoundException.
     */
    private static final Uri APK_URI = Uri.parse("content://app.ixbevia.editor.apk/update.apk");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by serve and closed in stopServer. It stays null in tests that never serve, which then
     * run with no feed at all.
     */
    private UpdateServer server;
    private File served;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Serves a version.json naming this version and url (and the APK's bytes, if any). */
    private void serve(int versionCode, String url, byte[] apk) throws Exception {
        // A fresh folder per call, so each round of a looping test serves only its own feed and
        // APK.
        served = folder.newFolder();
        // The version name is "v" plus the code: for example, 11 gives "v11", which the offer and
        // up-to-date messages quote in parentheses.
        Files.write(new File(served, "version.json").toPath(), ("{\"android\":{\"versionCode\":" + versionCode
            + ",\"versionName\":\"v" + versionCode + "\",\"url\":\"" + url + "\"}}").getBytes(StandardCharsets.UTF_8));
        if (apk != null) {
            // The file name is fixed and matches the last segment of APK_URL, whatever versionCode
            // is served.
            Files.write(new File(served, "ixbevia-11.apk").toPath(), apk);
        }
        server = new UpdateServer(served);
    }

    /**
     * Seeding Random with the size makes the bytes repeatable per size. The first two bytes are
     * "PK", the ZIP signature, only when zip is true. The tests expect 150,000 bytes with "PK" to
     * be accepted, and both 99,999 bytes with "PK" and 150,000 bytes without it to be refused.
     */
    private static byte[] apk(int size, boolean zip) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        bytes[0] = zip ? (byte) 'P' : (byte) 'x';
        bytes[1] = zip ? (byte) 'K' : (byte) 'x';
        return bytes;
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        return activity;
    }

    private static void press(MainActivity activity, String name) throws Exception {
        Start.press(activity, name);
        Start.settle();
    }

    /**
     * The message of the most recent dialog. It expects that dialog to be an AlertDialog.
     */
    private static String lastMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Reads until read returns -1, then closes the stream, so the provider's stream is fully
     * consumed.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void startShowsTheButtonAndStaysSilentOffline() throws Exception {
        MainActivity activity = start();

        assertEquals("Buscar actualización", Start.screenButton(activity).getText().toString());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Version 10 is the baseline that the served versionCodes are compared against.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals("app.ixbevia.editor", info.packageName);
        assertEquals(10, info.versionCode);
    }

    @Test
    public void upToDateIsSilentAtStartAndToldOnTheButton() throws Exception {
        // Serving the installed version: the start check must show nothing, yet the button must
        // still answer.
        serve(10, APK_URL, null);
        MainActivity activity = start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        press(activity, "Buscar actualización");

        assertEquals("Ya tienes la última versión (v10).", lastMessage());
    }

    @Test
    public void newerVersionIsOfferedAtStart() throws Exception {
        serve(11, APK_URL, null);
        start();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Actualización", shadowOf(offer).getTitle().toString());
        assertTrue(lastMessage().contains("(v11)"));
        assertEquals("Ahora no", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Instalar", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void notNowSilencesTheStartCheckButNotTheButton() throws Exception {
        serve(11, APK_URL, null);
        // "Ahora no" is pressed on the offer made at start.
        press(start(), "Ahora no");

        MainActivity again = start();
        // ShadowDialog keeps its shown list across activities in one test, so a size of 1 means
        // the second start offered nothing new.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        press(again, "Buscar actualización");
        // The button still brings up the offer after it was declined at start.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("Actualización", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void installWithoutPermissionOpensTheSettingsWithTheApkCached() throws Exception {
        byte[] apk = apk(150000, true);
        serve(11, APK_URL, apk);
        allowInstalls(false);
        MainActivity activity = start();

        // Pressing Instalar downloads the APK and then finds the permission missing.
        press(activity, "Instalar");

        // Instead of the installer, the system settings page for this package's unknown-sources
        // permission is started.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.ixbevia.editor", settings.getDataString());
        assertTrue(lastMessage().startsWith("Permite que Ixbevia"));
        // The download is kept in the cache even though installing is not yet allowed.
        assertArrayEquals(apk, Files.readAllBytes(AppUpdate.apkFile(activity).toPath()));
    }

    @Test
    public void installHandsTheApkToTheInstallerThroughTheProvider() throws Exception {
        byte[] apk = apk(150000, true);
        serve(11, APK_URL, apk);
        allowInstalls(true);
        MainActivity activity = start();

        press(activity, "Instalar");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(APK_URI, view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // Without the read-grant flag, the installer could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = activity.getContentResolver();
        // The provider reports the APK MIME type and streams the same bytes that were downloaded.
        assertEquals("application/vnd.android.package-archive", resolver.getType(APK_URI));
        assertArrayEquals(apk, read(resolver.openInputStream(APK_URI)));
    }

    @Test
    public void badDownloadsFailAndLeaveNoApk() throws Exception {
        // One round is too small and the other lacks the ZIP signature. Each round must show the
        // download error, start nothing, and leave neither the APK nor its ".tmp" file behind.
        for (byte[] apk : new byte[][] {apk(99999, true), apk(150000, false)}) {
            serve(11, APK_URL, apk);
            allowInstalls(true);
            MainActivity activity = start();

            press(activity, "Instalar");

            assertEquals("No se pudo descargar la actualización. Prueba más tarde.", lastMessage());
            assertNull(shadowOf(activity).getNextStartedActivity());
            File cached = AppUpdate.apkFile(activity);
            assertFalse(cached.exists());
            assertFalse(new File(cached.getPath() + ".tmp").exists());
            // Closed here before serve replaces the field, so no round's server is left open.
            server.close();
        }
        // Cleared so that stopServer does not close the last round's server a second time.
        server = null;
    }

    @Test
    public void feedUrlOutsideTheDownloadFolderIsIgnored() throws Exception {
        // Each URL changes one part of APK_URL: the host, the .apk ending, or https.
        for (String url : new String[] {"https://elsewhere.example/descargas/ixbevia-11.apk",
            "https://updates.example/descargas/ixbevia-11.zip", "http://updates.example/descargas/ixbevia-11.apk"}) {
            serve(11, url, null);
            MainActivity activity = start();

            press(activity, "Buscar actualización");

            // The URL is the failure message, so a failing round names itself.
            assertTrue(url, ShadowDialog.getShownDialogs().isEmpty());
            server.close();
        }
        server = null;
    }

    @Test(expected = FileNotFoundException.class)
    public void providerWithoutADownloadHasNoFile() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().openInputStream(APK_URI);
    }
}
