/*
 * Shows the deliverer's local list of invoices for the day, lets the user open, re-status, delete
 * or postpone each one, and syncs the local SQLite data with a PHP server. onCreate loads the
 * device id and deliver_id, wipes local tables when the stored day changes, and starts MyService
 * once location permission is granted. The list is rebuilt from a fresh DBHelper cursor on resume,
 * on search and after every change, and the shared cursor field c is also read by the click and
 * context-menu handlers. syncAll starts a chain of PostRawData requests that onPostComplete
 * advances step by step: login, upload of local changes, then downloads of invoices, lines,
 * tickets and products, each replacing its local table in one transaction.
 */
package uz.merasoft.esale_deliver;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PostRawData.OnPostComplete,
        DatePickerDialog.OnDateSetListener
{
    /**
     * Current deliverer id, loaded from preferences by getDeliver and replaced by the login reply;
     * it is sent as base_id and deliver_id on every sync request and JSON row, and "0" means no
     * login has ever succeeded.
     */
    public static String deliver_id="0";
    /**
     * Last fix written by MyLocationListener; both start at 0 until the first location arrives.
     */
    public static double  last_gps_lat=0, last_gps_lng=0;
    /**
     * Scroll position saved when a row is opened so that refreshList can put the list back at the
     * same place: the adapter position of the first visible row and its pixel offset.
     */
    public static int top_index=0,top_pad=0;
    /**
     * Holds the invoice id between toTomorrow and the onDateSet callback, because the date
     * listener is this activity and gets no invoice id of its own.
     */
    public static int final_id=0;

    ListView rv=null;
    DBHelper helper = null;
    /**
     * Cursor behind the list, shared by refreshList, the row click and the context menu; each
     * reader moves it to the right position before reading a column, and refreshList closes it
     * before replacing it.
     */
    Cursor c = null;
    OrderAdapter adapter=null;

    SearchView searchView = null;
    MenuItem searchItem = null;

    /**
     * Device id from getImei, or "-" while phone-state permission is missing; it is sent in sync
     * URLs, map links and payment rows.
     */
    public static String imei = "";

    /**
     * Progress task started by syncAll and cancelled when the sync chain ends, whether it succeeds
     * or fails.
     */
    BackgroundProgress task = null;


    // **********************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: getImei may already ask for phone permission (request code 2), helper
        // must exist before setEdits and clearYesterday use it, and the service is started here
        // only when fine location is already granted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getImei();
        getDeliver(this);

        helper = new DBHelper(this);

        setToolbars();

        setEdits();

        clearYesterday();

        String [] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION};
        // With permission already granted nothing is done in this branch; otherwise the request
        // uses code 3 and onCreate returns early, so MyService is started later from
        // onRequestPermissionsResult instead.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, permissions, 3);
            return;
        }
        Intent service = new Intent(this, MyService.class);
        startService(service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list with no filter each time the activity comes back, so changes made in
        // OrdActivity show up; the saved top_index and top_pad restore the scroll.
        refreshList("");
    }


    // **********************************************
    private void clearYesterday()
    {
        // Keeps the day of the last launch in preferences under "cur_date". The first run only
        // stores it; on a later run with a different value all payments, invoices, lines and
        // tracker rows are deleted before the new day is stored. For example, a stored value that
        // differs from today's helper.getDate() wipes the tables, while an equal value just writes
        // the same number back.
        int cur_date = helper.getDate();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed;
        if(settings.getInt("cur_date",0)==0)
        {
            ed=settings.edit();
            ed.putInt("cur_date",cur_date);
            ed.commit();
        }
        else
        {
            if(settings.getInt("cur_date",0)!=cur_date)
            {
                // быстрое удаление
                helper.delPayAll("");
                helper.delInvAll();
                helper.delListAll();
                helper.delTrackerAll("");
            }
            ed=settings.edit();
            ed.putInt("cur_date",cur_date);
            ed.commit();
        }
    }

    // **********************************************
    public static String getServer(Context context)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String servername = mPrefs.getString("sync_server", "server.example/store");
        return "http://"+servername+"/esale_deliver/";
    }





   // ********************************************
    private void setEdits()
    {
        rv = (ListView) findViewById(R.id.main_list);

        // A long press on a row opens the menu_list context menu handled by onContextItemSelected.
        registerForContextMenu(rv);

        rv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Moves the shared cursor to the tapped row so that the three values passed to
                // OrdActivity come from that invoice.
                c.moveToPosition(i);
                Intent intent=new Intent(MainActivity.this,OrdActivity.class);
                intent.putExtra("id",c.getInt(c.getColumnIndex("_id")));
                intent.putExtra("client_id",c.getInt(c.getColumnIndex("client_id")));
                intent.putExtra("client_name",c.getString(c.getColumnIndex("client_name")));
                startActivity(intent);

                // Saves the scroll state after starting OrdActivity: the first visible position
                // and how far its top sits from the list padding. For example, row 5 drawn 30 px
                // above the padding gives top_index 5 and top_pad -30, and refreshList restores
                // exactly that on return.
                top_index = rv.getFirstVisiblePosition();
                View vw = rv.getChildAt(0);
                top_pad = (vw == null ? 0 : vw.getTop() - rv.getPaddingTop());
            }
        });
    }


    // ******************************************
    private void refreshList(String search)
    {
        // Closes the old cursor before replacing it; the new adapter gets a new cursor each time
        // rather than swapping one in.
        if (c != null) c.close();
        // An empty search shows every invoice. Otherwise it matches the client id exactly or any
        // part of the name or address, so "12" finds client 12 and also names or addresses that
        // contain "12".
        if (search.equals("")) c = helper.getInvAll("");
        else c = helper.getInvAll("WHERE client_id=? OR client_name LIKE ? OR client_address LIKE ?",
                search, "%" + search + "%", "%" + search + "%");
        c.moveToFirst();
        adapter=new OrderAdapter(c);
        rv.setAdapter(adapter);
        // Restores the saved scroll position, since setting a new adapter puts the list back at
        // the top.
        rv.setSelectionFromTop( top_index, top_pad);

        registerForContextMenu(rv);
    }


    // ******************************************
    private void setToolbars()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's hamburger button; syncState makes the icon match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item clicks go to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
    }


    // **********************************************
    private void updateAllDelivered(int _id,int status_id)
    {
        // Sets the same status on the invoice and on all of its lines; the callers pass 3, 2 or 0
        // from the context menu.
        helper.updateInvStatus(_id,status_id);
        helper.updateListStatusAll(_id,status_id);

        refreshList("");
    }


    // **********************************************
    private void delInv(final int id)
    {
        // запрос на удаление
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Nothing is deleted until the user confirms; the positive button removes the invoice and
        // then its lines, and the list is rebuilt.
        builder.setCancelable(false).setMessage("Удалить?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        helper.delInv(id);
                        helper.delList(id);
                        refreshList("");
                    }
                }).setNegativeButton("Нет", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    // **********************************************
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Sets up the search box in the action bar; both null checks cover a menu without that
        // item or without a SearchView.
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView=null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String qText) {
                    // Returning true marks the submit as handled, so the system does nothing more;
                    // filtering already happens as the user types.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Refilters the list on each keystroke; an empty string brings back the full
                    // list.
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

        // The item with id action_settings starts a sync rather than opening settings; settings
        // are opened from the drawer.
        if (id == R.id.action_settings) {
            syncAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_client_list) {
            // The returned cursor is not kept.
            helper.getTrackerAll("");
            Intent i = new Intent(this, ClientListActivity.class);
            startActivity(i);
        }
        else if (id == R.id.nav_pay_list) {
            Intent i = new Intent(this, PayListActivity.class);
            startActivity(i);
        }
        else if (id == R.id.nav_report) {
            // WebActivity is told which server script to show through url_php, with extra query
            // text in url_param, which is empty here.
            Intent i = new Intent(this, WebActivity.class);
            i.putExtra("url_php","view_report");
            i.putExtra("url_param","");
            startActivity(i);
        }
        else if(id==R.id.nav_map)
        {
            // URL ссылки, которую надо отобразить
            Uri uriUrl = Uri.parse(getServer(this)+"view_map.php?deliver_id="+deliver_id+"&imei="+ imei);
            // открывается окно с выбором приложения, способного открыть ссылку
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
        else if(id==R.id.nav_qarz)
        {
            // URL ссылки, которую надо отобразить
            Uri uriUrl = Uri.parse(getServer(this)+"view_qarz.php?deliver_id="+deliver_id+"&imei="+imei);
            // открывается окно с выбором приложения, способного открыть ссылку
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
        else if (id == R.id.nav_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
        else if(id==R.id.nav_clear)
        {
            // Shows a confirmation first; see clearAllData.
            clearAllData();
        }
        else if(id==R.id.nav_warehouse) {
            Intent i = new Intent(this, SkladActivity.class);
            startActivity(i);
        }
        else if(id==R.id.nav_imei)
        {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("IMEI")
                    .setMessage(imei)
                    .setPositiveButton("OK", null)
                    .show();
        }

        // The drawer closes after any item, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }




    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is inflated only for the invoice list, the only view registered for a context
        // menu here.
        switch(v.getId())
        {
            case R.id.main_list : {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_list, menu);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the adapter position of the long-pressed row. The status codes
        // below match the row colours in MsgHolder: 3 delivered, 2 fully returned, 0 not
        // delivered.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // point the cursor at the long-pressed row
        if (menuInfo != null) c.moveToPosition(menuInfo.position);

        switch (item.getItemId())
        {
            case R.id.menu_delete:
                delInv(c.getInt(c.getColumnIndex("_id")));
                return true;
            case R.id.menu_full_deliver:
                updateAllDelivered(c.getInt(c.getColumnIndex("_id")),3);
                return true;
            case R.id.menu_full_return:
                updateAllDelivered(c.getInt(c.getColumnIndex("_id")),2);
                return true;
            case R.id.menu_full_null:
                updateAllDelivered(c.getInt(c.getColumnIndex("_id")),0);
                return true;
            case R.id.menu_akt_sverka:
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra("url_php","view_akt");
                // The reconciliation page gets the row's client id as an extra query parameter,
                // e.g. "&client_id=17".
                i.putExtra("url_param","&client_id="+Integer.toString(c.getInt(c.getColumnIndex("client_id"))));
                startActivity(i);

                return true;
            case R.id.menu_tomorrow:
                // Postponing is confirmed by the server in onDateSet; the invoice is removed
                // locally only after an "OK" reply.
                toTomorrow(c.getInt(c.getColumnIndex("_id")));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }



    // ************************************************************
    @Override
    public Object getSystemService(@NonNull String name) {
        // Only passes the call to the superclass.
        return super.getSystemService(name);
    }

    // *************************************************************
    static class MyLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location) {
            // Logs each fix at error level before storing it.
            Log.e("GPS",Double.toString(location.getLatitude())+", "+Double.toString(location.getLongitude()));
            last_gps_lat = location.getLatitude();
            last_gps_lng = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }


    // *************************************************************
    static class MsgHolder
    {
        private LinearLayout layout=null;
        private ImageView img=null;
        private ImageView status_img=null;
        private TextView name=null;
        private TextView address=null;
        private TextView summ=null;
        private TextView credit=null;
        public Context context=null;

        MsgHolder(View row)
        {
            layout=(LinearLayout) row.findViewById(R.id.row_order_layout);
            img=(ImageView) row.findViewById(R.id.row_order_client_img);
            status_img=(ImageView) row.findViewById(R.id.row_order_client_status);
            name=(TextView) row.findViewById(R.id.row_order_client_name);
            address=(TextView) row.findViewById(R.id.row_order_client_address);
            credit=(TextView) row.findViewById(R.id.row_order_client_credit);
            summ=(TextView) row.findViewById(R.id.row_order_client_summ);
        }

        void populateForm(Cursor c, DBHelper helper)
        {
            // The title is the client id and name joined by " - ", e.g. "17 - Name".
            name.setText(c.getString(c.getColumnIndex("client_id"))+" - "+c.getString(c.getColumnIndex("client_name")));
            address.setText(c.getString(c.getColumnIndex("client_address")));
            summ.setText(DBHelper.toCurrencyFormat(c.getDouble(c.getColumnIndex("itog_summ"))));
            // The confirmed icon and the credit warning each show only when their column equals 1;
            // any other value hides them.
            if(c.getInt(c.getColumnIndex("is_confirmed"))==1) status_img.setVisibility(View.VISIBLE);
            else status_img.setVisibility(View.GONE);
            if(c.getInt(c.getColumnIndex("credit_narushitel"))==1) credit.setVisibility(View.VISIBLE);
            else credit.setVisibility(View.GONE);

            // Resets colour and icon first because rows are recycled; a status outside 0..3 keeps
            // this white background and the not-delivered icon instead of showing the last row's
            // look.
            layout.setBackgroundColor(Color.WHITE);
            img.setImageResource(R.mipmap.invoice_status_not_delivered);
            if(c.getInt(c.getColumnIndex("status_id"))==0)
            {
                // Each status gets a translucent tint (alpha 80 of 255) and an icon: 0 yellow not
                // delivered, 1 green partial return, 2 red full return, 3 blue delivered.
                layout.setBackgroundColor(Color.argb(80, 255, 255, 135));
                img.setImageResource(R.mipmap.invoice_status_not_delivered);
            }
            if(c.getInt(c.getColumnIndex("status_id"))==1)
            {
                layout.setBackgroundColor(Color.argb(80, 170, 255, 170));
                img.setImageResource(R.mipmap.invoice_status_return);
            }
            if(c.getInt(c.getColumnIndex("status_id"))==2)
            {
                layout.setBackgroundColor(Color.argb(80, 255, 170, 170));
                img.setImageResource(R.mipmap.invoice_status_return_all);
            }
            if(c.getInt(c.getColumnIndex("status_id"))==3)
            {
                layout.setBackgroundColor(Color.argb(80, 170, 170, 255));
                img.setImageResource(R.mipmap.invoice_status_delivered);
            }

        }
    }
    // **********************************************************
    class OrderAdapter extends CursorAdapter
    {
        public OrderAdapter(Cursor c)
        {
            super(MainActivity.this,c);
        }

        @Override
        public void bindView(View row, Context ctxt, Cursor c)
        {
            // The holder was attached to the row in newView, so binding only refills its views.
            MsgHolder cl=(MsgHolder)row.getTag();
            cl.populateForm(c,helper);
        }

        @Override
        public View newView(Context ctxt, Cursor c, ViewGroup parent)
        {
            View row=getLayoutInflater().inflate(R.layout.row_order_client, parent, false);
            MsgHolder cl=new MsgHolder(row);
            // Stores the context on the holder for use by the row.
            cl.context = ctxt;
            row.setTag(cl);
            return(row);
        }
    }



    // **********************************************
    private void toTomorrow(final int id)
    {
        // Keeps the id for onDateSet, which is called on this activity with only the chosen date.
        final_id = id;

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        // The dialog opens at today's date, while the picker itself only allows tomorrow through
        // seven days ahead; for example, on the 10th of a month only the 11th to the 17th can be
        // picked.
        int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar currentDate = Calendar.getInstance();
        currentDate.add(Calendar.DATE, 7);
        Calendar currentDate2 = Calendar.getInstance();
        currentDate2.add(Calendar.DATE, 1);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, MainActivity.this,year, month,day);
        datePickerDialog.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMinDate(currentDate2.getTimeInMillis());
        datePickerDialog.show();
    }

    // **********************************************
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months start at 0, hence the +1; parts are not zero-padded, so year Y, month
        // index 2 and day 5 give "Y-3-5".
        final String date1 = Integer.toString(year) + "-" + Integer.toString(month + 1) + "-" + Integer.toString(dayOfMonth);

        final int inv_id = this.final_id;
        // no_cache adds the current time in milliseconds so each request URL differs and no cache
        // can answer it.
        final String params = "?id="+Integer.toString(inv_id)+"&no_cache="+System.currentTimeMillis()+"&to_date="+date1;


        // A separate client with 3-second connect, read and write timeouts, so a slow server makes
        // the request fail fast into onError.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();

        Log.e("data",getServer(this)+"inv_tomorrow.php" +params);
        AndroidNetworking.get(getServer(this)+"inv_tomorrow.php" + params)
                .addPathParameter("pageNumber", "0")
                .addQueryParameter("limit", "3")
                .addHeaders("token", "1234")
                .setTag("test")
                .setPriority(Priority.LOW)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsString(new StringRequestListener()
                {
                    @Override
                    public void onResponse(String response) {
                        // Only a trimmed reply of exactly "OK" removes the invoice and its lines
                        // locally and rebuilds the list; any other reply leaves the local data as
                        // it is.
                        if(response.trim().equals("OK"))
                        {
                            helper.delInv(inv_id);
                            helper.delList(inv_id);
                            refreshList("");
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Network failures are only logged; the invoice stays in the list.
                        Log.e("error",anError.getMessage());
                    }
                });


    }


    // **********************************************
    private void clearAllData()
    {
        // Asks before deleting. The yes button empties the payments, invoices, lines and tracker
        // tables, the same set that clearYesterday clears on a new day; products are kept.
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
        alert.setTitle("Очистить");
        alert.setMessage("Удалить все данные?");

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                helper.delPayAll("");
                helper.delInvAll();
                helper.delListAll();
                helper.delTrackerAll("");

                refreshList("");
            }
        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();

    }


    // **********************************************
    private void syncAll()
    {
        // getImei returns "-" when phone-state permission is missing and has already asked for it,
        // so the sync stops here until permission is granted.
        String imei = getImei();
        if(imei.equals("-")) return;

        // The progress task runs until onPostComplete cancels it at the end of the chain or on an
        // error.
        task = new BackgroundProgress(this);
        task.execute();

        // First link of the sync chain: the login reply arrives in onPostComplete with action name
        // "login".
        PostRawData postRawData =new PostRawData(MainActivity.this);
        // передаем строку параметров
        postRawData.execute(getServer(this)+"login.php?imei=" + getImei()+"&no_cache="+System.currentTimeMillis(),"login", "");
    }


    // ********************************************************
    @Override
    public void onPostComplete(String data, String status, String action_name)
    {
        // принять json-массив, разобрать его и записать в базу

        String params = "?imei=" + getImei()+"&base_id="+deliver_id+"&no_cache="+System.currentTimeMillis();

        if(action_name.equals("login") && status.trim().equals("OK"))
        {
            // deliver_id
            setLoginJson(data);



            // Built again after setLoginJson, because login may have changed deliver_id and the
            // next requests must carry the new value as base_id.
            params = "?imei=" + getImei()+"&base_id="+deliver_id+"&no_cache="+System.currentTimeMillis();



            // getAddJson is called twice, once for the log and once for the body, so the local
            // tables are read twice.
            Log.e("getAddJson()",getAddJson());


            PostRawData postRawData =new PostRawData(MainActivity.this);
            // передаем строку параметров
            postRawData.execute(getServer(this)+"add.php"+params,"send_inv", getAddJson());
            return;
        }


        if(action_name.equals("send_inv"))
        {
            Log.e("send_inv",status.trim());
            // A send_inv reply other than "OK" skips all later steps and ends in the error branch.
            if(status.trim().equals("OK"))
            {
                PostRawData postRawData =new PostRawData(MainActivity.this);
                // передаем строку параметров
                postRawData.execute(getServer(this)+"inv.php"+params, "get_inv", "");
                return;
            }
        }

        if(action_name.equals("get_inv") && status.trim().equals("OK") && setInvJson(data))
        {
            PostRawData postRawData =new PostRawData(MainActivity.this);
            // передаем строку параметров
            postRawData.execute(getServer(this)+"inv_list.php"+params, "get_inv_list", "");
            return;
        }

        if(action_name.equals("get_inv_list") && status.trim().equals("OK") && setListJson(data))
        {
            PostRawData postRawData =new PostRawData(MainActivity.this);
            // передаем строку параметров
            postRawData.execute(getServer(this)+"ticket.php"+params,"get_ticket", "");
            return;
        }

        if(action_name.equals("get_ticket") && status.trim().equals("OK") && setTicketJson(data))
        {
            PostRawData postRawData =new PostRawData(MainActivity.this);
            // передаем строку параметров
            postRawData.execute(getServer(MainActivity.this)+"prod.php"+params, "get_prod", "");
            return;
        }

        // Last step: the list is rebuilt and the progress task stopped; returning here skips the
        // error toast.
        if(action_name.equals("get_prod") && status.trim().equals("OK") && setProdJson(data))
        {
            refreshList("");

            task.cancel(false);

            return;
        }

        Toast.makeText(this,"ERROR",Toast.LENGTH_SHORT).show();
        task.cancel(false);
    }

    // **********************************************************
    private boolean setProdJson(String data)
    {
        // Uses its own DBHelper instance rather than the field; the transaction is opened on its
        // writable database.
        DBHelper helper = new DBHelper(this);

        // One transaction: a reply that does not parse whole leaves the old rows in place.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The old products are deleted inside the transaction, so a parse failure rolls the
            // delete back together with any rows already added.
            helper.delProdAll();

            JSONArray jsonData = new JSONArray(data);
            for(int i=0;i<jsonData.length();i++)
            {
                JSONObject obj = jsonData.getJSONObject(i);
                helper.addProd(obj.getInt("id"),
                        obj.getString("name"),
                        obj.getString("grp_name"),
                        obj.getDouble("price"));
            }
            // setTransactionSuccessful followed by endTransaction commits; the catch path calls
            // endTransaction without it, which rolls everything back, and returning false makes
            // onPostComplete show the error.
            db.setTransactionSuccessful();
            db.endTransaction();

            refreshList("");
        }
        catch(JSONException e)
        {
            db.endTransaction();
            Log.e("json_error",e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // **********************************************************
    private boolean setInvJson(String data)
    {
        DBHelper helper = new DBHelper(this);

        // One transaction: a reply that does not parse whole leaves the old rows in place.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            helper.delInvAll();

            JSONArray jsonData = new JSONArray(data);
            for(int i=0;i<jsonData.length();i++)
            {
                JSONObject obj = jsonData.getJSONObject(i);
                int credit_narushitel = 0;
                // credit_narushitel may be missing from the reply and then defaults to 0, which
                // hides the credit warning in the row; every other key is required, and a missing
                // one throws and aborts the whole batch.
                if(obj.has("credit_narushitel")) credit_narushitel = obj.getInt("credit_narushitel");

                // The literal zeros fill local fields that the reply does not carry, so each
                // downloaded invoice starts with them at zero.
                helper.addInv(obj.getInt("id"),
                        obj.getString("curdate"),
                        obj.getInt("deliver_route"),
                        obj.getInt("client_id"),
                        obj.getString("client_name"),
                        obj.getString("client_address"),
                        obj.getString("phone1"),
                        obj.getString("phone2"),
                        obj.getDouble("itog_summ"),
                        obj.getDouble("itog_kg"),
                        obj.getDouble("itog_qty"),
                        obj.getDouble("dd_payment"),
                        0,
                        0,
                        0,
                        0,
                        obj.getInt("status_id"),
                        obj.getString("notes"),
                        obj.getString("phone1"),
                        obj.getInt("is_confirmed"),
                        obj.getString("dd_status_time"),
                        obj.getInt("doc_num_int"),
                        obj.getInt("base_id"),
                        obj.getInt("transport_id"),
                        obj.getInt("create_invoice_index"),
                        obj.getDouble("gps_lat"),
                        obj.getDouble("gps_lng"),
                        0.,0.,0.,
                        credit_narushitel);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch(JSONException e)
        {
            db.endTransaction();
            Log.e("json_error",e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // **********************************************************
    private boolean setListJson(String data)
    {
        DBHelper helper = new DBHelper(this);

        // One transaction: a reply that does not parse whole leaves the old rows in place.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            helper.delListAll();

            JSONArray jsonData = new JSONArray(data);
            for(int i=0;i<jsonData.length();i++)
            {
                JSONObject obj = jsonData.getJSONObject(i);
                // Each reply row becomes one invoice line keyed by invoice_id, which is how
                // updateAllDelivered and delList find the lines of an invoice.
                helper.addList(obj.getInt("id"),
                               obj.getInt("invoice_id"),
                               obj.getInt("product_id"),
                               obj.getString("product_name"),
                               obj.getString("qty_text"),
                               obj.getDouble("qty"),
                               obj.getDouble("price"),
                               obj.getDouble("summ"),
                                obj.getDouble("return_qty"),
                                obj.getDouble("return_summ"),
                               obj.getInt("status_id"));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch(JSONException e)
        {
            db.endTransaction();
            Log.e("json_error",e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // **********************************************************
    private boolean setTicketJson(String data)
    {
        DBHelper helper = new DBHelper(this);

        // One transaction: a reply that does not parse whole leaves the old rows in place.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // Only payments with a nonzero ticket_id, the ones that came from the server, are
            // replaced; rows entered on the device have ticket_id 0 or null and are kept.
            helper.delPayAll(" WHERE IFNULL(ticket_id,0)<>0");

            JSONArray jsonData = new JSONArray(data);

            for(int i=0;i<jsonData.length();i++)
            {
                JSONObject obj = jsonData.getJSONObject(i);
                double pay_ret=0;
                // pay_ret is optional and defaults to 0; the other keys are required.
                if(obj.has("pay_ret")) pay_ret = obj.getDouble("pay_ret");

                helper.addPayTicket(
                        obj.getInt("client_id"),
                        obj.getDouble("pay_1"),
                        obj.getDouble("pay_2"),
                        obj.getDouble("pay_3"),
                        obj.getString("notes"),
                        0,
                        0,
                        obj.getInt("id"),
                        obj.getDouble("pay_cur"),
                        obj.getDouble("pay_rate"),
                        obj.getDouble("dolg"),
                        pay_ret
                );
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch(JSONException e)
        {
            db.endTransaction();
            Log.e("json_error",e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // **********************************************************
    private void setLoginJson(String data)
    {
        DBHelper helper = new DBHelper(this);
        try
        {
            JSONArray jsonData = new JSONArray(data);

            // Each element overwrites deliver_id, so with several rows the last one wins; an empty
            // array leaves the old value in place.
            for(int i=0;i<jsonData.length();i++)
            {
                JSONObject obj = jsonData.getJSONObject(i);

                deliver_id = obj.getString("deliver_id");

                // Saved to preferences so that getDeliver restores the id on the next launch.
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed;
                ed=settings.edit();
                ed.putString("deliver_id",deliver_id);
                ed.commit();
            }
        }
        catch(JSONException e)
        {
            // A parse failure is only logged; onPostComplete still goes on to send_inv with the
            // previous deliver_id.
            Log.e("json_error",e.getMessage());
            e.printStackTrace();
        }
    }

    // ********************************************************
    public static String getDeliver(Context c)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        // Defaults to "0" when no login has ever been stored, and also sets the static field.
        deliver_id=settings.getString("deliver_id","0");
        Log.e("deliver_id",deliver_id);
        return deliver_id;
    }



    // **********************************************
    private String getAddJson()
    {
        // Marks which part of the build was running, so the error toast shows "11", "22" or "33".
        String step="";
        // Builds one flat array in which "type" tells the rows apart: 1 for invoices, 2 for
        // invoice lines, 3 for payments.
        JSONArray jsonarray = new JSONArray();
        try
        {
            Cursor c = helper.getInvAll("");

            c.moveToFirst();
            if(c.getCount()!=0)
            {
                // The cursor was moved to the first row above, and each pass reads the current row
                // then steps to the next, so every invoice is sent once.
                for (int index = 0; index <= c.getCount() - 1; index++) {
                    step = "11";
                    JSONObject json = new JSONObject();

                    json.put("type", 1);

                    json.put("id", c.getInt(c.getColumnIndex("_id")));

                    json.put("curdate", c.getString(c.getColumnIndex("curdate")));
                    json.put("base_id", c.getInt(c.getColumnIndex("base_id")));
                    json.put("deliver_id", deliver_id);
                    json.put("client_id", c.getInt(c.getColumnIndex("client_id")));
                    // itog_kg, itog_case and itog_pc are all filled from the same itog_qty column.
                    json.put("itog_kg", c.getDouble(c.getColumnIndex("itog_qty")));
                    json.put("itog_case", c.getDouble(c.getColumnIndex("itog_qty")));
                    json.put("itog_pc", c.getDouble(c.getColumnIndex("itog_qty")));
                    json.put("itog_summ", c.getDouble(c.getColumnIndex("itog_summ")));
                    json.put("is_a", 1);
                    json.put("gps_latitude",c.getDouble(c.getColumnIndex("del_gps_lat")));
                    json.put("gps_longitude",c.getDouble(c.getColumnIndex("del_gps_lng")));
                    json.put("payment",c.getDouble(c.getColumnIndex("pay_1")));
                    json.put("notes",c.getString(c.getColumnIndex("notes")));
                    json.put("status_id",c.getInt(c.getColumnIndex("status_id")));
                    json.put("status_time",c.getString(c.getColumnIndex("status_time")));
                    json.put("deliver_route",c.getInt(c.getColumnIndex("reys_no")));
                    json.put("order_num",c.getInt(c.getColumnIndex("_id")));

                    json.put("transport_id",c.getInt(c.getColumnIndex("transport_id")));
                    json.put("create_invoice_index",c.getInt(c.getColumnIndex("create_invoice_index")));

                    jsonarray.put(json);

                    c.moveToNext();
                }
            }
            c.close();

            step = "22";

            // Every local line is sent, with the local column names inv_id, prod_id, ret_qty and
            // ret_summ mapped to the server's field names.
            Cursor c1 = helper.getListAll("");
            c1.moveToFirst();
            if (c1.getCount() != 0)
            {
                for (int index = 0; index <= c1.getCount() - 1; index++)
                {
                    JSONObject json = new JSONObject();
                    json.put("type", 2);
                    json.put("id", c1.getInt(c1.getColumnIndex("_id")));
                    json.put("invoice_id", c1.getInt(c1.getColumnIndex("inv_id")));
                    json.put("product_id", c1.getInt(c1.getColumnIndex("prod_id")));
                    json.put("qty", c1.getDouble(c1.getColumnIndex("qty")));
                    json.put("price", c1.getDouble(c1.getColumnIndex("price")));
                    json.put("summ", c1.getDouble(c1.getColumnIndex("summ")));
                    json.put("return_qty", c1.getDouble(c1.getColumnIndex("ret_qty")));
                    json.put("return_summ", c1.getDouble(c1.getColumnIndex("ret_summ")));
                    json.put("status_id", c1.getInt(c1.getColumnIndex("status_id")));
                    jsonarray.put(json);
                    c1.moveToNext();
                }
            }
            c1.close();

            step = "33";

            // Only payments with a nonzero amount in at least one of pay_1, pay_2, pay_3 or
            // pay_cur are sent; a row with only pay_ret set is left out.
            Cursor c2 = helper.getPayAll(" WHERE IFNULL(pay_1,0)<>0 OR IFNULL(pay_2,0)<>0 OR IFNULL(pay_3,0)<>0 OR IFNULL(pay_cur,0)<>0");
            c2.moveToFirst();
            if (c2.getCount() != 0)
            {
                for (int index = 0; index <= c2.getCount() - 1; index++)
                {
                    JSONObject json = new JSONObject();
                    json.put("type", 3);
                    json.put("id", c2.getInt(c2.getColumnIndex("_id")));
                    json.put("curdate", DBHelper.getDateToMySQL(c2.getString(c2.getColumnIndex("curdate"))));
                    json.put("client_id", c2.getInt(c2.getColumnIndex("client_id")));
                    json.put("imei",imei);
                    json.put("deliver_id",deliver_id);

                    // The total counts the foreign-currency amount at its rate and takes off
                    // returns: pay_1 100, pay_2 50, pay_3 0, pay_cur 10 at rate 12 and pay_ret 20
                    // give 100 + 50 + 0 + 120 - 20 = 250.
                    json.put("pay_all",
                            c2.getDouble(c2.getColumnIndex("pay_1"))+
                            c2.getDouble(c2.getColumnIndex("pay_2"))+
                            c2.getDouble(c2.getColumnIndex("pay_3"))+
                            c2.getDouble(c2.getColumnIndex("pay_cur"))*c2.getDouble(c2.getColumnIndex("pay_rate"))-
                            c2.getDouble(c2.getColumnIndex("pay_ret"))
                            );
                    json.put("pay_1",c2.getDouble(c2.getColumnIndex("pay_1")));
                    json.put("pay_2",c2.getDouble(c2.getColumnIndex("pay_2")));
                    json.put("pay_3",c2.getDouble(c2.getColumnIndex("pay_3")));
                    json.put("pay_cur",c2.getDouble(c2.getColumnIndex("pay_cur")));
                    json.put("pay_rate", c2.getDouble(c2.getColumnIndex("pay_rate")));
                    json.put("pay_ret", c2.getDouble(c2.getColumnIndex("pay_ret")));
                    json.put("notes", c2.getString(c2.getColumnIndex("notes")));
                    json.put("inv_id",c2.getInt(c2.getColumnIndex("inv_id")));
                    json.put("ticket_id",c2.getInt(c2.getColumnIndex("ticket_id")));
                    jsonarray.put(json);
                    Log.e("CC",c2.getString(c2.getColumnIndex("pay_ret")));
                    c2.moveToNext();
                }
            }
            c2.close();
        }
        catch (Throwable t)
        {
            // Any failure shows a toast with the step code, and the method still returns whatever
            // rows were added before the failure.
            Toast.makeText(this, "Request failed: "+step + t.toString(), Toast.LENGTH_LONG).show();
        }

        return(jsonarray.toString());
    }

    // ***********************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Code 3 is the location request from onCreate; the service starts only if the first
        // permission in the request, fine location, was granted.
        if(requestCode==3)
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Intent service = new Intent(this, MyService.class);
                startService(service);
            }
            return;
        }

        // Code 2 is the phone-state request from requestImeiPermission; any other code goes to the
        // superclass.
        if (requestCode != 2)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            getImei();
        }
        else
        {
            // Without phone-state permission the device id cannot be read, so the dialog's OK
            // button closes the activity.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int id) {
                    MainActivity.this.finish();
                }
            };
            new android.app.AlertDialog.Builder(this)
                    .setTitle("HOD")
                    .setMessage("Нет доступ к IMEI")
                    .setPositiveButton("OK", listener)
                    .show();
        }
    }

    // ****************************************************
    private void requestImeiPermission()
    {
        String [] permissions = {Manifest.permission.READ_PHONE_STATE};
        // When the system says a rationale should be shown, meaning the user has already refused
        // once, the app does not ask again; it shows the same closing dialog that is used for a
        // refusal.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE))
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                public void onClick(android.content.DialogInterface dialog, int id)
                {
                    MainActivity.this.finish();
                }
            };
            new android.app.AlertDialog.Builder(this)
                    .setTitle("HOD")
                    .setMessage("Нет доступ к IMEI")
                    .setPositiveButton("OK", listener)
                    .show();
        }
        else
        {
            ActivityCompat.requestPermissions(MainActivity.this, permissions, 2);
        }
    }

    // ***********************************************
    private String getImei()
    {
        final TelephonyManager tm = (TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);

        // Without permission it starts the request and returns "-", which syncAll checks for; imei
        // stays "-" until a later call succeeds.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            requestImeiPermission();
            imei = "-";
            return imei;
        }
        // getDeviceId may return null, for example on devices without telephony, and then
        // Settings.Secure.ANDROID_ID is used instead.
        String deviceid = tm.getDeviceId();
        if (deviceid != null) {
            imei = deviceid;
        } else {
            imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return imei;
    }



}
