/*
 * Tests the PIN flows against ApiStandIn: rows that need a PIN before a change is sent, the PIN
 * editor, and the two PIN switches. Each test opens the screen, acts on a row and types into
 * whichever dialog opened. It then waits for the toast that marks the server's answer before
 * checking the server's records and the row state.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.w38s.R;

import data.AppConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** PIN-verified items, the PIN editor and the PIN switches. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void pinVerifiedItemsSendTheValueWithThePin() throws Exception {
        host.open(Host.account("sms"), null);
        // Clicking this switch opens the PIN dialog instead of sending the change at once.
        SwitchPreference lock = host.find("custom_set_trx_balance_lock");
        lock.performClick();
        Host.enterPin("1234");
        Host.awaitToast(1);
        MultiSelectListPreference limit = host.find("custom_set_trx_limit");
        // callChangeListener runs the same check a user's pick would, without opening the
        // selection dialog.
        limit.callChangeListener(new HashSet<>(Arrays.asList("pulsa", "data")));
        Host.enterPin("1234");
        Host.awaitToast(2);
        Map<String, String> sent = host.server.requests.get(0);
        // The server records each request's fields in order. Request 0 is the switch change,
        // carrying the PIN and the new value side by side.
        assertEquals("1234", sent.get("requests[settings][pin]"));
        assertEquals("true", sent.get("requests[settings][value]"));
        assertTrue(lock.isChecked());
        String values = host.server.requests.get(1).get("requests[settings][value]");
        // Compared as sets because the joined order follows the set's iteration order, so
        // data,pulsa is as valid as pulsa,data.
        assertEquals(new HashSet<>(Arrays.asList("pulsa", "data")), new HashSet<>(Arrays.asList(values.split(","))));
    }

    @Test
    public void wrongPinOrCancelRestoresTheJsonDefault() throws Exception {
        host.open(Host.account("sms"), null);
        SwitchPreference lock = host.find("custom_set_trx_balance_lock");
        lock.performClick();
        // The server rejects this PIN, so the row must stay off.
        Host.enterPin("9999");
        Host.awaitToast(1);
        assertEquals("PIN salah", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());
        lock.performClick();
        // A second click shows the new state at once while the PIN dialog waits.
        assertTrue(lock.isChecked());
        Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling puts the row back to the value from the settings JSON without sending
        // anything, so the server still holds only the wrong-PIN request.
        assertFalse(lock.isChecked());
        assertEquals(1, host.server.requests.size());
    }

    /** Fills the open PIN editor and saves. */
    static void editPin(String current, String pin, int toasts) throws InterruptedException {
        // toasts is the running total for the test, not the count for this call, because
        // shownToastCount counts every toast since the test began.
        AlertDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.pin_current)).setText(current);
        ((EditText) dialog.findViewById(R.id.pin_new)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.awaitToast(toasts);
    }

    @Test
    public void pinEditorChangesThePinOnTheServer() throws Exception {
        // With the edit-pin action the PIN editor is expected to be open straight away, so editPin
        // finds it as the latest dialog.
        host.open(Host.account("sms"), "edit-pin");
        editPin("1234", "5678", 1);
        assertEquals("PIN berhasil diubah", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", host.server.pin);
        // Index 3 depends on the screen's row order; the first child of that group reopens the
        // editor.
        PreferenceGroup pin = (PreferenceGroup) host.fragment().getPreferenceScreen().getPreference(3);
        pin.getPreference(0).performClick();
        // The old PIN 1234 is now wrong, so the server refuses and keeps 5678.
        editPin("1234", "0000", 2);
        assertEquals("PIN lama salah", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", host.server.pin);
    }

    @Test
    public void pinSwitchesFlipOnlyWhenTheServerAcceptsThePin() throws Exception {
        host.open(Host.account("sms"), null);
        SwitchPreferenceCompat trx = host.find("pref_use_pin_trx");
        trx.performClick();
        // Still off after the click: the flip waits for the server's answer.
        assertFalse(trx.isChecked());
        Host.enterPin("1234");
        Host.awaitToast(1);
        assertTrue(trx.isChecked());
        assertTrue(AppConfig.getInstance(host.activity).getPreferences().getBoolean("pref_use_pin_trx", false));
        // The server keeps the switch as "1", while the local preference holds a boolean.
        assertEquals("1", host.server.stored.get("pref_use_pin_trx"));
        SwitchPreferenceCompat app = host.find("pref_use_pin_app");
        app.performClick();
        Host.enterPin("0000");
        Host.awaitToast(2);
        assertEquals("PIN salah", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isChecked());
        // A refused PIN leaves both the row and the stored preference off.
        assertFalse(AppConfig.getInstance(host.activity).getPreferences().getBoolean("pref_use_pin_app", false));
    }
}
