/*
 * Dialog that collects prank mode options for one sound and then opens PrankModeActivity. The
 * sound comes as a Serializable in the fragment arguments under EXTRA_SOUND, so whoever creates
 * the fragment must set that argument. The positive button forwards the sound and the three
 * checkbox states as the boolean extras hideScreen, delay and oneTime, and records the choices in
 * analytics. Dismissing the dialog restores the analytics screen that was active before it.
 */
package cat.playful.sounds.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.playful.sounds.R;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.ui.activities.PrankModeActivity;
import cat.playful.sounds.utils.AnalyticsHelper;

public class PrankModeDialogFragment extends DialogFragment {
    /**
     * Argument's name for the intent
     */
    public static final String EXTRA_SOUND = "sound";

    /**
     * Tag of the fragment.
     */
    public static final String TAG = "PrankModeDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Set up title and options view
        alertDialogBuilder.setTitle(R.string.prankmode_explanation_dialog_title);
        View containerView = View.inflate(getContext(), R.layout.dialog_prank_mode, null);
        final CheckBox hideScreenCheckBox = containerView.findViewById(R.id.prankmode_hide_screen);
        final CheckBox delayCheckBox = containerView.findViewById(R.id.prankmode_delay);
        final CheckBox oneTimeCheckBox = containerView.findViewById(R.id.prankmode_one_time);
        alertDialogBuilder.setView(containerView);

        // Set up buttons
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // An empty listener still shows the Cancel button, and the dialog closes on its own
            // when it is pressed.
            public void onClick(DialogInterface dialog, int id) {
                // Just dismiss
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.prankmode_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Start activity with sound and options
                Intent intent = new Intent(getContext(), PrankModeActivity.class);
                // The same argument is read again below and cast to Sound for analytics, so it
                // must be a Sound; otherwise the cast throws after the activity has already
                // started.
                intent.putExtra(EXTRA_SOUND, getArguments().getSerializable(EXTRA_SOUND));
                intent.putExtra("hideScreen", hideScreenCheckBox.isChecked());
                intent.putExtra("delay", delayCheckBox.isChecked());
                intent.putExtra("oneTime", oneTimeCheckBox.isChecked());
                startActivity(intent);

                // Track prank mode usage
                AnalyticsHelper.trackEvent("enter_prank_mode", "id", ((Sound) getArguments().getSerializable(EXTRA_SOUND)).getId(), "hide_screen", (hideScreenCheckBox.isChecked() ? "yes" : "no"), "delay", (delayCheckBox.isChecked() ? "yes" : "no"), "one_time", (oneTimeCheckBox.isChecked() ? "yes" : "no"));
            }
        });

        // Create the dialog and return it
        return alertDialogBuilder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs after Cancel, the positive button, or any other dismissal, so the previous screen
        // is tracked in every case.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // Pairs with the trackPreviousView call in onDismiss.
        super.onResume();

        // Track screen
        AnalyticsHelper.trackEnterView(requireActivity(), "Prank mode setup dialog screen");
    }
}
