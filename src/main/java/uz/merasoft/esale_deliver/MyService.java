package uz.merasoft.esale_deliver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

/**
 * The GPS tracker: each location fix becomes MainActivity's last position (MyLocationListener) and
 * a doc_tracker row with the battery level in percent.
 */
public class MyService extends Service {

    DBHelper helper = null;
    LocationManager locationManager = null;

    MainActivity.MyLocationListener listener = new MainActivity.MyLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            super.onLocationChanged(location);
            helper.addTracker(location.getLatitude(), location.getLongitude(), getBatteryLevel());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new DBHelper(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, listener);
        } catch (SecurityException e) {
            // START_STICKY restarts the service even after the location permission was taken back.
            Log.e("GPS", e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private double getBatteryLevel() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}
