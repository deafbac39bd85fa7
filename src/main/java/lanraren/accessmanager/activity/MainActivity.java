/*
 * On a recovered session, reloads the session globals from preferences. It then wires the title,
 * back, status and menu buttons, the floating section buttons, and four GlobalVar list adapters.
 * It adds the scan fragment and starts the background sync tasks. Which tasks run depends on the
 * mode: "Cupones" gets the coupon tasks and every other mode the ticket tasks. onDestroy shuts
 * down the same set, so GlobalVar.APP_MODE must not change in between. Switching sections toggles
 * five containers and swaps the scan and tickets fragments in a shared container. reloadLists
 * rebuilds the permission and statistics lists on each resume and each switch.
 */
package lanraren.accessmanager.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lanraren.accessmanager.R;
import lanraren.accessmanager.adapter.AdapterCouponList;
import lanraren.accessmanager.adapter.AdapterHistory;
import lanraren.accessmanager.adapter.AdapterPermission;
import lanraren.accessmanager.adapter.AdapterStatisticList;
import lanraren.accessmanager.fragment.ScanFragment;
import lanraren.accessmanager.fragment.TicketsFragment;
import lanraren.helper.DbHandler;
import lanraren.helper.DownloadBannedRutsList;
import lanraren.helper.FabAnimator;
import lanraren.helper.GlobalVar;
import lanraren.helper.ScheduledCouponTask;
import lanraren.helper.ScheduledHistoryTask;
import lanraren.helper.SyncCodeTask;
import lanraren.helper.SyncCouponTask;
import lanraren.helper.SyncTimeServerTask;
import lanraren.helper.SyncValidDatesTask;
import lanraren.helper.SyncValidationPermissionsTask;
import lanraren.helper.syncRemoteBurnedCouponTask;
import lanraren.helper.syncRemoteBurnedTask;
import lanraren.helper.syncRemoteHistoryTask;
import lanraren.model.Coupon;
import lanraren.model.StatisticsMain;
import lanraren.model.Status;

/**
 * The validator's screen after login: the scan section and the lists of its mode, and the
 * background tasks that keep the local tables in step with the server.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Six floating buttons; each one calls showSection with its own id, and toggleMenu leaves out
     * those that do not belong to the current mode.
     */
    private static final int[] MENU_BUTTONS = {R.id.btn_section_scan, R.id.btn_section_attendees, R.id.btn_section_coupons,
            R.id.btn_section_statistics, R.id.btn_section_history, R.id.btn_section_home};
    /**
     * Five containers, of which showSection makes exactly one visible; scan and attendees share
     * fragment_container, and the home button maps to permissions_list.
     */
    private static final int[] SECTIONS = {R.id.fragment_container, R.id.coupons_section, R.id.statistics_list,
            R.id.history_list, R.id.permissions_list};

    /**
     * Created once with the activity and reused on each return to the scan section;
     * ticketsFragment is created the first time the attendees section is shown.
     */
    private final ScanFragment scanFragment = new ScanFragment();
    private TicketsFragment ticketsFragment;
    /**
     * The last section button pressed; back() uses it to decide between returning to scan and
     * finishing.
     */
    private int section = R.id.btn_section_scan;
    private boolean menuOpen = false;

    private SyncValidationPermissionsTask permissionsTask;
    private SyncValidDatesTask validDatesTask;
    private syncRemoteHistoryTask remoteHistoryTask;
    private ScheduledHistoryTask historyTask;
    private syncRemoteBurnedTask remoteBurnedTask;
    private SyncCodeTask codeTask;
    private DownloadBannedRutsList bannedRutsTask;
    private SyncCouponTask couponTask;
    private syncRemoteBurnedCouponTask remoteBurnedCouponTask;
    private ScheduledCouponTask couponSendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Without the "recover" extra the globals are kept as they are. With it, each missing key
        // falls back to a default; for example app_mode becomes "Validación", a ticket mode.
        if (getIntent().getBooleanExtra("recover", false)) {
            SharedPreferences prefs = getSharedPreferences("lanraren.accessmanager", MODE_PRIVATE);
            GlobalVar.Code = prefs.getString("code", "");
            GlobalVar.APP_TYPE = prefs.getString("app_type", "validator_code/");
            GlobalVar.APP_MODE = prefs.getString("app_mode", "Validación");
            GlobalVar.Title = prefs.getString("title", "");
            GlobalVar.EventTimeZone = prefs.getString("time_zone", "America/Santiago");
            GlobalVar.canEnablePanic = prefs.getBoolean("panic_button", false);
            GlobalVar.canEnableSkip = prefs.getBoolean("skip_101_102", false);
        }
        // CaptureData takes the singleton without a context, so it is created here first.
        DbHandler.getInstance(this);
        ((TextView) findViewById(R.id.main_title)).setText(GlobalVar.Title);
        findViewById(R.id.btn_back).setOnClickListener(new BackClickListener(this));
        findViewById(R.id.btn_status).setOnClickListener(v -> startActivity(new Intent(this, StatusActivity.class)));
        findViewById(R.id.btn_menu).setOnClickListener(v -> toggleMenu());
        for (int id : MENU_BUTTONS) {
            FabAnimator.initMini(findViewById(id));
            findViewById(id).setOnClickListener(v -> showSection(v.getId()));
        }

        // Reset to six "Sincronizando" placeholders each time this activity is created;
        // StatusActivity's adapter shows whatever this list holds.
        GlobalVar.statuses.clear();
        for (int i = 0; i < 6; i++) {
            GlobalVar.statuses.add(new Status("Sincronizando", ""));
        }
        // Each adapter wraps a GlobalVar list, so reloadLists refills those lists in place and
        // only needs to notify.
        GlobalVar.AdapterHistoryInstance = new AdapterHistory(this, GlobalVar.histories);
        GlobalVar.adapterPermissionInstance = new AdapterPermission(this, GlobalVar.permissions);
        GlobalVar.AdapterStatisticsListInstance = new AdapterStatisticList(this, GlobalVar.statisticsMains);
        GlobalVar.adapterCouponInstance = new AdapterCouponList(this, GlobalVar.coupons);
        ListView historyList = (ListView) findViewById(R.id.history_list);
        historyList.setAdapter(GlobalVar.AdapterHistoryInstance);
        // The position indexes GlobalVar.histories directly, which holds because the history
        // adapter shows that list unfiltered.
        historyList.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, HistoryDetailActivity.class).putExtra("id", GlobalVar.histories.get(position).getId())));
        ((ListView) findViewById(R.id.permissions_list)).setAdapter(GlobalVar.adapterPermissionInstance);
        ((ListView) findViewById(R.id.statistics_list)).setAdapter(GlobalVar.AdapterStatisticsListInstance);
        ListView couponList = (ListView) findViewById(R.id.coupon_list);
        couponList.setAdapter(GlobalVar.adapterCouponInstance);
        // The coupon list can be filtered by the search box, so the clicked coupon is read from
        // the adapter, not from GlobalVar.coupons.
        couponList.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, CouponDetailActivity.class)
                .putExtra("id", ((Coupon) GlobalVar.adapterCouponInstance.getItem(position)).getCouponId())));
        ((SearchView) findViewById(R.id.coupon_search)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false leaves the SearchView's own handling
                // in place.
                GlobalVar.adapterCouponInstance.getFilter().filter(newText);
                return false;
            }
        });
        // commitNow attaches the fragment at once instead of on a later pass of the main thread.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, scanFragment).commitNow();
        // The lists are loaded by onResume, which always follows.
        startTasks();
    }

    private boolean isTicketMode() {
        return !GlobalVar.APP_MODE.equals("Cupones");
    }

    private void startTasks() {
        // The static flag lets the server time sync run once per process, even when this activity
        // is created again.
        if (!GlobalVar.OneTimeInitTask) {
            GlobalVar.OneTimeInitTask = true;
            new SyncTimeServerTask().startTask();
        }
        permissionsTask = new SyncValidationPermissionsTask(getApplicationContext());
        permissionsTask.startTask();
        validDatesTask = new SyncValidDatesTask(getApplicationContext());
        validDatesTask.startTask();
        remoteHistoryTask = new syncRemoteHistoryTask(getApplicationContext());
        remoteHistoryTask.startTask();
        historyTask = new ScheduledHistoryTask(getApplicationContext());
        historyTask.startTask();
        // Ticket modes sync burned codes and codes; only "Fútbol" and "Completa" also download the
        // banned RUT lists.
        if (isTicketMode()) {
            remoteBurnedTask = new syncRemoteBurnedTask(getApplicationContext());
            remoteBurnedTask.startTask();
            codeTask = new SyncCodeTask(getApplicationContext());
            codeTask.startTask();
            if (GlobalVar.APP_MODE.equals("Fútbol") || GlobalVar.APP_MODE.equals("Completa")) {
                bannedRutsTask = new DownloadBannedRutsList(getApplicationContext());
                bannedRutsTask.startTask();
            }
        } else {
            couponTask = new SyncCouponTask(getApplicationContext());
            // The task reloads the list only after a download, so coupons already held are shown now.
            couponTask.refresh();
            couponTask.startTask();
            remoteBurnedCouponTask = new syncRemoteBurnedCouponTask(getApplicationContext());
            remoteBurnedCouponTask.startTask();
            couponSendTask = new ScheduledCouponTask(getApplicationContext());
            couponSendTask.startTask();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors startTasks. bannedRutsTask is checked for null because only two ticket modes
        // create it.
        permissionsTask.shutdown();
        validDatesTask.shutdown();
        remoteHistoryTask.shutdown();
        historyTask.shutdown();
        if (isTicketMode()) {
            remoteBurnedTask.shutdown();
            codeTask.shutdown();
            if (bannedRutsTask != null) {
                bannedRutsTask.shutdown();
            }
        } else {
            couponTask.shutdown();
            remoteBurnedCouponTask.shutdown();
            couponSendTask.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadLists();
    }

    private void toggleMenu() {
        // rotateFab returns the new open state, which drives the show-or-hide choice below.
        menuOpen = FabAnimator.rotateFab(findViewById(R.id.btn_menu), !menuOpen);
        for (int id : MENU_BUTTONS) {
            // Attendees belongs only to ticket modes, coupons and statistics only to "Cupones",
            // and scan, history and home to every mode. In "Cupones", opening shows scan, coupons,
            // statistics, history and home.
            boolean forMode = id == R.id.btn_section_attendees ? isTicketMode()
                    : id == R.id.btn_section_coupons || id == R.id.btn_section_statistics ? !isTicketMode() : true;
            if (menuOpen && forMode) {
                FabAnimator.showIn(findViewById(id), 0f);
            } else if (findViewById(id).getVisibility() == View.VISIBLE) {
                FabAnimator.showOut(findViewById(id));
            }
        }
    }

    void showSection(int button) {
        // The menu is closed first so its buttons animate away before the section changes.
        if (menuOpen) {
            toggleMenu();
        }
        section = button;
        // Example: the home button shows permissions_list and hides the other four containers.
        int shown = button == R.id.btn_section_scan || button == R.id.btn_section_attendees ? R.id.fragment_container
                : button == R.id.btn_section_coupons ? R.id.coupons_section
                : button == R.id.btn_section_statistics ? R.id.statistics_list
                : button == R.id.btn_section_history ? R.id.history_list : R.id.permissions_list;
        for (int id : SECTIONS) {
            findViewById(id).setVisibility(id == shown ? View.VISIBLE : View.GONE);
        }
        // Only scan and attendees swap the fragment; other sections leave the container's fragment
        // in place, hidden.
        if (button == R.id.btn_section_attendees) {
            if (ticketsFragment == null) {
                ticketsFragment = new TicketsFragment();
            }
            swapFragment(ticketsFragment);
        } else if (button == R.id.btn_section_scan) {
            swapFragment(scanFragment);
        }
        reloadLists();
    }

    private void swapFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }

    /**
     * Back goes to the scan section, and from there to the login screen.
     */
    void back() {
        // Any section other than scan returns to scan; from scan the activity finishes.
        if (section != R.id.btn_section_scan) {
            showSection(R.id.btn_section_scan);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Rebuilds the history, permission and statistics lists from the local tables.
     */
    public void reloadLists() {
        // remoteHistoryTask is created in startTasks, which onCreate runs before the first
        // onResume, so it is set by the time this runs.
        remoteHistoryTask.refresh();
        DbHandler db = DbHandler.getInstance(this);

        GlobalVar.permissions.clear();
        Cursor c = db.getPermissions();
        // Column 1 is the ticket type passed to the count query; "Revalidación" counts re-burned
        // codes, every other mode counts burned ones. Each row becomes [column 0, column 2, count
        // as text].
        while (c.moveToNext()) {
            int count = GlobalVar.APP_MODE.equals("Revalidación") ? db.countReBurnedCodesByTicketType(c.getInt(1))
                    : db.countBurnedCodesByTicketType(c.getInt(1));
            GlobalVar.permissions.add(new JSONArray().put(c.getString(0)).put(c.getInt(2)).put(String.valueOf(count)));
        }
        c.close();
        GlobalVar.adapterPermissionInstance.notifyDataSetChanged();

        GlobalVar.statisticsMains.clear();
        // Each day object carries "created_at" in epoch seconds and a "total", both read with 0 as
        // the default.
        JSONArray days = db.groupDaysAndAmounts();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        // Days are grouped by their UTC date, so they are named by it too.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            StatisticsMain statistics = new StatisticsMain(day.optLong("created_at"), day.optLong("total"));
            statistics.setDateTitle(format.format(new Date(day.optLong("created_at") * 1000L)));
            GlobalVar.statisticsMains.add(statistics);
        }
        GlobalVar.AdapterStatisticsListInstance.notifyDataSetChanged();
        // The coupon list is not rebuilt here; the adapter is only notified to redraw its current
        // contents.
        GlobalVar.adapterCouponInstance.notifyDataSetChanged();
    }
}
