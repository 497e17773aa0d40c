/*
 * Robolectric tests of server-backed settings items, each change posted to the local API server.
 * The tests cover every item type reaching the stored JSON, a refresh that rebuilds the screen
 * from returned results, a key the server rejects, an unreachable server, and a url item. change
 * drives an item and waits for the reply; stored reads the server's copy of a value.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Server items without PIN, and the url item. */
@RunWith(RobolectricTestRunner.class)
public class ServerItemsTest {
    @Rule
    public final Host host = new Host();

    /** Hands the value to the item as its dialog or click would, then waits for the answer. */
    void change(String key, Object value) throws InterruptedException {
        // Counting toasts first lets awaitToast wait for exactly one more, the reply's message.
        int toasts = ShadowToast.shownToastCount();
        // Items are looked up as "custom_set_" followed by the JSON key.
        host.find("custom_set_" + key).callChangeListener(value);
        Host.awaitToast(toasts + 1);
    }

    Object stored(String key) throws Exception {
        // Only the first section is searched, and null is returned when the key is absent.
        JSONObject section = host.server.settings.getJSONObject(0);
        for (int i = 0; i < section.getJSONArray("items").length(); i++) {
            if (section.getJSONArray("items").getJSONObject(i).getString("key").equals(key)) {
                return section.getJSONArray("items").getJSONObject(i).get("defaultValue");
            }
        }
        return null;
    }

    @Test
    public void eachKindOfItemReachesTheServer() throws Exception {
        host.open(Host.account("sms"), null);
        change("trx_sort", "old");
        assertEquals("Pengaturan disimpan", ShadowToast.getTextOfLatestToast());
        assertEquals("old", ((ListPreference) host.find("custom_set_trx_sort")).getValue());
        change("trx_view", "list");
        change("trx_confirm", false);
        change("trx_sound", true);
        // A multi-select set reaches the server as one comma-joined string, so the check splits it
        // and compares as sets to ignore order.
        change("trx_notify", new HashSet<>(Arrays.asList("email", "sms")));
        assertEquals("old", stored("trx_sort"));
        assertEquals("list", stored("trx_view"));
        assertEquals(false, stored("trx_confirm"));
        assertEquals(true, stored("trx_sound"));
        assertEquals(new HashSet<>(Arrays.asList("email", "sms")), new HashSet<>(Arrays.asList(((String) stored("trx_notify")).split(","))));
        // None of these items asks for a PIN, so the pin field is sent as an empty string.
        assertEquals("", host.server.requests.get(0).get("requests[settings][pin]"));
        assertTrue(host.find("custom_set_trx_sort").isEnabled());
    }

    @Test
    public void refreshOnChangeShowsLoadingAndRebuildsFromResults() throws Exception {
        host.open(Host.account("sms"), null);
        host.find("custom_set_store_name").callChangeListener("Toko Baru");
        // A refreshing item shows a loading dialog at once, and the wait ends when that dialog is
        // dismissed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", host.server.requests.get(0).get("requests[settings][refresh]"));
        assertEquals("Toko Baru", ((EditTextPreference) host.find("custom_set_store_name")).getText());
        // Index 5 is the store name item of the first section. The fragment's copy holding the new
        // text shows the screen was rebuilt from the returned results.
        assertEquals("Toko Baru", host.fragment().settingsItems.getJSONObject(0).getJSONArray("items").getJSONObject(5).getString("defaultValue"));
    }

    @Test
    public void rejectedChangeFallsBackToTheJsonDefault() throws Exception {
        // Renaming trx_sort's key makes the server fail it as unknown, so the list must fall back
        // to its JSON default "new".
        String settings = host.server.settings.toString().replace("\"trx_sort\"", "\"trx_unknown\"");
        host.open(Host.account("sms"), settings, null);
        change("trx_unknown", "old");
        assertEquals("Pengaturan trx_unknown tidak dikenal", ShadowToast.getTextOfLatestToast());
        assertEquals("new", ((ListPreference) host.find("custom_set_trx_unknown")).getValue());
    }

    @Test
    public void serverDownShowsTheErrorAndEnablesTheItemAgain() throws Exception {
        host.open(Host.account("sms"), null);
        CheckBoxPreference checkBox = host.find("custom_set_trx_confirm");
        host.server.stop();
        // The item is disabled as soon as the change is made, before any answer. It is enabled
        // again after the connection-failure toast.
        checkBox.callChangeListener(false);
        assertFalse(checkBox.isEnabled());
        Host.awaitToast(1);
        assertEquals("Tidak dapat terhubung ke server", ShadowToast.getTextOfLatestToast());
        assertTrue(checkBox.isEnabled());
    }

    @Test
    public void urlItemOpensItsUrlInTheBrowser() {
        host.open(Host.account("sms"), null);
        PreferenceCategory help = (PreferenceCategory) host.fragment().getPreferenceScreen().getPreference(2);
        help.getPreference(0).performClick();
        // The view intent is read through the application's shadow instead of the activity's.
        Intent intent = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://reseller.example/bantuan", intent.getDataString());
    }
}
