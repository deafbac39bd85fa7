/*
 * Decides whether a scanned code may enter and leaves the outcome in result as a valid flag,
 * description, display text and color. validationRoute first swaps a readable RUT for the scanned
 * text. It then either runs the local checks in the order time window, gate permission and earlier
 * burns, or asks the server when the code is not in the local database. The local steps share
 * state through localCode, burnedCode and remoteBurnedCode, which later steps and messageForShow
 * read, and through one History object that registerLog completes and stores.
 */
package lanraren.helper;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import lanraren.model.BurnedCode;
import lanraren.model.Code;
import lanraren.model.History;
import lanraren.model.ReBurnedCode;
import lanraren.model.RemoteBurnedCode;
import lanraren.model.ValidationResult;

public class CaptureData {

    public Code localCode = null;
    public RemoteBurnedCode remoteBurnedCode = null;
    public BurnedCode burnedCode = null;
    private Context context;
    /**
     * Filled step by step, with RUT, code, ticket type and sale detail first and validity last;
     * the same object is reused if validationRoute runs again on this instance.
     */
    public History history = new History();
    /**
     * The outcome of validationRoute, for the screen that scanned the code.
     */
    public ValidationResult result;
    public DbHandler db = DbHandler.getInstance(context);

    /**
     * Metodo que verifica la ruta y estructura del codigo a validar
     */
    public void validationRoute(String code) {
        code = validateIfCodeIsRut(code);
        history.setCode(code);
        // Ticket type and sale detail are set only for local codes; a server-checked code's
        // history carries just the code and any RUT.
        if (validateIfCodeExistInLocal(code)) {
            history.setTicketType(localCode.getTipoEntrada());
            history.setSaleDetailId(localCode.getSaleDetailId());
            //Validar si esta dentro de fecha
            validateIfCodeisValidOnTime(code);
        } else {
            // Mirar en la base de datos Remota
            validateFromServer(code);
        }
    }

    /**
     * Metodo que verifica si el codigo es identificado como rut
     */
    public String validateIfCodeIsRut(String code) {
        RutParser rutparser = new RutParser(code);
        if (rutparser.isValid()) {
            history.setRut(rutparser.getRut());
            code = rutparser.getRut();
        }
        return code;
    }

    /**
     * Metodo que verifica si el codigo ya existe en la DB local del celular
     */
    public boolean validateIfCodeExistInLocal(String code) {
        localCode = db.getCodeByName(code);
        return (localCode != null);
    }

    /**
     * Metodos que verifican la fecha actual contra los registros de fecha
     * en la DB local
     * si se encuentra dentro del rango permitido
     */
    public void validateIfCodeisValidOnTime(String code) {
        // An expired ticket gets its error result first and is then still written as a burn record
        // through validLocalCode.
        if (db.ticketIsValid(localCode.getTicketId())) {
            checkValidatorPermissions(code);
        } else {
            messageForShow("expired");
            validLocalCode();
        }
    }

    public void checkValidatorPermissions(String code) {
        Boolean hasPermission = db.findPermissionsByTicketType(localCode.getTicketId());
        if (!hasPermission) {
            messageForShow("denied");
        } else {
            checkIfCodeWasBurned(code);
        }
    }

    /**
     * Metodos que verifica el campo BURN de cada ticket
     */
    public void checkIfCodeWasBurned(String code) {
        burnedCode = db.getBurnedCodeByCode(code);
        remoteBurnedCode = db.getRemoteBurnedCodeByCode(code);

        // A code counts as used when either a local or a remote burn record exists, unless its
        // ticket is a free pass; a free pass already burned still succeeds and is burned again.
        if ((burnedCode != null || remoteBurnedCode != null) && !db.ticketIsFreePass(localCode.getTicketId())) {
            messageForShow("was burned");
        } else {
            validLocalCode();
            messageForShow("success");
        }
    }

    /**
     * Metodo de validación del ticket
     */
    public void validLocalCode() {

        // Three record kinds: the re-validator app type keeps a ReBurnedCode; otherwise a
        // BurnedCode takes GlobalVar.tempAsociationRut in "asociada" mode and the code's own RUT
        // in any other mode.
        if (GlobalVar.APP_TYPE.equals("re_validator_code/")) {
            ReBurnedCode burn = new ReBurnedCode(
                    localCode.getCode(), localCode.getTipoEntrada(), localCode.getTicketId(),
                    localCode.getFullName(), localCode.getTicket(), localCode.getLocation(),
                    localCode.getRow(), localCode.getNumber()
            );
            db.addReBurnedCode(burn);

        } else {

            if (GlobalVar.VALIDATION_OPTION.equals("asociada")) {

                BurnedCode burn = new BurnedCode(
                        localCode.getCode(), localCode.getTipoEntrada(), GlobalVar.tempAsociationRut, localCode.getTicketId(),
                        localCode.getFullName(), localCode.getTicket(), localCode.getLocation(),
                        localCode.getRow(), localCode.getNumber()
                );
                db.addBurnedCode(burn);

            } else {
                BurnedCode burn = new BurnedCode(
                        localCode.getCode(), localCode.getTipoEntrada(), localCode.getRut(), localCode.getTicketId(),
                        localCode.getFullName(), localCode.getTicket(), localCode.getLocation(),
                        localCode.getRow(), localCode.getNumber()
                );
                db.addBurnedCode(burn);
            }
        }

    }

    /**
     * Metodo encargado de revisar los mensajes a mostrar segun el tipo de validación
     */
    public void messageForShow(String tipo) {
        // Only "success" sets valid to 1; the label picks the color below, with "error" and any
        // unknown label falling to red.
        Integer valid = 0;
        String description, label;
        String message = "";
        switch (tipo) {
            case "expired":
                valid = 0;
                label = "error";
                description = "Entrada ya expiró";
                break;
            case "success":
                valid = 1;
                label = "success";
                description = "Validación correcta";
                break;
            case "denied":
                valid = 0;
                label = "warning";
                description = "Intento de ingreso por puerta erronea";
                break;
            // Serves "was burned" and any other string, and is the only branch that prefixes the
            // entry time from validHour.
            default:
                valid = 0;
                label = "error";
                description = "Ya fué validado";
                message = "✖ Inválida: Ya entró a las " + validHour() + "\n";
                break;
        }
        registerLog(valid, description);
        // The display text is the optional prefix followed by the formatted local code, so
        // localCode must be set before this runs.
        String text = message + ResponseFormatter.formatCaptureResponse(localCode);
        int color;
        switch (label) {
            case "success":
                color = Color.parseColor("#66BB6A");
                break;
            case "warning":
                color = Color.parseColor("#FFCA28");
                break;
            default:
                color = Color.parseColor("#EF5350");
                break;
        }
        result = new ValidationResult(valid == 1, description, text, color);

    }

    /**
     * Hora en la que efectuá la validación
     */
    public String validHour() {
        String hour = "";
        // Prefers the local burn record and falls back to the remote one; stored times are in
        // seconds, so they are multiplied by 1000 for DateFormat, which takes milliseconds.
        if (burnedCode == null) {
            hour = DateFormat.format("HH:mm", remoteBurnedCode.getCreatedAt() * 1000).toString();
        } else {
            hour = DateFormat.format("HH:mm", burnedCode.getCreatedAt() * 1000).toString();
        }
        return hour;
    }

    public void registerLog(Integer valid, String description) {
        // Stored times are in seconds shifted by GlobalVar.DiffTime; for example 1000500 ms with
        // DiffTime 30 gives 1000 + 30 = 1030.
        Long createdAt = System.currentTimeMillis() / 1000 + GlobalVar.DiffTime;
        history.setValid(valid);
        history.setDescription(description);
        history.setCounterMode(1);
        history.setCreatedAt(createdAt);
        db.addHistory(history);
    }

    /**
     * Asks the server to validate a code that is not in the local tables. It blocks, so the caller
     * runs validationRoute off the main thread.
     */
    public void validateFromServer(String code) {
        try {
            // The device id travels in the query string and the code in a JSON body such as
            // {"code":"ABC"}.
            URL url = new URL(GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/validate?device_id=" + GlobalVar.ANDROID_ID);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(new JSONObject().put("code", code).toString().getBytes("UTF-8"));
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            // readLine drops line breaks, which does not change how the JSON parses.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JSONObject reply = new JSONObject(response.toString());
            // A reply without a boolean success field throws here and ends in the connection-error
            // result below.
            boolean success = reply.getBoolean("success");
            // A known ticket comes back with its fields; on a failure its message is the time it
            // entered, as ValidateTicketListener reads it.
            if (reply.has("code")) {
                String text = ResponseFormatter.formatValidationResponse(reply);
                if (success) {
                    registerLog(1, "Validación correcta");
                    result = new ValidationResult(true, "Validación correcta", text, Color.parseColor("#66BB6A"));
                } else {
                    registerLog(0, "Ya fué validado");
                    result = new ValidationResult(false, "Ya fué validado", "✖ Inválida: Ya entró a las " + reply.getString("message") + "\n" + text, Color.parseColor("#EF5350"));
                }
            } else {
                // Without a code field, the server's message is both the history description and
                // the display text, while the description shown is "Código inválido".
                registerLog(0, reply.optString("message"));
                result = new ValidationResult(false, "Código inválido", reply.optString("message"), Color.parseColor("#EF5350"));
            }
        } catch (Exception e) {
            // Any failure lands here, including network errors, HTTP error statuses that make
            // getInputStream throw, and malformed JSON; the scanned code becomes the display text.
            e.printStackTrace();
            result = new ValidationResult(false, "Error de conexión", code, Color.parseColor("#EF5350"));
        }
    }
}
