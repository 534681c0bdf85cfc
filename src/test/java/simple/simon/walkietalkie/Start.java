package simple.simon.walkietalkie;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, under Robolectric (README: mvn -q test -Dtest=Start -Dseconds=60 -Demail=...):
 * prints what the main screen shows, each dialog or toast and the people and groups heard, for the given seconds,
 * then closes the screen. On the first run the Profile screen opens; it is left with the saved defaults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class Start {

	@Test
	public void run() throws Exception {
		Host.device(System.getProperty("email"));
		ActivityController<WifiwalkietalkieActivity> app = Host.start();
		WifiwalkietalkieActivity main = app.get();
		if (shadowOf(main).peekNextStartedActivityForResult() != null)
			Host.back(main, Host.open(main));
		String shown = "", heard = "";
		int toasts = 0, dialogs = 0;
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
		while (true) {
			Host.idle();
			String now = "[" + main.btn_push_to_talka.getText() + "] [" + main.btn_push_to_talkg.getText() + "] ["
					+ main.btn_push_to_talkp.getText() + "]";
			if (!now.equals(shown))
				System.out.println("buttons: " + (shown = now));
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
			for (; dialogs < shownDialogs.size(); dialogs++) {
				AlertDialog d = (AlertDialog) shownDialogs.get(dialogs);
				System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
			}
			if (!wifiservices.userlist.toString().equals(heard))
				System.out.println("heard: " + (heard = wifiservices.userlist.toString()));
			if (System.currentTimeMillis() > end)
				break;
			Thread.sleep(250);
		}
		app.pause().stop().destroy();
		System.out.println("closed; service " + (Host.service == null ? "stopped" : "running"));
		Host.end();
	}
}
