/*
 * Robolectric tests that drive the help screen's rows, the about screen and the main screen's
 * share action, checking the intents each one starts and the dialogs, toasts and texts it shows.
 * The click helper links them: it clicks a view by id, calls idle(), then takes the next started
 * activity from the activity's shadow, so each check sees one new intent or null. installMailApp
 * has to run before a SENDTO intent can resolve, and until then the contact row falls back to a
 * toast.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cat.playful.sounds.ui.activities.AboutActivity;
import cat.playful.sounds.ui.activities.HelpActivity;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.utils.SharedPreferencesUtils;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends AppTestCase {
    /** Installs an app that handles mailto: links. */
    private static void installMailApp() {
        // Registers a compose activity with the shadow package manager and gives it a SENDTO
        // filter with the default category and the mailto scheme, which an implicit mailto SENDTO
        // intent has to match to resolve.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // The activity is registered first and the filter is attached to it in the next step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /**
     * Returns null when the click started nothing; getNextStartedActivity also removes the intent
     * it returns, so a later call sees only newer starts.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void helpRowsContactShowLegalOpenPolicyLicencesAndAbout() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().visible().get();

        // With no mail app installed, the contact row starts nothing and shows the failure toast
        // instead.
        assertEquals(null, click(help, R.id.help_contact_layout));
        assertEquals(help.getString(R.string.suggestion_email_intent_failed), ShadowToast.getTextOfLatestToast());
        installMailApp();
        // The same click after installMailApp yields a SENDTO intent whose body text carries the
        // app version.
        Intent email = click(help, R.id.help_contact_layout);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 5.2.1"));

        // The legal row opens a dialog rather than an activity, so the returned intent is ignored
        // and the dialog is taken from ShadowDialog.
        click(help, R.id.help_legal_layout);
        AlertDialog legal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(legal.isShowing());
        assertEquals(help.getString(R.string.legal_information_text),
                ((TextView) legal.findViewById(android.R.id.message)).getText().toString());

        Intent policy = click(help, R.id.help_privacy_policy_layout);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(help.getString(R.string.app_privacy_policy_url), policy.getDataString());
        // A browser opens it, not the app's own sound links
        assertTrue(help.getPackageManager().queryIntentActivities(new Intent(policy).setPackage(help.getPackageName()), 0).isEmpty());

        Intent licences = click(help, R.id.help_third_parties_layout);
        // The licences intent is passed to a real OssLicensesMenuActivity, which must take the
        // help screen's third-party title as its own title.
        OssLicensesMenuActivity list = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().visible().get();
        assertEquals(help.getString(R.string.help_third_parties_title), list.getTitle().toString());

        assertEquals(AboutActivity.class.getName(), click(help, R.id.help_about_layout).getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionCreditsPremiumAndEasterEgg() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        assertEquals("Version 5.2.1", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_credits)).getText().toString().contains("Community contributors"));
        assertEquals(View.GONE, about.findViewById(R.id.premium_layout).getVisibility());

        View icon = about.findViewById(R.id.about_icon_big);
        // The icon is tapped sixteen times. The eighth tap must show the not-here toast, and once
        // the loop ends the latest toast is a different text.
        for (int i = 1; i <= 16; i++) {
            icon.performClick();
            if (i == 8) {
                assertEquals(about.getString(R.string.about_easter_egg_not_here), ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals("¡Plátano!", ShadowToast.getTextOfLatestToast());

        // A new AboutActivity is built after the flag is set, so the premium layout is checked
        // against the new preference value.
        SharedPreferencesUtils.setBoolean(SharedPreferencesUtils.IS_PREMIUM, true);
        about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.premium_layout).getVisibility());
    }

    @Test
    public void sharingTheAppOffersItsStoreLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent holds the
        // store link for this package id as plain text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=cat.playful.sounds", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
