/*
 * Every 60 seconds, on one background thread, compares the number of history rows stored locally
 * with the server's count for GlobalVar.Code and, when the server has more, fetches the rest page
 * by page through recursion. Only the page request carries GlobalVar.ANDROID_ID as devise_id.
 * Saving each page reloads GlobalVar.histories from the database on the main thread and then
 * notifies GlobalVar.AdapterHistoryInstance. Nothing runs until startTask is called, and shutdown
 * stops later runs.
 */
package lanraren.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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

import lanraren.model.History;

public class syncRemoteHistoryTask {

     private final ScheduledExecutorService scheduler  = Executors.newScheduledThreadPool(1);
     private Context context;
     int LIMIT=10000;

     /* constructor */
     public syncRemoteHistoryTask(Context context){
        this.context = context;
     }

     /* Permitir actualizar los datos de una vista desde otro hilo. */
     public static void runOnUiThread(Runnable runnable){
     final Handler UIHandler = new Handler(Looper.getMainLooper());
     UIHandler.post(runnable);
     }

    public void startTask(){
            // Exceptions are caught so one failed run does not cancel the fixed-delay schedule.
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainTask();   /* Main task */
                        Log.i("RUN TASK", "GETING HISTORY");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0,  60, TimeUnit.SECONDS);   /* cada 60 segundos, iniciando en 0 */
    }

    private void mainTask(){
            try{
                // The local count is the first offset. With local 4000 and remote 25000, requests
                // go to offsets 4000, 14000 and 24000, and then to 34000. The chain stops as soon
                // as a page comes back empty or with success false.
                int localHistoryQuantity = getLocalHistoryQuantity();
                int remoteHistoryQuantity = getRemoteHistoryQuantity();

                if (localHistoryQuantity < remoteHistoryQuantity) {
                    getRemoteHistories(LIMIT, localHistoryQuantity, 0, remoteHistoryQuantity);
                }

            }catch(Exception e){
                e.printStackTrace();
            }
    }

    /**
     * downloadTotal accumulates the rows fetched along the chain. Each call returns true only if
     * every deeper call succeeded.
     */
    public boolean getRemoteHistories(Integer limit, Integer offset, Integer downloadTotal, final Integer remoteTotal) {

        try {
            //get request
            String endpoint = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_counter_histories?limit=" + limit + "&offset=" + offset+"&devise_id="+GlobalVar.ANDROID_ID;
            URL url = new URL(endpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "User-Agent");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                //JSONput en respuesta
                JSONObject myResponse = new JSONObject(response.toString());
                JSONArray histories;

                // The next offset steps by the LIMIT field, not by the limit argument. mainTask
                // passes LIMIT, so the two match.
                Integer nextOffset = offset + LIMIT;


                // A response without "histories" throws here, and the catch below turns that into
                // false.
                if (myResponse.getBoolean("success") && myResponse.getJSONArray("histories").length() > 0) {
                    histories = myResponse.getJSONArray("histories");
                    Integer actualTotal = downloadTotal + histories.length(); //Sumar la cantidad de historiales a la cantidad total descargada
                    // Pages are saved from the last one back to the first. A failed page keeps the
                    // pages before it, and the next run asks again from the local count.
                    boolean nextRequest = getRemoteHistories(limit, nextOffset, actualTotal, remoteTotal); //Realizar nuevamente la solicitud con el offset actualizado recursivamente
                    saveRemoteHistories(histories); //guardar los historiales en local

                    if (nextRequest) {
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    // A response with success false, or an empty page, ends pagination and counts
                    // as success.
                    return true;
                }

            } else {
                // A non-200 status fails this link. The callers above it still save their own
                // pages, because each one saves after its recursive call returns.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Any failure, including an exception, which is dropped without logging, yields 0, and
     * mainTask then skips downloading for that run.
     */
    public Integer getRemoteHistoryQuantity() {


        Integer total;
        try{
            String endpoint = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_counter_histories_quantity";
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

                //JSONput en respuesta
                JSONObject myResponse = new JSONObject(response.toString());

                if (myResponse.getBoolean("success")) {
                    total = myResponse.getInt("quantity");
                    return  total;
                } else {
                    return 0;
                }

            } else {
                return 0;
            }

        }catch (Exception e){
            return 0;
        }

    }

    public Integer getLocalHistoryQuantity(){
     return DbHandler.getInstance(context).getCountAllHistory();
    }

    public void saveRemoteHistories(JSONArray histories) {
        DbHandler.getInstance(context).bulkAddHistories(histories);
        // The reload runs after every saved page, so a chain of three pages queues three full
        // reloads of the list on the main thread.
        refresh();
    }

    public void shutdown(){  scheduler.shutdown();  }

    public void refresh()
    {
        final Handler UIHandler = new Handler(Looper.getMainLooper());

        /**Recargar el historial en el hilo principal**/
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                DbHandler dbHandler = DbHandler.getInstance(context);
                // Clearing and refilling happen inside one main-thread Runnable, so the adapter,
                // also on the main thread, never sees a half-built list.
                GlobalVar.histories.clear();
                JSONArray historyList = dbHandler.getHistory();

                for (int i = 0; i < historyList.length(); i++) {
                    // A row with a missing or mistyped field is skipped whole, because the History
                    // object is added only after all four setters succeed.
                    try {

                        JSONObject item = historyList.getJSONObject(i);
                        History history = new History();

                        history.setId(item.getInt("id"));
                        history.setCode(item.getString("code"));
                        history.setCreatedAt(item.getLong("created_at"));
                        history.setValid(item.getInt("valid"));
                        GlobalVar.histories.add(history);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //Actualizar los elementos history
                GlobalVar.AdapterHistoryInstance.notifyDataSetChanged();
            }
        });

    }

}
