/*
 * Builds a Toast whose view is a padded TextView with white text, colored by type.
 */
package helpers;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.w38s.R;

/**
 * A Toast on a green (success) or red (error) background.
 */
public class AppToast {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    public static Toast make(Context context, String message, int duration, int type) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 16, 32, 16);
        // Only SUCCESS picks toast_success; ERROR and any other int give toast_error. The padding
        // above is in pixels.
        view.setBackgroundColor(ContextCompat.getColor(context, type == SUCCESS ? R.color.toast_success : R.color.toast_error));
        toast.setView(view);
        return toast;
    }
}
