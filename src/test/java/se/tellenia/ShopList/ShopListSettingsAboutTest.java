/*
 * Tests the settings and about screens, opened from the main screen's option menu, against a
 * server that knows the users ulla and olle. open presses the menu item and then builds the
 * started screen itself, because Robolectric only records the intent. The settings tests check
 * what is shown, what a failed or cancelled save leaves unchanged, and that a good save stores the
 * values and logs in again.
 */
package se.tellenia.ShopList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.tellenia.ShopList.ShopListTesting.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShopListServer;

@RunWith(RobolectricTestRunner.class)
public class ShopListSettingsAboutTest {
	private int port;

	@Before
	public void startServer() throws Exception {
		ShopListServer server = new ShopListServer(0, "ulla:hemligt", "olle:glass");
		server.start();
		port = server.getPort();
	}

	private static <T extends Activity> T open(ShopListActivity shop, int menuId, Class<T> screen) {
		menu(shop, menuId);
		// getNextStartedActivity takes the recorded intent, so each open must come after its own
		// menu press.
		return Robolectric.buildActivity(screen, shadowOf(shop).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SharedPreferences preferences() {
		// The same preferences file that saved writes and that the main activity reads.
		return context().getSharedPreferences("ShopListActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void settingsShowMainScreenValuesAndCancelStoresNothing() {
		saved("127.0.0.1", port, "ulla", "hemligt");
		// Stored in milliseconds and shown in seconds: 20000 shows as "20".
		preferences().edit().putInt("ReconnectTimer", 20000).commit();
		ShopListActivity shop = start().get();
		ShopList_Settings settings = open(shop, R.id.settings, ShopList_Settings.class);
		assertEquals("127.0.0.1", text(settings, R.id.edIPAdress));
		assertEquals(String.valueOf(port), text(settings, R.id.edPort));
		assertEquals("ulla", text(settings, R.id.edUserName));
		assertEquals("hemligt", text(settings, R.id.edPassword));
		assertEquals("20", text(settings, R.id.edReconnectTimer));

		((EditText) settings.findViewById(R.id.edUserName)).setText("olle");
		// Three bad pairs: an empty port, port 70000 (above 65535) and an empty timer. Each save
		// must keep the screen open with a dialog, and must not apply the user name changed to
		// olle.
		for (String[] portAndTimer : new String[][] {{"", "10"}, {"70000", "10"}, {String.valueOf(port), ""}}) {
			((EditText) settings.findViewById(R.id.edPort)).setText(portAndTimer[0]);
			((EditText) settings.findViewById(R.id.edReconnectTimer)).setText(portAndTimer[1]);
			settings.findViewById(R.id.btnSave).performClick();
			assertFalse(settings.isFinishing());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("ulla", ShopListActivity.UserName);
			assertEquals(port, ShopListActivity.SrvPort);
		}
		// Cancel finishes the screen without writing, so the preferences still hold ulla.
		settings.findViewById(R.id.btnCancel).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("ulla", ShopListActivity.UserName);
		assertEquals("ulla", preferences().getString("UserName", null));
	}

	private ShopList_Settings saveUser(ShopListActivity shop, String user, String password) {
		ShopList_Settings settings = open(shop, R.id.settings, ShopList_Settings.class);
		((EditText) settings.findViewById(R.id.edUserName)).setText(user);
		((EditText) settings.findViewById(R.id.edPassword)).setText(password);
		((EditText) settings.findViewById(R.id.edReconnectTimer)).setText("30");
		settings.findViewById(R.id.btnSave).performClick();
		return settings;
	}

	@Test
	public void settingsSaveStoresAndLogsInAgain() throws Exception {
		send(port, "¤POSTNEWSHOPITEM:olle:glass:" + IMEI + ":Mjölk:0:POSTNEWSHOPITEM¤");
		// An empty user and password keep the first start from logging in, so the list only comes
		// after the save.
		saved("127.0.0.1", port, "", "");
		ShopListActivity shop = start().get();
		ShopList_Settings settings = saveUser(shop, "olle", "glass");
		assertTrue(settings.isFinishing());
		assertEquals("olle", preferences().getString("UserName", null));
		assertEquals("glass", preferences().getString("Password", null));
		assertEquals(30000, preferences().getInt("ReconnectTimer", 0));
		assertEquals(port, preferences().getInt("ServerPort", 0));
		waitUntil(() -> shop.getListView().getCount() == 1);
		assertEquals("Mjölk", ShopListActivity.shoplistStr.get(0));
	}

	@Test
	public void settingsSaveLogsInPersonligWhenToggleIsOn() throws Exception {
		send(port, "¤POSTNEWSHOPITEM:ulla" + IMEI + ":hemligt:" + IMEI + ":Glass:2:POSTNEWSHOPITEM¤");
		saved("127.0.0.1", port, "", "");
		ShopListActivity shop = start().get();
		// The toggle is checked before saving, so the login that follows the save is expected to
		// load the Personlig list and store that choice.
		shop.toggleButton1.setChecked(true);
		saveUser(shop, "ulla", "hemligt");
		waitUntil(() -> shop.getListView().getCount() == 1);
		assertEquals("Glass", ShopListActivity.shoplistStr.get(0));
		assertTrue(preferences().getBoolean("Personlig", false));
	}

	@Test
	public void aboutShowsVersionServerAndDevice() throws Exception {
		saved("127.0.0.1", port, "ulla", "hemligt");
		ShopListActivity shop = start().get();
		// Waits until the server version from the login reply is known, so About has it to show.
		waitUntil(() -> "1.0.0.0".equals(ShopListActivity.ServerVersion));
		ShopList_About about = open(shop, R.id.about, ShopList_About.class);
		assertEquals("Version: 1.00.0", text(about, R.id.txtVersion));
		assertEquals("Server IP: 127.0.0.1", text(about, R.id.txtServerIP));
		assertEquals("Server Port: " + port, text(about, R.id.txtServerPort));
		assertEquals("Server version: 1.0.0.0", text(about, R.id.txtServerVersion));
		assertEquals("Klientinformation: ulla", text(about, R.id.txtDeviceInfo));
		assertEquals("IMEInummer: " + IMEI, text(about, R.id.txtIMEUnumber));
		about.findViewById(R.id.btnCancel).performClick();
		assertTrue(about.isFinishing());
	}
}
