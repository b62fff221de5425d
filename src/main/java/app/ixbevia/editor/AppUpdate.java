/*
 * Checks a fixed JSON feed on a background thread and compares its Android versionCode with the
 * installed one. If the feed is newer and the user agrees in a dialog, it downloads the package to
 * the cache and hands it to the system installer. check uses a static flag under LOCK to stop
 * checks from overlapping, and runCheck fetches and parses the feed, then posts the dialog to the
 * UI thread. The download runs on its own thread through fetchApk, which writes to a temporary
 * file that is renamed only after size and signature checks. offerInstall then opens the installer
 * through the content uri served by ApkProvider, or first sends the user to the install-permission
 * setting.
 */
package app.ixbevia.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Actualizador: consulta el version.json fijo del servidor
 * y, si hay versión nueva, descarga el APK y lo entrega al instalador del
 * sistema. Chequeo en segundo plano, sin solaparse, sin bloquear y sin
 * avisar si no hay red.
 */
public final class AppUpdate {

    static final String FEED = "https://updates.example/descargas/version.json";
    /**
     * The feed's package url must start with this prefix before anything is downloaded, and the
     * feed address itself sits under it.
     */
    private static final String ALLOWED = "https://updates.example/descargas/";

    private static final Object LOCK = new Object();
    /**
     * True while a check thread is alive, and read or written only under LOCK. It covers only the
     * feed check, not a download started from the dialog.
     */
    private static boolean running;

    private AppUpdate() {
    }

    static File apkFile(Context c) {
        // A fixed cache location that download writes and ApkProvider reads; a null context yields
        // null instead of throwing.
        return c == null ? null : new File(c.getCacheDir(), "ixbevia-update.apk");
    }

    /** Arranca en segundo plano, sin molestar. */
    public static void schedule(final Activity activity) {
        check(activity, false);
    }

    /**
     * Comprueba si hay versión nueva. Con manual=true es una petición explícita
     * del usuario: informa también cuando ya estás al día.
     */
    public static void check(final Activity activity, final boolean manual) {
        // A second call made while a check is still running returns at once, even a manual one, so
        // the user gets no message in that case.
        synchronized (LOCK) {
            if (running) {
                return;
            }
            running = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runCheck(activity, manual);
                } catch (Exception ignored) {
                    /* sin red o feed roto: en silencio, salvo si lo pidió el usuario */
                    if (manual) {
                        tell(activity, "No se pudo comprobar si hay actualizaciones. Prueba más tarde.");
                    }
                } finally {
                    // Cleared in finally, so a failed check (network, parsing or a missing field)
                    // never blocks later checks.
                    synchronized (LOCK) {
                        running = false;
                    }
                }
            }
        }, "ixbevia-update").start();
    }

    private static int localCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any lookup failure counts as version 0, so every remote versionCode above 0 is
            // treated as newer.
            return 0;
        }
    }

    private static void runCheck(final Activity activity, final boolean manual) throws Exception {
        final int local = localCode(activity);
        HttpURLConnection con = (HttpURLConnection) new URL(FEED).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty("Cache-Control", "no-cache");
        // A non-200 answer ends the check quietly, even a manual one, because no exception reaches
        // check.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            return;
        }
        InputStream in = con.getInputStream();
        byte[] buf = new byte[8192];
        int n = 0;
        try {
            // Fills at most 8192 bytes. A longer feed is cut off there, its truncated JSON then
            // fails to parse, and that failure is reported only for a manual check.
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        } finally {
            in.close();
            con.disconnect();
        }
        JSONObject json = new JSONObject(new String(buf, 0, n, "UTF-8"));
        // The feed must hold an android object with versionCode and url, and either one missing
        // throws. versionName falls back to the code as text.
        JSONObject a = json.getJSONObject("android");
        final int remote = a.getInt("versionCode");
        final String name = a.optString("versionName", String.valueOf(remote));
        final String url = a.getString("url");
        // Equal codes count as up to date: with 42 installed, a remote 42 ends here and a remote
        // 43 goes on.
        if (remote <= local) {
            if (manual) {
                tell(activity, "Ya tienes la última versión (" + name + ").");
            }
            return;
        }
        // A newer version whose url leaves the allowed prefix or lacks the .apk suffix is dropped
        // without any message, even for a manual check.
        if (!url.startsWith(ALLOWED) || !url.endsWith(".apk")) {
            return; /* solo se descargan APK del directorio permitido */
        }
        final SharedPreferences prefs = activity.getSharedPreferences("ixbevia-update", Context.MODE_PRIVATE);
        // skip holds the versionCode the user declined, and only automatic checks honour it. After
        // the user declines 43, a later feed with 44 shows the dialog again, and a manual check
        // shows it regardless.
        if (!manual && prefs.getInt("skip", 0) == remote) {
            return; /* ya dijo "ahora no" a esta versión */
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                    .setTitle("Actualización")
                    .setMessage("Hay una versión nueva de Ixbevia (" + name
                        + "). Se descarga e instala ahora.")
                    .setNegativeButton("Ahora no", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            prefs.edit().putInt("skip", remote).apply();
                        }
                    })
                    .setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            download(activity, url);
                        }
                    })
                    .show();
            }
        });
    }

    private static void tell(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                    .setTitle("Ixbevia")
                    .setMessage(message)
                    .setPositiveButton("Vale", null)
                    .show();
            }
        });
    }

    private static void download(final Activity activity, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = apkFile(activity);
                // Downloads go to a sibling .tmp file, so the target is replaced only after the
                // checks below pass. A leftover .tmp from an earlier attempt is removed first.
                File tmp = new File(target.getAbsolutePath() + ".tmp");
                try {
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                    long got = fetchApk(url, tmp, 0);
                    // Anything under 100000 bytes, or not starting with the ZIP signature bytes,
                    // is rejected before the target is touched.
                    if (got < 100000 || !looksLikeZip(tmp)) {
                        throw new IllegalStateException("not-apk");
                    }
                    if (target.exists()) {
                        target.delete();
                    }
                    // The old target is deleted before the rename. If the rename fails, the catch
                    // removes the .tmp and the user sees the download error.
                    if (!tmp.renameTo(target)) {
                        throw new IllegalStateException("move");
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offerInstall(activity);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including the checks above, deletes the partial file and always
                    // reports to the user, since a download starts only after the user tapped
                    // Install.
                    try {
                        tmp.delete();
                    } catch (Exception ignored) {
                    }
                    tell(activity, "No se pudo descargar la actualización. Prueba más tarde.");
                }
            }
        }, "ixbevia-update-dl").start();
    }

    private static long fetchApk(String target, File out, int redirectHops) throws Exception {
        // Calls run with hops 0 to 5, and a redirect answered at hop 5 makes the next call throw,
        // so at most five redirects are followed.
        if (redirectHops > 5) {
            throw new IllegalStateException("redirect");
        }
        HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(60000);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Cache-Control", "no-cache");
        int code;
        try {
            code = con.getResponseCode();
        } catch (Exception e) {
            con.disconnect();
            throw e;
        }
        // Handles 301, 302, 303, 307 and 308. Each one closes this connection before recursing
        // with the same output file.
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
            String loc = con.getHeaderField("Location");
            con.disconnect();
            if (loc == null || loc.length() < 2) {
                throw new IllegalStateException("redirect");
            }
            URL next = new URL(new URL(target), loc);
            // A hop continues only over https. A redirect to plain http throws, just as a missing
            // or too short Location does.
            if (!"https".equalsIgnoreCase(next.getProtocol())) {
                throw new IllegalStateException("redirect");
            }
            return fetchApk(next.toString(), out, redirectHops + 1);
        }
        if (code != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new IllegalStateException("http");
        }
        // When the server sends no length, expected stays at or below 0 and the completeness check
        // below is skipped.
        long expected = -1;
        try {
            expected = con.getContentLengthLong();
        } catch (Exception ignored) {
            expected = con.getContentLength();
        }
        InputStream in = con.getInputStream();
        FileOutputStream os = new FileOutputStream(out);
        long total = 0;
        try {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                total += count;
                // Caps the body at 80 MiB (83886080 bytes). Crossing that limit throws before the
                // chunk is written, and the caller then deletes the partial file.
                if (total > 80L * 1024 * 1024) {
                    throw new IllegalStateException("size");
                }
                os.write(buffer, 0, count);
            }
            os.flush();
        } finally {
            try {
                os.close();
            } catch (Exception ignored) {
            }
            try {
                in.close();
            } catch (Exception ignored) {
            }
            con.disconnect();
        }
        // A body shorter or longer than the declared Content-Length counts as a failed download.
        if (expected > 0 && total != expected) {
            throw new IllegalStateException("truncated");
        }
        return total;
    }

    private static boolean looksLikeZip(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] head = new byte[4];
            // Reads four bytes but compares only the first two with the ZIP signature. A file
            // under four bytes fails, and so does any read error.
            return in.read(head) == 4 && head[0] == 0x50 && head[1] == 0x4B;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void offerInstall(Activity activity) {
        // From Android 8.0 the app needs the user's permission to install packages. Without that
        // permission, this opens the setting for this package and asks the user to run a new
        // manual check, which downloads the package again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
            }
            tell(activity, "Permite que Ixbevia instale actualizaciones y pulsa otra vez Buscar actualización.");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // ApkProvider.openFile does not use the path part and always serves apkFile.
        i.setDataAndType(Uri.parse("content://app.ixbevia.editor.apk/update.apk"),
            "application/vnd.android.package-archive");
        // The read grant lets the installer open this content uri.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(i);
        } catch (Exception e) {
            tell(activity, "Android no dejó abrir el instalador.");
        }
    }
}
