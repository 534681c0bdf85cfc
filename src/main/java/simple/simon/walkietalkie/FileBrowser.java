/*
 * Lists a storage folder's entries, sorted, and lets the user walk into subfolders; picking a file
 * returns its path as the activity result. The folder field always holds the directory now shown,
 * so a tapped name is resolved against it.
 */
package simple.simon.walkietalkie;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileBrowser extends ListActivity {

	File folder;

	/** Lists external storage ("send") or its walkietalkie folder ("received"). */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folder = Environment.getExternalStorageDirectory();
		if ("received".equals(getIntent().getStringExtra("type")))
			folder = new File(folder, "walkietalkie");
		showfolder(folder);
	}

	void showfolder(File dir) {
		folder = dir;
		String[] names = dir.list();
		// A folder that can't be listed shows as empty instead of failing at the sort.
		if (names == null)
			names = new String[0];
		Arrays.sort(names);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.userlist, R.id.list, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Rows hold bare names, so the picked file is rebuilt from the folder shown.
		File picked = new File(folder, getListAdapter().getItem(position).toString());
		if (picked.isDirectory()) {
			showfolder(picked);
			return;
		}
		// The caller puts "/mnt" in front of the path it gets back.
		setResult(RESULT_OK, new Intent().putExtra("filename", picked.getAbsolutePath().replaceFirst("^/mnt", "")));
		finish();
	}
}
