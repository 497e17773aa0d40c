package app.settings;

import dialog.PinDialog;

import androidx.preference.SwitchPreferenceCompat;

/**
 * PIN verification callback for the app PIN switch.
 * After PIN confirmation, toggles the PIN requirement on/off for app access.
 */
class AppPinCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat switchPreference;

    AppPinCallback(SettingsFragment fragment, SwitchPreferenceCompat switchPreference) {
        this.fragment = fragment;
        this.switchPreference = switchPreference;
    }

    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        fragment.handlePinToggle(switchPreference, pin);
    }

    @Override
    public void onCancel(PinDialog dialog) {
        // The switch is flipped only inside handlePinToggle after server success, so cancelling
        // just closes the dialog.
        dialog.dismiss();
    }
}
