/*
 * Robolectric tests of the screen that a website sound link opens. open() builds the browser's
 * browsable VIEW intent for a URL, checks that SoundUrlActivity is its only handler, then starts
 * that activity, makes it visible and lets the main looper run. The tests check three cases: a
 * known sound plays once on arrival, shows its name and plays again on a tap; an unknown sound
 * shows the error and can open the app; and the site's root goes straight to the app.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.ui.activities.SoundUrlActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SoundUrlTest extends AppTestCase {
    /** Opens a link of the website as the browser does: through the app that takes it, which must be this one. */
    private static ActivityController<SoundUrlActivity> open(String url) {
        // The BROWSABLE category limits the match to activities whose filters let a browser open
        // them, as a tapped web link would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        // Exactly one handler, and it is this app's activity, so no chooser would come between the
        // link and the screen.
        assertEquals(1, handlers.size());
        assertEquals(SoundUrlActivity.class.getName(), handlers.get(0).activityInfo.name);
        // visible() attaches the window so that the performClick calls in the tests reach the
        // views.
        ActivityController<SoundUrlActivity> controller = Robolectric.buildActivity(SoundUrlActivity.class, link).setup().visible();
        // Runs the work posted while starting, such as the playback start that the tests check
        // next.
        idle();
        return controller;
    }

    private static void assertOpensApp(Activity activity) {
        // The intent of the next started activity must name MainActivity, and the link screen must
        // be finishing, so the app replaces it.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Advances the main looper's clock by millis and runs every delayed task that falls due in
     * that time.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void soundLinkOpensHereAndPlaysItsSoundOnceThenOnTap() {
        ActivityController<SoundUrlActivity> controller = open(BuildConfig.WEBSITE_URL + "air_horn");
        assertTrue(SoundsPlayer.isPlaying());
        assertEquals("Air horn", ((TextView) controller.get().findViewById(R.id.sound_url_sound)).getText().toString());

        // Trace with SOUND_LENGTH: half of it passes, the activity is recreated, then half plus 10
        // ms passes, which puts the clock 10 ms past the sound's end. Not playing then shows that
        // recreation did not start the sound a second time.
        wait(SOUND_LENGTH / 2);
        controller.recreate();
        idle();
        wait(SOUND_LENGTH / 2 + 10);
        assertFalse(SoundsPlayer.isPlaying());

        // controller.get() returns the recreated activity, not the one from before the rotation.
        SoundUrlActivity activity = controller.get();
        activity.findViewById(R.id.sound_url_button).performClick();
        assertTrue(SoundsPlayer.isPlaying());
        // Close must stop the playback that the tap started, as well as finish the screen.
        activity.findViewById(R.id.close).performClick();
        assertFalse(SoundsPlayer.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownSoundShowsTheErrorAndOpenAppOpensTheApp() {
        SoundUrlActivity activity = open(BuildConfig.WEBSITE_URL + "no_such_sound").get();
        assertFalse(SoundsPlayer.isPlaying());
        assertEquals(activity.getString(R.string.url_error), ((TextView) activity.findViewById(R.id.sound_url_text)).getText().toString());
        // On the error, the open-in-browser view is offered next to the text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sound_url_open_in_browser).getVisibility());

        activity.findViewById(R.id.open_app).performClick();
        assertOpensApp(activity);
    }

    @Test
    public void linkToTheSitesRootOpensTheApp() {
        // A link with no sound after the site's root goes to the app instead of showing a sound.
        assertOpensApp(open("https://sounds.playful.cat/").get());
    }
}
