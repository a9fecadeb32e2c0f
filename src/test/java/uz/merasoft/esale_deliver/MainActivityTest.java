package uz.merasoft.esale_deliver;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uz.merasoft.esale_deliver.Fixtures.contextItem;
import static uz.merasoft.esale_deliver.Fixtures.invoice;
import static uz.merasoft.esale_deliver.Fixtures.line;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHelper h = new DBHelper(app);

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ListView list(MainActivity a) {
        return a.findViewById(R.id.main_list);
    }

    static String rowName(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_order_client_name)).getText().toString();
    }

    private int status(String table, int id) {
        Cursor c = table.equals("doc_inv") ? h.getInvAll("WHERE _id=" + id) : h.getListAll("WHERE _id=" + id);
        c.moveToFirst();
        return c.getInt(c.getColumnIndex("status_id"));
    }

    private Menu drawer(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void startListsTheInvoicesAsksPermissionsAndWipesAnEarlierDay() {
        assertEquals(0, list(start()).getCount());

        invoice(h, 1, 101, "Shop Alpha", "Navoi 1", 150000);
        invoice(h, 2, 102, "Market Beta", "Chilonzor 5", 130000);
        MainActivity a = start();
        assertEquals(2, list(a).getCount());
        assertEquals("102 - Market Beta", rowName(list(a), 0));

        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(MyService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("cur_date", 20000101).commit();
        assertEquals(0, list(start()).getCount());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity refusedOnce = start();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(refusedOnce).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(refusedOnce).getNextStartedService());
    }

    @Test
    public void searchKeepsTheTypedClientsInvoices() {
        invoice(h, 1, 101, "Shop Alpha", "Navoi 1", 1);
        invoice(h, 2, 102, "Market Beta", "Chilonzor 5", 1);
        invoice(h, 3, 101, "Shop Alpha", "Navoi 1", 1);
        MainActivity a = start();
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();

        search.setQuery("Shop", false);
        assertEquals(2, list(a).getCount());
        search.setQuery("Chilonzor", false);
        assertEquals("102 - Market Beta", rowName(list(a), 0));
        search.setQuery("102", false);
        assertEquals(1, list(a).getCount());
        search.setQuery("Shop Alpha", false);
        assertEquals(2, list(a).getCount());
        search.setQuery("O'Hara", false);
        assertEquals(0, list(a).getCount());
    }

    @Test
    public void contextActionsActOnTheLongPressedInvoice() {
        invoice(h, 1, 101, "A", "", 1);
        invoice(h, 2, 102, "B", "", 1);
        invoice(h, 3, 103, "C", "", 1);
        line(h, 11, 2, 501, "Milk", 10, 9000);
        line(h, 12, 2, 502, "Juice", 5, 12000);
        line(h, 13, 3, 501, "Milk", 1, 9000);
        MainActivity a = start();
        MainActivity.last_gps_lat = 41.3;

        a.onContextItemSelected(contextItem(R.id.menu_full_deliver, 1));
        assertEquals(Arrays.asList(0, 3, 0, 3, 3, 0), Arrays.asList(status("doc_inv", 1), status("doc_inv", 2),
                status("doc_inv", 3), status("list", 11), status("list", 12), status("list", 13)));
        Cursor c = h.getInvAll("WHERE _id=2");
        c.moveToFirst();
        assertEquals(41.3, c.getDouble(c.getColumnIndex("del_gps_lat")), 1e-9);
        a.onContextItemSelected(contextItem(R.id.menu_full_return, 1));
        assertEquals(2, status("list", 12));
        a.onContextItemSelected(contextItem(R.id.menu_full_null, 1));
        assertEquals(0, status("doc_inv", 2));

        a.onContextItemSelected(contextItem(R.id.menu_akt_sverka, 2));
        WebActivity akt = Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("http://server.example/store/esale_deliver/view_akt.php?deliver_id=" + MainActivity.deliver_id + "&imei=-&client_id=103",
                shadowOf((WebView) akt.findViewById(R.id.web)).getLastLoadedUrl());

        a.onContextItemSelected(contextItem(R.id.menu_delete, 1));
        android.support.v7.app.AlertDialog question = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(a).getCount());
        assertEquals(0, h.getInvAll("WHERE _id=2").getCount());
        assertEquals(1, h.getListAll("").getCount());
    }

    @Test
    public void reportMapAndDebtsOpenForThisDriver() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deliver_id", "7").commit();
        MainActivity.deliver_id = "0";
        MainActivity a = start();
        String server = "http://server.example/store/esale_deliver/";

        drawer(a).performIdentifierAction(R.id.nav_report, 0);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(server + "view_report.php?deliver_id=7&imei=-", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

        drawer(a).performIdentifierAction(R.id.nav_map, 0);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(server + "view_map.php?deliver_id=7&imei=-", map.getDataString());
        drawer(a).performIdentifierAction(R.id.nav_qarz, 0);
        assertEquals(server + "view_qarz.php?deliver_id=7&imei=-", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsServerAddressIsWhatRequestsUse() {
        MainActivity a = start();
        drawer(a).performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        EditTextPreference server = (EditTextPreference) s.findPreference("sync_server");
        assertEquals("server.example/store", server.getText());
        server.setText("127.0.0.1:8080/shop");
        assertEquals("http://127.0.0.1:8080/shop/esale_deliver/", MainActivity.getServer(a));
    }

    @Test
    public void clearAllEmptiesTheDayAfterTheQuestion() {
        invoice(h, 1, 101, "A", "", 1);
        line(h, 11, 1, 501, "Milk", 10, 9000);
        h.addPay(101, 1000, 0, 0, "", 0, 0, 1, 0, 12000, 0);
        h.addTracker(41.3, 69.2, 80);
        MainActivity a = start();

        drawer(a).performIdentifierAction(R.id.nav_clear, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(a).getCount());
        assertEquals(0, h.getListAll("").getCount() + h.getPayAll("").getCount() + h.getTrackerAll("").getCount());
    }

    @Test
    public void imeiDialogShowsTheDeviceId() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000007");
        MainActivity a = start();
        drawer(a).performIdentifierAction(R.id.nav_imei, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("860000000000007", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void trackerKeepsEachFixWithTheBatteryLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.31);
        fix.setLongitude(69.28);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(69.28, MainActivity.last_gps_lng, 1e-9);
        Cursor c = h.getTrackerAll("");
        assertTrue(c.moveToFirst());
        assertEquals(41.31, c.getDouble(c.getColumnIndex("gps_lat")), 1e-9);
        assertEquals(57, c.getDouble(c.getColumnIndex("battery_level")), 1e-9);
    }
}
