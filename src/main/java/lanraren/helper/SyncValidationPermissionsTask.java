/*
 * Downloads the validation permissions and the validation mode when the server's last-update stamp
 * moves past the one held in GlobalVar.LAST_UPDATED. The check runs every 60 seconds on a single
 * thread. A successful download saves the permission rows through DbHandler, sets shared GlobalVar
 * fields, relabels the scan screen found under GlobalVar.rootView, and marks status entry 3 as
 * done. Because the stamp is global, setting GlobalVar.LAST_UPDATED back to null forces a full
 * download on the next run.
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
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import lanraren.accessmanager.R;

public class SyncValidationPermissionsTask {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    int LIMIT                                         = 10000;
    private Context     context;

    public SyncValidationPermissionsTask(Context context) {
        this.context = context;
    }

    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startTask() {

        // Exceptions are caught inside the runnable so one failed run doesn't cancel the schedule.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    mainTask();
                    Log.i("RUN TASK", "GETING PERMISSIONS");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    private void mainTask() {

        try{

            // No stamp means nothing has been downloaded yet, so the stamp check is skipped.
            if(GlobalVar.LAST_UPDATED == null){
                getRemotePermissions();
            }else{
                Long lastUpdatedServer = getRemoteLastUpdate();
                // A failed check returns the held stamp, which compares equal, so nothing is
                // fetched.
                if(GlobalVar.LAST_UPDATED < lastUpdatedServer){
                    getRemotePermissions();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void getRemotePermissions() {

        try {

            String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_validation_permissions";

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
                    // Saved before the stamp is stored, so if saving throws, the stamp stays old
                    // and the next run downloads again.
                    saveTicketPermission(jsonObject.getJSONArray("ticket_permissions"));
                    GlobalVar.LAST_UPDATED = jsonObject.getLong("updated_at");
                    GlobalVar.VALIDATION_OPTION = jsonObject.getString("validation_option");
                    // validator_name is optional; without it, the previous value stays.
                    if (jsonObject.has("validator_name")) GlobalVar.VALIDATOR_NAME = jsonObject.getString("validator_name");
                    // refreshScanFragment reads VALIDATION_OPTION, so it must follow the
                    // assignment above.
                    refreshScanFragment();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateStatusPermissions("Permisos de validación", "Consulte permisos en el home", "check");
                        }
                    });
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Long getRemoteLastUpdate() {

        // Falls back to the global stamp so every failure path leaves mainTask with nothing newer.
        Long lastUpdated = GlobalVar.LAST_UPDATED;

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
                    lastUpdated = jsonObject.getLong("updated_at");
                }

            }

            return lastUpdated;

        } catch (Exception e) {
            return lastUpdated;
        }

    }

    private void saveTicketPermission(JSONArray code) {
        DbHandler.getInstance(context).bulkAddValidationPermissions(code);
    }


    public void shutdown() {
        scheduler.shutdown();
    }

    private void refreshScanFragment() {

        // The thread only posts to the main looper; the labels are set on the main thread.
        new Thread() {
            public void run() {
                try {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The views are looked up in GlobalVar.rootView each time, so they
                            // follow whatever view it holds when the post runs.
                            final TextView validationTypeText = (TextView) GlobalVar.rootView.findViewById(R.id.validation_type_desc);
                            final TextView validationTextView = (TextView) GlobalVar.rootView.findViewById(R.id.validation_instruction);
                            final TextView statusLabel = (TextView) GlobalVar.rootView.findViewById(R.id.scan_status_text_view);

                            // Passing true gives the card type name in upper case for the prompt.
                            String idCardType = ValidationHelper.getIdCardName(true);

                            String naturalLabel;
                            // APP_TYPE is also a URL path segment; the value "re_validator_code/"
                            // selects the revalidation wording.
                            if(GlobalVar.APP_TYPE.equals("re_validator_code/")){
                                naturalLabel = "Revalidación ";
                            }else{
                                naturalLabel = "Validación ";
                            }

                            // Full mode ignores VALIDATION_OPTION and always prompts for the card.
                            if (GlobalVar.APP_MODE.equals("Completa")) {

                                statusLabel.setText("Esperando " + idCardType);
                                validationTypeText.setText(naturalLabel + "completa");
                                validationTextView.setText("Escanea solo el carnet para verificarlo en las listas y validar su acceso sin escanear entradas.");

                            }else{

                                switch(GlobalVar.VALIDATION_OPTION){

                                    case "asociada":

                                        statusLabel.setText("Esperando " + idCardType);
                                        validationTypeText.setText(naturalLabel + "asociada");
                                        validationTextView.setText("Escanea un carnet y luego una entrada para validarlos y asociarlos.");
                                        break;

                                    case "simple":

                                        statusLabel.setText("Esperando código");
                                        validationTypeText.setText(naturalLabel + "simple");
                                        validationTextView.setText("Escanea carnet para verificarlos en listas o códigos para validar entradas.");
                                        break;

                                    // Any other option value gets the normal title, with the same
                                    // prompts as simple.
                                    default:

                                        statusLabel.setText("Esperando código");
                                        validationTypeText.setText(naturalLabel + "normal");
                                        validationTextView.setText("Escanea carnet para verificarlos en listas o códigos para validar entradas.");
                                        break;
                                }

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
     * Writes into entry 3 of the shared GlobalVar.statuses. Unlike the coupon status, the quantity
     * text is set exactly as given.
     */
    private void updateStatusPermissions(String name,String quantity,String iconType) {

        GlobalVar.statuses.get(3).setStatusName(name);
        GlobalVar.statuses.get(3).setQuantityLabel(quantity);

        // Any iconType other than "check" gets the sync icon tinted yellow.
        if(iconType.equals("check")){
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.circle_check);
            icon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(3).setImage(icon);
        }else{
            Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.stat_notify_sync_noanim);
            icon.setColorFilter(Color.parseColor("yellow"), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(3).setImage(icon);
        }

    }

}
