/*
 * Gives central access to the app settings and the API address. A single instance wraps the
 * application context. Every read goes straight to the default SharedPreferences, so values the
 * settings screen writes, such as api_url or logo, are seen on the next call; nothing is cached
 * here.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.w38s.R;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings, kept in the default SharedPreferences so that the settings screen reads and
 * writes the same file.
 */
public class AppConfig {
    private static AppConfig instance;
    private final Context context;

    private AppConfig(Context context) {
        this.context = context;
    }

    /**
     * One instance per application.
     */
    public static synchronized AppConfig getInstance(Context context) {
        // Keeping only the application context means the singleton never holds on to an Activity.
        Context application = context.getApplicationContext();
        // A different application context replaces the instance, rather than reusing one bound to
        // the old context.
        if (instance == null || instance.context != application) {
            instance = new AppConfig(application);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The form fields that every API request starts with. A new map on each call, since callers
     * add their own fields to it.
     */
    public Map<String, String> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * The API base from the "api_url" setting (R.string.api_url when unset), followed by the
     * endpoint name.
     */
    public String getApiUrl(String name) {
        // The base and the name are concatenated as they are, with no slash added, so the base
        // must already end with whatever separator the endpoints need.
        return getPreferences().getString("api_url", context.getString(R.string.api_url)) + name;
    }

    /**
     * The host of the API base.
     */
    public String getDomain() {
        // An empty name yields the bare base; getHost returns null when the base has no host part.
        return Uri.parse(getApiUrl("")).getHost();
    }

    /**
     * Opens the URL in the browser.
     */
    public void openUrl(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The receipt paper sizes, "58mm" first.
     */
    public String[] getPrintSizes() {
        // Returns a new array on each call, so a caller that changes it affects no one else.
        return new String[]{"58mm", "80mm"};
    }

    /**
     * Decodes the Base64 PNG stored under "logo".
     *
     * @param sampleSize 1 for full size, 2 for half, and so on.
     * @return The logo, or null when none is stored.
     */
    public Bitmap getLogo(int sampleSize) {
        String logo = getPreferences().getString("logo", null);
        if (logo == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not an image. A null result therefore does not always
        // mean no logo is stored.
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder divides each side by the sample size, rounded down to a power of two. For
        // example, 2 turns a 320-pixel-wide logo into 160.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
