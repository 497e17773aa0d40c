/*
 * Sends a password change to the server from a two-field form. A save click disables the button
 * and posts both fields through ApiClient to the change-password endpoint. The main-thread
 * callback turns the JSON answer into a green or red toast. Only an accepted change closes the
 * activity.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import data.AppConfig;

import helpers.ApiClient;
import helpers.AppToast;

import com.w38s.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account password on the server: the current and the new password go to
 * "change-password", the answer is shown, and the screen closes once the server accepts.
 */
public class PasswordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        EditText current = findViewById(R.id.password_current);
        EditText password = findViewById(R.id.password_new);
        Button save = findViewById(R.id.save);
        save.setOnClickListener(v -> {
            // Stays disabled while the request is in flight so repeated taps don't send it twice;
            // every answer path below turns it back on.
            save.setEnabled(false);
            AppConfig config = AppConfig.getInstance(this);
            // This is a fresh map on each call, so the two fields added here never leak into other
            // requests.
            Map<String, String> parameters = config.getRequestParams();
            parameters.put("password", current.getText().toString());
            parameters.put("new_password", password.getText().toString());
            new ApiClient(this).request(config.getApiUrl("change-password"), parameters, new ApiClient.Callback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // Expects an object such as {"success":true,"message":...}. A body that
                        // isn't JSON, or that lacks either key, throws and lands in onError with
                        // the parser's message, which also re-enables the button.
                        JSONObject jsonObject = new JSONObject(result);
                        save.setEnabled(true);
                        if (jsonObject.getBoolean("success")) {
                            AppToast.make(PasswordActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.SUCCESS).show();
                            // Only an accepted change finishes the activity; a refusal keeps the
                            // form open so the user can retry.
                            finish();
                        } else {
                            AppToast.make(PasswordActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                        }
                    } catch (JSONException e) {
                        onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String result) {
                    save.setEnabled(true);
                    AppToast.make(PasswordActivity.this, result, Toast.LENGTH_SHORT, AppToast.ERROR).show();
                }
            });
        });
    }
}
