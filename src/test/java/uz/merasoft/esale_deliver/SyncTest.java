/*
 * Exercises the app's server jobs under Robolectric against the server process held by the
 * Fixtures.StandIn rule, which each test points the app at before building an activity. Most tests
 * start a screen and trigger a load through its action_settings item or its list. They then wait
 * with idleUntil for the asynchronous answer and check rows through a DBHelper on the same
 * database. Several tests then replay a payload through onPostComplete and expect an "ERROR" toast
 * with row counts left unchanged.
 */
package uz.merasoft.esale_deliver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uz.merasoft.esale_deliver.Fixtures.contextItem;
import static uz.merasoft.esale_deliver.Fixtures.idleUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server, against the stand-in of stubs/ and its seed. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public Fixtures.StandIn server = new Fixtures.StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the test's own application, so it reads the database the activities under test
     * write.
     */
    private final DBHelper h = new DBHelper(app);

    /**
     * The device ID decides the login outcome: with 860000000000007 the first test ends with
     * deliver_id "7", and with 100000000000000 the sync ends in an ERROR toast.
     */
    private MainActivity startAs(String deviceId) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
        server.pointAppAt(app);
        return MainActivityTest.start();
    }

    /**
     * Asserting the dialog is showing first makes sure the wait watches the dialog this click
     * opened, not an earlier one that was already dismissed.
     */
    private static void sync(MainActivity a) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> !progress.isShowing());
    }

    /**
     * Confirms the date picker with the date it opened on.
     */
    private static void pickTomorrow() {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private double value(Cursor c, String column) {
        // Fails the test on an empty cursor instead of letting getDouble throw.
        assertTrue(c.moveToFirst());
        return c.getDouble(c.getColumnIndex(column));
    }

    @Test
    public void fullSyncSendsTheDaysWorkAndFillsTheDatabase() throws Exception {
        MainActivity a = startAs("860000000000007");
        sync(a);
        assertEquals("7", MainActivity.deliver_id);
        // After the first sync the main list has two invoices, and the database has three list
        // rows, two product groups and an 80000 debt on ticket 7001.
        assertEquals(2, MainActivityTest.list(a).getCount());
        assertEquals(3, h.getListAll("").getCount());
        assertEquals(2, h.getProdGrpAll().getCount());
        assertEquals(80000, value(h.getPayAll("WHERE ticket_id=7001"), "dolg"), 0);

        // A full return on position 1 plus a 30000 payment written into ticket 7001's row give the
        // next sync two things to send.
        a.onContextItemSelected(contextItem(R.id.menu_full_return, 1));
        Cursor ticket = h.getPayAll("WHERE ticket_id=7001");
        ticket.moveToFirst();
        h.updatePay(ticket.getInt(0), 30000, 0, 0, "", 0, 0, 0, 12000, 0);
        sync(a);
        // After the second sync the invoice of client 101 and list row 9001 both have status 2.
        // The debt falls by the 30000 paid, from 80000 to 50000.
        assertEquals(2, value(h.getInvAll("WHERE client_id=101"), "status_id"), 0);
        assertEquals(2, value(h.getListAll("WHERE _id=9001"), "status_id"), 0);
        assertEquals(30000, value(h.getPayAll("WHERE ticket_id=7001"), "pay_1"), 0);
        assertEquals(50000, value(h.getPayAll("WHERE ticket_id=7001"), "dolg"), 0);
        // A third sync with nothing new leaves the debt at 50000, so the payment is not subtracted
        // twice.
        sync(a);
        assertEquals(50000, value(h.getPayAll("WHERE ticket_id=7001"), "dolg"), 0);

        // Replays an invoice as a get_inv answer; the activity reports ERROR and the invoice count
        // stays 2.
        a.onPostComplete("[{\"id\":5001}]", "OK", "get_inv");
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(2, h.getInvAll("").getCount());
    }

    @Test
    public void refusedLoginShowsErrorAndEndsTheProgress() throws Exception {
        MainActivity a = startAs("100000000000000");
        sync(a);
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());

        // With the permission withdrawn, the next sync must open exactly one dialog, and it must
        // be the IMEI alert rather than a progress dialog.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Нет доступ к IMEI", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void invoiceMovedToAnotherDateLeavesTheList() throws Exception {
        MainActivity a = startAs("860000000000007");
        sync(a);
        // Moving position 0 to another date drops it from the list, leaving only the Shop Alpha
        // row.
        a.onContextItemSelected(contextItem(R.id.menu_tomorrow, 0));
        pickTomorrow();
        idleUntil(() -> MainActivityTest.list(a).getCount() == 1);
        assertEquals("101 - Shop Alpha", MainActivityTest.rowName(MainActivityTest.list(a), 0));
        // A later sync must not bring the moved invoice back.
        sync(a);
        assertEquals(1, MainActivityTest.list(a).getCount());
    }

    @Test
    public void clientsComeFromTheServerAndALongPressCreatesAReturn() throws Exception {
        // No MainActivity runs here, so the server address is set before the client list starts.
        server.pointAppAt(app);
        ClientListActivity c = Robolectric.buildActivity(ClientListActivity.class).setup().get();
        ListView list = c.findViewById(R.id.client_list);
        shadowOf(c).clickMenuItem(R.id.action_settings);
        idleUntil(() -> list.getCount() == 4);
        c.onPostComplete("[{\"id\":105}]", "OK", "get_client");
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(4, h.getClientAll("").getCount());

        // Confirming the long-press dialog on position 2 creates a return and finishes the
        // activity.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(c::isFinishing);
        assertEquals("Создан возврат.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentListMovesATicketOnlyAndCreatesAReturn() throws Exception {
        server.pointAppAt(app);
        // Seeds client 103 with a ticket row for 7001 and a plain payment row. Position 1 is
        // refused with a prompt to pick a receipt, while position 0 can be moved.
        h.addClient(103, "Kiosk Gamma", "Yunusobod 12", 80000);
        h.addPayTicket(103, 0, 0, 0, "", 0, 0, 7001, 0, 0, 80000, 0);
        h.addPay(103, 1000, 0, 0, "", 0, 0, 0, 0, 12000, 0);
        PayListActivity p = Robolectric.buildActivity(PayListActivity.class).setup().get();
        ListView list = p.findViewById(R.id.pay_list);

        p.onContextItemSelected(contextItem(R.id.menu_tomorrow, 1));
        assertEquals("Выберите квитанцию.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        p.onContextItemSelected(contextItem(R.id.menu_tomorrow, 0));
        pickTomorrow();
        // After the move one row remains and no row for ticket 7001 is left.
        idleUntil(() -> list.getCount() == 1);
        assertEquals(0, h.getPayAll("WHERE ticket_id=7001").getCount());

        p.onContextItemSelected(contextItem(R.id.menu_return, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(p::isFinishing);
        assertEquals("Создан возврат.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void equipmentLoadsAndATypedQuantityIsSentAndReloaded() throws Exception {
        server.pointAppAt(app);
        // The client_id extra selects the client, and the load starts on its own, without a menu
        // click.
        EquipActivity e = Robolectric.buildActivity(EquipActivity.class,
                new Intent(app, EquipActivity.class).putExtra("client_id", 101)).setup().get();
        ListView list = e.findViewById(R.id.my_list);
        idleUntil(() -> list.getCount() == 2);

        askQuantity(list, "5");
        // The wait ends when the reloaded row 1 shows the typed 5, and the dialog must already be
        // closed by then.
        idleUntil(() -> ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row_equip_qty)).getText().toString().equals("5"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A replayed equipment answer is refused, and the count stays 2.
        e.onPostComplete("[{\"equip_id\":1}]", "OK", "get_equip");
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(2, h.getEquipAll().getCount());

        // With the server gone the quantity cannot be sent; the test requires only that the dialog
        // still closes on the failure.
        server.process.destroy();
        server.process.waitFor();
        askQuantity(list, "3");
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void askQuantity(ListView list, String typed) {
        shadowOf(list).performItemClick(1);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText is the first child of the support AlertDialog's custom panel.
        EditText quantity = (EditText) ((ViewGroup) ask.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // Masking with TYPE_MASK_CLASS drops flags such as signed or decimal, so only the numeric
        // class is checked.
        assertEquals(InputType.TYPE_CLASS_NUMBER, quantity.getInputType() & InputType.TYPE_MASK_CLASS);
        quantity.setText(typed);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void productsComeFromTheServer() throws Exception {
        server.pointAppAt(app);
        ProdActivity p = Robolectric.buildActivity(ProdActivity.class).setup().get();
        shadowOf(p).clickMenuItem(R.id.action_settings);
        ListView groups = p.findViewById(R.id.prod_list_grp);
        idleUntil(() -> groups.getCount() == 2);

        // A replayed product answer is refused, and the group count stays 2.
        p.onPostComplete("[{\"id\":11,\"name\":\"Milk 1L\"}]", "OK", "get_prod");
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(2, h.getProdGrpAll().getCount());
    }
}
