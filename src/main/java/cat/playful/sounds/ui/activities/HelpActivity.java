/*
 * Builds the help screen as a list of tappable rows, each starting another action. The actions are
 * composing an email to the developer, showing the legal dialog, opening the privacy policy URL,
 * listing third-party licenses and opening AboutActivity. Most rows also send an analytics event,
 * and onResume records each visit as a screen view.
 */
package cat.playful.sounds.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import cat.playful.sounds.R;
import cat.playful.sounds.ui.fragments.LegalInformationDialogFragment;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.UiUtils;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

/**
 * Main help screen.
 */
public final class HelpActivity extends AppCompatActivity {

    /**
     * Constructor.
     */
    public HelpActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        setTitle(R.string.help_title);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }

        // Contact developer
        findViewById(R.id.help_contact_layout).setOnClickListener(view -> {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
            // recipient comes from EXTRA_EMAIL.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@studio.example"});
            email.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.suggestion_subject, getString(R.string.app_name), "5.2.1"));
            // The body starts with debug information from UiUtils, then a separator and a
            // localized prompt, leaving blank lines for the user's message.
            String body = UiUtils.getDebugInfo(this);
            body += "\n---------\n\n";
            body += getString(R.string.suggestion_email_user_info);
            body += "\n\n";
            email.putExtra(Intent.EXTRA_TEXT, body);

            AnalyticsHelper.trackEvent("send_email", "source", "help");

            // Without an app to handle the intent, startActivity would throw
            // ActivityNotFoundException, so a toast is shown instead.
            if (getPackageManager().resolveActivity(email, 0) != null)
                startActivity(email);
            else
                Toast.makeText(this, R.string.suggestion_email_intent_failed, Toast.LENGTH_SHORT).show();
        });

        // Legal information
        findViewById(R.id.help_legal_layout).setOnClickListener(view -> {
            DialogFragment dialog = new LegalInformationDialogFragment();
            // The tag identifies the dialog in the fragment manager.
            dialog.show(getSupportFragmentManager(), "LegalInformationDialogFragment");
        });

        // Privacy policy
        findViewById(R.id.help_privacy_policy_layout).setOnClickListener(view -> {
            AnalyticsHelper.trackEvent("view_privacy_policy", "source", "help");
            UiUtils.openExternalUrl(this, getString(R.string.app_privacy_policy_url));
        });

        // Third party libraries
        findViewById(R.id.help_third_parties_layout).setOnClickListener(view -> {
            AnalyticsHelper.trackEvent("view_third_party_libraries");
            // The title is set through a static setter, so it must be applied before the licenses
            // activity starts for it to take effect.
            OssLicensesMenuActivity.setActivityTitle(getString(R.string.help_third_parties_title));
            Intent intent = new Intent(HelpActivity.this, OssLicensesMenuActivity.class);
            startActivity(intent);
        });

        // About
        findViewById(R.id.help_about_layout).setOnClickListener(view -> startActivity(new Intent(this, AboutActivity.class)));
    }

    // Home button event handler

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is treated as back, returning to the previous screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, "Help");
    }
}
