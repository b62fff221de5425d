/*
 * Also supplies the helpers AppUpdateTest drives the app with. screenButton finds the single
 * on-screen button, press clicks a button by its text, and settle runs posted work until no update
 * thread remains. In the manual run, show prints only what has appeared since the last call: new
 * dialogs, counted by dialogsShown, and newly started activities. A content URI in a started
 * intent is read the way an installer would read it.
 */
package app.ixbevia.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import app.ixbevia.editor.stubs.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, run as its user meets it (not part of the plain test run):
 * mvn -q test -Dtest=Start -Dfeed=DIR [-Dpress="Buscar actualización,Instalar"] [-Dinstalls=allowed]
 * serves DIR with the stub update server, launches MainActivity, prints what the user sees, then
 * presses each named button in turn. -Dinstalls=allowed: the user has let the app install updates.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The number of ShadowDialog's shown dialogs already printed, so each dialog is printed once.
     */
    private int dialogsShown;

    @Test
    public void run() throws Exception {
        String feed = System.getProperty("feed");
        if (feed == null) {
            throw new IllegalArgumentException("-Dfeed=DIR is needed");
        }
        // The install permission is set before the activity starts, because the start check may
        // lead straight to an install.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setCanRequestPackageInstalls("allowed".equals(System.getProperty("installs")));
        try (UpdateServer server = new UpdateServer(new File(feed))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Printed before settle, so the screen shows ahead of any dialog from the check at
            // start.
            System.out.println("screen: [" + screenButton(activity).getText() + "]");
            settle();
            show(activity);
            String press = System.getProperty("press", "");
            // An empty property means no presses. Names are split on commas and trimmed.
            for (String name : press.isEmpty() ? new String[0] : press.split(",")) {
                System.out.println("> press " + name.trim());
                press(activity, name.trim());
                settle();
                show(activity);
            }
        }
    }

    static Button screenButton(MainActivity activity) {
        // The first child of the content frame is the button that setContentView installed.
        return (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs what the app posted to its screen and waits for its update threads, until all is done. */
    static void settle() throws InterruptedException {
        // Runs the main looper's queue, then joins every thread whose name starts with
        // "ixbevia-update". Because a finished thread may post work that starts another, it
        // repeats until a pass finds no such thread. The array has 8 spare slots, since enumerate
        // drops threads that do not fit and the count can grow.
        boolean waited;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            Thread[] threads = new Thread[Thread.activeCount() + 8];
            for (Thread thread : Arrays.copyOf(threads, Thread.enumerate(threads))) {
                if (thread.getName().startsWith("ixbevia-update")) {
                    thread.join();
                    waited = true;
                }
            }
        } while (waited);
    }

    /** Presses the screen's button or a button of the dialog on top, by its text. */
    static void press(MainActivity activity, String name) {
        Button button = screenButton(activity);
        Dialog top = ShadowDialog.getLatestDialog();
        // The screen button wins whenever its text matches. Otherwise the top dialog's buttons are
        // tried, but only if it is a showing AlertDialog.
        if (!name.contentEquals(button.getText()) && top instanceof AlertDialog && top.isShowing()) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) top).getButton(which);
                if (b != null && name.contentEquals(b.getText())) {
                    button = b;
                }
            }
        }
        if (!name.contentEquals(button.getText())) {
            throw new IllegalArgumentException("no button " + name);
        }
        button.performClick();
    }

    private void show(MainActivity activity) throws Exception {
        while (dialogsShown < ShadowDialog.getShownDialogs().size()) {
            AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogsShown++);
            StringBuilder line = new StringBuilder("dialog: ").append(shadowOf(d).getTitle())
                .append(" | ").append(shadowOf(d).getMessage()).append(" |");
            // Buttons are listed negative first, then positive, skipping absent or empty ones.
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                if (d.getButton(which) != null && d.getButton(which).getText().length() > 0) {
                    line.append(" [").append(d.getButton(which).getText()).append("]");
                }
            }
            System.out.println(line);
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("activity: " + started.getAction() + " " + started.getData()
                + (started.getType() != null ? " " + started.getType() : ""));
            // Only content URIs are opened. Their bytes are counted and their MIME type printed,
            // as the installer would see them.
            if ("content".equals(started.getScheme())) {
                long count = 0;
                try (InputStream in = activity.getContentResolver().openInputStream(started.getData())) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        count += n;
                    }
                }
                System.out.println("installer read: " + count + " bytes, "
                    + activity.getContentResolver().getType(started.getData()));
            }
        }
    }
}
