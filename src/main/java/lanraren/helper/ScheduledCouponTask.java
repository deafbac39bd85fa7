/*
 * Every 15 seconds on one background thread, pushes coupons validated offline to the server and
 * reports the sync result in the shared status list. Each run reads unsent burned coupons from
 * DbHandler and posts them as one JSON array. It marks that same array as sent only after an HTTP
 * 200; any other outcome leaves the coupons unsent for the next run. When nothing is pending, the
 * status entry at index 2 is refreshed instead. startTask begins the loop and shutdown stops
 * further runs.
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import lanraren.accessmanager.R;

public class ScheduledCouponTask {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private Context context;

    public ScheduledCouponTask(Context context)
    {
        this.context = context;
    }

    public static void runOnUiThread(Runnable runnable) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(runnable);
    }

    public void startTask() {
        // Fixed delay means the next run starts 15 seconds after the previous one finishes, after
        // a first wait of 1 second, so runs never overlap. Each call to startTask adds another
        // such loop.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Catching everything keeps the loop alive, since an exception escaping run would
                // cancel all later executions.
                try {
                    Log.i("RUN TASK", "SEND COUPONS TO SERVER");

                    sendUnsentBurnedCoupons();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 15, TimeUnit.SECONDS);
    }

    private void sendUnsentBurnedCoupons()
    {
        DbHandler db = DbHandler.getInstance(context);

        JSONArray burned_coupons =  db.getAllNotSentBurnedCoupons();

        if(burned_coupons.length() > 0)
        {
            checkCouponRemote(burned_coupons);
        }
        else
        {
            // Both messages share one title; the subtitle only says whether any burned coupons
            // exist locally at all.
            int total_all_local_coupons = db.countAllLocalBurnedCoupons();

            if(total_all_local_coupons == 0)
            {
                updateStatus(2,"Cupones sincronizados","No hay cupones validados para sincronizar con el servidor","check");
            }
            else
            {
                updateStatus(2,"Cupones sincronizados","Los cupones validados están sincronizados con el servidor","check");
            }

        }
    }

    private void checkCouponRemote(JSONArray _array)
    {
        try
        {

            // No separator is added between APP_TYPE and Code, so their values must already carry
            // any needed slashes.
            String request_url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/validate_burned_coupons";

            URL url = new URL(request_url);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            String _data_post = _array.toString();

            byte[] input = _data_post.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.close();

            int responseCode = connection.getResponseCode();

            // Non-200 replies and exceptions change neither the database nor the status entry.
            if (responseCode == 200) {

                DbHandler db = DbHandler.getInstance(context);

                db.updateBurnedCouponAsSent(_array);

                updateStatus(2,"Cupones sincronizados","Los cupones validados se enviaron al servidor","check");

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Mutates the shared Status object in place from the scheduler thread. The index must exist in
     * GlobalVar.statuses, or get throws and the run's catch absorbs the exception. Any image name
     * other than "check" shows a yellow-tinted sync icon.
     */
    private void updateStatus(Integer index, String statusTitle, String subTitle, String image)
    {
        GlobalVar.statuses.get(index).setStatusName(statusTitle);
        GlobalVar.statuses.get(index).setQuantityLabel(subTitle);

        if (image.equals("check")){
            Drawable img = ContextCompat.getDrawable(context, R.drawable.circle_check);
            img.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(index).setImage(img);
        }
        else
        {

            Drawable img = ContextCompat.getDrawable(context, android.R.drawable.stat_notify_sync_noanim);
            img.setColorFilter(Color.parseColor("yellow"), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(index).setImage(img);
        }

    }

    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
