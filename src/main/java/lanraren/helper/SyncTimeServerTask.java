/*
 * Measures the offset between the device clock and network time once. An SNTP query is retried
 * every 10 seconds until one succeeds, then the scheduler is shut down. The offset, in whole
 * seconds, goes to GlobalVar.DiffTime.
 */
package lanraren.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncTimeServerTask {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startTask() {

        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    mainTask();
                    Log.i("RUN TASK", "CHECK SERVER TIME");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    private void mainTask() {

        try{

            SntpClient sntpClient = new SntpClient();

            // Waits up to 5000 ms; on failure nothing changes, and the next run tries again.
            if (sntpClient.requestTime("time.apple.com", 5000)) {
                // The SNTP answer is advanced by the monotonic time elapsed since it arrived. For
                // example, 1000000 ms with elapsed 50000 and reference 40000 gives 1010000 ms,
                // which is 1010 s.
                Long networkTime = (sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference()) / 1000;
                Long localTime = System.currentTimeMillis() / 1000;

                // Positive when the device clock is behind the network.
                GlobalVar.DiffTime = networkTime - localTime;
                Log.i("Diff Time Server------", String.valueOf(GlobalVar.DiffTime));

                // Called from inside a run, so this run finishes and no more are scheduled.
                shutdown();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }



    public void shutdown() {
        scheduler.shutdown();
    }

}
