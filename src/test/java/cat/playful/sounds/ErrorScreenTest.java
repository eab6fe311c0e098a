/*
 * Tests the crash screen. crash starts MainActivity, sends an exception straight to the default
 * uncaught-exception handler, and returns the next activity the application was asked to start.
 * click clicks a view of the error screen and returns what that screen started. The test checks
 * that the process is killed, that the details carry the exception message, that they can be
 * copied, and that restarting opens MainActivity.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.playful.sounds.ui.activities.ErrorActivity;
import cat.playful.sounds.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class ErrorScreenTest extends AppTestCase {
    /** Starts the app, crashes it and returns the intent of the screen then started. */
    private static Intent crash() {
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        // Calling the handler directly, instead of throwing, keeps the exception out of the test
        // runner.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent click(ErrorActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void crashShowsDetailsCopiesThemAndRestarts() {
        Intent intent = crash();
        // ShadowProcess only records the kill, so the test keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        String details = CustomActivityOnCrash.getAllErrorDetailsFromIntent(app, intent);
        // The details must contain the exception message and the string 5.2.1.
        assertTrue(details.contains("boom") && details.contains("5.2.1"));

        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().visible().get();
        click(activity, R.id.error_activity_more_info_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button of the details dialog copies them to the clipboard.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the details read from the intent.
        assertEquals(details, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.customactivityoncrash_error_activity_error_details_copied),
                ShadowToast.getTextOfLatestToast());

        Intent restart = click(activity, R.id.error_activity_restart_button);
        // The restart button leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
