package uz.merasoft.esale_deliver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * The GPS tracker: each location fix becomes MainActivity's last position and a doc_tracker row
 * with the battery level in percent.
 */
public class MyService extends Service implements LocationListener {

    DBHelper helper = null;
    LocationManager locationManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new DBHelper(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
        } catch (SecurityException e) {
            // MainActivity starts the service without the permission once the user has refused it.
            Log.e("GPS", e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        MainActivity.last_gps_lat = location.getLatitude();
        MainActivity.last_gps_lng = location.getLongitude();
        helper.addTracker(location.getLatitude(), location.getLongitude(), getBatteryLevel());
    }

    private double getBatteryLevel() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
