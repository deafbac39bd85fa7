/*
 * Every five seconds, on one background thread, compares the count of codes stored locally with
 * the server's count for GlobalVar.Code and downloads the difference in pages of LIMIT, saving
 * each page through DbHandler. When GlobalVar.APP_TYPE is "re_validator_code/", counting and
 * saving both use the re-burned table; otherwise they both use the burned table, so the local
 * count always matches the table being filled. Progress is written to the second entry of
 * GlobalVar.statuses from the main thread. Nothing runs until startTask is called, and shutdown
 * stops later runs.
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import lanraren.accessmanager.R;

public class syncRemoteBurnedTask {

    /**
     * A single thread with a fixed delay means runs never overlap: the next run starts five
     * seconds after the previous one ends, however long its downloads take.
     */
    private final ScheduledExecutorService scheduler  = Executors.newScheduledThreadPool(1);
    private Context context;
    int LIMIT=10000;

    /* constructor */
    public syncRemoteBurnedTask(Context context){
       this.context = context;
    }

    /* Permitir actualizar los datos de una vista desde otro hilo. */
    public static void runOnUiThread(Runnable runnable){
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
    }

    public void startTask(){
        // An exception escaping a fixed-delay task would cancel all later runs, so everything is
        // caught here to keep the polling alive.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    mainTask();   /* Main task */
                    Log.i("RUN TASK", "GETING BURNED CODES");
                } catch (Exception e) {
                    Log.e("ScheduledTask", "Ocurrió un error");
                }
            }
        }, 0,  5, TimeUnit.SECONDS);   /* cada 5 segundos, iniciando en 0 */
    }

    private void mainTask(){
        Integer localCodes;
        Integer remoteCodesQuantity;

        try{
            //Calculos de Inventario local y remoto
            localCodes = getLocalCodesQuantity();  //codigos locales cacheados
            remoteCodesQuantity = getRemoteCodesQuantity(GlobalVar.Code); //codigos remotos por servidor


            //Actualizar los datos en la Dashborad
            updateData(localCodes, remoteCodesQuantity);

            //Calcular cantidad de paginaciones y descargar codigos
            if(localCodes<remoteCodesQuantity){

                // Worked example: remote 25000 and local 3000 leave 22000 to fetch; 22000 /
                // 10000.0 is 2.2, and ceil gives 3 pages. Dividing by a double matters, because
                // integer division would give 2 and leave the last 2000 unrequested in this run.
                Integer ResiduoDiv = remoteCodesQuantity-localCodes; //residuo  pedir
                Integer div= (int) Math.ceil(ResiduoDiv/(double) LIMIT); //pedir total de paginaciones

                for (int i = 1; i <= div; i++) {

                    // The offset is re-read from the database before each page, so each request
                    // starts where the stored rows end. A page that fails or saves nothing leaves
                    // the count unchanged, and the next iteration asks for the same offset again.
                    localCodes = getLocalCodesQuantity(); //cacheo current number/// importante para la paginacion

                    getRemoteCodes(LIMIT, localCodes, remoteCodesQuantity); //Get peticion al servidor por x paginacion

                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds the request from GlobalVar and the given limit and offset. A non-200 status, success
     * false, or any exception leaves the store unchanged. It returns nothing, so failures appear
     * only in the log.
     */
    public void getRemoteCodes(Integer limit, Integer offset, Integer remoteCodesQuantity){

        try{

            //get request
            String endpoint = GlobalVar.LOGIN_URL+GlobalVar.APP_TYPE+GlobalVar.Code+"/get_validated_codes?limit="+limit+"&offset="+offset;
            URL url = new URL(endpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "User-Agent");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                //JSON en respuesta
                JSONObject myResponse = new JSONObject(response.toString());
                JSONArray codes;
                // "codes" is read before success is checked, so a response without it throws and
                // is caught below, even when success is false.
                codes = myResponse.getJSONArray("codes");
                if(myResponse.getBoolean("success")){
                    /**Guardar respuesta*/
                    saveRemoteCodes(codes);
                    /**Actualizar cotadores de la aplicación*/
                    updateData(offset + codes.length(), remoteCodesQuantity);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public Integer getLocalCodesQuantity(){
        DbHandler dbHandler = DbHandler.getInstance(context);
        // The same APP_TYPE value is also part of every request URL, so the table chosen here
        // follows the server path in use.
        if(GlobalVar.APP_TYPE.equals("re_validator_code/")){
            return dbHandler.countAllRemoteReBurnedCodes();
        }else{
            return dbHandler.countAllRemoteBurnedCodes();
        }
    }

    public void shutdown(){  scheduler.shutdown();  }

    /**
     * Returns 0 on a non-200 status, on success false, or on any exception. A 0 total makes
     * mainTask's local < remote test false, so that run downloads nothing.
     */
    public Integer getRemoteCodesQuantity(String code){

        Integer total;
        try{
            String endpoint =GlobalVar.LOGIN_URL+GlobalVar.APP_TYPE+code+"/get_validated_codes_quantity";
            URL url = new URL(endpoint);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "User-Agent");

            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                //JSON en respuesta
                JSONObject myResponse = new JSONObject(response.toString());

                if( myResponse.getBoolean("success")){
                    total = myResponse.getInt("quantity");
                    return total;
                }else{
                    return 0;
                }

            }else{
                return 0;
            }

        }catch(Exception e){
            e.printStackTrace();
            return 0;
        }

    }

    public void saveRemoteCodes(JSONArray codes) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        if(GlobalVar.APP_TYPE.equals("re_validator_code/")){
            dbHandler.bulkAddRemoteReBurnedCode(codes);
        }else{
            dbHandler.bulkAddRemoteBurnedCode(codes);
        }
    }

    /** Metodo para actualizar el contador codigos**/
    private void updateData(final int current, final Integer togo){

        // The extra thread only posts to the main looper, so the status changes themselves always
        // run on the main thread.
        new Thread() {
            public void run() {

                try{

                    syncRemoteBurnedTask.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // When current equals togo it shows the done state. When current is
                            // below togo it shows "current de togo", for example "13000 de 25000".
                            // When current is above togo the status is left as it was.
                            if (current == togo) {
                                updateStatusBurnedCode("Entradas validadas", String.valueOf(current), "check");
                            } else if (current <  togo) {
                                String data = current + " de " + String.valueOf(togo);
                                updateStatusBurnedCode("Descargando validados", data, "sync");
                            }

                        }
                    });
                }catch(Exception e){  e.printStackTrace(); }

            }
        }.start();

    }

    private void updateStatusBurnedCode(String statusName, String value, String type)
    {
        // Only index 1 of GlobalVar.statuses is written, so that list must already hold at least
        // two entries. " descargadas" is appended to every value.
        GlobalVar.statuses.get(1).setStatusName(statusName);
        GlobalVar.statuses.get(1).setQuantityLabel(value+" descargadas");

        //Seteando iconos
        if(type.equals("check")) {
            Drawable icon = ContextCompat.getDrawable(context,R.drawable.circle_check);
            icon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(1).setImage(icon);
        }else{
            // Any type other than "check" gets the system sync icon, tinted yellow with MULTIPLY.
            Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.stat_notify_sync_noanim);
            icon.setColorFilter(Color.parseColor("yellow"), PorterDuff.Mode.MULTIPLY);
            GlobalVar.statuses.get(1).setImage(icon);
        }

    }

}
