package simple.simon.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the main screen does, from the app's start, with the host delivering its intents to the real service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MainScreenTest {
	/**
	 * Set by start() or by a test itself; app drives the lifecycle (pause, stop, destroy) while
	 * main is the activity checked.
	 */
	ActivityController<WifiwalkietalkieActivity> app;
	WifiwalkietalkieActivity main;

	/**
	 * The account's address is the sender field in the voice packets the push-to-talk test hears.
	 */
	@Before
	public void device() throws Exception {
		Host.device("ann@example.com");
	}

	/**
	 * Stops the service and deletes the temporary storage folder, so files from one test never
	 * show up in the next.
	 */
	@After
	public void end() throws Exception {
		Host.end();
	}

	/** Starts the app; the first run's Profile screen is left as it is. */
	void start() throws Exception {
		app = Host.start();
		main = app.get();
		// On a first run main has asked for the Profile screen; it is opened and left unchanged so
		// the saved defaults come back before the test acts. On later runs nothing is pending and
		// this is skipped.
		if (shadowOf(main).peekNextStartedActivityForResult() != null)
			Host.back(main, Host.open(main));
	}

	String labels() {
		// One string for all three push-to-talk labels, e.g. "Hold to Talk to All|Hold to Talk to
		// HOME|Hold to Talk to user", so one assertion checks them together.
		return main.btn_push_to_talka.getText() + "|" + main.btn_push_to_talkg.getText() + "|"
				+ main.btn_push_to_talkp.getText();
	}

	/**
	 * Clicks each row equal to name, passing the row's position as both position and id; a name
	 * not in the list clicks nothing, and the test fails later on what it then expects.
	 */
	static void click(ListActivity screen, String name) {
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			if (screen.getListAdapter().getItem(i).equals(name))
				screen.getListView().performItemClick(null, i, i);
	}

	@Test
	public void firstRunSavesDefaultsStartsServiceAndOpensProfile() throws Exception {
		app = Host.start();
		main = app.get();
		// Peeked, not taken, so Host.back can still take the same request when the Profile screen
		// is left.
		Intent profile = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(wifipreferences.class.getName(), profile.getComponent().getClassName());
		assertEquals("4445", main.sp.getString("port", ""));
		assertEquals("HOME", main.sp.getString("group", ""));
		assertEquals(main.getString(R.string.version), main.sp.getString("version", ""));
		// The warning toast is queued on the main looper and is only shown once the looper runs.
		Host.idle();
		assertEquals("Warning: no group set yet!", ShadowToast.getTextOfLatestToast());
		// Leaving Profile hands its values back; the labels and the service's own group show that
		// they reached both.
		Host.back(main, Host.open(main));
		assertEquals("Hold to Talk to All|Hold to Talk to HOME|Hold to Talk to user", labels());
		assertEquals("HOME", Host.service.get().apigetprofile());
		assertTrue(main.findViewById(R.id.adView).isShown());
	}

	@Test
	public void newVersionShowsAboutAndServiceAnswersSavedGroup() throws Exception {
		start();
		// The first screen is torn down and an older version saved, so the next start sees a new
		// version: it shows the About dialog and saves the current version.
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
		// Menu item 0 asks for the Profile screen; the preferences set there are what
		// wifipreferences.finish returns.
		shadowOf(main).clickMenuItem(0);
		PreferenceActivity profile = (PreferenceActivity) Host.open(main);
		((EditTextPreference) profile.findPreference("group")).setText("TEAM");
		((EditTextPreference) profile.findPreference("port")).setText("4450");
		Host.back(main, profile);
		// The first label shows the channel when it isn't the default: 4450 here, while the
		// default 4445 shows All, as the channel test checks.
		assertEquals("Hold to Talk to 4450|Hold to Talk to TEAM|Hold to Talk to user", labels());
		assertEquals(4450, wifiservices.myport);
		assertEquals("TEAM", Host.service.get().apigetprofile());
	}

	@Test
	public void sendFileWalksIntoFolderAndOpensSendDialog() throws Exception {
		start();
		// The file sits one folder down, so the browser must open music first; that click replaces
		// the list before song.mp3 is looked for. The result path loses its leading /mnt, yet the
		// dialog title shows the full path again.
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
		// Written straight into the received folder, which the main screen made at its start; menu
		// item 4 lists only that folder, hence one entry.
		Files.write(Host.file("note.txt").toPath(), "hello".getBytes());
		shadowOf(main).clickMenuItem(4);
		ListActivity browser = (ListActivity) Host.open(main);
		assertEquals(1, browser.getListAdapter().getCount());
		click(browser, "note.txt");
		Host.back(main, browser);
		// The picked text file's content becomes the dialog message, with a trailing newline.
		assertEquals("hello\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void helpOpensHelpPage() throws Exception {
		start();
		shadowOf(main).clickMenuItem(3);
		// Help is a plain view intent, not a request for a result, so it is read with
		// getNextStartedActivity.
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://walkie-help.example/wifiwalkietalkie.htm", help.getDataString());
	}

	static void touch(View v, int action) {
		// One event at 0,0 with zero times; the controls tested here react to the action alone.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void channelUpAndDownMoveServicePortAndLabel() throws Exception {
		start();
		// One step up and one down: 4445 to 4446 and back, with the service port and the first
		// label following each time.
		touch(main.channelup, MotionEvent.ACTION_UP);
		Host.idle();
		assertEquals(4446, wifiservices.myport);
		assertEquals("Hold to Talk to 4446", main.btn_push_to_talka.getText());
		touch(main.channeldown, MotionEvent.ACTION_UP);
		Host.idle();
		assertEquals(4445, wifiservices.myport);
		assertEquals("Hold to Talk to All", main.btn_push_to_talka.getText());
	}

	@Test
	public void pickGroupAndPersonFromHeardList() throws Exception {
		start();
		// Heard names go straight into the service's shared list; names without @ are groups, the
		// rest people.
		wifiservices.userlist.addAll(Arrays.asList("CREW", "bob@example.com", "cy@example.com"));
		touch(main.grouppick, MotionEvent.ACTION_UP);
		ListActivity list = (ListActivity) Host.open(main);
		assertEquals(2, list.getListAdapter().getCount()); // CREW and HOME, the service's own group
		click(list, "CREW");
		Host.back(main, list);
		assertEquals("Hold to Talk to CREW", main.btn_push_to_talkg.getText());
		assertEquals("CREW", Host.service.get().apigetprofile());
		touch(main.personpick, MotionEvent.ACTION_UP);
		list = (ListActivity) Host.open(main);
		// Only the two addresses count as people.
		assertEquals(2, list.getListAdapter().getCount());
		click(list, "cy@example.com");
		Host.back(main, list);
		// The person label shows the address up to the @.
		assertEquals("Hold to Talk to cy", main.btn_push_to_talkp.getText());
	}

	@Test
	public void pushToTalkRecordsAndSendsToAllGroupAndPerson() throws Exception {
		start();
		// Set directly so the person button has a target without the picker.
		WifiwalkietalkieActivity.touser = "bob@example.com";
		// Bound to the default channel port with address reuse beside the service's socket, so it
		// hears each broadcast voice packet.
		try (DatagramSocket peer = Host.peer(4445)) {
			for (Button button : new Button[] { main.btn_push_to_talka, main.btn_push_to_talkg, main.btn_push_to_talkp }) {
				touch(button, MotionEvent.ACTION_DOWN);
				assertEquals("Release to Send", button.getText());
				// Pressing starts a recording at pushtotalk.path; the test writes known bytes
				// there so the payload can be checked after release.
				String name = new File(main.pushtotalk.path).getName();
				Files.write(Paths.get(main.pushtotalk.path), "voice".getBytes());
				touch(button, MotionEvent.ACTION_UP);
				// Target field by button: empty for All, the group HOME for the group button,
				// touser for the person button.
				String to = button == main.btn_push_to_talka ? "" : button == main.btn_push_to_talkg ? "HOME" : "bob@example.com";
				assertTrue(Host.heard(peer, name).endsWith("\nann@example.com\n" + to + "\n*voice"));
			}
		}
	}

	@Test
	public void sendTextWritesFileAndSendsToPickedAddress() throws Exception {
		start();
		WifiwalkietalkieActivity.touser = "bob@example.com";
		touch(main.btn_send, MotionEvent.ACTION_UP);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // no text, nothing to send
		main.msg_txt.setText("hi bob");
		touch(main.btn_send, MotionEvent.ACTION_UP);
		// With text, the dialog offers the group as the negative button and the short person name
		// as the neutral one.
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send hi bob to:", shadowOf(send).getTitle());
		assertEquals("HOME", send.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("bob", send.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		try (DatagramSocket peer = Host.peer(4445)) {
			// Sending to the person puts the full address in the target field and the text as
			// payload, in a packet named with txt_.
			send.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Host.idle();
			assertTrue(Host.heard(peer, "txt_").endsWith("\nbob@example.com\n*hi bob"));
		}
	}

	@Test
	public void takePicSavesJpegAndOpensSendDialog() throws Exception {
		start();
		shadowOf(main).clickMenuItem(1);
		// Taken from the queue so the result can be delivered back for that same request.
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The result carries an 8×8 bitmap in the data extra, as a camera thumbnail result does.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, photo);
		String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
		assertTrue(title.matches("Send .*/walkietalkie/pic_[0-9]+\\.jpg to:"));
		// Strips "Send " (5 chars) and " to:" (4 chars) to leave the saved path, which must name a
		// non-empty file.
		assertTrue(new File(title.substring(5, title.length() - 4)).length() > 0);
	}

	@Test
	public void receivedTextFromPeerShowsDialogAndNotification() throws Exception {
		start();
		try (DatagramSocket peer = Host.peer(4445)) {
			// One packet, number 1 of 1, of five bytes from bob to everyone; the service reads it
			// on its own thread, so waitFor polls and idles up to 200 times at 100 ms.
			Host.say(peer, "*", "note.txt", 5, 1, 1, "bob@example.com", "", "hello");
			assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		}
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Text from: bob@example.com", shadowOf(text).getTitle());
		assertEquals("hello\n", shadowOf(text).getMessage());
		// The same text is posted as notification 2, whose tap reopens the main screen.
		Notification posted = shadowOf(main.notificationManager).getNotification(2);
		assertEquals("Text from: bob@example.com", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(WifiwalkietalkieActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	void binary(String name) {
		// Fakes the service's BINARY broadcast for a saved file and idles so main's receiver
		// handles it at once.
		main.sendBroadcast(new Intent("wifi.walkietalkie.BINARY").putExtra("user", "ann@example.com")
				.putExtra("filename", name).putExtra("from", "bob@example.com"));
		Host.idle();
	}

	@Test
	public void receivedFilesShowPlayOrGoToViewerByType() throws Exception {
		start();
		// A real PNG, so the picture can be decoded and shown.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(Host.file("pic.png")));
		binary("pic.png");
		assertEquals(View.VISIBLE, main.ivPicture.getVisibility());
		assertEquals("Picture from: bob@example.com", ShadowToast.getTextOfLatestToast());
		// Registers the clip as 500 ms long so the shadow media player accepts it and can play it
		// to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.file("ptt_1.3gp").getPath()), new MediaInfo(500, 0));
		binary("ptt_1.3gp");
		assertTrue(main.mediaplayer.isPlaying());
		assertEquals("Talking: bob@example.com", ShadowToast.getTextOfLatestToast());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.file("ptt_2.3gp").getPath()), new MediaInfo(500, 0));
		Thread stuck = new Thread(() -> { // ends the first clip if the screen waits for it
			try { Thread.sleep(5000); main.mediaplayer.stop(); } catch (InterruptedException e) { }
		});
		stuck.start();
		binary("ptt_2.3gp"); // comes while the first plays: the screen goes on, and it plays when the first ends
		stuck.interrupt();
		// Right after the second clip arrives the first still plays; a second of looper time
		// passes its 500 ms end, and the queued clip starts.
		assertEquals(Host.file("ptt_1.3gp").getPath(), main.sFilePlaying);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Host.file("ptt_2.3gp").getPath(), main.sFilePlaying);
		binary("song.mp3");
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("audio/mp3", viewer.getType());
		assertEquals("file://" + Host.file("song.mp3").getPath(), viewer.getDataString());
		Files.write(Host.file("doc.pdf").toPath(), new byte[] { 1 });
		binary("doc.pdf");
		assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
	}

	@Test
	public void backHidesPictureThenExitStopsServiceAndDeletesRecordings() throws Exception {
		start();
		main.ivPicture.setVisibility(View.VISIBLE);
		// With a picture shown, Back only hides it and asks nothing; the next Back asks to exit.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, main.ivPicture.getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// A recording that exit should delete.
		Files.write(Host.file("ptt_1.3gp").toPath(), new byte[] { 1 });
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Walkie Talkie!?", shadowOf(exit).getTitle());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(main.isFinishing());
		// Destroying the finished screen removes recordings, and the service stops itself, which
		// clears Host.service.
		app.pause().stop().destroy();
		assertFalse(Host.file("ptt_1.3gp").exists());
		assertEquals(null, Host.service);
	}

	@Test
	public void atRuleSplitsPicksAndLeavesGroupNamesWhole() throws Exception {
		wifiservices.userlist.addAll(Arrays.asList("CREW", "bob@example.com"));
		// Built directly with type all, without the main screen; all list items show.
		ListActivity all = Robolectric.buildActivity(Userlist.class, new Intent().putExtra("type", "all")).setup().get();
		assertEquals(2, all.getListAdapter().getCount());
		click(all, "bob@example.com");
		// Picking an address sets the person target and clears the group target.
		assertEquals("bob@example.com", WifiwalkietalkieActivity.touser);
		assertEquals("", WifiwalkietalkieActivity.togroup);
		// A group name has no @, so shortname returns it whole.
		assertEquals("CREW", new WifiwalkietalkieActivity().shortname("CREW"));
	}
}
