/*
 * Sends URL-encoded form POSTs. request runs post on a new thread per call and delivers either the
 * body or an error message through a main-looper Handler, so callers can touch views in either
 * callback. post builds the form and opens the connection. It maps transport failures and HTTP
 * error codes to localized messages, and reads the whole body as UTF-8.
 */
package helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.w38s.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form fields to the API off the main thread and answers on the main thread.
 */
public class ApiClient {
    /**
     * Both methods run on the main thread.
     */
    public interface Callback {
        /**
         * @param result The response body.
         */
        void onSuccess(String result);

        /**
         * @param result A readable message: no connection, or the HTTP error.
         */
        void onError(String result);
    }

    private final Context context;
    /**
     * Bound to the main looper whatever thread creates the client, which is what lets the
     * callbacks update the UI.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        this.context = context;
    }

    public void request(final String url, final Map<String, String> params, final Callback callback) {
        // Each request gets its own new thread; the only thing the threads share is the handler.
        new Thread(() -> {
            try {
                String result = post(url, params);
                handler.post(() -> callback.onSuccess(result));
            } catch (IOException e) {
                handler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    private String post(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Map order decides field order: {pin=1234, new_pin=5678} becomes pin=1234&new_pin=5678 or
        // the reverse, and a space is encoded as +.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection;
        int code;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            code = connection.getResponseCode();
        } catch (IOException e) {
            // Any I/O failure up to the status code becomes the error_connection text, keeping the
            // cause. That includes a timeout after 15 s connecting or 30 s reading.
            throw new IOException(context.getString(R.string.error_connection), e);
        }
        // Codes of 400 and above never reach the body; for example, 500 gives error_http formatted
        // with 500.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException(context.getString(R.string.error_http, code));
        }
        // A failure while reading the body is not rewrapped, so in that case the callback gets the
        // stream's own message.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
