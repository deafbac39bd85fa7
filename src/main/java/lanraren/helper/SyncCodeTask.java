/*
 * Copies the event's codes into the local database on a background schedule and reports progress
 * in status slot 0. Each run compares DbHandler's code count with the server's count. When the
 * local count is lower, getRemoteCodes fetches pages starting at the local count. Network calls
 * run on the scheduler's single thread, while updateData moves every status change onto the main
 * thread. startTask begins the runs and shutdown ends them.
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
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import lanraren.accessmanager.R;

/**
 * Polls the server every 15 seconds and downloads the event's codes in pages until the local
 * count reaches the remote count; the scan rules read them from the codes table.
 */
public class SyncCodeTask {
    /**
     * A single thread, so two runs never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Page size, used both as the limit and as the step between offsets.
     */
    int LIMIT                                         = 10000;
    private Context     context;

    public SyncCodeTask(Context context) {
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
                    Log.i("RUN TASK", "GETING CODES");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 15, TimeUnit.SECONDS);
    }

    private void mainTask() {

        try{

            int localCodes        = getLocalCodesQuantity();
            // Any failure yields 0, so the comparison below then skips the download.
            Integer remoteCodes   = getRemoteCodesQuantity(GlobalVar.Code);

            updateData(0, localCodes, remoteCodes);

            if(localCodes < remoteCodes){
                // The local count is the first offset, so codes already stored are not fetched
                // again.
                getRemoteCodes(LIMIT, localCodes, remoteCodes);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fetches one page and the pages after it, saving each page once the later ones returned, also
     * when one of them failed; the server's success false or an empty page ends the chain.
     */
    public boolean getRemoteCodes(final Integer limit, final Integer offset, final Integer remoteCodes) {

        try {
            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_codes?limit=" + limit + "&offset=" + offset;

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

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

                if (jsonObject.getBoolean("success") && jsonObject.getJSONObject("codes").length() > 0) {

                    // Recurses before saving. With 25000 remote and 0 local, pages at 0, 10000,
                    // 20000 and 30000 are requested; the empty page at 30000 returns true, and
                    // then the pages are saved 20000 first, 10000 next and 0 last.
                    boolean nextRequest = getRemoteCodes(limit, offset + LIMIT, remoteCodes);
                    DbHandler.getInstance(context).bulkAddCode(jsonObject.getJSONObject("codes"));
                    // Recounted after each save, so the shown percentage climbs as the chain
                    // unwinds.
                    updateData(0, getLocalCodesQuantity(), remoteCodes);
                    if (nextRequest) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Reaching the end of the data counts as success for the pages before it.
                    return true;
                }

            } else {
                // False propagates up the chain, while the earlier pages are still saved on the
                // way back.
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns 0 on a non-200 answer, on success false, or on any exception.
     */
    public Integer getRemoteCodesQuantity(String validatorCode) {

        Integer quantity = 0;

        try {

            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + validatorCode + "/get_codes_quantity";

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "User-Agent");

            if (con.getResponseCode() == 200) {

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
                    quantity = jsonObject.getInt("quantity");
                }

            }

            return quantity;

        } catch (Exception e) {
            return quantity;
        }

    }

    public Integer getLocalCodesQuantity() {
        return DbHandler.getInstance(context).countAllCodes();
    }

    public void shutdown() {
        // Stops future runs; it does not interrupt a run already in progress.
        scheduler.shutdown();
    }

    private void updateData(final int downCodes, final int localCodes, final Integer remoteCodes) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int totalCodes = (localCodes + downCodes);

                // Reached only when the total is below the remote count, so the remote count is
                // above zero here; 2500 of 10000 shows "25.00%".
                if (totalCodes < remoteCodes) {
                    Double doubleTotal = ((double) totalCodes / (double) remoteCodes) * 100;
                    DecimalFormat df = new DecimalFormat("0.00");
                    updateStatusCode("Descargando códigos", df.format(doubleTotal) + "%", "sync");
                } else {
                    // At or above the remote count, the plain total is shown with the check icon.
                    updateStatusCode("Códigos", String.valueOf(totalCodes), "check");
                }

            }
        });
    }

    /**
     * Writes to status slot 0 on the main thread.
     */
    private void updateStatusCode(String name, String quantity, String iconType) {

        // Requires GlobalVar.statuses to already hold an entry at index 0.
        GlobalVar.statuses.get(0).setStatusName(name);
        GlobalVar.statuses.get(0).setQuantityLabel(quantity + " descargados");

        // Any icon type other than "check" gets the yellow sync icon.
        if(iconType.equals("check")){
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.circle_check);
            icon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(0).setImage(icon);
        }else{
            Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.stat_notify_sync_noanim);
            icon.setColorFilter(Color.parseColor("yellow"), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(0).setImage(icon);
        }

    }
}
