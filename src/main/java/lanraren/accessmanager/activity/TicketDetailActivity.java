package lanraren.accessmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;

import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;
import lanraren.helper.ResponseFormatter;

/**
 * One attendee's ticket (GlobalVar.MasterTicket) with its validate button while the status reply
 * (GlobalVar.MasterUser) says it can still be validated, else the already-validated mark.
 */
public class TicketDetailActivity extends Activity {
    String Code;
    View Evalida;
    View EIValida;
    View fa2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);
        Code = GlobalVar.Code;
        Evalida = findViewById(R.id.valid_label);
        EIValida = findViewById(R.id.validated_label);
        fa2 = findViewById(R.id.btn_validate);
        try {
            ((TextView) findViewById(R.id.ticket_text)).setText(ResponseFormatter.formatValidationResponse(GlobalVar.MasterTicket));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean canValidate = GlobalVar.MasterUser.optBoolean("success", false);
        Evalida.setVisibility(canValidate ? View.VISIBLE : View.GONE);
        fa2.setVisibility(canValidate ? View.VISIBLE : View.GONE);
        EIValida.setVisibility(canValidate ? View.GONE : View.VISIBLE);
        fa2.setOnClickListener(new ValidateTicketListener(this));
    }
}
