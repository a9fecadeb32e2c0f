/*
 * Shows the local pay rows in a list and lets the user open one in PayActivity. A long press
 * offers the act report in a web view, the client's equipment, creating a return on the server, or
 * moving a ticket to a later day. One Cursor field feeds both the adapter and every click handler,
 * so the handlers read it by moving it to the touched position. The static scroll fields keep the
 * list position across rebuilds. onResume rebuilds the list, so values saved in PayActivity appear
 * on return.
 */
package uz.merasoft.esale_deliver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PayListActivity extends AppCompatActivity
            implements PostRawData.OnPostComplete, DatePickerDialog.OnDateSetListener {

    /**
     * Static, so they outlive this activity instance. They are saved on an item click and
     * reapplied by refreshList.
     */
    public static int top_index=0, top_pad=0;
    /**
     * Ticket id chosen in the context menu. onDateSet reads it because the date callback carries
     * no ticket id.
     */
    public static int final_id=0;

    DBHelper helper = null;
    ListView rv = null;
    Cursor cursor = null;
    PayListAdapter adapter = null;
    /**
     * Progress shown while a return is created on the server. onPostComplete cancels it on every
     * path.
     */
    BackgroundProgress task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_list);

        helper = new DBHelper(this);
        rv = (ListView)findViewById(R.id.pay_list);
        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter uses this same cursor, so moving it selects the touched row's data.
                cursor. moveToPosition(position);
                openPay(cursor.getInt(cursor.getColumnIndex("_id")),cursor.getInt(cursor.getColumnIndex("client_id")),cursor.getString(cursor.getColumnIndex("name")));

                // Remembers the first visible row and its offset so refreshList can restore the
                // scroll position after the list is rebuilt.
                top_index = rv.getFirstVisiblePosition(); View v = rv.getChildAt(0);
                top_pad = (v == null) ? 0 : (v.getTop() - rv.getPaddingTop());
            }
        });

        registerForContextMenu(rv);
        refreshList("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the pay list gets this menu.
        if (v.getId()==R.id.pay_list) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_list_pay, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // point the cursor at the long-pressed row
        if (menuInfo != null) cursor.moveToPosition(menuInfo.position);

        switch (item.getItemId()) {
            case R.id.menu_akt_sverka:
                Intent i = new Intent(PayListActivity.this, WebActivity.class);
                i.putExtra("url_php", "view_akt");
                i.putExtra("url_param", "&client_id="+Integer.toString(cursor.getInt(cursor.getColumnIndex("client_id"))));
                startActivity(i);
                return true;

            case R.id.menu_equip:
                Intent equipIntent = new Intent(PayListActivity.this, EquipActivity.class);
                equipIntent.putExtra("client_id", cursor.getInt(cursor.getColumnIndex("client_id")));
                startActivity(equipIntent);
                return true;

            case R.id.menu_return:
                addReturn(cursor.getInt(cursor.getColumnIndex("_id")));
                return true;

            case R.id.menu_tomorrow:
                // A ticket_id of 0 means the row has no ticket. A dialog titled with the client
                // name asks the user to choose one, and nothing is moved.
                if (cursor.getInt(cursor.getColumnIndex("ticket_id"))==0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(cursor.getString(cursor.getColumnIndex("name")))
                            .setMessage("Выберите квитанцию.")
                            .setNegativeButton("ОК", null)
                            .show();
                } else toTomorrow(cursor.getInt(cursor.getColumnIndex("ticket_id")));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void addReturn(int id) {
        // Runs only after confirmation. It reads client_id from the cursor at the moment the
        // button is pressed, not when the dialog opened.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                task = new BackgroundProgress(PayListActivity.this);
                task.execute();

                PostRawData postRawData = new PostRawData(PayListActivity.this);
                // The no_cache timestamp makes every request URL unique. The action name
                // "add_return" is what onPostComplete checks.
                postRawData.execute(
                        MainActivity.getServer(PayListActivity.this) + "add_return.php" +
                        "?imei=" + MainActivity.imei +
                        "&client_id=" + cursor.getString(cursor.getColumnIndex("client_id"))+
                        "&base_id=" + MainActivity.deliver_id +
                        "&no_cache=" + System.currentTimeMillis(),
                        "add_return", "");
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(cursor.getString(cursor.getColumnIndex("name")))
                .setMessage("Создать возврат")
                .setPositiveButton("Создать",positiveListener)
                .setNegativeButton("Нет",null)
                .show();
    }

    /**
     * Opens a date picker starting on today, with choices limited to tomorrow through seven days
     * ahead. For example, on the 10th of a month the range is the 11th to the 17th.
     */
    private void toTomorrow(int id) {
        final_id = id;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar currentDate = Calendar.getInstance();
        currentDate.add(Calendar.DATE, 7);

        Calendar currentDate2 = Calendar.getInstance();
        currentDate2.add(Calendar.DATE, 1);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMinDate(currentDate2.getTimeInMillis());
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months start at 0, hence the +1. Values are not zero-padded, so month index 2
        // and day 5 become "-3-5".
        String date1 = Integer.toString(year)+"-"+Integer.toString(month + 1)+"-"+Integer.toString(dayOfMonth);
        final int ticket_id = final_id;
        String s = "?id=" + Integer.toString(ticket_id) + "&no_cache=" + System.currentTimeMillis() + "&to_date=" + date1;

        // Short 3-second timeouts for connect, read and write.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.get(MainActivity.getServer(this)+"pay_tomorrow.php"+s)
                .addPathParameter("pageNumber", "0")
                .addQueryParameter("limit", "3")
                .addHeaders("token", "1234")
                .setTag("test")
                .setPriority(Priority.LOW)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // Only an "OK" reply removes all local pay rows for the ticket and
                        // rebuilds the list. Other replies and network errors leave the rows in
                        // place, and errors are only logged.
                        if (response.trim().equals("OK")) {
                            // ticket_id is the final_id of when the request was sent.
                            helper.delPayAll("WHERE ticket_id="+Integer.toString(ticket_id));
                            refreshList("");
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        Log.e("error",anError.getMessage());
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list when returning from PayActivity or any other screen. On first start,
        // onCreate has already built it once.
        refreshList("");
    }

    @Override
    protected void onDestroy() {
        // refreshList runs in onCreate, so the cursor is set before the activity can be destroyed.
        cursor.close();
        super.onDestroy();
    }

    @Override
    public void onPostComplete(String data, String status, String action_name) {
        Log.e("data",action_name+"-"+data);
        // Any reply other than a return is shown as an error.
        if (!action_name.equals("add_return")) {
            Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
            task.cancel(true);
            return;
        }
        // The server's status decides success, and the data is only logged. On success this
        // activity closes.
        if (status.trim().equals("OK")) {
            Toast.makeText(this, "Создан возврат.", Toast.LENGTH_SHORT).show();

            task.cancel(true);
            finish();
            return;
        } else {
            Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();

            task.cancel(true);
            return;
        }
    }

    /**
     * search is inserted as a raw SQL clause, and an empty string lists every row. The cursor
     * field is closed and replaced, so handlers read the new rows afterwards.
     */
    private void refreshList(String search) {
        // Closes the previous cursor before the field is replaced.
        if (cursor != null) cursor.close();
        cursor = helper.getPayAll(search);
        cursor.moveToFirst();
        adapter = new PayListAdapter(cursor);
        rv.setAdapter(adapter);
        // Restores the scroll position saved on the last item click.
        rv.setSelectionFromTop(top_index, top_pad);
    }

    /**
     * The client id is sent both as _id and as client_id, and the pay row id as pay_id. With
     * from_inv 0, PayActivity loads the row by pay_id and updates it on save.
     */
    private void openPay(int _id,int client_id,String name) {
        Intent i = new Intent(this, PayActivity.class);
        i.putExtra("_id", client_id);
        i.putExtra("client_id", client_id);
        i.putExtra("pay_id", _id);
        i.putExtra("name", name);
        i.putExtra("from_inv", 0);
        startActivityForResult(i, 11);
    }

    /**
     * Caches one list row's views. newView stores it in the row's tag so bindView can fill it
     * without new lookups.
     */
    static class MsgHolder {
        private TextView
                name = null,
                address = null,
                dolg = null,
                summ_1 = null,
                summ_2 = null,
                summ_3 = null,
                summ_cur = null;

        private ImageView img = null;
        public Context context = null;

        MsgHolder(View view) {
            this.name = (TextView)view.findViewById(R.id.row_pay_list_name);
            this.address = (TextView)view.findViewById(R.id.row_pay_list_address);
            this.dolg = (TextView)view.findViewById(R.id.row_pay_list_dolg);

            this.summ_1 = (TextView)view.findViewById(R.id.row_pay_list_summ_1);
            this.summ_2 = (TextView)view.findViewById(R.id.row_pay_list_summ_2);
            this.summ_3 = (TextView)view.findViewById(R.id.row_pay_list_summ_3);
            this.summ_cur = (TextView)view.findViewById(R.id.row_pay_list_summ_cur);

            this.img = (ImageView)view.findViewById(R.id.row_pay_list_img);
        }

        void populateForm(Cursor c, DBHelper helper) {
            // Shows the client id before the name.
            this.name.setText(c.getString(c.getColumnIndex("client_id"))+" - "+c.getString(c.getColumnIndex("name")));
            this.address.setText(c.getString(c.getColumnIndex("address")));
            // Debts above 10000 use currency format. Smaller debts show the raw double, so 2500
            // appears as "2500.0".
            if (c.getDouble(c.getColumnIndex("dolg"))>10000)
                 this.dolg.setText(DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("dolg"))));
            else this.dolg.setText(Double.toString(c.getDouble(c.getColumnIndex("dolg"))));
            // Row views are reused, so the amount labels are cleared first. Otherwise a row would
            // keep the amounts of the row that used the view before.
            this.summ_1.setText("");
            this.summ_2.setText("");
            this.summ_3.setText("");
            this.summ_cur.setText("");
            // The icon marks rows that have a ticket.
            if (c.getInt(c.getColumnIndex("ticket_id"))>0) this.img.setVisibility(View.VISIBLE);
            else this.img.setVisibility(View.GONE);
            // Each amount label is filled only when its value is not zero, so a row shows only the
            // payment kinds it has.
            if (c.getDouble(c.getColumnIndex("pay_1"))!=0)
                this.summ_1.setText("Нал: "+ DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("pay_1"))));
            if (c.getDouble(c.getColumnIndex("pay_2"))!=0)
                this.summ_2.setText("Пла: "+DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("pay_2"))));
            if (c.getDouble(c.getColumnIndex("pay_3"))!=0)
                this.summ_3.setText("Пер: "+DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("pay_3"))));
            // The foreign amount is shown with its rate in parentheses.
            if (c.getDouble(c.getColumnIndex("pay_cur"))!=0)
                this.summ_cur.setText("$"+DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("pay_cur")))+" ("+DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("pay_rate")))+")");
        }
    }

    /**
     * Binds the shared cursor to the list. newView inflates a row and attaches its holder, and
     * bindView refills the holder from the cursor's current row.
     */
    class PayListAdapter extends CursorAdapter {
        public PayListAdapter(Cursor c) {
            super(PayListActivity.this, c);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MsgHolder cl = (MsgHolder) view.getTag();
            cl.populateForm(cursor, helper);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_pay_list, parent, false);
            MsgHolder cl = new MsgHolder(row);
            cl.context = context;
            row.setTag(cl);
            return (row);
        }
    }

}
