/*
 * Opens the settings screen with an sms account and no action, then walks the preference tree and
 * prints it. The single test method has no assertions; it exists so the test runner can host the
 * app.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program here, with Robolectric as its host: the API stand-in from stubs/, then
 * SettingsActivity with an account and stubs/settings.json, and prints the screen's rows.
 * Not a test; run it with: mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Rule
    public final Host host = new Host();

    @Test
    public void run() throws Exception {
        host.open(Host.account("sms"), null);
        print(host.fragment().getPreferenceScreen(), "");
    }

    /**
     * Walks the group depth-first. A nested group prints as its bracketed title, followed by its
     * rows indented four more spaces. Other rows print as title | summary | value | enabled or
     * disabled.
     */
    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            String value = "";
            // Checked first, so SwitchPreference, SwitchPreferenceCompat and other two-state rows
            // print true or false. A row of none of these types prints an empty value.
            if (preference instanceof TwoStatePreference) {
                value = String.valueOf(((TwoStatePreference) preference).isChecked());
            } else if (preference instanceof ListPreference) {
                value = ((ListPreference) preference).getValue();
            } else if (preference instanceof MultiSelectListPreference) {
                // A set prints in its own iteration order, for example [a, b].
                value = String.valueOf(((MultiSelectListPreference) preference).getValues());
            } else if (preference instanceof EditTextPreference) {
                value = ((EditTextPreference) preference).getText();
            }
            if (preference instanceof PreferenceGroup) {
                System.out.println(indent + "[" + preference.getTitle() + "]");
                print((PreferenceGroup) preference, indent + "    ");
            } else {
                System.out.println(indent + preference.getTitle() + " | " + preference.getSummary() + " | " + value
                        + " | " + (preference.isEnabled() ? "enabled" : "disabled"));
            }
        }
    }
}
