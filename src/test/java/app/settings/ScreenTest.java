/*
 * Robolectric tests of how the settings screen is built from the settings JSON. One test reads the
 * top-level category titles and the first category's children. The other checks that having no
 * settings ends in a toast and a finishing activity.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opening the screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void placesSectionsAndCategoriesAsTheJsonNamesThem() {
        host.open(Host.account("sms"), null);
        PreferenceScreen screen = host.fragment().getPreferenceScreen();
        List<String> categories = new ArrayList<>();
        // Collects every top-level title in order, so the single list comparison below checks both
        // placement and count.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            categories.add(screen.getPreference(i).getTitle().toString());
        }
        // "print" where it stands, PIN appended, "_security" hides security.
        assertEquals(Arrays.asList("Transaksi", "Cetak struk", "Bantuan", "PIN"), categories);
        // Nine items, the one of unknown type skipped.
        assertEquals(8, ((PreferenceGroup) screen.getPreference(0)).getPreferenceCount());
        // The first child must carry the first item's title, which shows that item order inside a
        // category is kept.
        assertEquals("Urutan riwayat", ((PreferenceGroup) screen.getPreference(0)).getPreference(0).getTitle());
    }

    @Test
    public void missingSettingsShowsMessageAndCloses() {
        // Unlike the two-argument call above, this passes null settings as a third argument, which
        // must toast and finish the activity.
        host.open(Host.account("sms"), null, null);
        assertEquals("Pengaturan tidak ditemukan", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
    }
}
