/*
 * Robolectric tests of wifiservices alone: each test builds the service, moves it to its own port,
 * drives it with command intents whose answers come back as RESULTS broadcasts, and talks to it as
 * a UDP peer on that port. A packet carries code, name, total length, number, count, chunk length,
 * sender id, from and to, then * and the bytes; files go out in chunks of 11000 bytes. Tests cover
 * splitting, reassembly in any order with one relay, password encoding, filtering by target and
 * folder, and the user list kept across restarts.
 */
package simple.simon.walkietalkie;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The service as the app runs it: created and started by intent, on its own threads and socket; a test socket is the peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ServiceTest {
	Context app;
	/**
	 * Left null once a test destroys the service itself, so end() skips it.
	 */
	ServiceController<wifiservices> service;
	DatagramSocket peer;

	@Before
	public void device() throws Exception {
		app = Host.device("ann@example.com");
	}

	@After
	public void end() throws Exception {
		if (service != null)
			service.destroy();
		peer.close();
		Host.end();
	}

	void start(int port) throws Exception {
		Host.file("").mkdirs(); // the folder that the main screen makes at its start
		// Each test uses its own port; peer and service share it through address reuse.
		peer = Host.peer(port);
		service = Robolectric.buildService(wifiservices.class).create();
		// The service is created without a start; SetChannel with a number moves it onto the
		// test's port.
		command("SetChannel", "channel", "" + port);
	}

	String command(String command, String... extras) {
		// Extras come as name and value pairs, e.g. ("channel", "up") becomes one string extra;
		// startCommand runs at once, and the newest RESULTS broadcast must name this command
		// before its result is returned.
		Intent intent = new Intent().putExtra("command", command);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		service.withIntent(intent).startCommand(0, 1);
		Intent result = sent("wifi.walkietalkie.RESULTS").get(0);
		assertEquals(command, result.getStringExtra("msgtype"));
		return result.getStringExtra("result");
	}

	/** The service's broadcasts of that action, the newest first. */
	List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<>();
		// Copied first because the service's threads can broadcast meanwhile; each match is put in
		// front, so index 0 is the newest.
		for (Intent intent : new ArrayList<>(shadowOf((Application) app).getBroadcastIntents()))
			if (action.equals(intent.getAction()))
				found.add(0, intent);
		return found;
	}

	String file(String name, int length) throws Exception {
		char[] bytes = new char[length];
		// Content repeats the alphabet: length 5 gives abcde, which the password test encodes.
		// Files sit in the storage root, apart from the received folder.
		for (int i = 0; i < length; i++)
			bytes[i] = (char) ('a' + i % 26);
		File file = new File(Host.sdcard.toFile(), name);
		Files.write(file.toPath(), new String(bytes).getBytes(ISO_8859_1));
		return file.getPath();
	}

	/** How many copies of the packet the peer hears in two seconds. */
	int copies(String wanted) throws Exception {
		// Each receive waits up to two seconds, so counting ends at the first two-second silence.
		peer.setSoTimeout(2000);
		int copies = 0;
		try {
			while (true) {
				Host.heard(peer, wanted);
				copies++;
			}
		} catch (SocketTimeoutException e) {
			return copies;
		}
	}

	static String xor(String text, String password) throws Exception {
		// The key is the 16-byte MD5 of the password; char i is XORed with key byte i mod 16,
		// taken as 0 to 255. Applying it twice gives back the text, so one helper both encodes and
		// decodes.
		byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes());
		char[] out = text.toCharArray();
		for (int i = 0; i < out.length; i++)
			out[i] ^= key[i % key.length] & 0xff;
		return new String(out);
	}

	@Test
	public void commandsAnswerWithResultsAndStopEndsThreads() throws Exception {
		start(4501);
		assertEquals("Service Started", command("StartService"));
		// up and down move the channel by one: 4501, then 4502, then back to 4501.
		command("SetChannel", "channel", "up");
		assertEquals("4502", command("GetChannel"));
		command("SetChannel", "channel", "down");
		assertEquals("4501", command("GetChannel"));
		assertEquals("Set profile", command("SetProfile", "group", "CREW", "password", ""));
		assertEquals("CREW", command("GetProfile"));
		assertEquals("Sent binary message", command("SendBinary", "user", "", "filename", file("a.txt", 3)));
		assertEquals("Service Stopped", command("StopService"));
		// StopService makes the service stop itself; after destroy its three threads must all end
		// within waitFor's limit.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		wifiservices s = service.get();
		service.destroy();
		service = null;
		assertTrue(Host.waitFor(() -> !s.heartbeatTask.isAlive() && !s.sendTask.isAlive() && !s.receiveTask.isAlive()));
	}

	@Test
	public void sendSplitsFileIntoPacketsOnTheChannel() throws Exception {
		start(4503);
		// 25000 bytes go out as three packets of 11000, 11000 and 3000; for n = 3 the chunk is the
		// data from 22000 to 25000, and its length field reads 3000.
		String data = new String(Files.readAllBytes(new File(file("big.bin", 25000)).toPath()), ISO_8859_1);
		command("SendBinary", "user", "", "filename", Host.sdcard + "/big.bin");
		for (int n = 1; n <= 3; n++) {
			String packet = Host.heard(peer, "*\nbig.bin\n25000\n" + n + "\n3\n");
			String bytes = data.substring((n - 1) * 11000, Math.min(n * 11000, 25000));
			assertTrue(packet.startsWith("*\nbig.bin\n25000\n" + n + "\n3\n" + bytes.length() + "\n"));
			assertTrue(packet.endsWith("\nann@example.com\n\n*" + bytes));
		}
	}

	@Test
	public void fileOfWholePacketsSendsItsLastPacket() throws Exception {
		start(4504);
		command("SendBinary", "user", "", "filename", file("exact.bin", 11000));
		// Exactly one full chunk: one packet of 11000 bytes counted 1 of 1, longer than 11000 only
		// by its header.
		assertTrue(Host.heard(peer, "*\nexact.bin\n11000\n1\n1\n11000\n").length() > 11000);
	}

	@Test
	public void receiveJoinsPacketsInAnyOrderSavesHandsOnAndRelaysOnce() throws Exception {
		start(4505);
		String data = new String(Files.readAllBytes(new File(file("big.txt", 25000)).toPath()), ISO_8859_1);
		// Sent as 3, 1, 2; the saved file must still match the data in order.
		for (int n : new int[] { 3, 1, 2 })
			Host.say(peer, "*", "big.txt", 25000, n, 3, "bob@example.com", "",
					data.substring((n - 1) * 11000, Math.min(n * 11000, 25000)));
		assertTrue(Host.waitFor(() -> sent("wifi.walkietalkie.BINARY").size() == 1));
		Intent binary = sent("wifi.walkietalkie.BINARY").get(0);
		assertEquals("ann@example.com", binary.getStringExtra("user"));
		assertEquals("bob@example.com", binary.getStringExtra("from"));
		assertEquals("peer", binary.getStringExtra("imei"));
		assertEquals("big.txt", binary.getStringExtra("filename"));
		assertEquals(data, new String(Files.readAllBytes(Host.file("big.txt").toPath()), ISO_8859_1));
		assertEquals(6, copies("*\nbig.txt\n")); // the peer's three and the service's one relay of each
		// The last packet again, after the file is already whole.
		Host.say(peer, "*", "big.txt", 25000, 3, 3, "bob@example.com", "", data.substring(22000));
		assertEquals(1, copies("*\nbig.txt\n")); // a repeat is neither taken nor relayed
		assertEquals(1, sent("wifi.walkietalkie.BINARY").size());
		for (int n = 1; n <= 2; n++) // two files at once, each into its own buffer
			for (String name : new String[] { "a.txt", "b.txt" })
				Host.say(peer, "*", name, 11001, n, 2, "bob@example.com", "", n == 1 ? data.substring(0, 11000) : name.substring(0, 1));
		assertTrue(Host.waitFor(() -> Host.file("a.txt").length() == 11001 && Host.file("b.txt").length() == 11001));
		// Each file's one-byte second chunk is its own first letter, so b at index 11000 shows
		// that b's chunk landed in b's file.
		assertEquals('b', Files.readAllBytes(Host.file("b.txt").toPath())[11000]);
	}

	@Test
	public void passwordEncodesSentAndDecodesReceivedBytes() throws Exception {
		start(4506);
		// With a password set, sent packets use code ^ instead of *, and their bytes are XORed
		// with the password's key.
		command("SetProfile", "group", "CREW", "password", "pw");
		command("SendBinary", "user", "CREW", "filename", file("out.txt", 5));
		assertTrue(Host.heard(peer, "^\nout.txt\n5\n1\n1\n5\n").endsWith("\nCREW\n*" + xor("abcde", "pw")));
		// An encoded packet to the group is decoded back to hello before saving.
		Host.say(peer, "^", "in.txt", 5, 1, 1, "bob@example.com", "CREW", xor("hello", "pw"));
		assertTrue(Host.waitFor(() -> Host.file("in.txt").exists() && Host.file("in.txt").length() == 5));
		assertEquals("hello", new String(Files.readAllBytes(Host.file("in.txt").toPath())));
	}

	@Test
	public void receiveKeepsOnlyWhatIsForThisProfileAndInsideItsFolder() throws Exception {
		start(4507);
		command("SetProfile", "group", "CREW", "password", "");
		// Five one-byte files: to another person, encoded while no password is set, a name that
		// climbs out of the folder, to the group, and to this account.
		Host.say(peer, "*", "other.txt", 1, 1, 1, "bob@example.com", "zed@example.com", "x");
		Host.say(peer, "^", "sealed.txt", 1, 1, 1, "bob@example.com", "", "x");
		Host.say(peer, "*", "../evil.txt", 1, 1, 1, "bob@example.com", "", "x");
		Host.say(peer, "*", "group.txt", 1, 1, 1, "bob@example.com", "CREW", "x");
		Host.say(peer, "*", "mine.txt", 1, 1, 1, "bob@example.com", "ann@example.com", "x");
		// mine.txt is sent last, so the test waits for it before checking the rest.
		assertTrue(Host.waitFor(() -> Host.file("mine.txt").exists()));
		assertTrue(Host.file("group.txt").exists());
		assertFalse(Host.file("other.txt").exists());
		assertFalse(Host.file("sealed.txt").exists());
		assertFalse(new File(Host.sdcard.toFile(), "evil.txt").exists());
		assertEquals(3, sent("wifi.walkietalkie.BINARY").size());
	}

	@Test
	public void signOnsFillUserListWhichIsSavedWithProfileAndLoaded() throws Exception {
		// Without SetChannel the service stays on the default port 4445, where its sign-on is
		// heard: address, then group, empty until a profile is set.
		peer = Host.peer(4445);
		service = Robolectric.buildService(wifiservices.class).create();
		Host.heard(peer, "-\nann@example.com\n\n+");
		command("SetProfile", "group", "CREW", "password", "pw");
		Host.heard(peer, "-\nann@example.com\nCREW\n+");
		Host.say(peer, "*", "hi.txt", 1, 1, 1, "cy@example.com", "alpha", "x");
		// A raw sign-on from bob in group beta; the data packet above adds cy and its target
		// alpha.
		byte[] signon = "-\nbob@example.com\nbeta\n+\n   ".getBytes();
		peer.send(new DatagramPacket(signon, signon.length, InetAddress.getByName("127.255.255.255"), 4445));
		List<String> heard = Arrays.asList("alpha", "beta", "CREW", "bob@example.com", "cy@example.com");
		// The list holds every name heard, in this order, with the own group CREW among them.
		assertTrue(Host.waitFor(() -> wifiservices.userlist.equals(heard)));
		service.destroy();
		// Cleared so the new service must load the password back from what was saved with the
		// profile.
		wifiservices.profilepassword = "";
		service = Robolectric.buildService(wifiservices.class).create();
		// The new service starts with the same list and group.
		assertEquals(heard, wifiservices.userlist);
		assertEquals("CREW", command("GetProfile"));
		assertEquals("pw", wifiservices.profilepassword);
	}
}
