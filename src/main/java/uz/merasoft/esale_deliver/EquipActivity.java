/*
 * Shows the equipment rows for one client as returned by the server and lets the user send a
 * quantity for a tapped row, after which the list is fetched again. onCreate empties the local
 * equipment table, starts a progress and requests "get_equip"; onPostComplete stores that reply in
 * the table and rebuilds the list. A successful "add_equip" reply chains straight into a new
 * "get_equip" request without cancelling the progress, so one progress covers both requests. The
 * local table holds only the latest server answer for the current client.
 */
package uz.merasoft.esale_deliver;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipActivity extends AppCompatActivity implements PostRawData.OnPostComplete {
    DBHelper helper = null;
    Cursor cursor = null;
    EquipAdapter adapter = null;
    ListView rv = null;

    /**
     * The starting value is replaced in onCreate by the "client_id" extra before any request is
     * built.
     */
    int client_id = 1248;
    BackgroundProgress task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equip);

        helper = new DBHelper(this);
        // Emptying the table here means that if the first request fails, no rows from an earlier
        // client are left in it.
        helper.delEquipAll();

        // Requires the "client_id" extra; with no extras at all getExtras() returns null and this
        // throws.
        client_id = getIntent().getExtras().getInt("client_id");

        rv = (ListView) findViewById(R.id.my_list);

        // Stays visible until the get_equip response, or a failed request, cancels it.
        task = new BackgroundProgress(this);
        task.execute();

        PostRawData postRawData = new PostRawData(this);
        postRawData.execute(MainActivity.getServer(this) + "equip.php?client_id=" + Integer.toString(client_id) +
                "&no_cache=" + System.currentTimeMillis(), "get_equip", "");

        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                AlertDialog.Builder alert = new AlertDialog.Builder(EquipActivity.this);

                alert.setTitle("Кол-во");

                final EditText input = new EditText(EquipActivity.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Number input allows digits only, so no decimal point or sign is expected.
                input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                alert.setView(input);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty entry sends nothing; the dialog simply closes.
                        if (input.getText().toString().equals(""))
                            return;

                        // The row is read when OK is pressed, using the position that was tapped.
                        cursor.moveToPosition(pos);

                        double d = Double.valueOf(input.getText().toString());
                        // The text is parsed as a double and then truncated to int, e.g. "7" gives
                        // 7; a value beyond the int range, such as "99999999999", saturates at
                        // 2147483647.
                        int qty = (int) d;
                        int equip_id = cursor.getInt(cursor.getColumnIndex("equip_id"));
                        // out_id is read from the same row and sent together with equip_id in the
                        // request.
                        int out_id = cursor.getInt(cursor.getColumnIndex("out_id"));
                        Log.e("equip_id", Integer.toString(equip_id));

                        // This task is cancelled by the follow-up get_equip response, or when a request fails.
                        task = new BackgroundProgress(EquipActivity.this);
                        task.execute();

                        PostRawData postRawData = new PostRawData(EquipActivity.this);
                        postRawData.execute(MainActivity.getServer(EquipActivity.this) + "add_equip.php?client_id=" +
                                        Integer.toString(client_id) + "&equip_id=" + Integer.toString(equip_id) +
                                        "&qty=" + Integer.toString(qty) + "&out_id=" + Integer.toString(out_id) +
                                        "&no_cache=" + System.currentTimeMillis(),
                                "add_equip", "");
                    }
                });

                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
            }
        });


    }

    private void refreshList() {
        if (cursor != null) cursor.close();
        cursor = helper.getEquipAll();
        cursor.moveToFirst();

        adapter = new EquipAdapter(cursor);
        rv.setAdapter(adapter);
    }

    @Override
    public void onPostComplete(String data, String status, String action_name) {
        Log.e("EQUIP", data);

        if (action_name.equals("get_equip") && status.trim().equals("OK")) {
            setEquipJson(data);
            // Runs after setEquipJson whether or not parsing succeeded, so after a parse error the
            // list shows the rows kept by the rollback.
            refreshList();

            // cancel(false) stops the progress without interrupting it if it is still running.
            task.cancel(false);
            return;
        }
        if (action_name.equals("add_equip") && status.trim().equals("OK")) {
            // No cancel here; the progress stays on until the reply to this follow-up get_equip
            // request arrives.
            PostRawData postRawData = new PostRawData(this);
            postRawData.execute(MainActivity.getServer(this) + "equip.php?client_id=" + Integer.toString(client_id) +
                    "&no_cache=" + System.currentTimeMillis(), "get_equip", "");

            return;
        }
        // Other actions or non-OK statuses only end the progress.
        task.cancel(false);
    }

    private void setEquipJson(String data) {
        DBHelper helper = new DBHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows are cleared first, in one transaction with the new rows, so a JSON error midway
            // brings the old rows back.
            helper.delEquipAll();

            JSONArray jsonData = new JSONArray(data);
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject obj = jsonData.getJSONObject(i);
                // Each element needs equip_id, equip_name, qty and out_id; a missing key throws
                // JSONException, which rolls back to the rows that were there before.
                helper.addEquip(obj.getInt("equip_id"), obj.getString("equip_name"), obj.getDouble("qty"), obj.getInt("out_id"));
            }
            db.setTransactionSuccessful();
            // Committing here makes the delete and all the new rows take effect together.
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
            Log.e("json_error", e.getMessage());
            e.printStackTrace();
        }
    }

    static class MsgHolder {
        private LinearLayout layout = null;

        private TextView name = null;
        private TextView qty = null;

        public Context context = null;

        MsgHolder(View view) {
            name = (TextView) view.findViewById(R.id.row_equip_name);
            qty = (TextView) view.findViewById(R.id.row_equip_qty);
        }

        void populateForm(Cursor c, DBHelper helper) {
            name.setText(c.getString(c.getColumnIndex("equip_name")));
            // A zero quantity is shown as "-"; any other value is shown as the column's own string
            // form.
            if (c.getDouble(c.getColumnIndex("qty")) != 0)
                qty.setText(c.getString(c.getColumnIndex("qty")));
            else
                qty.setText("-");
        }
    }

    /**
     * Same pattern as the client list: newView inflates a row and tags it with a holder, and
     * bindView fills it from the current cursor row.
     */
    class EquipAdapter extends CursorAdapter {
        public EquipAdapter(Cursor c) {
            super(EquipActivity.this, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MsgHolder cl = (MsgHolder) view.getTag();
            cl.populateForm(cursor, helper);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_equip,
                    parent, false);
            MsgHolder cl = new MsgHolder(row);

            cl.context = context;

            row.setTag(cl);
            return row;
        }
    }
}
