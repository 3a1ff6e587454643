/*
 * Sends one request to the GPS server and hands the reply back on the main thread. A caller builds
 * a ServerRequest with a request code and an action, sets a callback, then calls get or post. send
 * encodes the parameters, shows an optional progress dialog and runs fetch on a new thread. The
 * reply is posted to the main looper, where the dialog is dismissed and either a network-error
 * toast appears or the callback gets the action, request code and body.
 */
package common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.guangruicar.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the GPS server: the parameters go form-encoded to the server address plus the
 * action name, off the main thread, and the response body comes back to the callback on the main
 * thread.
 */
public class ServerRequest {
    /**
     * Receives the raw response body; the action and request code let one listener tell several
     * requests apart.
     */
    public interface HttpCallback {
        void onResponse(String action, int requestCode, String result);
    }

    private final Context context;
    private final int requestCode;
    private final String progressText;
    private final String action;
    private HttpCallback callback;

    public ServerRequest(Context context, int requestCode, boolean showProgress, String action) {
        this(context, requestCode, showProgress ? context.getString(R.string.loading) : null, action);
    }

    /** A null progressText shows no progress dialog. */
    public ServerRequest(Context context, int requestCode, String progressText, String action) {
        this.context = context;
        this.requestCode = requestCode;
        this.progressText = progressText;
        this.action = action;
    }

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public void post(HashMap<String, Object> params) {
        send(false, params);
    }

    public void get(HashMap<String, Object> params) {
        send(true, params);
    }

    private void send(final boolean get, HashMap<String, Object> params) {
        final String query = encode(params);
        // The dialog is shown on the calling thread, so get and post must be called from the main
        // thread.
        final ProgressDialog dialog = progressText == null ? null : ProgressDialog.show(context, null, progressText);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String body = null;
                try {
                    body = fetch(get, query);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed fetch leaves result null, which becomes a toast instead of a callback.
                // The callback field is read only when the reply is delivered, not when the
                // request starts.
                final String result = body;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (result == null) {
                            Toast.makeText(context, R.string.MsgErrNetwork, Toast.LENGTH_LONG).show();
                        } else if (callback != null) {
                            callback.onResponse(action, requestCode, result);
                        }
                    }
                });
            }
        }).start();
    }

    private String fetch(boolean get, String query) throws IOException {
        String address = context.getString(R.string.server_url) + action;
        // For GET the query goes after a question mark, so empty parameters give an address ending
        // in "?". For POST the query goes in the body.
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? address + "?" + query : address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes("UTF-8"));
                }
            }
            // Any status other than 200 is thrown as an IOException, so send treats it exactly
            // like a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + action);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception, freeing the connection.
            connection.disconnect();
        }
    }

    /**
     * Builds key=value pairs joined by '&', with each side URL-encoded as UTF-8. For example, {id:
     * 1001, name: "a b"} gives id=1001&name=a+b in either order, because HashMap order is not
     * fixed. A null value is sent as the text null.
     */
    private static String encode(HashMap<String, Object> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
