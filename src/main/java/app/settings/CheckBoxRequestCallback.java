/*
 * Holds a checkbox change that addCheckBoxPreference in SettingsFragment parks behind a PIN
 * dialog. onConfirm passes the captured key, JSON definition, value and refresh flag, together
 * with the entered PIN, to sendSettingRequest; onCancel sets the widget back to that definition's
 * defaultValue.
 */
package app.settings;

import dialog.PinDialog;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class CheckBoxRequestCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final CheckBoxPreference preference;
    final String key;
    final JSONObject defaults;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    CheckBoxRequestCallback(SettingsFragment fragment, CheckBoxPreference preference, String key, JSONObject defaults, Object newValue, boolean refresh, Preference target) {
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
        // The Boolean goes out as "true" or "false", and the null callback lets the fragment parse
        // the reply and reset the widget if the server rejects it.
        fragment.sendSettingRequest(preference, key, defaults, newValue.toString(), pin, refresh, null);
    }

    @Override
    public void onCancel(PinDialog dialog) {
        try {
            fragment.applyDefaultValue(target, defaults);
        } catch (JSONException ignored) {
        }

        dialog.dismiss();
    }
}
