/*
 * Holds a list selection that addListPreference in SettingsFragment parks behind a PIN dialog.
 * Confirming sends the captured key, JSON definition, chosen value and refresh flag with the
 * entered PIN through sendSettingRequest; cancelling reloads the definition's items and
 * defaultValue into the widget.
 */
package app.settings;

import dialog.PinDialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN verification callback for ListPreference updates.
 */
class ListRequestCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final ListPreference preference;
    final String key;
    final JSONObject defaults;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    ListRequestCallback(SettingsFragment fragment, ListPreference preference, String key, JSONObject defaults, Object newValue, boolean refresh, Preference target) {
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
        // newValue is the chosen entry value, which the widget already shows because the change
        // listener set it before opening the dialog.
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
