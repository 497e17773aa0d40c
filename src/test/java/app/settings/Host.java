/*
 * A JUnit rule for Robolectric tests of the settings screen. before starts ApiStandIn from
 * stubs/settings.json and saves its address as api_url, so every API call the screen makes reaches
 * it; after stops it. The helpers open SettingsActivity with a chosen account and action, and look
 * up the fragment and its rows. They also pump the main looper until background answers have been
 * delivered.
 */
package app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.w38s.R;

import data.Account;
import data.AppConfig;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiStandIn;

/**
 * A rule that runs the API stand-in on loopback for each test, points the "api_url" setting at
 * it and starts SettingsActivity against it, as the tests and the launcher need.
 */
class Host extends ExternalResource {
    ApiStandIn server;
    SettingsActivity activity;

    @Override
    protected void before() throws Exception {
        server = new ApiStandIn("stubs/settings.json");
        // commit writes synchronously, so the address is in place before any activity reads it;
        // getApiUrl appends endpoint names to it directly.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit().putString("api_url", server.start()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    static Account account(String otp) {
        // Login notification is off and order verification on; callers vary only the OTP channel.
        return new Account(new Account.Security(otp, false, true));
    }

    /** Opens the screen on the stand-in's own settings JSON. */
    SettingsActivity open(Account account, String action) {
        return open(account, server.settings.toString(), action);
    }

    SettingsActivity open(Account account, String settings, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("account", account).putExtra("settings", settings).putExtra("action", action);
        // setup drives the activity through create, start and resume, so the fragment is attached
        // by the time this returns.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return activity;
    }

    SettingsFragment fragment() {
        // android.R.id.content is where SettingsActivity places the fragment.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    <T extends Preference> T find(String key) {
        // The caller's target type is unchecked, so a wrong type fails with ClassCastException at
        // the assignment.
        return fragment().findPreference(key);
    }

    /** Runs the main looper until the condition holds, while the stand-in answers. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // ApiClient answers from its own thread through a main-looper Handler, so idling the
        // looper is what runs the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Polls every 10 ms so the server thread can make progress, until the 10-second limit.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until at least that many toasts have been shown in this test. */
    static void awaitToast(int count) throws InterruptedException {
        await(() -> ShadowToast.shownToastCount() >= count);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the PIN into the open PIN dialog and confirms it. */
    static void enterPin(String pin) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as starting the request.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
