package app.settings;

import dialog.PinDialog;

import androidx.preference.SwitchPreferenceCompat;

/**
 * PIN verification callback for the app PIN switch.
 * After PIN confirmation, toggles the PIN requirement on/off for app access.
 */
class AppPinCallback implements PinDialog.Listener {
    /**
     * The switch is flipped only inside handlePinToggle after server success, so cancelling just
     * closes the dialog.
     */
    final SettingsFragment fragment;
    final SwitchPreferenceCompat compat;

    AppPinCallback(SettingsFragment fragment, SwitchPreferenceCompat compat) {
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
