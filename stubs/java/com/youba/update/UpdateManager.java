// Stand-in for the maker's update library: it hands the registered broadcasts to a connectivity
// listener and compares the app's version with the one the update server (the stand-in API
// server at the "pomaquy.baseUrl" setting, path /api/app/version) reports.
package com.youba.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {

    public interface ConnectivityListener {
        void onConnectivityChanged(Intent intent);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityListener listener;
    /** No update is checked on its own: only checkUpdate asks the server. */
    private boolean autoUpdate = true;
    private BroadcastReceiver receiver;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setConnectivityListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    /** Registers one receiver for the actions; each broadcast goes to the listener set at that time. */
    public void setFilterActions(String[] actions) {
        release();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (listener != null) {
                    listener.onConnectivityChanged(intent);
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    /** Asks the server for the latest version; a manual check tells the user the result either way. */
    public void checkUpdate(final boolean manual) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    String latest = fetchLatestVersion();
                    message = compare(latest, current) > 0 ? "发现新版本 " + latest : "已是最新版本";
                } catch (Exception e) {
                    message = "检查更新失败";
                }
                if (manual) {
                    final String text = message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private String fetchLatestVersion() throws Exception {
        String base = System.getProperty("pomaquy.baseUrl", "http://op.stickers.example");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/app/version").openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8")).getJSONObject("data").getString("version");
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted version numbers part by part, e.g. "1.10" is newer than "1.9". */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    public void release() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void destroy() {
        release();
    }
}
