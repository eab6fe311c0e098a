/*
 * Shows the legal information text in a dialog with a single close button. Like the donate dialog,
 * it tracks its screen on resume and the screen beneath when it closes.
 */
package cat.playful.sounds.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.playful.sounds.R;
import cat.playful.sounds.utils.AnalyticsHelper;

public class LegalInformationDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null listener means Close only dismisses the dialog, which then runs onDismiss
        // below.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.legal_information_title)
                .setMessage(R.string.legal_information_text)
                .setPositiveButton(R.string.close, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reports the screen under the dialog again once this one closes.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // Tracked here rather than on creation, so each return to the foreground counts again.
        super.onResume();

        // Track screen
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_LEGAL_INFORMATION);
    }
}
