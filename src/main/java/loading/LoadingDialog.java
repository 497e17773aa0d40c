/*
 * Builds an indeterminate progress dialog in code. The Builder collects the message and
 * cancelability. build lays a ProgressBar and a TextView side by side in a padded LinearLayout and
 * wraps them in an AlertDialog, which show and dismiss then drive.
 */
package loading;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a spinning progress bar and a message.
 */
public class LoadingDialog {
    private final AlertDialog dialog;

    /**
     * Private, so instances come only from Builder.build.
     */
    private LoadingDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private String message;
        /**
         * Cancelable unless turned off, so by default back or an outside tap can close it.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(48, 48, 48, 48);
            layout.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            // If no message was ever set, the text next to the spinner stays empty.
            text.setText(message);
            text.setPadding(48, 0, 0, 0);
            layout.addView(text);
            // Each build makes a new dialog from the current fields, so one builder can produce
            // several.
            return new LoadingDialog(new AlertDialog.Builder(context).setView(layout).setCancelable(cancelable).create());
        }
    }
}
