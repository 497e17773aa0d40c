/*
 * Builds an account settings screen from a JSON array that mixes server-defined sections with
 * names of built-in PIN, print and security sections, and sends each change of a server-defined
 * widget to the API. onCreatePreferences reads the account and JSON from the arguments, then
 * buildScreen turns every entry into a category of widgets. Each widget's change listener either
 * calls sendSettingRequest at once or, when its item asks for pinVerification, opens a PinDialog
 * whose callback class calls back into sendSettingRequest or applyDefaultValue. A refreshed
 * response replaces settingsItems and rebuilds the whole screen, while security switches go to a
 * separate endpoint.
 */
package app.settings;

import data.Account;
import data.AppConfig;

import dialog.DialogBuilder;
import dialog.PinDialog;
import dialog.PinEditDialog;

import helpers.ApiClient;
import helpers.AppToast;

import loading.LoadingDialog;

import util.Strings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.w38s.R;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Lets a caller take over the raw response of sendSettingRequest; when one is given, the
     * built-in parsing, toasts, widget reset and screen rebuild are all skipped, which
     * handlePinToggle relies on.
     */
    interface ResultCallback {
        void onResult(String response);
    }

    /**
     * Signed-in account from the arguments; its security data seeds the OTP list and the two
     * security switches in addSecurityCategory.
     */
    Account account;
    Activity activity;
    /**
     * Supplies shared preferences, base request parameters, API URLs and print data; set in
     * onCreatePreferences before any build, since every builder and request method uses it.
     */
    AppConfig settingsRepo;
    ApiClient apiClient;
    /**
     * Section list that buildScreen walks: String entries name built-in sections, JSONObject
     * entries are server sections. A successful settings response carrying results replaces it.
     */
    JSONArray settingsItems;
    /**
     * Points at the logo widget made by the latest print category build, so the image picker
     * result always updates the widget currently on screen.
     */
    ImagePreference logoPreference;
    /**
     * Registered once in onCreatePreferences, because a result launcher has to be registered while
     * the fragment is being created; the logo menu's upload item launches it.
     */
    ActivityResultLauncher<String> imagePickerLauncher;

    /**
     * Keeps a summary in step with its value: a ListPreference shows the entry label at the
     * value's index, or an empty summary when findIndexOfValue returns -1, and an
     * EditTextPreference shows the raw text. Returning true lets the framework store the new
     * value.
     */
    Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, newValue) -> {
        String stringValue = newValue.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex].toString() : "");
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Applies the server-provided default value to the given preference widget.
     * Routes to the correct type based on the preference's runtime type.
     *
     * @param preference Widget to populate.
     * @param object     JSON object containing item definitions and {@code defaultValue}.
     * @throws JSONException if a required field is missing from {@code object}.
     */
    final void applyDefaultValue(Preference preference, JSONObject object) throws JSONException {
        // A null definition leaves the widget untouched, so callers without JSON can pass null
        // safely through this path.
        if (object != null) {
            // DropDownPreference is a subclass of ListPreference, so this test has to come before
            // the ListPreference branch or drop-downs would take that path.
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropDownPreference = (DropDownPreference) preference;
                // Each element of items carries a label and a value, and index i of the two arrays
                // forms one choice: {label:"Daily", value:"d"} becomes entry "Daily" stored as
                // "d".
                JSONArray jsonArray = object.getJSONArray("items");
                // With an empty items array nothing is set at all; addDropDownPreference already
                // skips such items before calling here.
                if (jsonArray.length() != 0) {
                    String[] items = new String[jsonArray.length()];
                    String[] values = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objectItem = jsonArray.getJSONObject(i);
                        items[i] = objectItem.getString("label");
                        values[i] = objectItem.getString("value");
                    }
                    dropDownPreference.setEntries(items);
                    dropDownPreference.setEntryValues(values);
                    dropDownPreference.setValue(object.getString("defaultValue"));
                    return;
                }
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) preference;
                // setDefaultValue covers a later attach with nothing stored, while setChecked
                // changes the shown state right away.
                switchPreference.setDefaultValue(object.getBoolean("defaultValue"));
                switchPreference.setChecked(object.getBoolean("defaultValue"));
                return;
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                checkBoxPreference.setDefaultValue(object.getBoolean("defaultValue"));
                checkBoxPreference.setChecked(object.getBoolean("defaultValue"));
                return;
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                JSONArray jsonArray = object.getJSONArray("items");
                if (jsonArray.length() > 0) {
                    String[] items = new String[jsonArray.length()];
                    String[] values = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objectItem = jsonArray.getJSONObject(i);
                        items[i] = objectItem.getString("label");
                        values[i] = objectItem.getString("value");
                    }
                    listPreference.setEntries(items);
                    listPreference.setEntryValues(values);
                    listPreference.setValue(object.getString("defaultValue"));
                    return;
                }
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                JSONArray jsonArray = object.getJSONArray("items");
                // defaultValue is a comma-separated list, so "a,b" selects the values a and b;
                // addMultiSelectPreference joins selections with the same separator when sending
                // them.
                Set<String> set = new HashSet<>(Arrays.asList(object.getString("defaultValue").split(",")));
                // Unlike the drop-down and list branches, an empty items array is still applied
                // here and leaves the widget with no choices.
                String[] items = new String[jsonArray.length()];
                String[] values = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objectItem = jsonArray.getJSONObject(i);
                    items[i] = objectItem.getString("label");
                    values[i] = objectItem.getString("value");
                }
                multiSelectListPreference.setEntries(items);
                multiSelectListPreference.setEntryValues(values);
                multiSelectListPreference.setValues(set);
                return;
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // Free text is taken as it stands; no items array is read for this type.
                editTextPreference.setText(object.getString("defaultValue"));
            }
        }
    }

    /**
     * Sends a setting update request to the server.
     *
     * @param preference The preference widget to update.
     * @param key        The setting key identifier.
     * @param object     The setting definition JSON object.
     * @param value      The new value to set.
     * @param pin        The PIN for verification (if required).
     * @param refresh    Whether to refresh the settings screen after update.
     * @param callback   Optional custom callback. If null, handles response internally.
     */
    final void sendSettingRequest(final Preference preference, String key, JSONObject object, String value, String pin,
                                  boolean refresh, ResultCallback callback) {
        // Built on every call but shown only for refreshing requests; it is not cancelable, so it
        // stays up until one of the callbacks below dismisses it.
        LoadingDialog progressDialog = new LoadingDialog.Builder(getContext())
                .setMessage(getString(R.string.alert_loading))
                .setCancelable(false)
                .build();
        if (refresh) {
            progressDialog.show();
        } else {
            // Without refresh no dialog is shown. Instead, setEnabled(false) here is paired with
            // setEnabled(true) in both onSuccess and onError.
            if (preference != null) {
                preference.setEnabled(false);
            }
        }
        // The config's base parameters are extended with the settings action; the PIN is an empty
        // string when no verification was asked for, and refresh travels as "1" or "0".
        Map<String, String> parameters = settingsRepo.getRequestParams();
        parameters.put("requests[settings][action]", "set");
        parameters.put("requests[settings][key]", key);
        parameters.put("requests[settings][value]", value);
        parameters.put("requests[settings][pin]", pin);
        parameters.put("requests[settings][refresh]", refresh ? "1" : "0");
        // The update goes to the "get" endpoint with action set; both callbacks capture key,
        // preference, refresh and the progress dialog from this call.
        apiClient.request(settingsRepo.getApiUrl("get"), parameters, new ApiClient.Callback() {
            /**
             * Handles successful response from the settings update request.
             *
             * @param result JSON response string from the server.
             */
            @Override
            public void onSuccess(String result) {
                // Server widgets are keyed "custom_set_" plus the key, and their setValue or
                // setChecked calls write under that key; dropping it on every outcome keeps a
                // stored value from overriding the JSON defaultValue when the widget is built
                // again.
                settingsRepo.getPreferences().edit().remove("custom_set_" + key).apply();
                // Undoes whichever busy state the start of the call chose: the loading dialog for
                // refresh, the disabled widget otherwise.
                if (refresh) {
                    progressDialog.dismiss();
                } else {
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }
                // A custom callback receives the raw response and nothing below runs, so it has to
                // handle parsing, errors and widget state itself.
                if (callback != null) {
                    callback.onResult(result);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Expected shape is {success, message, settings:{success, message,
                        // results}}; a top-level failure shows message, a settings failure resets
                        // the widget.
                        if (jsonObject.getBoolean("success")) {
                            if (jsonObject.has("settings")) {
                                if (jsonObject.getJSONObject("settings").getBoolean("success")) {
                                    if (jsonObject.getJSONObject("settings").has("results")) {
                                        // New results replace the section list, but the screen
                                        // only changes when refresh triggers buildScreen below.
                                        settingsItems = jsonObject.getJSONObject("settings").getJSONArray("results");
                                    }
                                    if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                        AppToast.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, AppToast.SUCCESS).show();
                                    }
                                } else {
                                    // A rejected value puts the widget back to its JSON
                                    // defaultValue: a list whose item defaults to "a" shows "a"
                                    // again after the user picked "b".
                                    if (preference != null) applyDefaultValue(preference, object);
                                    if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                        AppToast.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                                    }
                                }
                            }
                            // Rebuilds even when the settings block failed or was absent, from
                            // whatever settingsItems now holds; a JSONException thrown by the
                            // rebuild ends in the error toast below.
                            if (refresh) {
                                buildScreen();
                            }
                        } else {
                            AppToast.make(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                        }
                    } catch (JSONException e) {
                        // Unparsable text or a missing field in the response shows the exception
                        // message instead.
                        AppToast.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                    }
                }
            }

            /**
             * Handles error response from the settings update request.
             *
             * @param result Error message string.
             */
            @Override
            public void onError(String result) {
                // Transport errors get the same cleanup as success, but no reset runs, so the
                // widget keeps the value the user chose and only the toast reports the failure.
                settingsRepo.getPreferences().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    progressDialog.dismiss();
                } else {
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }
                AppToast.make(getContext(), result, Toast.LENGTH_SHORT, AppToast.ERROR).show();
            }
        });
    }

    /**
     * Factory method to create a new SettingsFragment instance with the given account and settings JSON.
     *
     * @param account  Account of the signed-in user.
     * @param settings JSON string defining the server-driven settings screen.
     * @return A configured SettingsFragment instance.
     */
    public static SettingsFragment newInstance(Account account, String settings) {
        // Null arguments are left out of the bundle, and onCreatePreferences then closes the
        // screen because account or settings is missing.
        Bundle bundle = new Bundle();
        if (account != null) {
            bundle.putSerializable("account", account);
        }
        if (settings != null) {
            bundle.putString("settings", settings);
        }
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows a biometric authentication prompt for toggling fingerprint PIN mode.
     * On success, toggles the preference's checked state.
     *
     * @param fingerprintSwitch Fingerprint switch preference.
     */
    private void showFingerprintPrompt(final SwitchPreferenceCompat fingerprintSwitch) {
        // Callbacks run on the main executor, so the switch can be changed directly on success;
        // errors and failed attempts only call super and leave the switch as it was.
        BiometricPrompt fingerprintPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            /**
             * Called when biometric authentication fails irrecoverably.
             *
             * @param errorCode Biometric error code.
             * @param errString Human-readable error description.
             */
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            /**
             * Called when the biometric prompt encounters a non-fatal failure (e.g. wrong finger).
             */
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            /**
             * Called when biometric authentication succeeds. Toggles the fingerprint preference state.
             *
             * @param result Authentication result.
             */
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Both writes use the state read before the flip: the stored value is computed
                // before setChecked runs, so the stored value and the switch end up equal.
                settingsRepo.getPreferences().edit().putBoolean(fingerprintSwitch.getKey(), !fingerprintSwitch.isChecked()).apply();
                fingerprintSwitch.setChecked(!fingerprintSwitch.isChecked());
            }
        });
        // Only strong biometrics are allowed, a mode that needs a negative button text; {APP_NAME}
        // in the description is replaced with the app name.
        fingerprintPrompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.fingerprint_login))
                .setDescription(getString(R.string.fingerprint_login_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.general_cancel))
                .build());
    }

    /**
     * Reads the account and the settings JSON from the arguments and builds the screen.
     * Closes the screen when either of them is missing.
     *
     * @param rootKey Root XML key for the preference hierarchy.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Config and API client are created before the arguments are read, because the builders
        // and both request methods use them.
        activity = requireActivity();
        settingsRepo = AppConfig.getInstance(getContext());
        apiClient = new ApiClient(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            account = (Account) bundle.getSerializable("account");
            String settingsJson = bundle.getString("settings");
            if (settingsJson != null) {
                try {
                    // An unparsable JSON string leaves settingsItems null, which the check below
                    // treats like a missing one.
                    settingsItems = new JSONArray(settingsJson);
                } catch (JSONException ignored) {}
            }
        }
        // Both values are needed: addSecurityCategory reads the account and buildScreen reads the
        // list. Without either, an error toast shows and the screen is popped through the back
        // dispatcher before anything is built or registered.
        if (settingsItems == null || account == null) {
            AppToast.make(activity, "Pengaturan tidak ditemukan", Toast.LENGTH_SHORT, AppToast.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // A picked image is scaled twice keeping its aspect ratio: for a 640x480 picture the ratio
        // is 1.333, giving a 252x189 preview and a 320x240 logo. The logo is stored as Base64 PNG
        // under "logo" with print_use_logo turned on; an IOException while reading changes
        // nothing.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> {
            if (result != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), result);
                    float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                    Bitmap previewBitmap = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / aspectRatio), false);
                    Bitmap logoBitmap = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320 / aspectRatio), false);
                    settingsRepo.getPreferences().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmapToBase64(logoBitmap)).apply();
                    logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.print_logo_custom)), true);
                    logoPreference.setImage(previewBitmap, true);
                } catch (IOException ignored) {}
            }
        });
        // The XML supplies the preference screen itself; buildScreen then clears it and adds every
        // category in code.
        setPreferencesFromResource(R.xml.preference_account, rootKey);
        try {
            // A malformed section or item aborts the build with a toast and closes the screen.
            buildScreen();
        } catch (JSONException e) {
            AppToast.make(activity, e.getMessage(), Toast.LENGTH_SHORT, AppToast.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Dynamically builds the preference screen from the JSON section/item hierarchy.
     * Each section in {@link #settingsItems} becomes a {@link PreferenceCategory}
     * containing the corresponding widgets.
     *
     * @throws JSONException if the settings JSON is malformed.
     */
    public void buildScreen() throws JSONException {
        // Falls back to the built-in section names when no list was set; display has no builder
        // and is only recorded.
        if (settingsItems == null) {
            settingsItems = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Cleared first so a rebuild after a refreshed request does not stack every category a
        // second time.
        preferenceScreen.removeAll();
        List<String> builtInSections = new ArrayList<>();
        for (int i = 0; i < settingsItems.length(); i++) {
            if (settingsItems.get(i) instanceof String) {
                // Every string is recorded, even one without a builder, so a name like "_pin" only
                // hides its section. For ["print", "_pin"] the print category is built first, PIN
                // is never added and security is appended at the end.
                builtInSections.add(settingsItems.getString(i));
                switch (settingsItems.getString(i)) {
                    case "pin": addPinCategory(preferenceScreen); break;
                    case "print": addPrintCategory(preferenceScreen); break;
                    case "security": addSecurityCategory(preferenceScreen); break;
                }
            } else if (settingsItems.get(i) instanceof JSONObject) {
                JSONObject jsonObject = settingsItems.getJSONObject(i);
                PreferenceCategory preferenceCategory = new PreferenceCategory(activity);
                preferenceCategory.setTitle(jsonObject.getString("title"));
                // A disabled category greys out every widget added to it below.
                preferenceCategory.setEnabled(jsonObject.getBoolean("enable"));
                preferenceCategory.setIconSpaceReserved(false);
                preferenceScreen.addPreference(preferenceCategory);
                // Each item needs type plus the fields its builder reads; an unknown type is
                // skipped and adds no widget.
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(j);
                    switch (jsonItem.getString("type")) {
                        case "list": addListPreference(preferenceCategory, jsonItem); break;
                        case "dropDown": addDropDownPreference(preferenceCategory, jsonItem); break;
                        case "checkbox": addCheckBoxPreference(preferenceCategory, jsonItem); break;
                        case "switch": addSwitchPreference(preferenceCategory, jsonItem); break;
                        case "editText": addEditTextPreference(preferenceCategory, jsonItem); break;
                        case "multiSelectList": addMultiSelectPreference(preferenceCategory, jsonItem); break;
                        case "url": addUrlPreference(preferenceCategory, jsonItem); break;
                    }
                }
            }
        }
        // Built-in sections the list does not name are appended after all server sections, in the
        // order PIN, print, security.
        if (!builtInSections.contains("pin") && !builtInSections.contains("_pin")) {
            addPinCategory(preferenceScreen);
        }
        if (!builtInSections.contains("print") && !builtInSections.contains("_print")) {
            addPrintCategory(preferenceScreen);
        }
        if (!builtInSections.contains("security") && !builtInSections.contains("_security")) {
            addSecurityCategory(preferenceScreen);
        }
    }

    /**
     * Adds a link preference that hands its {@code defaultValue} URL to the app config on click.
     *
     * @param category Category to add the URL preference to.
     * @param item     JSON item definition containing {@code defaultValue} URL string.
     * @throws JSONException if required fields are missing.
     */
    private void addUrlPreference(PreferenceCategory category, final JSONObject item) throws JSONException {
        // summary must be present even when empty, since getString throws on a missing key; an
        // empty one leaves no summary.
        final Preference urlPreference = new Preference(activity);
        urlPreference.setTitle(item.getString("title"));
        urlPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            urlPreference.setSummary(item.getString("summary"));
        }
        urlPreference.setIconSpaceReserved(false);
        final String url = item.getString("defaultValue");
        // The click only passes the URL to the config's openUrl; returning false lets the normal
        // click handling go on.
        urlPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.openUrl(url);
            return false;
        });
        category.addPreference(urlPreference);
    }

    /**
     * Adds a multi-select checkbox preference with a list of values.
     *
     * @param category Category to add the preference to.
     * @param item     JSON item definition containing {@code items}, {@code defaultValue}, and optional flags.
     * @throws JSONException if required fields are missing.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // The widget key is "custom_set_" plus the item key, while the bare key is what goes to
        // the server.
        MultiSelectListPreference multiSelectListPreference = new MultiSelectListPreference(activity);
        final String key = item.getString("key");
        multiSelectListPreference.setKey("custom_set_" + key);
        multiSelectListPreference.setTitle(item.getString("title"));
        multiSelectListPreference.setDialogTitle(multiSelectListPreference.getTitle());
        if (!item.getString("summary").isEmpty()) {
            multiSelectListPreference.setSummary(item.getString("summary"));
        }
        multiSelectListPreference.setEnabled(item.getBoolean("enable"));
        applyDefaultValue(multiSelectListPreference, item);
        multiSelectListPreference.setIconSpaceReserved(false);
        // Each server widget drops its stored value on click, before its dialog opens, matching
        // the removal in sendSettingRequest.
        multiSelectListPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.getPreferences().edit().remove(multiSelectListPreference.getKey()).apply();
            return false;
        });
        // Both flags are optional and count as false when absent.
        final boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        // The listener applies the selection itself and returns false, so the framework does not
        // apply or store it again; the joined string, for example "a,b", is what reaches the
        // server or the PIN callback.
        multiSelectListPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            // A MultiSelectListPreference delivers its new value as a Set of strings, which is
            // what makes this cast hold.
            Set<String> selected = (Set<String>) newValue;
            multiSelectListPreference.setValues(selected);
            String[] selectedValues = selected.toArray(new String[0]);

            if (pinVerification) {
                new PinDialog(activity).setListener(new MultiSelectRequestCallback(this, multiSelectListPreference, key, item, Strings.join(selectedValues, ","), refreshOnChange, changedPreference)).show();
            } else {
                sendSettingRequest(multiSelectListPreference, key, item, Strings.join(selectedValues, ","), "", refreshOnChange, null);
            }

            return false;
        });
        category.addPreference(multiSelectListPreference);
    }

    /**
     * Adds a simple single-select list preference with items and default value from JSON.
     *
     * @param category Category to add the preference to.
     * @param item     JSON item definition containing {@code items}, {@code defaultValue}, and optional flags.
     * @throws JSONException if required fields are missing.
     */
    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // An item with no choices adds no widget at all, so applyDefaultValue below always finds
        // items to load.
        if (item.getJSONArray("items").length() == 0) {
            return;
        }
        ListPreference listPreference = new ListPreference(activity);
        final String key = item.getString("key");
        listPreference.setKey("custom_set_" + key);
        listPreference.setTitle(item.getString("title"));
        listPreference.setDialogTitle(listPreference.getTitle());
        if (!item.getString("summary").isEmpty()) {
            listPreference.setSummary(item.getString("summary"));
        }
        listPreference.setEnabled(item.getBoolean("enable"));
        applyDefaultValue(listPreference, item);
        listPreference.setIconSpaceReserved(false);
        listPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.getPreferences().edit().remove(listPreference.getKey()).apply();
            return false;
        });
        final boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        listPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            // Shown at once, before the PIN dialog or request; if PIN entry is cancelled or the
            // server rejects it, the widget is reset to the JSON defaultValue, while a network
            // error leaves it as chosen.
            listPreference.setValue(newValue.toString());
            if (pinVerification) {
                new PinDialog(activity).setListener(new ListRequestCallback(this, listPreference, key, item, newValue, refreshOnChange, changedPreference)).show();
            } else {
                sendSettingRequest(listPreference, key, item, newValue.toString(), "", refreshOnChange, null);
            }

            // False keeps the framework from applying and storing the value a second time; the
            // widget was already set above.
            return false;
        });
        category.addPreference(listPreference);
    }

    /**
     * Adds a text-input preference that opens an EditText dialog.
     * The input value is sent to the server on change (optionally with PIN).
     *
     * @param category Category to add the preference to.
     * @param item     JSON item definition containing {@code defaultValue} and optional flags.
     * @throws JSONException if required fields are missing.
     */
    private void addEditTextPreference(PreferenceCategory category, final JSONObject item) throws JSONException {
        // No items array is needed; the text starts from the item's defaultValue.
        EditTextPreference editTextPreference = new EditTextPreference(activity);
        final String key = item.getString("key");
        editTextPreference.setKey("custom_set_" + key);
        editTextPreference.setTitle(item.getString("title"));
        editTextPreference.setDialogTitle(item.getString("title"));
        editTextPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            editTextPreference.setSummary(item.getString("summary"));
        }
        applyDefaultValue(editTextPreference, item);
        editTextPreference.setIconSpaceReserved(false);
        editTextPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.getPreferences().edit().remove(editTextPreference.getKey()).apply();
            return false;
        });
        final boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        editTextPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            // The new text is shown before verification; for a pinVerification item it is sent
            // only after the PIN is entered.
            editTextPreference.setText(newValue.toString());
            if (pinVerification) {
                new PinDialog(activity).setListener(new EditTextRequestCallback(this, editTextPreference, key, item, newValue, refreshOnChange, changedPreference)).show();
            } else {
                sendSettingRequest(editTextPreference, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(editTextPreference);
    }

    /**
     * Adds a checkbox preference backed by the JSON definition.
     * A change is sent to the server, after PIN verification when required.
     *
     * @param category Category to add the preference to.
     * @param item     JSON item definition containing {@code defaultValue}, {@code summary}, and optional flags.
     * @throws JSONException if required fields are missing.
     */
    private void addCheckBoxPreference(PreferenceCategory category, final JSONObject item) throws JSONException {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
        final String key = item.getString("key");
        checkBoxPreference.setKey("custom_set_" + key);
        checkBoxPreference.setTitle(item.getString("title"));
        checkBoxPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            checkBoxPreference.setSummary(item.getString("summary"));
        }
        applyDefaultValue(checkBoxPreference, item);
        checkBoxPreference.setIconSpaceReserved(false);
        checkBoxPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.getPreferences().edit().remove(checkBoxPreference.getKey()).apply();
            return false;
        });
        final boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        checkBoxPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            // A checkbox delivers a Boolean, so the cast holds and its string form "true" or
            // "false" is what gets sent.
            checkBoxPreference.setChecked((Boolean) newValue);
            if (pinVerification) {
                new PinDialog(activity).setListener(new CheckBoxRequestCallback(this, checkBoxPreference, key, item, newValue, refreshOnChange, changedPreference)).show();
            } else {
                sendSettingRequest(checkBoxPreference, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(checkBoxPreference);
    }

    /**
     * Adds an on/off switch preference.
     * Optionally requires PIN verification before toggling.
     *
     * @param category Category to add the preference to.
     * @param item     JSON item definition containing {@code defaultValue}, {@code summary}, and optional flags.
     * @throws JSONException if required fields are missing.
     */
    private void addSwitchPreference(PreferenceCategory category, final JSONObject item) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);
        final String key = item.getString("key");
        switchPreference.setKey("custom_set_" + key);
        switchPreference.setTitle(item.getString("title"));
        switchPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            switchPreference.setSummary(item.getString("summary"));
        }
        applyDefaultValue(switchPreference, item);
        switchPreference.setIconSpaceReserved(false);
        switchPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.getPreferences().edit().remove(switchPreference.getKey()).apply();
            return false;
        });
        final boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Same flow as the checkbox: the switch moves first, then the value is sent directly
            // or after PIN entry through SwitchRequestCallback.
            switchPreference.setChecked((Boolean) newValue);
            if (pinVerification) {
                new PinDialog(activity).setListener(new SwitchRequestCallback(this, switchPreference, key, item, newValue, refreshOnChange, preference)).show();
            } else {
                sendSettingRequest(switchPreference, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(switchPreference);
    }

    /**
     * Adds a dropdown (spinner) preference with items loaded from JSON.
     *
     * @param category Category to add the preference to.
     * @param item     JSON item definition containing {@code items}, {@code defaultValue}, and optional flags.
     * @throws JSONException if required fields are missing.
     */
    private void addDropDownPreference(PreferenceCategory category, final JSONObject item) throws JSONException {
        // Same guard as addListPreference: an item with an empty choice list adds no widget.
        if (item.getJSONArray("items").length() == 0) {
            return;
        }
        DropDownPreference dropDownPreference = new DropDownPreference(activity);
        final String key = item.getString("key");
        dropDownPreference.setKey("custom_set_" + key);
        dropDownPreference.setTitle(item.getString("title"));
        dropDownPreference.setDialogTitle(dropDownPreference.getTitle());
        if (!item.getString("summary").isEmpty()) {
            dropDownPreference.setSummary(item.getString("summary"));
        }
        dropDownPreference.setEnabled(item.getBoolean("enable"));
        applyDefaultValue(dropDownPreference, item);
        dropDownPreference.setIconSpaceReserved(false);
        dropDownPreference.setOnPreferenceClickListener(preference -> {
            settingsRepo.getPreferences().edit().remove(dropDownPreference.getKey()).apply();
            return false;
        });
        final boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        // The chosen value is shown before the request, and a rejection or cancelled PIN later
        // resets it to the JSON defaultValue.
        dropDownPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
            dropDownPreference.setValue(newValue.toString());
            if (pinVerification) {
                new PinDialog(activity).setListener(new DropDownRequestCallback(this, dropDownPreference, key, item, newValue, refreshOnChange, changedPreference)).show();
            } else {
                sendSettingRequest(dropDownPreference, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(dropDownPreference);
    }

    /**
     * Adds the PIN category: PIN edit, transaction PIN, app PIN and fingerprint switches.
     *
     * @param screen Preference screen to add the category to.
     */
    private void addPinCategory(PreferenceScreen screen) {
        // Only delegates, so the PIN category is built in one place whether named in the list or
        // appended at the end.
        buildPinCategory(screen);
    }

    /**
     * Builds the PIN category. The PIN switches ask for the PIN before toggling,
     * the fingerprint switch asks for biometric authentication.
     *
     * @param screen Preference screen to add the category to.
     */
    private void buildPinCategory(PreferenceScreen screen) {
        PreferenceCategory pinCategory = new PreferenceCategory(activity);
        pinCategory.setTitle(R.string.pin_token);
        pinCategory.setIconSpaceReserved(false);
        screen.addPreference(pinCategory);

        Preference editPin = new Preference(activity);
        editPin.setTitle(R.string.pin_edit);
        editPin.setIconSpaceReserved(false);
        editPin.setOnPreferenceClickListener(preference -> {
            new PinEditDialog(activity).show();
            return false;
        });
        pinCategory.addPreference(editPin);

        // When the activity was started with action edit-pin, the edit dialog opens as soon as
        // this category is built, and again on every rebuild while the intent still carries that
        // extra.
        String action = activity.getIntent().getStringExtra("action");
        if (action != null && action.equals("edit-pin")) {
            new PinEditDialog(activity).show();
        }

        final SwitchPreferenceCompat pinSwitch = new SwitchPreferenceCompat(activity);
        // The preference key also becomes the server setting key, because handlePinToggle sends
        // getKey() as the key.
        pinSwitch.setKey("pref_use_pin_trx");
        pinSwitch.setTitle(R.string.pin_use_for_trx);
        pinSwitch.setIconSpaceReserved(false);
        pinSwitch.setSummary(getString(R.string.pin_use_for_trx_description));
        // Returning false keeps the switch as it is; it flips only after PIN entry and a
        // successful reply in handlePinToggle, and a cancelled PIN leaves it unchanged.
        pinSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinDialog(activity).setListener(new SwitchPinCallback(this, pinSwitch)).show();
            return false;
        });
        pinCategory.addPreference(pinSwitch);

        final SwitchPreferenceCompat appPinSwitch = new SwitchPreferenceCompat(activity);
        appPinSwitch.setKey("pref_use_pin_app");
        appPinSwitch.setTitle(R.string.pin_use_for_app);
        appPinSwitch.setIconSpaceReserved(false);
        appPinSwitch.setSummary(getString(R.string.pin_use_for_app_description));
        appPinSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinDialog(activity).setListener(new AppPinCallback(this, appPinSwitch)).show();
            return false;
        });
        pinCategory.addPreference(appPinSwitch);

        final SwitchPreferenceCompat fingerprintSwitch = new SwitchPreferenceCompat(activity);
        fingerprintSwitch.setKey("pref_fingerprint");
        fingerprintSwitch.setTitle(R.string.fingerprint_login);
        fingerprintSwitch.setIconSpaceReserved(false);
        // Starts disabled and is enabled only when strong biometrics are available; otherwise it
        // is forced off and false is stored, so a stored true cannot remain on a device without
        // them.
        fingerprintSwitch.setEnabled(false);
        fingerprintSwitch.setSummary(getString(R.string.fingerprint_login_summary));
        pinCategory.addPreference(fingerprintSwitch);
        // The availability check asks for BIOMETRIC_STRONG, as showFingerprintPrompt does.
        if (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprintSwitch.setEnabled(true);
        } else {
            fingerprintSwitch.setChecked(false);
            settingsRepo.getPreferences().edit().putBoolean(fingerprintSwitch.getKey(), false).apply();
        }
        // The switch flips only through showFingerprintPrompt after a successful scan; this
        // setting is kept locally and no request is sent.
        fingerprintSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            showFingerprintPrompt(fingerprintSwitch);
            return false;
        });
    }

    /**
     * Builds the receipt printing category: paper size, logo, header, footer and form switch.
     *
     * @param screen Preference screen to add the category to.
     */
    private void addPrintCategory(PreferenceScreen screen) {
        PreferenceCategory printCategory = new PreferenceCategory(activity);
        printCategory.setTitle(R.string.print_receipt);
        printCategory.setIconSpaceReserved(false);
        screen.addPreference(printCategory);

        ListPreference printSizePreference = new ListPreference(activity);
        printSizePreference.setKey("print_size");
        printSizePreference.setTitle(R.string.print_size);
        // Defaults to "58mm", which selects the first entry; any other saved value selects the
        // second entry of getPrintSizes().
        String savedPrintSizePref = settingsRepo.getPreferences().getString("print_size", "58mm");
        printSizePreference.setSummary(savedPrintSizePref);
        printSizePreference.setEntries(settingsRepo.getPrintSizes());
        printSizePreference.setEntryValues(settingsRepo.getPrintSizes());
        printSizePreference.setDialogTitle(R.string.print_size);
        printSizePreference.setValueIndex(savedPrintSizePref.equals("58mm") ? 0 : 1);
        printSizePreference.setIconSpaceReserved(false);
        printCategory.addPreference(printSizePreference);

        // Reassigned on every build, so the picker callback always updates the logo widget of the
        // current screen.
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(getString(R.string.print_logo));
        logoPreference.setIconSpaceReserved(false);
        Bitmap bitmap = settingsRepo.getLogo(1);
        if (bitmap != null) {
            logoPreference.setImage(bitmap, false);
            // An image can exist while print_use_logo is off; the summary then shows the default
            // text instead of the custom one.
            if (settingsRepo.getPreferences().getBoolean("print_use_logo", false)) {
                logoPreference.setSummary(getString(R.string.print_logo_custom));
            } else {
                logoPreference.setSummary(getString(R.string.print_logo_default));
            }
        } else {
            logoPreference.setImage(null, false);
            logoPreference.setSummary(getString(R.string.print_logo_default));
        }
        // The logo menu dialog is built once per build and reused on every click; each item
        // dismisses it and keeps the summary and image in step with the stored keys.
        final NavigationView navigationView = (NavigationView) View.inflate(activity, R.layout.menu_logo, null);
        final Menu menu = navigationView.getMenu();
        final DialogBuilder builder = new DialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(navigationView);
        final AlertDialog alertDialog = builder.create();
        menu.findItem(R.id.menu_upload).setOnMenuItemClickListener(item -> {
            alertDialog.dismiss();
            imagePickerLauncher.launch("image/*");
            return true;
        });
        // Delete drops both the image and the use flag, whereas remove below only clears the flag
        // and keeps the image for a later use.
        menu.findItem(R.id.menu_delete).setOnMenuItemClickListener(item -> {
            settingsRepo.getPreferences().edit().remove("logo").remove("print_use_logo").apply();
            alertDialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.print_logo_default)), true);
            logoPreference.setImage(null, true);
            return true;
        });
        menu.findItem(R.id.menu_use).setOnMenuItemClickListener(item -> {
            settingsRepo.getPreferences().edit().putBoolean("print_use_logo", true).apply();
            alertDialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.print_logo_custom)), true);
            return true;
        });
        menu.findItem(R.id.menu_remove).setOnMenuItemClickListener(item -> {
            settingsRepo.getPreferences().edit().remove("print_use_logo").apply();
            alertDialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.print_logo_default)), true);
            return true;
        });
        // Upload's visibility is never changed here, so without an image it is the only item. With
        // an image, delete shows, and use or remove is chosen from the summary text: the custom
        // summary shows remove, the default one shows use.
        logoPreference.setOnPreferenceClickListener(preference -> {
            boolean logoExists = logoPreference.getImage() != null;
            menu.findItem(R.id.menu_delete).setVisible(logoExists);
            menu.findItem(R.id.menu_use).setVisible(logoExists);
            menu.findItem(R.id.menu_remove).setVisible(logoExists);
            if (logoPreference.getSummary() != null && logoPreference.getSummary().toString().equals(getString(R.string.print_logo_custom))) {
                menu.findItem(R.id.menu_use).setVisible(false);
                menu.findItem(R.id.menu_remove).setVisible(logoExists);
            } else {
                menu.findItem(R.id.menu_use).setVisible(logoExists);
                menu.findItem(R.id.menu_remove).setVisible(false);
            }
            alertDialog.show();
            return false;
        });
        printCategory.addPreference(logoPreference);

        EditTextPreference headerPreference = new EditTextPreference(activity);
        headerPreference.setKey("print_header");
        headerPreference.setTitle(R.string.print_header);
        headerPreference.setDialogTitle(R.string.print_header);
        headerPreference.setSummary(settingsRepo.getPreferences().getString("print_header", ""));
        headerPreference.setIconSpaceReserved(false);
        // Shows the stored header now and updates the summary on each later edit.
        bindPreferenceSummary(headerPreference);
        printCategory.addPreference(headerPreference);

        EditTextPreference footerPreference = new EditTextPreference(activity);
        footerPreference.setKey("print_footer");
        footerPreference.setDialogTitle(getString(R.string.print_footer));
        footerPreference.setTitle(getString(R.string.print_footer));
        footerPreference.setSummary(settingsRepo.getPreferences().getString("print_footer", ""));
        footerPreference.setIconSpaceReserved(false);
        bindPreferenceSummary(footerPreference);
        printCategory.addPreference(footerPreference);

        // No listener is set, so the framework stores the switch under print_show_form on its own.
        final SwitchPreferenceCompat showFormSwitch = new SwitchPreferenceCompat(activity);
        showFormSwitch.setKey("print_show_form");
        showFormSwitch.setTitle(getString(R.string.print_label));
        showFormSwitch.setSummary(getString(R.string.print_show_form_description));
        showFormSwitch.setIconSpaceReserved(false);
        printCategory.addPreference(showFormSwitch);
    }

    /**
     * Builds the security category: password change, OTP channel, login notification
     * and order verification. Each change is sent to the server at once.
     *
     * @param screen Preference screen to add the category to.
     */
    private void addSecurityCategory(final PreferenceScreen screen) {
        PreferenceCategory securityCategory = new PreferenceCategory(activity);
        securityCategory.setTitle(R.string.general_security);
        securityCategory.setIconSpaceReserved(false);
        screen.addPreference(securityCategory);

        Preference changePasswordPreference = new Preference(activity);
        changePasswordPreference.setTitle(R.string.user_change_password);
        changePasswordPreference.setSummary(R.string.password_change_desc);
        changePasswordPreference.setIconSpaceReserved(false);
        changePasswordPreference.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        securityCategory.addPreference(changePasswordPreference);

        String smsLabel = getString(R.string.user_otp_sms);
        String otpNoneLabel = getString(R.string.user_otp_none);
        // For one configured domain only the SMS label text changes; the value sent stays "sms".
        if (settingsRepo.getDomain().equals("reseller.example")) {
            smsLabel = smsLabel.replace("SMS", "WhatsApp");
        }

        final String[] otpLabels = new String[]{getString(R.string.user_otp_email), smsLabel, otpNoneLabel};
        // Labels and values are parallel arrays: value "sms" at index 1 shows the second label.
        final String[] otpValues = new String[]{"email", "sms", "none"};
        final ListPreference otpPreference = new ListPreference(activity);
        otpPreference.setKey("pref_otp");
        otpPreference.setTitle(R.string.general_otp);
        otpPreference.setDialogTitle(R.string.general_otp);
        // A null or empty OTP setting on the account is shown and later sent as none.
        otpPreference.setValue(account.getSecurity().getOtp() != null && !account.getSecurity().getOtp().isEmpty() ? account.getSecurity().getOtp() : "none");
        otpPreference.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(otpPreference.getValue())]);
        otpPreference.setIconSpaceReserved(false);
        otpPreference.setEntries(otpLabels);
        otpPreference.setEntryValues(otpValues);
        securityCategory.addPreference(otpPreference);

        final SwitchPreference loginNotifySwitch = new SwitchPreference(activity);
        loginNotifySwitch.setKey("pref_login_notify");
        loginNotifySwitch.setTitle(R.string.user_login_notification);
        loginNotifySwitch.setIconSpaceReserved(false);
        loginNotifySwitch.setSummary(R.string.user_login_notification_description);
        // The default comes from the account; the listeners below remove the stored key after each
        // change, so the next build falls back to this default again.
        loginNotifySwitch.setDefaultValue(account.getSecurity().isLoginNotify());
        loginNotifySwitch.setChecked(loginNotifySwitch.isChecked());
        securityCategory.addPreference(loginNotifySwitch);

        final SwitchPreference orderVerifySwitch = new SwitchPreference(activity);
        orderVerifySwitch.setKey("pref_order_verify");
        orderVerifySwitch.setTitle(R.string.user_order_verify);
        orderVerifySwitch.setIconSpaceReserved(false);
        orderVerifySwitch.setSummary(R.string.user_order_verify_description);
        orderVerifySwitch.setDefaultValue(account.getSecurity().isOrderVerify());
        orderVerifySwitch.setChecked(orderVerifySwitch.isChecked());
        securityCategory.addPreference(orderVerifySwitch);

        // Each listener first writes the new value into its own widget, because sendSecurityUpdate
        // reads all three widgets and sends them together; reading before writing would send the
        // old value.
        otpPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            otpPreference.setValue(newValue.toString());
            otpPreference.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(newValue.toString())]);
            settingsRepo.getPreferences().edit().remove(otpPreference.getKey()).apply();
            sendSecurityUpdate(otpPreference, otpPreference.getValue(), loginNotifySwitch.isChecked(), orderVerifySwitch.isChecked());
            return false;
        });

        loginNotifySwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            loginNotifySwitch.setChecked((boolean) newValue);
            settingsRepo.getPreferences().edit().remove(loginNotifySwitch.getKey()).apply();
            sendSecurityUpdate(loginNotifySwitch, otpPreference.getValue(), loginNotifySwitch.isChecked(), orderVerifySwitch.isChecked());
            return false;
        });

        orderVerifySwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            orderVerifySwitch.setChecked((boolean) newValue);
            settingsRepo.getPreferences().edit().remove(orderVerifySwitch.getKey()).apply();
            sendSecurityUpdate(orderVerifySwitch, otpPreference.getValue(), loginNotifySwitch.isChecked(), orderVerifySwitch.isChecked());
            return false;
        });
    }

    /**
     * Toggles a PIN switch after server-side verification.
     * Updates the SharedPreferences value and the switch state on success.
     *
     * @param switchPreference Switch preference to toggle.
     * @param pin              PIN for server verification.
     */
    final void handlePinToggle(final SwitchPreferenceCompat switchPreference, String pin) {
        // The switch has not flipped yet, since its change listener returned false, so a checked
        // switch sends "0" to turn it off and an unchecked one sends "1".
        String key = switchPreference.getKey();
        String value = switchPreference.isChecked() ? "0" : "1";
        // refresh false disables the switch during the request instead of showing a dialog, and
        // the null definition means no reset is possible; the callback replaces the default
        // response handling entirely.
        sendSettingRequest(switchPreference, key, null, value, pin, false, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")) {
                    if (jsonObject.has("settings")) {
                        if (jsonObject.getJSONObject("settings").getBoolean("success")) {
                            // The stored value is written before setChecked, and both use the
                            // pre-toggle state, so they end up equal.
                            settingsRepo.getPreferences().edit().putBoolean(switchPreference.getKey(), !switchPreference.isChecked()).apply();
                            switchPreference.setChecked(!switchPreference.isChecked());
                            if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                AppToast.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, AppToast.SUCCESS).show();
                            }
                        } else {
                            if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                AppToast.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                            }
                        }
                    }
                } else {
                    AppToast.make(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                }
            } catch (JSONException e) {
                AppToast.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, AppToast.ERROR).show();
            }
        });
    }

    /**
     * Sends the full security state to "update-security". setEnabled(false) here pairs with
     * setEnabled(true) in both responses. A rejected update only shows a message, and the widgets
     * keep the new value.
     */
    private void sendSecurityUpdate(final Preference preference, String otp, boolean loginNotify, boolean orderVerify) {
        preference.setEnabled(false);
        Map<String, String> parameters = settingsRepo.getRequestParams();
        parameters.put("otp", otp);
        parameters.put("login_notify", loginNotify ? "1" : "0");
        // Order verification travels as password_verify with yes or no, unlike login_notify which
        // uses 1 or 0.
        parameters.put("password_verify", orderVerify ? "yes" : "no");
        apiClient.request(settingsRepo.getApiUrl("update-security"), parameters, new ApiClient.Callback() {
            /**
             * Handles successful response from the security update request.
             *
             * @param result JSON response string from the server.
             */
            @Override
            public void onSuccess(String result) {
                preference.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (!jsonObject.getBoolean("success")) {
                        AppToast.make(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                    }
                } catch (JSONException e) {
                    AppToast.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, AppToast.ERROR).show();
                }
            }

            /**
             * Handles error response from the security update request.
             *
             * @param result Error message string.
             */
            @Override
            public void onError(String result) {
                preference.setEnabled(true);
                AppToast.make(getContext(), result, Toast.LENGTH_SHORT, AppToast.ERROR).show();
            }
        });
    }

    /**
     * Binds a change listener to a preference that updates its summary text
     * when the value changes.
     *
     * @param preference Preference to bind.
     */
    private void bindPreferenceSummary(Preference preference) {
        // The listener is run once by hand with the stored string, or "" when none, so the summary
        // is right before any edit.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    /**
     * PNG is lossless, so the quality value has no effect; Base64.DEFAULT output contains line
     * breaks, and that text is what gets stored under logo.
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }
}
