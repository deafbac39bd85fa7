/*
 * Keeps the local banned-RUT table in step with the server in the background. startTask schedules
 * getRuts on one thread. Each run reads the stored rut_version, creating it as "0" when absent,
 * and sends that version to the server. It bulk-saves the returned RUTs and stores the returned
 * version, then refreshes entry 5 of GlobalVar.statuses on the main thread with the RUT count and
 * version.
 */
package lanraren.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.model.DbConfig;

/**
 * Polls the banned-RUT list every 15 seconds until one HTTP 200 reply is stored, then stops.
 */
public class DownloadBannedRutsList {

    /**
     * One thread means runs never overlap, and with a fixed delay the 15 seconds count from the
     * end of each run.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private Context context;

    /**
     * Constructor
     */
    public DownloadBannedRutsList(Context context) {
        this.context = context;
    }

    /**
     * Posts the runnable to the main looper; update_statistics uses it so the status entry and its
     * drawable change on the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
    }

    /**
     * Inicia el Cron Task para traer los rut Baneados
     */
    public void startTask() {
        final Runnable task = new Runnable() {
            public void run() {
                try {
                    mainTask();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first run starts at once, with no initial delay.
        scheduler.scheduleWithFixedDelay(task, 0, 15, TimeUnit.SECONDS);
    }

    /**
     * Funcion que llama al main Task
     */
    private void mainTask() {
        try {
            getRuts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Descarga los ruts baneados nuevos desde la version local y los guarda
     */
    public void getRuts() {
        HttpURLConnection conn = null;
        try {
            String rutVersion = "0";
            DbHandler db = DbHandler.getInstance(context);
            DbConfig rut_version = db.getDbConfigByName("rut_version");
            // On the first run the config row is created with "0", and the request also asks for
            // version 0.
            if (rut_version == null) {
                DbConfig new_rut_version = new DbConfig("rut_version", "0");
                db.addDbConfig(new_rut_version);
            } else {
                rutVersion = rut_version.getConfig();
                Log.i("rut_version", rut_version.getConfig());
            }
            // The path always uses soccer_validator_code/, whatever GlobalVar.APP_TYPE holds.
            String urlString = GlobalVar.LOGIN_URL + "soccer_validator_code/" + GlobalVar.Code + "/soccer_banned_ruts?rut_version=" + rutVersion;
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "User-Agent");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            JSONObject myResponse = new JSONObject(response.toString());
            // The RUTs are saved before the version; a failure inside saveBannedRuts keeps the old
            // version, so the next poll asks for the same list again.
            if (myResponse.getBoolean("success")) {
                if (myResponse.has("ruts")) {
                    JSONObject ruts = myResponse.getJSONObject("ruts");
                    saveBannedRuts(ruts);
                }
                if (myResponse.has("version")) {
                    // The row is read again to update it; it exists here because the earlier
                    // branch creates it when missing.
                    DbConfig rut_old_version = db.getDbConfigByName("rut_version");
                    rut_old_version.setConfig(myResponse.getString("version"));
                    db.updateDbConfig(rut_old_version);
                }
            }
            int responseCode = conn.getResponseCode();
            System.out.println(responseCode);
            // Polling stops on status 200 alone, whether or not success was true, and the current
            // run still goes on to refresh the statistics.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                System.out.println(responseCode);
                shutdown();
            }
            // Any exception earlier in the run skips this refresh until a later run gets this far.
            update_statistics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveBannedRuts(JSONObject ruts) throws JSONException {
        DbHandler db = DbHandler.getInstance(context);
        db.bulkAddRuts(ruts);
    }

    public void shutdown() {
        scheduler.shutdown();
    }

    private void update_statistics() {

        // The thread only posts to the main thread, so the database reads and the status update
        // below all run there.
        new Thread() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DbHandler db = DbHandler.getInstance(context);
                            DbConfig rut_version = db.getDbConfigByName("rut_version");
                            String idCardName = ValidationHelper.getIdCardName(true);
                            // With 250 stored RUTs and version 7 the label reads "<idCardName>:
                            // 250 - Version: 7".
                            updateStatusRuts("Listas 101 y 102", idCardName + ": " + db.countAllRuts() + " - Version: " + rut_version.getConfig(), "check");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void updateStatusRuts(String statusName, String quantityLabel, String type) {
        // Entry 5 of GlobalVar.statuses is updated in place, so that list must hold at least six
        // entries.
        GlobalVar.statuses.get(5).setStatusName(statusName);
        GlobalVar.statuses.get(5).setQuantityLabel(quantityLabel);
        // The "check" type gets the app's check icon tinted with the accent color; any other type
        // gets the system sync icon tinted yellow, a color name that Color.parseColor accepts.
        if (type.equals("check")) {
            Drawable d = ContextCompat.getDrawable(context, R.drawable.circle_check);
            d.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(5).setImage(d);
        } else {
            Drawable d = ContextCompat.getDrawable(context, android.R.drawable.stat_notify_sync_noanim);
            d.setColorFilter(Color.parseColor("yellow"), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(5).setImage(d);
        }
    }

}
