package app.settings;

import dialog.PinDialog;

import androidx.preference.SwitchPreferenceCompat;

/**
 * PIN verification callback for the transaction PIN switch.
 * After PIN confirmation, toggles the PIN requirement on/off for transactions.
 */
class SwitchPinCallback implements PinDialog.Listener {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat switchPreference;

    SwitchPinCallback(SettingsFragment fragment, SwitchPreferenceCompat switchPreference) {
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
        // Cancel only dismisses the dialog. Nothing needs restoring, since the change listener
        // returned false and the switch never flipped.
        dialog.dismiss();
    }
}
