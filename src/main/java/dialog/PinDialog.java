/*
 * Wraps a one-field PIN prompt. The constructor builds the AlertDialog once, and setListener must
 * be called before the user can press anything. Every button or cancel path forwards to the
 * listener along with this wrapper, so the caller can dismiss it.
 */
package dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.w38s.R;

/**
 * Asks for the PIN. The listener gets the typed PIN on confirm, and onCancel on cancel.
 */
public class PinDialog {
    /**
     * Each method is left to dismiss the dialog.
     */
    public interface Listener {
        void onConfirm(PinDialog dialog, String pin);

        void onCancel(PinDialog dialog);
    }

    private final AlertDialog dialog;
    /**
     * Every path through the dialog reads it when the dialog closes, so it has to be set before
     * show.
     */
    private Listener listener;

    public PinDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_pin, null);
        EditText pin = view.findViewById(R.id.pin);
        // The EditText is read at click time, so the listener gets whatever was typed last. Back
        // presses and outside taps cancel the dialog and reach onCancel through the cancel
        // listener. The negative button dismisses instead of cancelling, so onCancel runs once per
        // close.
        dialog = new DialogBuilder(activity)
                .setTitle(R.string.pin_token)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onConfirm(this, pin.getText().toString()))
                .setNegativeButton(R.string.general_cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
    }

    public PinDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
