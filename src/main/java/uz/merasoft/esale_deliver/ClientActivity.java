/*
 * Shows one client's two phone numbers and notes, read from the local database row whose id
 * arrives in the launching intent, and on the save menu action writes back only the notes before
 * closing. onCreate reads the extras, runs one query, fills the three fields and closes the
 * cursor, then save reuses the helper created there.
 */
package uz.merasoft.esale_deliver;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import br.com.sapereaude.maskedEditText.MaskedEditText;

public class ClientActivity extends AppCompatActivity {
    MaskedEditText ed_phone1 = null;
    MaskedEditText ed_phone2 = null;
    EditText ed_notes = null;
    int _id = 0;
    String client_name = "";

    Cursor cursor = null;
    DBHelper helper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        // The launching intent must carry the "_id" and "name" extras; with no extras at all
        // getExtras() returns null and this line throws.
        _id = getIntent().getExtras().getInt("_id");
        client_name = getIntent().getExtras().getString("name");

        ed_phone1 = (MaskedEditText) findViewById(R.id.edit_phone1);
        ed_phone2 = (MaskedEditText) findViewById(R.id.edit_phone2);
        ed_notes = (EditText) findViewById(R.id.edit_notes);

        helper = new DBHelper(this);
        cursor = helper.getInvAll("WHERE _id=" + Integer.toString(_id));
        // Exactly one row is expected for this id; if none matches, moveToFirst returns false and
        // the column reads below throw.
        cursor.moveToFirst();

        // Spaces and dashes are removed so only the digits reach the masked field, e.g. "90
        // 123-45-67" becomes "901234567".
        ed_phone1.setText(cursor.getString(cursor.getColumnIndex("phone1")).replace(" ", "").replace("-", ""));
        ed_phone2.setText(cursor.getString(cursor.getColumnIndex("phone2")).replace(" ", "").replace("-", ""));
        ed_notes.setText(cursor.getString(cursor.getColumnIndex("notes")));
        cursor.close();

        // Title joins id and name with a dash, e.g. id 15 and name "Shop" give "15-Shop".
        setTitle(Integer.toString(_id) + "-" + client_name);
    }

    private void save() {
        // Only the notes column is updated; edits to either phone field are not written anywhere.
        helper.updateInvNotes(_id, ed_notes.getText().toString());
        finish();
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
}
