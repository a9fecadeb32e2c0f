/*
 * Edits the quantity and return quantity of one list row, chosen by the "_id" extra. onCreate
 * reads the extras, setEdits wires the fields and loads the picture by prod_id, and refreshData
 * copies the row's qty, ret_qty and price into fields and edit boxes. The save menu item writes
 * qty, ret_qty and the unchanged price back through updateListQty and closes the screen. The qty
 * box is disabled, so only the return quantity can be typed.
 */
package uz.merasoft.esale_deliver;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class QtyActivity extends AppCompatActivity {

    private int _id = 0;
    private String prod_name = "";
    private int prod_id = 0;
    private boolean is_editing = false;
    EditText ed_qty = null;
    EditText ed_ret_qty = null;
    ImageView img = null;
    int qty = 0;
    int ret_qty = 0;
    double price = 0;
    Cursor cursor = null;
    DBHelper helper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qty);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        helper = new DBHelper(this);
        // _id selects the list row, prod_id only builds the picture URL, and prod_name becomes the
        // title.
        _id = getIntent().getExtras().getInt("_id");
        prod_name = getIntent().getExtras().getString("prod_name");
        prod_id = getIntent().getExtras().getInt("prod_id");
        setTitle(prod_name);
        Log.e("id",Integer.toString(_id));
        setEdits();
        refreshData();
    }

    private void setEdits() {
        ed_qty = (EditText) findViewById(R.id.edit_qty);
        ed_qty.setEnabled(false);
        ed_ret_qty = (EditText) findViewById(R.id.edit_ret_qty);
        img = (ImageView) findViewById(R.id.img);
        Picasso.get()
                .load(MainActivity.getServer(QtyActivity.this) + "/pic/" + Integer.toString(prod_id) + ".jpg")
                .error(R.mipmap.no_photo)
                .into(img);
        // tapping the image reloads it bypassing the memory cache
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Picasso.get()
                        .load(MainActivity.getServer(QtyActivity.this) + "/pic/" + Integer.toString(prod_id) + ".jpg")
                        .error(R.mipmap.no_photo)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(img);
            }
        });

    }

    private void refreshEdits() {
        is_editing = true;
        ed_qty.setText("");
        ed_ret_qty.setText("");
        // A zero is shown as an empty box, which save turns back into the loaded qty or into 0.
        if(qty != 0) ed_qty.setText(Integer.toString(qty));
        if(ret_qty != 0) ed_ret_qty.setText(Integer.toString(ret_qty));
        is_editing = false;
    }

    private void refreshData() {
        // getListAll takes a raw SQL condition; here it is built from an int, e.g. "WHERE _id=42".
        cursor = helper.getListAll("WHERE _id=" + Integer.toString(_id));
        cursor.moveToFirst();
        // With no matching row, qty, ret_qty and price stay 0 and both boxes stay empty.
        if (cursor.getCount() == 0) return;
        qty = cursor.getInt(cursor.getColumnIndex("qty"));
        ret_qty = cursor.getInt(cursor.getColumnIndex("ret_qty"));
        price = cursor.getDouble(cursor.getColumnIndex("price"));
        refreshEdits();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor opened by refreshData during onCreate.
        cursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // An empty qty field keeps the loaded value; an empty return field, the shown form of 0,
        // is 0. Non-numeric text makes Integer.valueOf throw NumberFormatException.
        if(!ed_qty.getText().toString().equals("")) qty = Integer.valueOf(ed_qty.getText().toString());
        // E.g. "3" stores 3, and "" stores 0.
        ret_qty = ed_ret_qty.getText().toString().equals("") ? 0 : Integer.valueOf(ed_ret_qty.getText().toString());
        helper.updateListQty(_id,qty,price,ret_qty);
        finish();
    }

}
