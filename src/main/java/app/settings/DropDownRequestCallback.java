package app.settings;

import dialog.PinDialog;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the drop-down change captured by the change listener until the PIN dialog answers. In
 * addDropDownPreference, preference and target are the same widget: onConfirm uses one and
 * onCancel the other.
 */
class DropDownRequestCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final DropDownPreference preference;
    final String key;
    final JSONObject defaults;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    DropDownRequestCallback(SettingsFragment fragment, DropDownPreference preference, String key, JSONObject defaults, Object newValue, boolean refresh, Preference target) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.defaults = defaults;
        this.newValue = newValue;
        this.refresh = refresh;
        this.target = target;
    }

    /**
     * Called when the user confirms the PIN. Dismisses the dialog, sends the setting request with the PIN.
     *
     * @param dialog The PIN verification dialog.
     * @param pin    The PIN entered by the user.
     */
    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        fragment.sendSettingRequest(preference, key, defaults, newValue.toString(), pin, refresh, null);
    }

    /**
     * Called when the user cancels the PIN. Resets the preference to the default
     * value from its JSON definition.
     *
     * @param dialog The PIN verification dialog.
     */
    @Override
    public void onCancel(PinDialog dialog) {
        try {
            fragment.applyDefaultValue(target, defaults);
        } catch (JSONException ignored) {
        }

        dialog.dismiss();
    }
}
