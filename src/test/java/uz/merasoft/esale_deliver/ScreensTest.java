package uz.merasoft.esale_deliver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uz.merasoft.esale_deliver.Fixtures.invoice;
import static uz.merasoft.esale_deliver.Fixtures.line;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The screens behind the invoice list; run in Russian, the drivers' locale (its digit grouping). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHelper h = new DBHelper(app);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent intent(Class<?> type) {
        return new Intent(app, type);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private Cursor row(Cursor c) {
        assertTrue(c.moveToFirst());
        return c;
    }

    private OrdActivity openInvoice() {
        invoice(h, 1, 101, "Shop Alpha", "Navoi 1", 150000);
        invoice(h, 2, 102, "Market Beta", "Chilonzor 5", 27000);
        line(h, 11, 1, 501, "Milk", 10, 9000);
        line(h, 12, 1, 502, "Juice", 5, 12000);
        line(h, 13, 2, 501, "Milk", 3, 9000);
        MainActivity a = MainActivityTest.start();
        shadowOf((ListView) a.findViewById(R.id.main_list)).performItemClick(1);
        return open(OrdActivity.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void invoiceScreenListsItsLinesAndOpensTheirScreens() {
        OrdActivity o = openInvoice();
        assertEquals("Shop Alpha", o.getTitle().toString());
        ListView lines = o.findViewById(R.id.ord_list);
        assertEquals(2, lines.getCount());

        shadowOf(lines).performItemClick(1);
        Intent qty = shadowOf(o).getNextStartedActivity();
        assertEquals(QtyActivity.class.getName(), qty.getComponent().getClassName());
        assertEquals(12, qty.getIntExtra("_id", 0));
        assertEquals("Juice", qty.getStringExtra("prod_name"));
        assertEquals(502, qty.getIntExtra("prod_id", 0));

        shadowOf(o).clickMenuItem(R.id.action_pay);
        Intent pay = shadowOf(o).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList(1, 101, 1), java.util.Arrays.asList(pay.getIntExtra("_id", 0), pay.getIntExtra("client_id", 0), pay.getIntExtra("from_inv", 0)));
        shadowOf(o).clickMenuItem(R.id.action_client);
        Intent client = shadowOf(o).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), client.getComponent().getClassName());
        assertEquals(1, client.getIntExtra("_id", 0));
        shadowOf(o).clickMenuItem(R.id.action_add_prod);
        assertEquals(ProdActivity.class.getName(), shadowOf(o).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void productPickedByGroupBecomesANewLineOfTheInvoice() {
        h.addProd(21, "Juice Apple", "Drinks", 12000);
        h.addProd(11, "Milk", "Dairy", 9000);
        h.addProd(12, "Kefir", "Dairy", 6500);
        OrdActivity o = openInvoice();
        shadowOf(o).clickMenuItem(R.id.action_add_prod);
        ShadowActivity.IntentForResult pick = shadowOf(o).getNextStartedActivityForResult();
        ProdActivity p = open(ProdActivity.class, pick.intent);

        ListView groups = p.findViewById(R.id.prod_list_grp);
        assertEquals(2, groups.getCount());
        Cursor[] shown = {p.cursor, p.cursor_grp};
        shadowOf(groups).performItemClick(1);
        assertTrue(shown[0].isClosed() && shown[1].isClosed());
        ListView products = p.findViewById(R.id.prod_list);
        assertEquals(View.VISIBLE, products.getVisibility());
        assertEquals(1, products.getCount());
        shadowOf(products).performItemClick(0);
        assertEquals("Цена: 12000,00", text(p, R.id.prod_price));

        ((LinearLayout) p.findViewById(R.id.linear1)).getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(o).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        Cursor c = row(h.getListAll("WHERE inv_id=1 AND prod_id=21"));
        assertEquals(13 + 1, c.getInt(c.getColumnIndex("_id")));
        assertEquals(1, c.getDouble(c.getColumnIndex("qty")), 0);
        assertEquals(12000, c.getDouble(c.getColumnIndex("summ")), 0);
    }

    private int saveReturn(String typed) {
        Intent i = intent(QtyActivity.class).putExtra("_id", 11).putExtra("prod_name", "Milk").putExtra("prod_id", 501);
        QtyActivity q = open(QtyActivity.class, i);
        type(q, R.id.edit_ret_qty, typed);
        shadowOf(q).clickMenuItem(R.id.action_save);
        assertTrue(q.isFinishing());
        Cursor c = row(h.getListAll("WHERE _id=11"));
        assertEquals(Double.parseDouble(typed) * 9000, c.getDouble(c.getColumnIndex("ret_summ")), 0);
        return c.getInt(c.getColumnIndex("status_id"));
    }

    @Test
    public void returnQuantitySetsTheLineStatus() {
        line(h, 11, 1, 501, "Milk", 10, 9000);
        assertEquals(1, saveReturn("4"));
        assertEquals(2, saveReturn("10"));
        assertEquals(3, saveReturn("0"));
    }

    @Test
    public void invoicePaymentNeedsARateAndIsSavedToTheInvoiceAndDocPay() {
        invoice(h, 1, 101, "Shop Alpha", "Navoi 1", 150000);
        PayActivity p = open(PayActivity.class, intent(PayActivity.class)
                .putExtra("_id", 1).putExtra("client_id", 101).putExtra("name", "Shop Alpha").putExtra("from_inv", 1));
        ViewGroup buttons = (ViewGroup) ((ViewGroup) p.findViewById(R.id.tx_itog).getParent()).getChildAt(7);
        buttons.getChildAt(0).performClick();
        assertEquals("150\u00a0000", text(p, R.id.ed_nal));

        type(p, R.id.ed_nal, "100000");
        type(p, R.id.ed_cur, "10");
        type(p, R.id.ed_ret, "20000");
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(p.isFinishing());
        assertEquals(0, h.getPayAll("").getCount());

        type(p, R.id.ed_rate, "12000");
        p.findViewById(R.id.ed_rate).getOnFocusChangeListener().onFocusChange(p.findViewById(R.id.ed_rate), false);
        assertEquals("Итого: 200\u00a0000 / $16,67", text(p, R.id.tx_itog));
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertTrue(p.isFinishing());
        Cursor inv = row(h.getInvAll("WHERE _id=1"));
        assertEquals(120000, inv.getDouble(inv.getColumnIndex("pay_cur")) * inv.getDouble(inv.getColumnIndex("pay_rate")), 0);
        Cursor pay = row(h.getPayAll("WHERE inv_id=1"));
        assertEquals(100000, pay.getDouble(pay.getColumnIndex("pay_1")), 0);
        assertEquals(20000, pay.getDouble(pay.getColumnIndex("pay_ret")), 0);
    }

    private PayActivity payFromTheClientList() {
        ClientListActivity clients = open(ClientListActivity.class, intent(ClientListActivity.class));
        shadowOf((ListView) clients.findViewById(R.id.client_list)).performItemClick(0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return open(PayActivity.class, shadowOf(clients).getNextStartedActivity());
    }

    @Test
    public void clientPaymentIsAddedThenThatRowUpdatedFromThePaymentList() {
        h.addClient(103, "Kiosk Gamma", "Yunusobod 12", 80000);
        h.addClient(104, "Stall Delta", "Chorsu 3", -5000);
        PayActivity p = payFromTheClientList();
        type(p, R.id.ed_nal, "30000");
        type(p, R.id.ed_rate, "12000");
        shadowOf(p).clickMenuItem(R.id.action_save);
        p = payFromTheClientList();
        assertEquals("30\u00a0000", text(p, R.id.ed_nal));
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals(1, h.getPayAll("").getCount());
        Cursor c = row(h.getPayAll("WHERE client_id=103"));
        assertEquals(30000, c.getDouble(c.getColumnIndex("pay_1")), 0);

        PayListActivity list = open(PayListActivity.class, intent(PayListActivity.class));
        shadowOf((ListView) list.findViewById(R.id.pay_list)).performItemClick(0);
        p = open(PayActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("30\u00a0000", text(p, R.id.ed_nal));
        type(p, R.id.ed_nal, "50000");
        shadowOf(p).clickMenuItem(R.id.action_save);
        c = h.getPayAll("");
        assertEquals(1, c.getCount());
        assertEquals(50000, row(c).getDouble(c.getColumnIndex("pay_1")), 0);

        ListView clients = open(ClientListActivity.class, intent(ClientListActivity.class)).findViewById(R.id.client_list);
        int plain = ((TextView) clients.getAdapter().getView(0, null, clients).findViewById(R.id.row_client_list_dolg)).getCurrentTextColor();
        View recycled = clients.getAdapter().getView(0, clients.getAdapter().getView(1, null, clients), clients);
        assertEquals(plain, ((TextView) recycled.findViewById(R.id.row_client_list_dolg)).getCurrentTextColor());
    }

    @Test
    public void clientCardShowsThePhonesAndKeepsTheNotes() {
        invoice(h, 1, 101, "Shop Alpha", "Navoi 1", 1);
        ClientActivity c = open(ClientActivity.class, intent(ClientActivity.class).putExtra("_id", 1).putExtra("name", "Shop Alpha"));
        assertEquals("901234567", text(c, R.id.edit_phone1));
        type(c, R.id.edit_notes, "call before");
        shadowOf(c).clickMenuItem(R.id.action_save);
        Cursor inv = row(h.getInvAll("WHERE _id=1"));
        assertEquals("call before", inv.getString(inv.getColumnIndex("notes")));
    }

    @Test
    public void warehouseListsTheLinesAndATapEditsThatLinesReturn() {
        line(h, 11, 1, 501, "Milk", 10, 9000);
        line(h, 12, 2, 502, "Juice", 5, 12000);
        MainActivity a = MainActivityTest.start();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_warehouse, 0);
        ActivityController<SkladActivity> screen = Robolectric.buildActivity(SkladActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        SkladActivity s = screen.get();
        Cursor shown = s.cursor;
        ListView list = s.findViewById(R.id.list_list);
        assertEquals(2, list.getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Juice", ((TextView) second.findViewById(R.id.row_order_prod_name)).getText().toString());
        assertEquals("5", ((TextView) second.findViewById(R.id.row_order_prod_qty)).getText().toString());

        shadowOf(list).performItemClick(1);
        QtyActivity q = open(QtyActivity.class, shadowOf(s).getNextStartedActivity());
        assertEquals("5", text(q, R.id.edit_qty));
        type(q, R.id.edit_ret_qty, "2");
        shadowOf(q).clickMenuItem(R.id.action_save);
        Cursor c = row(h.getListAll("WHERE _id=12"));
        assertEquals(2, c.getDouble(c.getColumnIndex("ret_qty")), 0);
        assertEquals(1, c.getInt(c.getColumnIndex("status_id")));
        screen.pause().resume();
        assertTrue(shown.isClosed());
        shown = s.cursor;
        screen.pause().stop().destroy();
        assertTrue(shown.isClosed());
    }
}
