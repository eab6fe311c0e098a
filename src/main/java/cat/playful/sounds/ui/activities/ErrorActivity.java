/*
 * Displays a crash screen started by the CustomActivityOnCrash library, reading the library's
 * CaocConfig and the error details from the launching intent. The config decides what the main
 * button and back do. They restart the application when a restart button is enabled and a restart
 * activity is set, and close it otherwise. When the config allows error details, a dialog shows
 * them with a copy-to-clipboard action. Otherwise that button is hidden and a report button
 * prepares an email containing the details.
 */
package cat.playful.sounds.ui.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import cat.playful.sounds.R;
import cat.playful.sounds.utils.AnalyticsHelper;

/**
 * Shows a crash message.
 */
public final class ErrorActivity extends AppCompatActivity {

    /**
     * Constructor.
     */
    public ErrorActivity() {
        super();
    }

    CaocConfig config;

    private void copyErrorToClipboard() {
        // Collects the same full error text that the details dialog shows.
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService can return null, and in that case nothing is copied and no exception is
        // raised.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    getString(R.string.error_activity_error_details_clipboard_label),
                    errorInformation));
        }
    }

    @Override
    public void onBackPressed() {
        // Re-reads the config from the intent each time, so back follows the same restart-or-close
        // rule as the main button. Only when there is no config does it fall back to the default
        // back behavior.
        CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        if (config != null && config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            CustomActivityOnCrash.restartApplication(this, config);
        } else if (config != null) {
            CustomActivityOnCrash.closeApplication(this, config);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);
        setContentView(R.layout.activity_error);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }

        Button restartButton = findViewById(R.id.error_activity_restart_button);

        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        // Without a config, neither restart nor close can be called, so the screen finishes before
        // any listener is built.
        if (config == null) {
            //This should never happen - Just finish the activity to avoid a recursive crash.
            finish();
            return;
        }
        //configure the Restart button if applicable
        final View.OnClickListener listener;
        // The button text is replaced only on the restart path. On the close path it keeps the
        // label from the layout.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            restartButton.setText(R.string.error_activity_restart_app);
            listener = view -> CustomActivityOnCrash.restartApplication(ErrorActivity.this, config);
        } else {
            listener = view -> CustomActivityOnCrash.closeApplication(ErrorActivity.this, config);
        }

        restartButton.setOnClickListener(listener);

        Button moreInfoButton = findViewById(R.id.error_activity_more_info_button);
        Button reportButton = findViewById(R.id.error_activity_report_button);

        // Details and report exclude each other. The details button stays as laid out when details
        // are allowed, and the report button is made visible only when they are not.
        if (config.isShowErrorDetails()) {
            moreInfoButton.setOnClickListener(v -> {
                //We retrieve all the error data and show it

                AlertDialog dialog = new AlertDialog.Builder(ErrorActivity.this)
                        .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                        .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(ErrorActivity.this, getIntent()))
                        .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                        .setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy,
                                (dialog1, which) -> {
                                    copyErrorToClipboard();
                                    Toast.makeText(
                                            ErrorActivity.this,
                                            R.string.customactivityoncrash_error_activity_error_details_copied,
                                            Toast.LENGTH_SHORT).show();
                                })
                        .show();
                // The message view exists only after show() has built the dialog, which is why the
                // text size is adjusted afterwards.
                TextView textView = dialog.findViewById(android.R.id.message);
                // COMPLEX_UNIT_PX is used because getDimension already returns pixels. Using sp
                // here would scale the size a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
            });
        } else {
            moreInfoButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setOnClickListener(view -> {
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@studio.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error_activity_email_subject));
                String body = CustomActivityOnCrash.getAllErrorDetailsFromIntent(ErrorActivity.this, getIntent());
                // The body is the error details, then a dashed separator line, then a localized
                // prompt for the user, then two blank lines left for their own text.
                body += "\n---------\n\n";
                body += getString(R.string.error_activity_email_user_info);
                body += "\n\n";
                email.putExtra(Intent.EXTRA_TEXT, body);
                // Checking for a handler first avoids ActivityNotFoundException when no app
                // accepts mailto: intents. A toast reports that case instead.
                if (getPackageManager().resolveActivity(email, 0) != null)
                    startActivity(email);
                else
                    Toast.makeText(ErrorActivity.this, R.string.error_activity_email_intent_failed, Toast.LENGTH_SHORT).show();
            });
        }
    }

    // Home button event handler

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the up arrow through onBackPressed, so it also restarts or closes the
            // application.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, "Error screen");
    }
}
