/*
 * Shows one stored history row, chosen by the "id" extra: its code with PanicHelper's prefix
 * trimmed, its time in the event's time zone, and its description. The rows returned by
 * getCommonHistory for the same id and code are then listed one per line as a time with "Válido"
 * or "Inválido". A placeholder is shown when that list is empty.
 */
package lanraren.accessmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;
import lanraren.helper.PanicHelper;
import lanraren.model.History;

/**
 * One history entry, by the id in the "id" extra, with the other scans of the same code.
 */
public class HistoryDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        DbHandler db = DbHandler.getInstance(this);
        History history = db.getHistoryById(getIntent().getIntExtra("id", 0));
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Stored times are epoch seconds; formatting them in GlobalVar.EventTimeZone shows the
        // event's local time. The 1000L factor keeps the millisecond product in long arithmetic.
        format.setTimeZone(TimeZone.getTimeZone(GlobalVar.EventTimeZone));
        ((TextView) findViewById(R.id.history_code)).setText(PanicHelper.trimPrefix(history.getCode()));
        ((TextView) findViewById(R.id.history_date)).setText(format.format(new Date(history.getCreatedAt() * 1000L)));
        ((TextView) findViewById(R.id.history_description)).setText(history.getDescription());
        JSONArray others = db.getCommonHistory(history.getId(), history.getCode());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < others.length(); i++) {
            // Read with opt getters, so a missing "valid" reads 0 and shows "Inválido", and a
            // missing "created_at" formats the epoch itself.
            JSONObject other = others.optJSONObject(i);
            text.append(format.format(new Date(other.optLong("created_at") * 1000L)))
                    .append(other.optInt("valid") == 1 ? "  Válido" : "  Inválido").append("\n");
        }
        ((TextView) findViewById(R.id.history_others)).setText(others.length() == 0 ? "Sin otros escaneos" : text.toString().trim());
        findViewById(R.id.btn_close_history).setOnClickListener(new CloseHistoryListener(this));
    }
}
