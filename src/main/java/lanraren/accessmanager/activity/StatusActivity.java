/*
 * Creates a new AdapterStatus over GlobalVar.statuses, publishes it in GlobalVar and binds it to
 * the list. While the screen is resumed, a Runnable notifies the adapter and posts itself again
 * after 1000 ms. Changes made to the status list elsewhere therefore appear within about a second.
 */
package lanraren.accessmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import lanraren.accessmanager.R;
import lanraren.accessmanager.adapter.AdapterStatus;
import lanraren.helper.GlobalVar;

/**
 * The background tasks' statuses, redrawn every second while shown.
 */
public class StatusActivity extends Activity {
    private final Handler handler = new Handler();
    /**
     * Each run schedules the next one; posting in onResume starts the chain, and removing it in
     * onPause ends it, so one chain runs at a time.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            GlobalVar.adapterStatusInstance.notifyDataSetChanged();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        GlobalVar.adapterStatusInstance = new AdapterStatus(this, GlobalVar.statuses);
        ((ListView) findViewById(R.id.status_list)).setAdapter(GlobalVar.adapterStatusInstance);
        findViewById(R.id.btn_close_status).setOnClickListener(new CloseStatusListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
