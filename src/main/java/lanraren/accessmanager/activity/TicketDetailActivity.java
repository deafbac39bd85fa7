/*
 * Shows GlobalVar.MasterTicket through ResponseFormatter.formatValidationResponse, copies
 * GlobalVar.Code into Code and shows or hides the validation controls from GlobalVar.MasterUser.
 * The validate button's listener is handed this activity.
 */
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
    View validLabel;
    View validatedLabel;
    View validateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);
        Code = GlobalVar.Code;
        validLabel = findViewById(R.id.valid_label);
        validatedLabel = findViewById(R.id.validated_label);
        validateButton = findViewById(R.id.btn_validate);
        // If formatting fails, the exception is printed and the text keeps its layout value, while
        // the labels and button are still set below.
        try {
            ((TextView) findViewById(R.id.ticket_text)).setText(ResponseFormatter.formatValidationResponse(GlobalVar.MasterTicket));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or false "success" hides the label and button and shows the validated mark;
        // MasterUser must be non-null when this screen opens.
        boolean canValidate = GlobalVar.MasterUser.optBoolean("success", false);
        validLabel.setVisibility(canValidate ? View.VISIBLE : View.GONE);
        validateButton.setVisibility(canValidate ? View.VISIBLE : View.GONE);
        validatedLabel.setVisibility(canValidate ? View.GONE : View.VISIBLE);
        validateButton.setOnClickListener(new ValidateTicketListener(this));
    }
}
