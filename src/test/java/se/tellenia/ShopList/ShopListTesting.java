/*
 * Static helpers used by all the ShopList tests. They write the preferences that ShopListActivity
 * reads and start it with the launcher intent and a fixed device id. They also choose option-menu
 * items, read the status line, poll for results that come later, and send single commands to the
 * server.
 */
package se.tellenia.ShopList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// What the tests share: the app's start as the launcher does it, the menu, and waiting for the server's reply.
class ShopListTesting {
	/**
	 * Given to the shadow TelephonyManager as the device id. The Personlig list names in the tests
	 * are built by adding this value to the user name.
	 */
	static final String IMEI = "356938035643809";

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	// What an earlier run of the settings screen left in ShopListActivity's preferences.
	static void saved(String ip, int port, String user, String password) {
		// commit() writes synchronously, so the values are stored before the activity is built.
		context().getSharedPreferences("ShopListActivity", Context.MODE_PRIVATE).edit()
			.putString("ServerIPAdress", ip).putInt("ServerPort", port)
			.putString("UserName", user).putString("Password", password).commit();
	}

	static ActivityController<ShopListActivity> start() {
		// Set before setup so that the activity already finds this id while it is being created.
		shadowOf(context().getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage("se.tellenia.ShopList");
		// setup() runs the activity through create, start, resume and visible.
		return Robolectric.buildActivity(ShopListActivity.class, launch).setup();
	}

	static void menu(Activity activity, int id) {
		// Chooses the option-menu item with this id, just as picking it from the menu would.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, about ten seconds in all, idling the main
		// looper each time so posted UI work runs. The final assert fails the test on timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	// Another client of the same server, as a second phone would be.
	static String send(int port, String command) throws Exception {
		// One command for each connection. The single reply line is returned, or null if the
		// server closes without answering.
		try (Socket skt = new Socket("127.0.0.1", port)) {
			PrintWriter output = new PrintWriter(new OutputStreamWriter(skt.getOutputStream(), "ISO-8859-1"), true);
			output.println(command);
			return new BufferedReader(new InputStreamReader(skt.getInputStream(), "ISO-8859-1")).readLine();
		}
	}
}
