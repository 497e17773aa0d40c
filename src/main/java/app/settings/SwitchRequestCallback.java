package app.settings;

import dialog.PinDialog;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the switch change captured by the change listener until the PIN dialog answers. newValue
 * is a Boolean, so its toString sends "true" or "false". preference and target are the same widget
 * in addSwitchPreference.
 */
class SwitchRequestCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final SwitchPreference preference;
    final String key;
    final JSONObject defaults;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    SwitchRequestCallback(SettingsFragment fragment, SwitchPreference preference, String key, JSONObject defaults, Object newValue, boolean refresh, Preference target) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.defaults = defaults;
        this.newValue = newValue;
        this.refresh = refresh;
        this.target = target;
    }

    /**
     * Called when the user confirms the PIN. Sends the setting request with the PIN.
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
     * Called when the user cancels the PIN. Resets the switch to the default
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
