/*
 * Keeps a local copy of ticket date ranges. They are fetched again only when the server's
 * last-update stamp for validation permissions is newer than the stamp recorded at the last
 * successful download. One thread checks every 60 seconds after the previous run ends. The stamp
 * lives only in this instance, so a new instance downloads again on its first run.
 */
package lanraren.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncValidDatesTask {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    int LIMIT                                         = 10000;
    private Context     context;
    // The server's stamp when the ranges held now were downloaded; the permissions task moves
    // GlobalVar.LAST_UPDATED on its own schedule.
    private Long lastUpdated;

    public SyncValidDatesTask(Context context) {
        this.context = context;
    }

    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startTask() {

        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    mainTask();
                    Log.i("RUN TASK", "GETING VALID DATES");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    private void mainTask() {

        try{

            // Uses the same last-update endpoint as the permissions task, but keeps its own
            // stamp. If the server can't be read, the stamp comes back unchanged and no fetch
            // happens; while no ranges are held, they are fetched on every run.
            Long lastUpdatedServer = getRemoteLastUpdate();
            // Only a strictly newer stamp triggers a download; an equal or older one keeps the
            // ranges held now.
            if(lastUpdated == null || lastUpdated < lastUpdatedServer){
                getRemoteValidDates(lastUpdatedServer);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void getRemoteValidDates(Long lastUpdatedServer) {

        try {

            // The range list comes whole in one request, with no paging.
            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/tickets_date_ranges";

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            //add reuqest header
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "User-Agent");

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                JSONObject jsonObject = new JSONObject(response.toString());

                // With success false, nothing is saved and the stamp stays, so the next run with
                // the same server stamp asks again.
                if (jsonObject.getBoolean("success")) {
                    saveValidDates(jsonObject.getJSONArray("tickets_date_ranges"));
                    // Recorded only after saving returns. If the save or the JSON read throws, the
                    // old stamp stays and a later run retries.
                    lastUpdated = lastUpdatedServer;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Long getRemoteLastUpdate() {

        // Starts from the held stamp, so any failure returns it unchanged, and mainTask reads that
        // as nothing new.
        Long lastUpdated = this.lastUpdated;

        try {

            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_last_update_validation_permissions";

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            //add reuqest header
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "User-Agent");

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                JSONObject jsonObject = new JSONObject(response.toString());

                if (jsonObject.getBoolean("success")) {
                    // Replaced only on a 200 answer with success true.
                    lastUpdated = jsonObject.getLong("updated_at");
                }

            }

            return lastUpdated;

        } catch (Exception e) {
            return lastUpdated;
        }

    }

    private void saveValidDates(JSONArray code) {
        // Hands the whole array to DbHandler; how existing rows are treated is up to
        // bulkAddValidDates.
        DbHandler.getInstance(context).bulkAddValidDates(code);
    }


    public void shutdown() {
        scheduler.shutdown();
    }
}
