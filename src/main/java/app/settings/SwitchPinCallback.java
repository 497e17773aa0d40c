package app.settings;

import dialog.PinDialog;

import androidx.preference.SwitchPreferenceCompat;

/**
 * PIN verification callback for the transaction PIN switch.
 * After PIN confirmation, toggles the PIN requirement on/off for transactions.
 */
class SwitchPinCallback implements PinDialog.Listener {
    /**
     * Cancel only dismisses the dialog. Nothing needs restoring, since the change listener
     * returned false and the switch never flipped.
     */
    final SettingsFragment fragment;
    final SwitchPreferenceCompat compat;

    SwitchPinCallback(SettingsFragment fragment, SwitchPreferenceCompat compat) {
        this.fragment = fragment;
        this.compat = compat;
    }

    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        fragment.handlePinToggle(compat, pin);
    }

    @Override
    public void onCancel(PinDialog dialog) {
        dialog.dismiss();
    }
}
