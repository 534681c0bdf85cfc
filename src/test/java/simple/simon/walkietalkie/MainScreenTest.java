package simple.simon.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, from the app's start, with the host delivering its intents to the real service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MainScreenTest {
	ActivityController<WifiwalkietalkieActivity> app;
	WifiwalkietalkieActivity main;

	@Before
	public void device() throws Exception {
		Host.device("ann@example.com");
	}

	@After
	public void end() throws Exception {
		Host.end();
	}

	/** Starts the app; the first run's Profile screen is left as it is. */
	void start() throws Exception {
		app = Host.start();
		main = app.get();
		if (shadowOf(main).peekNextStartedActivityForResult() != null)
			Host.back(main, Host.open(main));
	}

	String labels() {
		return main.btn_push_to_talka.getText() + "|" + main.btn_push_to_talkg.getText() + "|"
				+ main.btn_push_to_talkp.getText();
	}

	static void click(ListActivity screen, String name) {
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			if (screen.getListAdapter().getItem(i).equals(name))
				screen.getListView().performItemClick(null, i, i);
	}

	@Test
	public void firstRunSavesDefaultsStartsServiceAndOpensProfile() throws Exception {
		app = Host.start();
		main = app.get();
		Intent profile = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(wifipreferences.class.getName(), profile.getComponent().getClassName());
		assertEquals("4445", main.sp.getString("port", ""));
		assertEquals("HOME", main.sp.getString("group", ""));
		assertEquals(main.getString(R.string.version), main.sp.getString("version", ""));
		Host.idle();
		assertEquals("Warning: no group set yet!", ShadowToast.getTextOfLatestToast());
		Host.back(main, Host.open(main));
		assertEquals("Hold to Talk to All|Hold to Talk to HOME|Hold to Talk to user", labels());
		assertEquals("HOME", Host.service.get().apigetprofile());
		assertTrue(main.findViewById(R.id.adView).isShown());
	}

	@Test
	public void newVersionShowsAboutAndServiceAnswersSavedGroup() throws Exception {
		start();
		app.pause().stop().destroy();
		main.sp.edit().putString("version", "0.50").commit();
		app = Host.start();
		main = app.get();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle());
		assertEquals(main.getString(R.string.version), main.sp.getString("version", ""));
		assertEquals("Hold to Talk to All|Hold to Talk to HOME|Hold to Talk to user", labels());
	}

	@Test
	public void profileSetsGroupAndPortInServiceAndLabels() throws Exception {
		start();
		shadowOf(main).clickMenuItem(0);
		PreferenceActivity profile = (PreferenceActivity) Host.open(main);
		((EditTextPreference) profile.findPreference("group")).setText("TEAM");
		((EditTextPreference) profile.findPreference("port")).setText("4450");
		Host.back(main, profile);
		assertEquals("Hold to Talk to 4450|Hold to Talk to TEAM|Hold to Talk to user", labels());
		assertEquals(4450, wifiservices.myport);
		assertEquals("TEAM", Host.service.get().apigetprofile());
	}

	@Test
	public void sendFileWalksIntoFolderAndOpensSendDialog() throws Exception {
		start();
		File song = new File(Host.sdcard.toFile(), "music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(main).clickMenuItem(2);
		ListActivity browser = (ListActivity) Host.open(main);
		click(browser, "music");
		click(browser, "song.mp3");
		Host.back(main, browser);
		assertEquals("Send " + song.getPath() + " to:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void filesListsReceivedAndOpensPick() throws Exception {
		start();
		Files.write(Host.file("note.txt").toPath(), "hello".getBytes());
		shadowOf(main).clickMenuItem(4);
		ListActivity browser = (ListActivity) Host.open(main);
		assertEquals(1, browser.getListAdapter().getCount());
		click(browser, "note.txt");
		Host.back(main, browser);
		assertEquals("hello\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void helpOpensHelpPage() throws Exception {
		start();
		shadowOf(main).clickMenuItem(3);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://walkie-help.example/wifiwalkietalkie.htm", help.getDataString());
	}
}
