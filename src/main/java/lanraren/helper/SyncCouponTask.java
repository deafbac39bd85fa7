/*
 * Keeps the local coupon table in step with the server on one background thread, each run starting
 * 15 seconds after the previous one ends. A run compares the local row count with the server's
 * coupon quantity and shows progress. When the server holds more, it pulls pages of event codes,
 * starting at an offset equal to the local count. Each page is saved through DbHandler. After each
 * save, the shared GlobalVar.coupons list is rebuilt on the main thread and its adapter is told to
 * redraw. Entry 0 of GlobalVar.statuses carries the download state, and GlobalVar.Code picks the
 * seller in every request.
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

import org.json.JSONArray;
import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.model.Coupon;

public class SyncCouponTask {
    /**
     * A single worker thread, so runs never overlap even when a long page chain outlasts the 15
     * second delay.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Sent as the limit query parameter and also used as the step between page offsets.
     */
    int LIMIT                                         = 10000;
    private Context     context;

    public SyncCouponTask(Context context) {
        this.context = context;
    }

    /**
     * Posts to the main looper so UI work can be started from the scheduler thread; the runnable
     * runs later, after this returns.
     */
    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startTask() {

        // The catch inside the runnable matters: with scheduleWithFixedDelay, an exception
        // escaping a run would cancel every later run. The first run starts at once, with delay 0.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    mainTask();
                    Log.i("RUN TASK", "GETING COUPONS");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 15, TimeUnit.SECONDS);
    }

    private void mainTask() {

        try{

            // The local count doubles as the starting offset. With 2500 rows held and 22500 on the
            // server, the first page asks for offset 2500, which assumes the rows held are the
            // first ones the server lists.
            int localCodes        = getLocalCouponsQuantity();
            Integer remoteCodes   = getRemoteCouponsQuantity(GlobalVar.Code);

            // Shows the counts before any fetch. If the quantity call failed, remoteCodes is 0 and
            // the status shows the local count as done.
            updateData(0, localCodes, remoteCodes);

            // An equal or higher local count fetches nothing.
            if(localCodes < remoteCodes){
                getRemoteCoupons(LIMIT,localCodes,0,remoteCodes);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fetches one page, then recurses for the next page before saving this one, so pages are saved
     * deepest first as the calls return. The chain ends when the server answers with success
     * false or an empty page, which counts as done. A non-200 answer or an exception returns
     * false, and the pages before it are still saved.
     */
    public boolean getRemoteCoupons(final Integer limit, final Integer offset, Integer totalAmountTickets, final Integer remoteCodes) {

        try {
            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/event_codes?limit=" + limit + "&offset=" + offset;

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
                // The next offset moves by the LIMIT field, not by the limit argument. The two
                // match only while callers pass LIMIT. Example: offset 2500 with LIMIT 10000 asks
                // next for offset 12500.
                Integer nextOffset = offset + LIMIT;

                if (jsonObject.getBoolean("success") && jsonObject.getJSONArray("tickets").length() > 0) {

                    JSONArray jsonArray = jsonObject.getJSONArray("tickets");
                    // Running total for this chain, passed down so each deeper call reports the
                    // cumulative count.
                    totalAmountTickets += jsonArray.length();

                    // The count does not change along the chain, because no page is saved until
                    // the recursion unwinds. For example, 2500 held, a first page of 10000 and a
                    // remote total of 22500 show 12500 of 22500.
                    int countCoupons = getLocalCouponsQuantity();
                    // Progress is shown page by page in order, before the later pages are asked for.
                    updateData(totalAmountTickets, countCoupons, remoteCodes);

                    boolean nextRequest = getRemoteCoupons(limit, nextOffset, totalAmountTickets,  remoteCodes);
                    saveRemoteCoupons(jsonObject.getJSONArray("tickets"));
                    // Passes up the deeper call's result, so a failure on any later page returns
                    // false to the first caller; mainTask does not read it.
                    if (nextRequest) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }

            } else {
                return false;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public Integer getRemoteCouponsQuantity(String sellerCode) {

        // Zero stands for every failure: a non-200 answer, success false, or any exception.
        // Callers cannot tell a failure from an empty server.
        Integer quantity = 0;

        try {

            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + sellerCode + "/get_coupons_quantity";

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
                    quantity = jsonObject.getInt("quantity");
                    return quantity;
                }

            }

            return quantity;

        } catch (Exception e) {
            return quantity;
        }

    }

    public Integer getLocalCouponsQuantity() {
        // Counts the rows in the local coupon table; this is a database query, not a cached value.
        return DbHandler.getInstance(context).countAllCoupons();
    }



    public void saveRemoteCoupons(JSONArray code) {

        // The UI list is reloaded from the whole table after every page, so a chain of n pages
        // rebuilds it n times.
        DbHandler.getInstance(context).bulkAddCoupons(code);
        refresh();

    }

    /**
     * Stops future runs; a run already in progress still finishes.
     */
    public void shutdown() {
        scheduler.shutdown();
    }


    private void updateData(final int downTickets, final int localCodes, final Integer remoteCodes) {

        // The new thread only posts to the main looper, so every status change below happens on
        // the main thread.
        new Thread() {
            public void run() {
                try{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The branches below still run and overwrite this with the same label.
                            // With remoteCodes 0, a totalTickets of 0 takes the middle branch and
                            // any larger value takes the outer else.
                            if (remoteCodes == 0) {
                                updateStatusCoupon("Cupones", String.valueOf(localCodes), "check");
                            }

                            int totalTickets = (localCodes + downTickets);

                            if(totalTickets <= remoteCodes){

                                if(totalTickets < remoteCodes){
                                    // Example: 12500 of 22500 gives 55.555…, which the "0.00"
                                    // pattern shows as 55.56%.
                                    Double doubleTotal = ((double) totalTickets / (double) remoteCodes) * 100;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    updateStatusCoupon("Descargando cupones", df.format(doubleTotal) + "%", "sync");
                                }else{
                                    updateStatusCoupon("Cupones", String.valueOf(totalTickets), "check");
                                }

                            }else{
                                // Holding more than the server lists is shown as done.
                                updateStatusCoupon("Cupones", String.valueOf(totalTickets), "check");
                            }

                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Writes into entry 0 of the shared GlobalVar.statuses and is reached only through
     * updateData's post to the main thread. " descargados" is appended to every quantity,
     * including a percentage.
     */
    private void updateStatusCoupon(String name,String quantity,String iconType) {

        GlobalVar.statuses.get(0).setStatusName(name);
        GlobalVar.statuses.get(0).setQuantityLabel(quantity + " descargados");

        // Any iconType other than "check" gets the sync icon tinted yellow.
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

    public void refresh(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Clears and rebuilds the list on the main thread, reading the whole table there.
                GlobalVar.coupons.clear();

                JSONArray jsonArray = DbHandler.getInstance(context).getAllCoupons();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // A row that lacks a field or has a non-int id is skipped by this per-row
                    // catch, and the remaining rows still load.
                    try {

                        JSONObject object = jsonArray.getJSONObject(i);
                        Coupon coupon = new Coupon();

                        coupon.setCouponId(object.getInt("id"));
                        coupon.setCode(object.getString("code"));
                        coupon.setFullName(object.getString("first_name") + " " + object.getString("last_name"));
                        coupon.setEmail(object.getString("email"));

                        GlobalVar.coupons.add(coupon);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The adapter reads GlobalVar.coupons, so it is notified only after the list is
                // complete.
                GlobalVar.adapterCouponInstance.notifyDataSetChanged();

            }
        });

    }


}
