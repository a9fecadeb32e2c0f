/*
 * Lets the user pick a product from the local database in three steps that share one screen: the
 * group list (rv_grp), the products of the chosen group filtered by the search text (rv), and a
 * details panel (linear) with price and picture. Only visibility changes between the steps, and
 * onKeyDown walks them backwards. The shared cursor field is what ties the steps together: a tap
 * on a product moves it, and addButton returns the row it points at as the activity result. The
 * settings menu item downloads a fresh product list through PostRawData, and onPostComplete then
 * rewrites the table and reloads both lists.
 */
package uz.merasoft.esale_deliver;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdActivity extends AppCompatActivity implements PostRawData.OnPostComplete {


    DBHelper helper = null;
    ListView rv = null;
    ListView rv_grp = null;
    Cursor cursor = null;
    Cursor cursor_grp = null;
    ProdListAdapter adapter = null;
    ProdGrpAdapter adapter_grp = null;
    /**
     * Static, so the scroll position outlives this instance; it is written on each product tap and
     * applied by every refreshList call.
     */
    public static int top_index = 0;
    public static int top_pad = 0;
    /**
     * Group name passed to getProdAll as the product filter; it is empty until a group is tapped.
     */
    String sel_grp = "";
    LinearLayout linear = null;
    ImageView img = null;
    TextView price = null;
    SearchView searchView = null;
    MenuItem searchItem = null;
    /**
     * Progress task started by syncAll and cancelled on every branch of onPostComplete.
     */
    BackgroundProgress task = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prod);
        helper = new DBHelper(this);
        linear = (LinearLayout) findViewById(R.id.linear1);
        img = (ImageView) findViewById(R.id.prod_img);
        price = (TextView) findViewById(R.id.prod_price);
        rv = (ListView) findViewById(R.id.prod_list);
        rv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Points the shared cursor at the tapped product, so the price and picture below
                // and a later addButton all read this row.
                cursor.moveToPosition(position);
                linear.setVisibility(View.VISIBLE);
                rv.setVisibility(View.GONE);
                rv_grp.setVisibility(View.GONE);
                // Two decimals in the default locale, e.g. 12.5 becomes "12.50" or "12,50"
                // depending on the device language.
                price.setText("Цена: " + String.format("%.2f", cursor.getDouble(cursor.getColumnIndex("price"))));
                Picasso.get()
                        .load(MainActivity.getServer(ProdActivity.this) + "/pic/" + cursor.getString(cursor.getColumnIndex("_id")) + ".jpg")
                        .error(R.mipmap.no_photo)
                        .into(img);
                // remember the list scroll position to restore it later
                top_index = rv.getFirstVisiblePosition();
                View v = rv.getChildAt(0);
                // Pixel offset of the first visible row from the list's top padding, e.g. a row
                // scrolled 30px up gives -30, so setSelectionFromTop can restore the partly hidden
                // row exactly.
                top_pad = (v == null) ? 0 : (v.getTop() - rv.getPaddingTop());

            }
        });
        rv_grp = (ListView) findViewById(R.id.prod_list_grp);
        rv_grp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cursor_grp.moveToPosition(position);
                // The tapped group's name becomes the filter, and refreshList rebuilds the product
                // list with an empty search for that group.
                sel_grp = cursor_grp.getString(cursor_grp.getColumnIndex("grp_name"));
                refreshList("");
                rv.setVisibility(View.VISIBLE);
                rv_grp.setVisibility(View.GONE);
            }
        });
        // Opening state: only the group list is visible, and the first refreshList runs with
        // sel_grp still empty.
        rv.setVisibility(View.GONE);
        rv_grp.setVisibility(View.VISIBLE);
        refreshList("");
        setTitle("Добавить товар");

    }

    // Back steps from the product list to the groups, and from the product details to the list
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Checked in this order: product list back to groups, then details back to the product
            // list; when the group list is showing, the default handling finishes the activity.
            if (rv.getVisibility() == View.VISIBLE) {
                linear.setVisibility(View.GONE);
                rv.setVisibility(View.GONE);
                rv_grp.setVisibility(View.VISIBLE);
                return true;
            }
            if (linear.getVisibility() == View.VISIBLE) {
                linear.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                rv_grp.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds new cursors and adapters for both lists on every call, including each keystroke in
     * the search field, and closes the cursors they replace. It then reapplies the saved scroll
     * position to the product list.
     */
    private void refreshList(String search) {
        // The old cursor is closed before replacing it; the new adapter set just below stops the
        // list from reading the closed one.
        if (cursor != null) cursor.close();
        cursor = helper.getProdAll(sel_grp, search);
        cursor.moveToFirst();
        adapter = new ProdListAdapter(cursor);
        rv.setAdapter(adapter);
        // Applies the position saved at the last product tap, whichever group that tap was made
        // in.
        rv.setSelectionFromTop(top_index, top_pad);
        if (cursor_grp != null) cursor_grp.close();
        cursor_grp = helper.getProdGrpAll();
        cursor_grp.moveToFirst();
        adapter_grp = new ProdGrpAdapter(cursor_grp);
        rv_grp.setAdapter(adapter_grp);
    }


    /**
     * Group list adapter: newView inflates row_prod3 once per row view and stores a MsgHolderGrp
     * in its tag, and bindView reuses that holder when the view is recycled for another cursor
     * row.
     */
    class ProdGrpAdapter extends CursorAdapter {
        public ProdGrpAdapter(Cursor c) {
            super(ProdActivity.this, c);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag is always set in newView, so every view passed here already carries its
            // holder.
            MsgHolderGrp cl = (MsgHolderGrp) view.getTag();
            cl.populateForm(cursor, helper);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_prod3, parent, false);
            MsgHolderGrp cl = new MsgHolderGrp(row);
            cl.context = context;
            row.setTag(cl);
            return row;
        }

    }

    static class MsgHolderGrp{
        private TextView name = null;
        public Context context = null;
        private ImageView img = null;

        MsgHolderGrp(View view){
            name = (TextView) view.findViewById(R.id.row_prod_name);
        }

        void populateForm(Cursor c, DBHelper helper) {
            name.setText(c.getString(c.getColumnIndex("grp_name")));
        }

    }


    /**
     * Product list adapter, built the same way as ProdGrpAdapter but on row_prod2 with MsgHolder.
     */
    class ProdListAdapter extends CursorAdapter {
        public ProdListAdapter(Cursor c) {
            super(ProdActivity.this, c);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MsgHolder cl = (MsgHolder) view.getTag();
            cl.populateForm(cursor, helper);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_prod2, parent, false);
            MsgHolder cl = new MsgHolder(row);
            cl.context = context;
            row.setTag(cl);
            return row;
        }

    }

    static class MsgHolder{
            private TextView name = null;
            public Context context = null;
            private ImageView img = null;

            MsgHolder(View view){
                name = (TextView) view.findViewById(R.id.row_prod_name);
                img = (ImageView) view.findViewById(R.id.row_prod_img);
            }

            /**
             * Label is "_id - name", e.g. "17 - Milk", and the picture comes from server +
             * "/pic/17.jpg", with no_photo shown if loading fails.
             */
            void populateForm(Cursor c, DBHelper helper) {
                name.setText(c.getString(c.getColumnIndex("_id")) + " - " + c.getString(c.getColumnIndex("name")));
                Picasso.get()
                        .load(MainActivity.getServer(context) + "/pic/" + c.getString(c.getColumnIndex("_id")) + ".jpg")
                        .error(R.mipmap.no_photo)
                        .into(img);
            }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;

        // The search box is wired only when the menu has action_search and that item has an action
        // view.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true marks the submit as handled, so the SearchView does not fire
                    // a search intent; filtering already happens as the text changes.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.e("newText", newText);
                    // Every change, including clearing the text, rebuilds both cursors with the
                    // new search text.
                    refreshList(newText);
                    return false;
                }
            });
        }


        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            syncAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void syncAll() {
        // Sync is skipped while MainActivity.imei is "-", the mark of no phone-state permission.
        if(MainActivity.imei.equals("-")) return;
        // The progress task starts before the request and stays up until onPostComplete cancels
        // it.
        task = new BackgroundProgress(ProdActivity.this);
        task.execute();
        // MainActivity.getDeliver is called before deliver_id goes into the URL below.
        MainActivity.getDeliver(this);
        PostRawData postRawData = new PostRawData(ProdActivity.this);
        // The no_cache timestamp makes every URL unique, so no cache can answer with an older
        // list; "get_prod" is the action name that onPostComplete routes on.
        postRawData.execute(MainActivity.getServer(ProdActivity.this) + "prod.php?imei=" + MainActivity.imei + "&base_id=" + MainActivity.deliver_id + "&no_cache=" + System.currentTimeMillis(), "get_prod", "");
    }


    @Override
    public void onPostComplete(String data, String status, String action_name) {
        Log.e("data", action_name + "-" + data);
        // Routes on action name plus a trimmed "OK" status; any other pair, including a known
        // action with a failed status, falls through to the ERROR toast.
        if (action_name.equals("get_prod") && status.trim().equals("OK")) {
            setProdJson(data);
            task.cancel(true);
            return;
        }
        if (action_name.equals("add_return") && status.trim().equals("OK")) {
            Toast.makeText(ProdActivity.this, "Создан возврат.", Toast.LENGTH_SHORT).show();
            task.cancel(true);
            finish();
            return;
        }
        Toast.makeText(ProdActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
        task.cancel(true);
    }

    /**
     * Replaces the local product table: all rows are deleted first, then each JSON object is
     * inserted, in one transaction. On a JSONException the table keeps its old rows, the list is
     * not refreshed and ERROR is shown.
     */
    private void setProdJson(String data) {
        // A local helper shadows the field here; the transaction is opened on its writable
        // database.
        DBHelper helper = new DBHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            helper.delProdAll();
            // Expects an array of objects, each with id, name, grp_name and price, e.g.
            // [{"id":5,"name":"Tea","grp_name":"Drinks","price":2.5}] gives one row; a missing key
            // throws JSONException.
            JSONArray jsonData = new JSONArray(data);
            JSONObject obj;
            for (int i = 0; i < jsonData.length(); i++) {
                obj = jsonData.getJSONObject(i);
                helper.addProd(obj.getInt("id"),
                        obj.getString("name"),
                        obj.getString("grp_name"),
                        obj.getDouble("price")
                );
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // Runs after the transaction has ended, so the new cursors read the replaced rows.
            refreshList("");
        } catch (JSONException e) {
            db.endTransaction();
            Toast.makeText(ProdActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
            Log.e("json_error",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns id, name and price from the cursor's current row, which is the product tapped last,
     * e.g. id 17 with its price, and then closes the activity.
     */
    public void addButton(View v){
        Intent intent = new Intent();
        intent.putExtra("id",cursor.getInt(cursor.getColumnIndex("_id")));
        intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
        intent.putExtra("price",cursor.getDouble(cursor.getColumnIndex("price")));
        setResult(RESULT_OK,intent);
        finish();
    }


}
