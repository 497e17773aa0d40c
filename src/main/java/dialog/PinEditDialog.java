/*
 * Changes the PIN in two steps. show builds a fresh editor dialog each time, and its save button
 * hands both typed values to send. send posts them as the pin and new_pin fields to update-pin,
 * then picks a green or red toast from the server's success flag.
 */
package dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import data.AppConfig;

import helpers.ApiClient;
import helpers.AppToast;

import com.w38s.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the PIN on the server: asks for the current and the new PIN, sends both to
 * "update-pin" and shows the server's answer.
 */
public class PinEditDialog {
    /**
     * Used for views, dialogs, the config and toasts; no other state is kept between shows.
     */
    final Activity activity;

    public PinEditDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        View view = View.inflate(activity, R.layout.dialog_pin_edit, null);
        EditText current = view.findViewById(R.id.pin_current);
        EditText pin = view.findViewById(R.id.pin_new);
        // The values are read when save is clicked and sent as typed, empty ones included, with no
        // check before the request. Cancel has a null listener, so it just closes the dialog
        // without sending anything.
        new DialogBuilder(activity)
                .setTitle(R.string.pin_edit)
                .setView(view)
                .setPositiveButton(R.string.general_save, (d, which) -> send(current.getText().toString(), pin.getText().toString()))
                .setNegativeButton(R.string.general_cancel, null)
                .show();
    }

    private void send(String current, String pin) {
        AppConfig config = AppConfig.getInstance(activity);
        Map<String, String> parameters = config.getRequestParams();
        parameters.put("pin", current);
        parameters.put("new_pin", pin);
        new ApiClient(activity).request(config.getApiUrl("update-pin"), parameters, new ApiClient.Callback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // An answer of {"success":false,"message":...} still shows the message, only
                    // on the red background. A missing key throws and goes to onError.
                    AppToast.make(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT, jsonObject.getBoolean("success") ? AppToast.SUCCESS : AppToast.ERROR).show();
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                AppToast.make(activity, result, Toast.LENGTH_SHORT, AppToast.ERROR).show();
            }
        });
    }
}
