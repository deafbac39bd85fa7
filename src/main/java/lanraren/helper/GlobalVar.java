/*
 * Holds process-wide mutable state as public static fields shared by the whole app. This state
 * covers the list adapters and root views for the screens, in-memory lists of tickets, histories,
 * permissions, statistics, coupons and statuses, session data such as the validation code and
 * current user, and switches for panic and skip modes. Nothing here is synchronized, and some
 * fields are read or written from background threads, as the scheduled coupon and history tasks
 * do.
 */
package lanraren.helper;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lanraren.accessmanager.adapter.AdapterCouponList;
import lanraren.accessmanager.adapter.AdapterHistory;
import lanraren.accessmanager.adapter.AdapterPermission;
import lanraren.accessmanager.adapter.AdapterStatisticList;
import lanraren.accessmanager.adapter.AdapterStatus;
import lanraren.model.Coupon;
import lanraren.model.History;
import lanraren.model.StatisticsMain;
import lanraren.model.Status;
import lanraren.model.Ticket;

public class GlobalVar {

    public static ArrayList<Ticket> models = new ArrayList<>();
    public static AdapterHistory AdapterHistoryInstance;
    public static AdapterPermission adapterPermissionInstance;
    public static AdapterStatisticList AdapterStatisticsListInstance;
    public static AdapterStatus adapterStatusInstance;
    public static AdapterCouponList adapterCouponInstance;
    public static SearchView agenda_search;
    public static ListView list_validados;
    public static View rootView = null;
    public static View rootHistoryView = null;
    public static View rootStatusView = null;
    public static View rootCouponView = null;

    /**
     * Appended after LOGIN_URL and APP_TYPE to build the scheduled tasks' request URLs, so it must
     * be set before those tasks start.
     */
    public static String Code ;
    public static JSONObject MasterUser;
    public static JSONObject MasterTicket;
    public static JSONArray ArrayAsistentes;
    public static String Title;
    public static String CurrentActivity;
    public static String APP_MODE;
    public static String APP_TYPE;
    public static String ANDROID_ID;
    /**
     * Base of every sync request. ScheduledCouponTask and ScheduledHistoryTask append APP_TYPE,
     * Code and an endpoint path directly, with no separator inserted between the pieces.
     */
    public static String LOGIN_URL = "https://eventgate.example/api/v4/validation/";
    public static String API_DOMAIN = "eventgate.example";
    public static String VALIDATION_OPTION = "";
    public static String VALIDATOR_NAME = "";
    public static boolean midleAsociationCheck = false;
    public static String tempAsociationRut;
    public static ArrayList<History> histories = new ArrayList<>();
    public static Long LAST_UPDATED;
    public static String EventTimeZone = "America/Santiago";
    public static ArrayList<JSONArray> permissions = new ArrayList<>();
    public static ArrayList<StatisticsMain> statisticsMains = new ArrayList<>();
    public static ArrayList<Coupon> coupons = new ArrayList<>();
    /**
     * ScheduledCouponTask overwrites the entry at index 2 from its background thread, so this list
     * needs at least three entries before that task runs.
     */
    public static ArrayList<Status> statuses = new ArrayList<>();
    public static Toast Invalido;
    public static Toast Valido;

    public static Boolean OneTimeInitTask = false;
    public static Long DiffTime = 0L;
    public static Boolean canEnablePanic = false;
    public static Boolean canEnableSkip = false;
    public static Boolean isPanicEnabled = false;
    public static Boolean isSkipEnabled = false;
    /**
     * Text that PanicHelper.trimPrefix strips from scanned input.
     */
    public static String panicPrefix = "[force]";
    public static String deviceName = "";
    public static String[] availableIdCards = new String[]{"RUT", "DNI"};
    public static String idCardType = "";
    public static Boolean isValidating = false;
}
