/*
 * Lists the locally stored clients with live search, offers a payment screen for a tapped client
 * and a server-side return for a long-pressed one, and reloads the whole client table from the
 * server through the settings menu item. Each network request starts a BackgroundProgress, then
 * runs a PostRawData whose reply arrives in onPostComplete tagged with an action name
 * ("get_client" or "add_return"), and that callback cancels the progress. The cursor field backs
 * the adapter and is also read by the click handlers to find the tapped row; refreshList swaps it
 * for a new query. The static scroll fields let a re-created list return to where the user last
 * tapped.
 */
package uz.merasoft.esale_deliver;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientListActivity extends AppCompatActivity implements PostRawData.OnPostComplete {
    /**
     * Static, so the first visible row index and its pixel offset outlive this instance and
     * refreshList can restore the scroll position when the activity is opened again.
     */
    public static int top_index = 0;
    public static int top_pad = 0;

    DBHelper helper = null;
    ListView rv = null;
    /**
     * Shared by the adapter and both click listeners; because the adapter shows this cursor
     * directly, a list position is also a cursor position.
     */
    Cursor cursor = null;
    ClientListAdapter adapter = null;

    SearchView searchView = null;
    MenuItem searchItem = null;

    /**
     * Holds the progress started by the most recent request; onPostComplete cancels whichever one
     * is stored here.
     */
    BackgroundProgress task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_list);


        helper = new DBHelper(this);

        rv = (ListView) findViewById(R.id.client_list);
        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Moving the shared cursor to the list position yields the same row the adapter
                // drew at that position.
                cursor.moveToPosition(pos);
                openClient(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")));

                // запоминаем текущую позицию ListView
                top_index = rv.getFirstVisiblePosition();
                View v = rv.getChildAt(0);
                // The offset is the first child's top minus the list's top padding, e.g. a row
                // scrolled 12 px above the padding gives -12, which setSelectionFromTop later
                // reapplies.
                top_pad = (v == null) ? 0 : (v.getTop() - rv.getPaddingTop());
            }
        });
        rv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                cursor.moveToPosition(pos);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        task = new BackgroundProgress(ClientListActivity.this);
                        task.execute();

                        PostRawData postRawData = new PostRawData(ClientListActivity.this);
                        // The third argument "add_return" comes back as action_name in
                        // onPostComplete; the no_cache timestamp makes each URL differ so no
                        // cached reply is reused.
                        postRawData.execute(MainActivity.getServer(ClientListActivity.this) + "add_return.php?imei=" + MainActivity.imei + "&client_id=" +
                                cursor.getString(cursor.getColumnIndex("_id")) + "&base_id=" + MainActivity.deliver_id +
                                "&no_cache=" + System.currentTimeMillis(), "add_return", "");
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ClientListActivity.this);
                builder.setTitle(cursor.getString(cursor.getColumnIndex("name")))
                        .setMessage("Создать возврат")
                        .setPositiveButton("Создать", dialogClickListener)
                        .setNegativeButton("Нет", null).show();
                return true;
            }
        });
        // The first load uses an empty search string and then restores the saved scroll position.
        refreshList("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Reset first so that a missing search item or action view leaves it null and both guarded
        // blocks below are skipped.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting does nothing more, since the list is already filtered on
                            // every change.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            Log.e("newText", newText);
                            // Each keystroke re-queries and replaces the cursor and adapter;
                            // returning false leaves the SearchView's own handling in place.
                            refreshList(newText);
                            return false;
                        }
                    }
            );

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item starts a full client download rather than opening a settings screen.
        if (id == R.id.action_settings) {
            syncAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void syncAll() {
        // Syncing is skipped while imei holds "-", the mark of no phone-state permission.
        if (MainActivity.imei.equals("-"))
            return;

        task = new BackgroundProgress(this);
        task.execute();

        MainActivity.getDeliver(this);


        // Client
        PostRawData postRawData = new PostRawData(this);
        // The reply is tagged "get_client", which onPostComplete routes to setClientJson.
        postRawData.execute(MainActivity.getServer(this) + "client.php?imei=" + MainActivity.imei + "&base_id=" + MainActivity.deliver_id +
                "&no_cache=" + System.currentTimeMillis(), "get_client", "");

    }

    @Override
    public void onPostComplete(String data, String status, String action_name) {
        Log.e("data", action_name + "-" + data);

        // The status is trimmed before it is compared with "OK"; only a known action with that
        // status reaches a success branch, and anything else falls through to the error toast.
        if (action_name.equals("get_client") && status.trim().equals("OK")) {
            setClientJson(data);

            task.cancel(true);
            return;
        }

        if (action_name.equals("add_return") && status.trim().equals("OK")) {
            Toast.makeText(this, "Создан возврат.", Toast.LENGTH_SHORT).show();

            task.cancel(true);

            // Once the server confirms the return, the list screen closes.
            finish();
            return;
        }


        Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
        task.cancel(true);
    }

    private void setClientJson(String data) {
        DBHelper helper = new DBHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Local clients are deleted before parsing, in one transaction with the new rows, so
            // a JSON error midway brings the old clients back.
            helper.delClientAll();

            // Each array element must have id, name, address and dolg; a missing key or wrong type
            // throws JSONException and leads to the rollback below.
            JSONArray jsonData = new JSONArray(data);
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject obj = jsonData.getJSONObject(i);
                helper.addClient(obj.getInt("id"), obj.getString("name"), obj.getString("address"), obj.getDouble("dolg"));
            }
            db.setTransactionSuccessful();
            // Ending after setTransactionSuccessful commits the delete and all inserts together;
            // only then is the list re-queried.
            db.endTransaction();

            refreshList("");
        } catch (JSONException e) {
            // Ending without setTransactionSuccessful rolls back, so the clients stored before
            // this download remain.
            db.endTransaction();
            Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
            Log.e("json_error", e.getMessage());
            e.printStackTrace();
        }
    }

    private void refreshList(String search) {
        // The previous cursor is closed before the replacement; the new adapter set just below
        // takes over, so the closed cursor is no longer read by the list.
        if (cursor != null) cursor.close();
        cursor = helper.getClientAll(search);
        cursor.moveToFirst();

        adapter = new ClientListAdapter(cursor);
        rv.setAdapter(adapter);

        // Restores the position saved at the last tap; before any tap both values are 0, which
        // means the top of the list.
        rv.setSelectionFromTop(top_index, top_pad);
    }


    /**
     * Keeps one row's three TextViews, looked up once in newView and stored as the row's tag so
     * bindView does not search the layout again.
     */
    static class MsgHolder {
        private TextView name = null;
        private TextView address = null;
        private TextView dolg = null;

        public Context context = null;

        MsgHolder(View view) {
            name = (TextView) view.findViewById(R.id.row_client_list_name);
            address = (TextView) view.findViewById(R.id.row_client_list_address);
            dolg = (TextView) view.findViewById(R.id.row_client_list_dolg);
        }

        /**
         * Rows are recycled, so the colour has to be set in both branches; otherwise a reused row
         * that once showed a negative balance would keep the highlight.
         */
        void populateForm(Cursor c, DBHelper helper) {
            // For example id 15 and name "Shop" give "15 - Shop".
            name.setText(c.getString(c.getColumnIndex("_id")) + " - " + c.getString(c.getColumnIndex("name")));
            address.setText(c.getString(c.getColumnIndex("address")));
            dolg.setText(DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("dolg"))));
            // Only negative balances change the text colour; the others take the row's plain one.
            if (c.getDouble(c.getColumnIndex("dolg"))<0)
                dolg.setTextColor(0xFF55FFFF);
            else dolg.setTextColor(address.getTextColors());
        }
    }

    /**
     * newView inflates a row and attaches its holder, and bindView fills that holder from the
     * cursor row the adapter is positioned on.
     */
    class ClientListAdapter extends CursorAdapter {
        public ClientListAdapter(Cursor c) {
            super(ClientListActivity.this, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MsgHolder cl = (MsgHolder) view.getTag();
            cl.populateForm(cursor, helper);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_client_list,
                    parent, false);
            MsgHolder cl = new MsgHolder(row);

            cl.context = context;

            row.setTag(cl);
            return row;
        }
    }

    private void openClient(final int _id, final String name) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Not cancelable, so the dialog is closed only by its two buttons, and only "Да" opens the
        // payment screen.
        builder.setCancelable(false).setMessage("Добавить оплату для \"" + name + "\"?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addPayment(_id, name);
                    }
                })
                .setNegativeButton("Нет", null);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void addPayment(int client_id, String name) {
        Intent i = new Intent(this, PayActivity.class);
        i.putExtra("_id", client_id);
        i.putExtra("name", name);
        // from_inv is always sent as 0 from this screen; the request code is 11.
        i.putExtra("from_inv", 0);

        startActivityForResult(i, 11);
    }
}
