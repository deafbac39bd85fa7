/*
 * Every 60 seconds on one background thread, uploads the history records that DbHandler holds as
 * unsent, posting them as a single JSON array tagged with the device id. Only an HTTP 200 marks
 * that array as sent; failures leave it for the next run. No status is updated, and nothing is
 * sent when the list is empty.
 */
package lanraren.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class ScheduledHistoryTask {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private Context context;

    public ScheduledHistoryTask(Context context)
    {
        this.context = context;
    }

    /**
     * Posts the runnable to the main thread's looper, creating a new Handler on each call.
     */
    public static void runOnUiThread(Runnable runnable) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(runnable);
    }

    public void startTask() {
        // The first run comes after 1 second, then each later run 60 seconds after the previous
        // one ends. The catch keeps one failure from cancelling the schedule.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("RUN TASK", "SEND HISTORY TO SERVER");
                    sendUnsentHistories();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 60, TimeUnit.SECONDS);
    }

    private void sendUnsentHistories()
    {
        DbHandler db = DbHandler.getInstance(context);
        JSONArray allNotSentHistory =  db.getAllNotSentHistory();

        if(allNotSentHistory.length() > 0)
        {
            checkHistoryRemote(allNotSentHistory);
        }
    }

    private void checkHistoryRemote(JSONArray _array)
    {
        try
        {

            // The device id from GlobalVar.ANDROID_ID goes in the devise query parameter. Code and
            // APP_TYPE must be set before the first run.
            String request_url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/register_counter_history?devise="+ GlobalVar.ANDROID_ID;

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

            if (responseCode == 200) {

                DbHandler db = DbHandler.getInstance(context);

                db.updateHistoryAsSent(_array);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stops future runs; a run already in progress is allowed to finish.
     */
    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
