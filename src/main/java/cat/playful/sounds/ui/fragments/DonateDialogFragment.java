/*
 * Shows a dialog that explains donating. Its positive button asks the host MainActivity to open
 * the in-app purchase dialog. The dialog's screen is tracked on resume, and the screen beneath is
 * tracked again when it closes.
 */
package cat.playful.sounds.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.playful.sounds.R;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.utils.AnalyticsHelper;

public class DonateDialogFragment extends DialogFragment {
    /**
     * The positive button casts the host to MainActivity, so any other host throws
     * ClassCastException when the button is pressed.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Explain the donation and offer to remove the ads
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.donate_title)
                .setMessage(R.string.donate_message)
                .setPositiveButton(R.string.donate_button, (dialog, which) -> ((MainActivity) requireActivity()).showIabPurchaseDialog())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Pairs with the trackEnterView call in onResume. requireActivity() throws
        // IllegalStateException if the fragment is no longer attached.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the screen is counted again each time the dialog comes back to
        // the foreground.
        super.onResume();

        // Track screen
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_DONATE);
    }
}
