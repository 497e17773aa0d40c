/*
 * Holds a multi-select change that addMultiSelectPreference in SettingsFragment parks behind a PIN
 * dialog. onConfirm sends the captured key, JSON definition, joined selection and refresh flag
 * with the entered PIN to sendSettingRequest; onCancel restores the defaultValue set from that
 * definition.
 */
package app.settings;

import dialog.PinDialog;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class MultiSelectRequestCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final MultiSelectListPreference preference;
    final String key;
    final JSONObject defaults;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    MultiSelectRequestCallback(SettingsFragment fragment, MultiSelectListPreference preference, String key, JSONObject defaults, Object newValue, boolean refresh, Preference target) {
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
        // For this widget newValue is already the comma-joined selection, for example "a,b", so
        // toString passes it on unchanged.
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
