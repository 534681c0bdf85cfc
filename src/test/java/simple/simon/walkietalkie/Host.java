package simple.simon.walkietalkie;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device around the app under Robolectric, the host part only: Wi-Fi whose DHCP info points at this machine's
 * loopback (127.0.0.2/8, so the service broadcasts to 127.255.255.255), external storage mounted in a folder under
 * /mnt, a Google account if one is named, a new process's static fields, and each startService delivered at once,
 * as a copy, to one wifiservices created on the first start and destroyed when it stops itself.
 */
@Implements(className = "android.app.ContextImpl")
public class Host extends ShadowContextImpl {
	static ServiceController<wifiservices> service;
	static Path sdcard;

	@Implementation
	protected ComponentName startService(Intent intent) {
		Intent copy = new Intent(intent);
		if (service == null)
			service = Robolectric.buildService(wifiservices.class, copy).create();
		service.get().onStartCommand(copy, 0, 1); // its answers wait on the main looper, as on Android
		if (shadowOf(service.get()).isStoppedBySelf())
			stopped();
		return intent.getComponent();
	}

	static void stopped() {
		if (service != null)
			service.destroy();
		service = null;
	}

	static Context device(String email) throws Exception {
		WifiwalkietalkieActivity.togroup = "";
		WifiwalkietalkieActivity.touser = "";
		WifiwalkietalkieActivity.myport = "";
		wifiservices.myport = wifiservices.SERVERPORT;
		wifiservices.profilepassword = "";
		wifiservices.userlist.clear();
		service = null;
		Context app = RuntimeEnvironment.getApplication();
		sdcard = Files.createTempDirectory(Paths.get("/mnt"), "sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0200007f; // 127.0.0.2, low byte first
		dhcp.netmask = 0x000000ff; // 255.0.0.0
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		if (email != null)
			shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
		return app;
	}

	static ActivityController<WifiwalkietalkieActivity> start() {
		return Robolectric.buildActivity(WifiwalkietalkieActivity.class).setup();
	}

	/** Android opens the screen that the main screen asked for with startActivityForResult. */
	static Activity open(Activity main) throws Exception {
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The opened screen is left (finished): Android hands its result back to the main screen. */
	static void back(Activity main, Activity opened) {
		if (!opened.isFinishing())
			opened.finish();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		return done.getAsBoolean();
	}

	static File file(String name) {
		return new File(sdcard.toFile(), "walkietalkie/" + name);
	}

	/** Another walkie-talkie on this machine: a socket on the channel's port, as the service binds its own. */
	static DatagramSocket peer(int port) throws Exception {
		DatagramSocket peer = new DatagramSocket(null);
		peer.setReuseAddress(true);
		peer.setBroadcast(true);
		peer.setSoTimeout(20000);
		peer.bind(new InetSocketAddress(port));
		return peer;
	}

	/** The next packet on the channel that holds the wanted text, whole (one char a byte). */
	static String heard(DatagramSocket peer, String wanted) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[13000], 13000);
		do
			peer.receive(packet);
		while (!new String(packet.getData(), 0, packet.getLength(), ISO_8859_1).contains(wanted));
		return new String(packet.getData(), 0, packet.getLength(), ISO_8859_1);
	}

	/** A packet as the service writes it: its header, then the bytes. */
	static void say(DatagramSocket peer, String code, String name, int length, int number, int count, String from,
			String to, String bytes) throws Exception {
		byte[] packet = (code + "\n" + name + "\n" + length + "\n" + number + "\n" + count + "\n" + bytes.length()
				+ "\npeer\n" + from + "\n" + to + "\n*" + bytes).getBytes(ISO_8859_1);
		peer.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.255.255.255"), peer.getLocalPort()));
	}

	/** The app and its service are closed; the storage folder goes. */
	static void end() throws Exception {
		stopped();
		try (var files = Files.walk(sdcard)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
