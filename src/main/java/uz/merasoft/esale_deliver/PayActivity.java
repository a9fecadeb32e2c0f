/*
 * Lets the user enter how a client pays, as three local amounts, a foreign-currency amount with
 * its rate, and a return, then saves it. onCreate loads one row, either an invoice row or a pay
 * row, and copies its six payment values into the fields. refreshItog reformats those fields and
 * shows the total. It runs once after loading and again whenever a field loses focus. The
 * quick-fill buttons put the loaded sum into one field. The save menu item writes the fields back
 * through DBHelper and closes the screen with RESULT_OK.
 */
package uz.merasoft.esale_deliver;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PayActivity extends AppCompatActivity {

    /**
     * _id means an invoice id when from_inv is set, and a client id otherwise. pay_id becomes the
     * loaded row's id in pay mode, so save() then updates that row instead of adding one.
     */
    int _id=0,pay_id=0;
    String client_name = "";
    boolean from_inv = false;
    Cursor cursor = null;
    DBHelper helper = null;
    /**
     * Amount that the quick-fill buttons copy into a field. It is set only in invoice mode (from
     * the invoice's itog_summ), so in pay mode the buttons write 0.
     */
    double summ = 0;
    int is_confirmed = 0,client_id=0;

    EditText
            ed_nal = null,
            ed_pla = null,
            ed_bn = null,
            ed_cur = null,
            ed_rate = null,
            ed_ret = null;

    TextView
            tx_itog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        _id = getIntent().getExtras().getInt("_id");
        // pay_id is optional. If it is absent it stays 0, which switches to the lookup by today's
        // date and client: save() updates the row found, or adds a new one.
        if (getIntent().getExtras().containsKey("pay_id")) pay_id=getIntent().getExtras().getInt("pay_id");
        client_id = getIntent().getExtras().getInt("client_id");
        client_name=getIntent().getExtras().getString("name");
        // The extra is an int flag, and only the value 1 selects invoice mode.
        from_inv = getIntent().getExtras().getInt("from_inv")==1;

        setTitle(client_name);


        ed_nal = (EditText)findViewById(R.id.ed_nal);
        ed_pla = (EditText)findViewById(R.id.ed_pla);
        ed_bn = (EditText)findViewById(R.id.ed_bn);
        ed_cur = (EditText)findViewById(R.id.ed_cur);
        ed_rate = (EditText)findViewById(R.id.ed_rate);
        ed_ret = (EditText)findViewById(R.id.ed_ret);
        tx_itog = (TextView)findViewById(R.id.tx_itog);

        helper = new DBHelper(this);

        // In invoice mode the row comes from the invoice table. In pay mode it is the pay row with
        // pay_id, or else today's pay row for the client in _id.
        if (from_inv) cursor = helper.getInvAll("WHERE _id="+Integer.toString(_id));
        else {
            if (pay_id!=0) cursor = helper.getPayAll("WHERE _id="+Integer.toString(pay_id));
            else cursor = helper.getPayAll("WHERE curdate="+Integer.toString(helper.getDate())+" AND client_id="+Integer.toString(_id));
        }
        cursor.moveToFirst();

        // No matching row: the fields stay empty and summ stays 0. No focus listeners are attached
        // and refreshItog is not run, so the total label is never filled on this screen.
        if (cursor.getCount()==0) return;

        if (!from_inv) {
            ed_nal.setText(cursor.getString(cursor.getColumnIndex("pay_1")));
            ed_pla.setText(cursor.getString(cursor.getColumnIndex("pay_2")));
            ed_bn.setText(cursor.getString(cursor.getColumnIndex("pay_3")));
            ed_cur.setText(cursor.getString(cursor.getColumnIndex("pay_cur")));
            ed_rate.setText(cursor.getString(cursor.getColumnIndex("pay_rate")));
            ed_ret.setText(cursor.getString(cursor.getColumnIndex("pay_ret")));
            is_confirmed = cursor.getInt(cursor.getColumnIndex("is_confirmed"));
            pay_id = cursor.getInt(cursor.getColumnIndex("_id"));
        } else {
            ed_nal.setText(cursor.getString(cursor.getColumnIndex("pay_1")));
            ed_pla.setText(cursor.getString(cursor.getColumnIndex("pay_2")));
            ed_bn.setText(cursor.getString(cursor.getColumnIndex("pay_3")));
            ed_cur.setText(cursor.getString(cursor.getColumnIndex("pay_cur")));
            ed_rate.setText(cursor.getString(cursor.getColumnIndex("pay_rate")));
            ed_ret.setText(cursor.getString(cursor.getColumnIndex("pay_ret")));
        }
        // Runs before the listeners are attached, so the loaded values already appear formatted
        // and totalled.
        refreshItog();

        summ = getSumm();

        // The total is recomputed only when a field loses focus, not on each keystroke.
        ed_nal.setOnFocusChangeListener(new View.OnFocusChangeListener() { final public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) refreshItog(); } });
        ed_pla.setOnFocusChangeListener(new View.OnFocusChangeListener() { final public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) refreshItog(); } });
        ed_bn.setOnFocusChangeListener(new View.OnFocusChangeListener() { final public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) refreshItog(); } });
        ed_cur.setOnFocusChangeListener(new View.OnFocusChangeListener() { final public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) refreshItog(); } });
        ed_rate.setOnFocusChangeListener(new View.OnFocusChangeListener() { final public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) refreshItog(); } });
        ed_ret.setOnFocusChangeListener(new View.OnFocusChangeListener() { final public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) refreshItog(); } });

    }

    private double getSumm() {
        // Pay rows contribute no default sum, so the quick-fill buttons clear the fields in pay
        // mode.
        if (from_inv==false) return 0;
        double s = 0;
        if (from_inv==false) s=cursor.getDouble(cursor.getColumnIndex("summ"));
        else s=cursor.getDouble(cursor.getColumnIndex("itog_summ"));
        return s;
    }

    /**
     * Each non-empty field is parsed as a double after its non-breaking spaces are removed, and an
     * empty field counts as 0. Text that is still not numeric makes Double.valueOf throw
     * NumberFormatException.
     */
    private void refreshItog() {
        double nal=0,pla=0,bn=0,cur=0,rate=0,ret=0;

        if (!ed_nal.getText().toString().equals("")) nal=Double.valueOf(ed_nal.getText().toString().replace("\u00A0", ""));
        if (!ed_pla.getText().toString().equals("")) pla=Double.valueOf(ed_pla.getText().toString().replace("\u00A0", ""));
        if (!ed_bn.getText().toString().equals("")) bn=Double.valueOf(ed_bn.getText().toString().replace("\u00A0", ""));
        if (!ed_cur.getText().toString().equals("")) cur=Double.valueOf(ed_cur.getText().toString().replace("\u00A0", ""));
        if (!ed_rate.getText().toString().equals("")) rate=Double.valueOf(ed_rate.getText().toString().replace("\u00A0", ""));
        if (!ed_ret.getText().toString().equals("")) ret=Double.valueOf(ed_ret.getText().toString().replace("\u00A0", ""));

        // The fields are written back in currency format, so the user sees a uniform form after
        // leaving any field.
        ed_nal.setText(DBHelper.toCurrencyFormat(nal));
        ed_pla.setText(DBHelper.toCurrencyFormat(pla));
        ed_bn.setText(DBHelper.toCurrencyFormat(bn));
        ed_cur.setText(DBHelper.toCurrencyFormat(cur));
        ed_rate.setText(DBHelper.toCurrencyFormat(rate));
        ed_ret.setText(DBHelper.toCurrencyFormat(ret));

        // The total adds the three local amounts and the foreign amount at its rate, then takes
        // off the return. Example: nal 100000, bn 50000, cur 10 at rate 12000, ret 20000 gives
        // 100000 + 50000 + 120000 − 20000 = 250000.
        double d = nal + pla + bn + cur * rate - ret;
        // With a rate, the dollar equivalent is added: 250000 / 12000 shows as "$20.83". A rate of
        // 0 skips the division.
        if (rate!=0) tx_itog.setText("Итого: "+DBHelper.toCurrencyFormat(d) + " / $" + String.format("%.2f", d / rate));
        else tx_itog.setText("Итого: "+DBHelper.toCurrencyFormat(d));

        Log.e("A",DBHelper.toCurrencyFormat(d));
    }

    /**
     * Puts the whole sum into cash and zeroes the other amount fields. The rate is left alone
     * because it is not an amount. The total label is not recomputed here.
     */
    public void clickNal(View v) {
        ed_nal.setText(DBHelper.toCurrencyFormat(summ));
        ed_pla.setText("0");
        ed_bn.setText("0");
        ed_cur.setText("0");
        ed_ret.setText("0");
    }

    public void clickPla(View v) {
        ed_nal.setText("0");
        ed_pla.setText(DBHelper.toCurrencyFormat(summ));
        ed_bn.setText("0");
        ed_cur.setText("0");
        ed_ret.setText("0");
    }

    public void clickBn(View v) {
        ed_nal.setText("0");
        ed_pla.setText("0");
        ed_bn.setText(DBHelper.toCurrencyFormat(summ));
        ed_cur.setText("0");
        ed_ret.setText("0");
    }

    public void clickCur(View v) {
        ed_nal.setText("0");
        ed_pla.setText("0");
        ed_bn.setText("0");
        ed_cur.setText(DBHelper.toCurrencyFormat(summ));
        ed_ret.setText("0");
    }

    /**
     * Parses the fields the same way refreshItog does, so the same NumberFormatException applies
     * to text that is not numeric.
     */
    private void save() {
        double nal=0,pla=0,bn=0,cur=0,rate=0,ret=0;

        if (!ed_nal.getText().toString().equals("")) nal=Double.valueOf(ed_nal.getText().toString().replace("\u00A0", ""));
        if (!ed_pla.getText().toString().equals("")) pla=Double.valueOf(ed_pla.getText().toString().replace("\u00A0", ""));
        if (!ed_bn.getText().toString().equals("")) bn=Double.valueOf(ed_bn.getText().toString().replace("\u00A0", ""));
        if (!ed_cur.getText().toString().equals("")) cur=Double.valueOf(ed_cur.getText().toString().replace("\u00A0", ""));
        if (!ed_rate.getText().toString().equals("")) rate=Double.valueOf(ed_rate.getText().toString().replace("\u00A0", ""));
        if (!ed_ret.getText().toString().equals("")) ret=Double.valueOf(ed_ret.getText().toString().replace("\u00A0", ""));

        // A rate is required even when the foreign amount is 0. The dialog asks for the rate and
        // nothing is written.
        if (rate==0) {
            new AlertDialog.Builder(this)
                    .setTitle("Доставка")
                    .setMessage("Введите курс валюта")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Invoice mode updates the invoice by client and invoice id. Pay mode updates the row by
        // pay_id (given or loaded), or adds a new one for _id.
        if (from_inv) helper.updateInvPay(client_id,_id,nal,pla,bn,0,cur,rate,ret);
        else {
            if (pay_id!=0) helper.updatePay(pay_id,nal,pla,bn,"",0,0,cur,rate,ret);
            else helper.addPay(_id,nal,pla,bn,"",0,0,0,cur,rate,ret);
        }

        // The empty result intent only signals RESULT_OK to the activity that started this screen
        // for a result.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The cursor is assigned in onCreate before the early return, so it exists here in the
        // normal lifecycle.
        cursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the save item is handled here. Other items fall through to the default handling.
        if (id == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
