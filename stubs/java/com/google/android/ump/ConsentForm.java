// Stand-in for Google UMP's ConsentForm (not served by any registry): only its dismissal callback is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** Called when the form is gone; {@code formError} is null when all went well. */
        void onConsentFormDismissed(FormError formError);
    }
}
