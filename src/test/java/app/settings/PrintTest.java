/*
 * Tests the print rows against ApiStandIn and the shared preferences. The paper size, the header
 * and footer texts, and the show-form switch must persist across reopenings. The logo row's menu
 * must upload, enable, disable and delete a logo. Rows are driven the way a user would drive them,
 * and results are read back from the same SharedPreferences file that AppConfig hands the screen.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.w38s.R;

import data.AppConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The print category. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Rule
    public final Host host = new Host();
    SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // The same default SharedPreferences the screen writes through AppConfig, so its writes
        // are visible here at once.
        preferences = AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getPreferences();
    }

    @Test
    public void paperSizeIsKeptAndShownAtTheNextOpening() {
        host.open(Host.account("sms"), null);
        ListPreference size = host.find("print_size");
        // With nothing stored yet, the summary shows 58mm.
        assertEquals("58mm", size.getSummary());
        // Mirrors what ListPreference does on a user's pick: the listener may veto, and only an
        // accepted value is set and saved.
        if (size.callChangeListener("80mm")) {
            size.setValue("80mm");
        }
        assertEquals("80mm", preferences.getString("print_size", null));
        // A fresh activity reads the value back from the preferences, not from the old fragment.
        host.open(Host.account("sms"), null);
        assertEquals("80mm", host.find("print_size").getSummary());
    }

    /** Opens the logo row's menu dialog and returns its menu. */
    Menu logoMenu() {
        // logoPreference is a field of the fragment; clicking it opens a dialog that holds a
        // NavigationView menu.
        host.fragment().logoPreference.performClick();
        return find(Host.dialog().getWindow().getDecorView()).getMenu();
    }

    /**
     * Searches the view tree depth-first and returns the first NavigationView found, or null if
     * there is none.
     */
    static NavigationView find(View view) {
        if (view instanceof NavigationView) {
            return (NavigationView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NavigationView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void logoUploadUseRemoveAndDelete() throws Exception {
        SettingsActivity activity = host.open(Host.account("sms"), null);
        Menu menu = logoMenu();
        assertTrue(menu.findItem(R.id.menu_upload).isVisible());
        // With no logo stored, upload is the only item offered.
        assertFalse(menu.findItem(R.id.menu_delete).isVisible() || menu.findItem(R.id.menu_use).isVisible() || menu.findItem(R.id.menu_remove).isVisible());
        menu.performIdentifierAction(R.id.menu_upload, 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 1000 by 500 image, wider than the stored logo ends up.
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://test/logo.png");
        // The picker's result URI must resolve through the content resolver to these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Upload starts a picker for result; answering it with RESULT_OK and the URI feeds the
        // image to the screen.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        byte[] logo = Base64.decode(preferences.getString("logo", ""), Base64.DEFAULT);
        // The stored logo is 320 pixels wide, down from 1000, and saving it also turns
        // print_use_logo on.
        assertEquals(320, BitmapFactory.decodeByteArray(logo, 0, logo.length).getWidth());
        assertTrue(preferences.getBoolean("print_use_logo", false));
        Bitmap preview = host.fragment().logoPreference.getImage();
        // The row's preview is narrower still, at 252 pixels.
        assertEquals(252, preview.getWidth());
        assertEquals(activity.getString(R.string.print_logo_custom), host.fragment().logoPreference.getSummary().toString());

        menu = logoMenu();
        // Once a logo exists, delete and remove appear, and use is hidden because the logo is
        // already in use.
        assertTrue(menu.findItem(R.id.menu_delete).isVisible() && menu.findItem(R.id.menu_remove).isVisible());
        assertFalse(menu.findItem(R.id.menu_use).isVisible());
        menu.performIdentifierAction(R.id.menu_remove, 0);
        // Remove only stops using the logo; the stored image stays for later use.
        assertFalse(preferences.contains("print_use_logo"));
        assertTrue(preferences.contains("logo"));
        menu = logoMenu();
        assertTrue(menu.findItem(R.id.menu_use).isVisible());
        // The menu object from the last opening is reused here. Use is offered again and turns
        // print_use_logo back on.
        menu.performIdentifierAction(R.id.menu_use, 0);
        assertTrue(preferences.getBoolean("print_use_logo", false));
        menu.performIdentifierAction(R.id.menu_delete, 0);
        // Delete drops both keys and clears the row's preview.
        assertFalse(preferences.contains("print_use_logo") || preferences.contains("logo"));
        assertNull(host.fragment().logoPreference.getImage());
    }

    @Test
    public void headerFooterAndShowFormAreKept() {
        host.open(Host.account("sms"), null);
        for (String key : new String[]{"print_header", "print_footer"}) {
            EditTextPreference text = host.find(key);
            // The same accept-then-set pattern as the paper size; the summary then shows the
            // stored text.
            if (text.callChangeListener("Terima kasih " + key)) {
                text.setText("Terima kasih " + key);
            }
            assertEquals("Terima kasih " + key, text.getSummary());
        }
        SwitchPreferenceCompat showForm = host.find("print_show_form");
        // performClick on a two-state row toggles it and saves the new state.
        showForm.performClick();
        assertTrue(preferences.getBoolean("print_show_form", false));
        host.open(Host.account("sms"), null);
        // After reopening, the header comes back from the preferences into the summary.
        assertEquals("Terima kasih print_header", host.find("print_header").getSummary());
        assertEquals("Terima kasih print_footer", preferences.getString("print_footer", null));
    }
}
