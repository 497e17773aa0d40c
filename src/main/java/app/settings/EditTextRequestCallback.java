/*
 * Holds a text change that addEditTextPreference in SettingsFragment parks behind a PIN dialog.
 * onConfirm sends the captured key, JSON definition, text and refresh flag with the entered PIN
 * through sendSettingRequest; onCancel puts the widget back to the definition's defaultValue.
 */
package app.settings;

import dialog.PinDialog;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class EditTextRequestCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final EditTextPreference preference;
    final String key;
    final JSONObject defaults;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    EditTextRequestCallback(SettingsFragment fragment, EditTextPreference preference, String key, JSONObject defaults, Object newValue, boolean refresh, Preference target) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.defaults = defaults;
        this.newValue = newValue;
        this.refresh = refresh;
        this.target = target;
    }

    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        fragment.sendSettingRequest(preference, key, defaults, newValue.toString(), pin, refresh, null);
    }

    @Override
    public void onCancel(PinDialog dialog) {
        try {
            // The reset runs before dismissing; a definition without defaultValue throws
            // JSONException, which is swallowed so the dialog still closes.
            fragment.applyDefaultValue(target, defaults);
        } catch (JSONException ignored) {
        }

        dialog.dismiss();
    }
}
