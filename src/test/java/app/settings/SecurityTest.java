/*
 * Robolectric tests of the security parts of the settings screen, run against the local API server
 * held by the Host rule. They cover the fingerprint switch, which is gated by the shadowed
 * BiometricManager and a BiometricPrompt result. They also cover the password row, which starts
 * PasswordActivity, and the OTP list and two switches, whose changes each post one security
 * request. The last test checks the OTP labels under a different api_url.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.w38s.R;
import com.w38s.settings.PasswordActivity;

import data.AppConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Fingerprint login, password change and the security category. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Rule
    public final Host host = new Host();
    SharedPreferences preferences;
    String settings;

    @Before
    public void setUp() throws Exception {
        preferences = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getPreferences();
        // Renaming the quoted "_security" key gives a settings text in which the security category
        // is shown; tests that need it pass this text to open.
        settings = host.server.settings.toString().replace("\"_security\"", "\"security\"");
    }

    @Test
    public void fingerprintNeedsUsableBiometricsAndASuccessfulPrompt() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With biometrics reported unusable, a stored true for pref_fingerprint must be disabled
        // on the screen and reset to false in preferences when the screen opens.
        biometrics.setCanAuthenticate(false);
        preferences.edit().putBoolean("pref_fingerprint", true).commit();
        host.open(Host.account("sms"), null);
        assertFalse(host.find("pref_fingerprint").isEnabled());
        assertFalse(preferences.getBoolean("pref_fingerprint", true));

        biometrics.setCanAuthenticate(true);
        // Opening again rebuilds the screen, so the switch is looked up afresh instead of reusing
        // the old one.
        host.open(Host.account("sms"), null);
        SwitchPreferenceCompat fingerprint = host.find("pref_fingerprint");
        assertTrue(fingerprint.isEnabled());
        // A click only starts the prompt: the switch stays off until the prompt reports success,
        // and idling the main looper runs the posted work before each check.
        fingerprint.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fingerprint.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fingerprint.isChecked());
        assertTrue(preferences.getBoolean("pref_fingerprint", false));
    }

    /** Fills PasswordActivity and saves. */
    static PasswordActivity changePassword(Intent intent, String current, String password, int toasts) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.password_current)).setText(current);
        ((EditText) activity.findViewById(R.id.password_new)).setText(password);
        activity.findViewById(R.id.save).performClick();
        // toasts is the running total expected so far, so the second call in a test passes one
        // more than the first.
        Host.awaitToast(toasts);
        return activity;
    }

    @Test
    public void passwordRowOpensPasswordActivityThatChangesIt() throws Exception {
        host.open(Host.account("sms"), settings, null);
        // Index 3 is taken to be the security category once the renamed settings show it; its
        // first row is the password row.
        PreferenceGroup security = (PreferenceGroup) host.fragment().getPreferenceScreen().getPreference(3);
        security.getPreference(0).performClick();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        // A wrong current password must leave the activity open. The same intent then starts a
        // fresh activity given the server's starting password, "rahasia".
        PasswordActivity activity = changePassword(intent, "salah", "baru123", 1);
        assertEquals("Kata sandi lama salah", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity = changePassword(intent, "rahasia", "baru123", 2);
        assertEquals("Kata sandi berhasil diubah", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("baru123", host.server.password);
    }

    @Test
    public void everySecurityChangeSendsAllThreeValues() throws Exception {
        host.open(Host.account("sms"), settings, null);
        ListPreference otp = host.find("pref_otp");
        assertEquals("sms", otp.getValue());
        assertEquals(host.activity.getString(R.string.user_otp_sms), otp.getSummary());
        // callChangeListener hands the value to the listener as a dialog choice would. Waiting
        // until the item is enabled again waits for the request to finish.
        otp.callChangeListener("email");
        Host.await(() -> otp.isEnabled());
        assertEquals("email", host.server.stored.get("otp"));
        // Changing only the OTP still sends the other two fields, taken from the switches' current
        // states: login_notify "0" and password_verify "yes".
        assertEquals("0", host.server.stored.get("login_notify"));
        assertEquals("yes", host.server.stored.get("password_verify"));
        SwitchPreference loginNotify = host.find("pref_login_notify");
        loginNotify.performClick();
        Host.await(() -> loginNotify.isEnabled());
        SwitchPreference orderVerify = host.find("pref_order_verify");
        orderVerify.performClick();
        Host.await(() -> orderVerify.isEnabled());
        // After both switches are toggled, login_notify reads "1" and password_verify "no" while
        // otp keeps "email". This shows each request carries all three fields.
        assertEquals("email", host.server.stored.get("otp"));
        assertEquals("1", host.server.stored.get("login_notify"));
        assertEquals("no", host.server.stored.get("password_verify"));
    }

    @Test
    public void smsLabelReadsWhatsAppOnTheResellerDomain() {
        // Pointing api_url at another host changes the second OTP entry's label. The account built
        // with null gives the OTP value "none".
        preferences.edit().putString("api_url", "http://reseller.example/api/").commit();
        host.open(Host.account(null), settings, null);
        ListPreference otp = host.find("pref_otp");
        assertEquals("none", otp.getValue());
        assertEquals("OTP lewat WhatsApp", otp.getEntries()[1].toString());
    }
}
