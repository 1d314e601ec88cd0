/*
 * Stand-in for Google's User Messaging Platform (consent), which no registry here serves:
 * a consent form. The stand-in never has one to show.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onDismissed);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
