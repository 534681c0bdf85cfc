/*
 * Shows a filtered copy of wifiservices.userlist as a pickable list, then stores the tapped entry
 * in WifiwalkietalkieActivity's static touser or togroup and finishes. Entries containing "@"
 * count as persons and all others as groups.
 */
package simple.simon.walkietalkie;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class Userlist extends ListActivity {

	/**
	 * Shared static list, cleared and refilled on each onCreate, and backing the adapter.
	 */
	public static ArrayList<String> userlist = new ArrayList<String>();
	int x;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must supply a "type" extra. Branches test it in order, so "group-person"
		// takes the group filter.
		String displaytype = getIntent().getStringExtra("type");
		Log.d("wifiwalkietalkie", displaytype);
		userlist.clear();

		if (displaytype.contains("group")) {
			for (x = 0; x < wifiservices.userlist.size(); x++) {
				if (!wifiservices.userlist.get(x).contains("@"))
					userlist.add(wifiservices.userlist.get(x));
			}
		} else if (displaytype.contains("person")) {
			for (x = 0; x < wifiservices.userlist.size(); x++) {
				if (wifiservices.userlist.get(x).contains("@"))
					userlist.add(wifiservices.userlist.get(x));
			}
		} else {
			// Any other type copies every entry unfiltered.
			for (x = 0; x < wifiservices.userlist.size(); x++)
				userlist.add(wifiservices.userlist.get(x));
		}

		setListAdapter(new ArrayAdapter<String>(this, R.layout.userlist, R.id.list, userlist));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String pick = this.getListAdapter().getItem(position).toString();
		// Uses the same "@" rule as onCreate to choose the target field.
		if (pick.contains("@"))
			WifiwalkietalkieActivity.touser = pick;
		else
			WifiwalkietalkieActivity.togroup = pick;

		// The result carries no data, so the caller reads the static fields instead.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
