package simple.simon.walkietalkie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class wifipreferences extends PreferenceActivity {

	/** The Profile screen: group, password and port, kept in the default SharedPreferences. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wifipreferences);
	}

	// Leaving the screen hands the saved profile back to the main screen (request 723).
	@Override
	public void finish() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Intent data = new Intent();
		data.putExtra("GROUP", sp.getString("group", "HOME"));
		data.putExtra("PASSWORD", sp.getString("password", ""));
		data.putExtra("VERSION", sp.getString("version", "0.00"));
		data.putExtra("PORT", sp.getString("port", "4445"));
		setResult(RESULT_OK, data);
		super.finish();
	}
}
