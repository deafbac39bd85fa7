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
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import lanraren.accessmanager.R;

/**
 * Polls the server's count of confirmed coupons and pulls the missing ones into the local
 * database, reporting progress in status slot 1 of the dashboard.
 */
public class syncRemoteBurnedCouponTask {

        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        private int LIMIT = 10000;
        private Context context;

        /* constructor */
        public syncRemoteBurnedCouponTask(Context context) {
            this.context = context;
        }

        /* Permitir actualizar los datos de una vista desde otro hilo. */
        public static void runOnUiThread(Runnable runnable){
            final Handler UIHandler = new Handler(Looper.getMainLooper());
            UIHandler.post(runnable);
        }

        public void startTask() {
            // Fixed delay counts from the end of each run, so a slow download never overlaps the
            // next one on the single scheduler thread.
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainTask();   /* Main task */
                        Log.i("RUN TASK", "GETING BURNED COUPONS");
                    } catch (Exception e) {
                        // Errors are swallowed here because an exception escaping run() would
                        // cancel every future run of this schedule.
                        Log.e("ScheduledTask", "Ocurrió un error");
                    }
                }
            }, 0, 7, TimeUnit.SECONDS);   /* cada 7 segundos, iniciando en 0 */
        }

        private void mainTask() {
            Integer localCouponsQuantity;
            Integer remoteCouponsQuantity;
            String Code = GlobalVar.Code;

            try {

                //Calculos de Inventario local y remoto
                localCouponsQuantity = getLocalCouponsQuantity();  //codigos locales cacheados
                // A server failure reads as 0, which skips the download and shows the local count
                // as validated.
                remoteCouponsQuantity = getRemoteCouponsQuantity(Code); //codigos remotos por servidor

                //Actualizar los datos en la Dashborad
                updateTotalTicketsStatistics(0, localCouponsQuantity, remoteCouponsQuantity);

                //Descargar y guardar codigos quemados en local si son menores que los remotos
                if (localCouponsQuantity < remoteCouponsQuantity) {
                    // The local count is the offset, which assumes local rows are exactly the
                    // first rows of the server's ordering.
                    getRemoteCoupons(LIMIT, localCouponsQuantity, 0, remoteCouponsQuantity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloads pages starting at offset and returns true only if this page and all later ones
         * succeeded. Each page adds one stack frame, so 50,000 missing rows at 10,000 per page
         * nest five calls deep.
         */
        public boolean getRemoteCoupons(Integer limit, Integer offset, Integer downloadTotal, Integer remoteTotal) {

            try {
                //get request
                String endpoint = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_confirmed_coupons?limit=" + limit + "&offset=" + offset;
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
                    JSONArray coupons;
                    coupons = myResponse.getJSONArray("coupons");
                    // The next offset steps by the LIMIT field, not by the limit argument, so a
                    // caller passing another limit would skip or repeat pages.
                    Integer nextOffset = offset + LIMIT;
                    if (myResponse.getBoolean("success") && coupons.length() > 0) {
                        Integer actualTotal = downloadTotal + coupons.length(); //Sumar la cantidad de cuponeciones a la cantidad total descargada
                        Integer localCouponsQuantity = getLocalCouponsQuantity(); //cuponecioned cacheadas
                        updateTotalTicketsStatistics(actualTotal, localCouponsQuantity, remoteTotal); //actualizar los datos en la Dashborad
                        // Recursion runs before the save, so pages are stored deepest first. A
                        // failed page keeps the pages fetched before it in this chain, and the
                        // next run asks again from the local count.
                        boolean nextRequest = getRemoteCoupons(limit, nextOffset, actualTotal, remoteTotal); //Realizar nuevamente la solicitud con el offset actualizado recursivamente
                        saveRemoteCoupons(coupons); //guardar lo quemado en local

                        if (nextRequest) {
                            return true;
                        } else {
                            return false;
                        }

                    } else {
                        // A response with success false, or an empty page, ends the chain as a
                        // success; the server signals "no more pages" this way, so everything
                        // fetched above it gets saved.
                        return true;
                    }

                } else {
                    // Any non-200 status ends the chain as a failure; the pages above it are
                    // saved, and the next scheduled run retries from the local count.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

    public Integer getLocalCouponsQuantity() {
        DbHandler dbHandler = DbHandler.getInstance(context);
        return dbHandler.countAllRemoteBurnedCoupons();
    }

        public void shutdown() {
            scheduler.shutdown();
        }

        /**
         * Returns 0 on any failure, a non-200 status, or success false, so callers cannot tell
         * "none" from "unreachable".
         */
        public Integer getRemoteCouponsQuantity(String code) {

            Integer total;
            try {

                String endpoint = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + code + "/get_confirmed_coupons_quantity";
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


                        return total;
                    } else {
                        return 0;
                    }

                } else {
                    return 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

        }

        public void saveRemoteCoupons(JSONArray coupons) {
            DbHandler dbHandler = DbHandler.getInstance(context);
            dbHandler.bulkAddRemoteBurnedCoupons(coupons);
        }

        /**
         * Metodo para actualizar el contador de cupones
         **/
        private void updateTotalTicketsStatistics(final int downloadTotal, final int localCouponsQuantity, final Integer remoteCouponsQuantity) {

            // A thread is started only to post to the main looper; the posting could be done
            // directly.
            new Thread() {
                public void run() {

                    try {

                        syncRemoteBurnedCouponTask.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                //Mostrar escenario
                                if (remoteCouponsQuantity == 0) {
                                    updateStatusBurnedCode("Cupones validados", String.valueOf(localCouponsQuantity), "check");
                                }
                                // The local count is re-read after the earlier pages were counted
                                // but before any save, so while downloading this sum is usually
                                // the real progress. For example, local 20,000, downloaded 10,000
                                // and remote 60,000 shows 50.00%.
                                Integer couponsQuantity = localCouponsQuantity + downloadTotal;
                                if (couponsQuantity > remoteCouponsQuantity) {
                                    //Mas cantidad de descarga que total remoto: no se actualiza el estado
                                } else if (couponsQuantity < remoteCouponsQuantity) {
                                    //Actualizar la barra de progreso
                                    Double progress = (((double) couponsQuantity) / remoteCouponsQuantity) * 100;
                                    // "0.00" keeps the leading zero under 1; 0.5 formats as
                                    // "0.50".
                                    DecimalFormat format = new DecimalFormat("0.00");
                                    String value = format.format(progress);
                                    updateStatusBurnedCode("Descargando validados", value + "%", "sync");
                                } else {
                                    updateStatusBurnedCode("Cupones validados", String.valueOf(couponsQuantity), "check");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }.start();
        }

        /**
         * Must run on the main thread because it builds drawables and changes shared dashboard
         * state. It writes slot 1 of GlobalVar.statuses, the same slot that syncRemoteBurnedTask
         * writes.
         */
        private void updateStatusBurnedCode(String statusName, String value, String type) {

            GlobalVar.statuses.get(1).setStatusName(statusName);
            GlobalVar.statuses.get(1).setQuantityLabel(value + " descargadas");

            if (type.equals("check")) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.circle_check);
                icon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                GlobalVar.statuses.get(1).setImage(icon);
            } else {
                Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.stat_notify_sync_noanim);
                icon.setColorFilter(Color.parseColor("yellow"), PorterDuff.Mode.MULTIPLY);
                GlobalVar.statuses.get(1).setImage(icon);
            }
        }

}
