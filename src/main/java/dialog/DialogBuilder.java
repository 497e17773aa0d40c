/*
 * An AlertDialog.Builder bound to an Activity, which the app's dialogs use to build themselves.
 */
package dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's AlertDialog builder.
 */
public class DialogBuilder extends AlertDialog.Builder {
    public DialogBuilder(Activity activity) {
        super(activity);
    }
}
