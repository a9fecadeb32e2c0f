/*
 * Loads all list rows through getListAll("") into a ListView and reloads them in onResume, so
 * values saved in QtyActivity show up on return. refreshList captures the scroll position,
 * replaces the cursor and adapter, re-sets the click listener and then restores the position. The
 * cursor field is shared by the adapter and the click listener.
 */
package uz.merasoft.esale_deliver;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows the goods of the day's invoices, a row per invoice line with its quantity and return
 * quantity. Tapping a row opens QtyActivity on that line.
 */
public class SkladActivity extends AppCompatActivity {


    ListView rv = null;
    DBHelper helper = null;
    Cursor cursor = null;
    ListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sklad);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        helper = new DBHelper(this);
        rv = (ListView) findViewById(R.id.list_list);
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    private void refreshList() {
        // keep the scroll position across the reload
        int top_index = rv.getFirstVisiblePosition();
        View v = rv.getChildAt(0);
        // Offset of the first visible row from the top padding, e.g. -20 when that row is scrolled
        // 20px up, so the restore lands on the same pixel.
        int top_pad = (v == null) ? 0 : (v.getTop() - rv.getPaddingTop());

        // The old cursor is closed before it is replaced; the new adapter set below is the only
        // one reading from then on.
        if (cursor != null) cursor.close();
        cursor = helper.getListAll("");
        cursor.moveToFirst();
        adapter = new ListAdapter(cursor);
        rv.setAdapter(adapter);
        // The listener reads the cursor field at tap time, so it always uses the cursor from the
        // latest reload.
        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps this same cursor, so a list position is a cursor row.
                cursor.moveToPosition(position);
                Intent i = new Intent(SkladActivity.this, QtyActivity.class);
                // Passes the extras QtyActivity reads: the line's _id, prod_name and prod_id.
                i.putExtra("_id", cursor.getInt(cursor.getColumnIndex("_id")));
                i.putExtra("prod_name", cursor.getString(cursor.getColumnIndex("prod_name")));
                i.putExtra("prod_id", cursor.getInt(cursor.getColumnIndex("prod_id")));
                startActivity(i);
            }
        });
        rv.setSelectionFromTop(top_index, top_pad);
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }



    class ListAdapter extends CursorAdapter {
        public ListAdapter(Cursor c) {
            super(SkladActivity.this, c);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MsgHolder cl = (MsgHolder) view.getTag();
            cl.populateForm(cursor, helper);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_prod, parent, false);
            MsgHolder cl = new MsgHolder(row);
            cl.context = context;
            row.setTag(cl);
            return row;
        }

    }



    /**
     * Holder kept in each row's tag by ListAdapter.newView; the layout and context fields are
     * filled in but not read in populateForm.
     */
    class MsgHolder {
        public Context context = null;
        private LinearLayout layout = null;
        private TextView name = null;
        private TextView qty = null;
        private TextView tara = null;

        MsgHolder(View view) {
            layout = (LinearLayout) view.findViewById(R.id.row_order_layout);
            name = (TextView) view.findViewById(R.id.row_order_prod_name);
            qty = (TextView) view.findViewById(R.id.row_order_prod_qty);
            tara = (TextView) view.findViewById(R.id.row_order_prod_qty_tara);
        }

        void populateForm(Cursor c, DBHelper helper) {
            name.setText(c.getString(c.getColumnIndex("prod_name")));
            // Both quantities are read as doubles and shown through DBHelper.toCurrencyFormat.
            qty.setText(DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("qty"))));
            tara.setText(DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("ret_qty"))));
        }

    }



}
