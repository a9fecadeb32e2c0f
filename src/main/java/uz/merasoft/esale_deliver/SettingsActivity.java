package uz.merasoft.esale_deliver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The server address, preference sync_server, that MainActivity.getServer reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
