package uz.merasoft.esale_deliver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's run command. It starts the server stand-in, opens the launcher as a
 * driver's device that the stand-in knows, runs the full sync from the toolbar and prints the main
 * screen's rows, then stops the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Rule
    public Fixtures.StandIn server = new Fixtures.StandIn();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000007");
        server.pointAppAt(app);

        MainActivity a = MainActivityTest.start();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Fixtures.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        ListView list = MainActivityTest.list(a);
        System.out.println("Main screen after the sync with " + MainActivity.getServer(a) + " (driver " + MainActivity.deliver_id + "):");
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.row_order_client_name) + " | " + text(row, R.id.row_order_client_address)
                    + " | " + text(row, R.id.row_order_client_summ));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
