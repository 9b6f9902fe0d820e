/*
 * Robolectric tests that run ShopListActivity against a ShopListServer on a free loopback port,
 * started and seeded anew before each test. Each test saves the connection settings, starts the
 * activity and then polls with waitUntil until the static shoplistStr, the checked rows or the
 * status line show the server's answer. The helpers drive rows, the long-press menu and the item
 * dialog through Robolectric shadows. The last tests use answerOnce instead, a one-shot socket
 * that gives a chosen reply or none at all.
 */
package se.tellenia.ShopList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.tellenia.ShopList.ShopListTesting.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopListServer;

@RunWith(RobolectricTestRunner.class)
public class ShopListServerJobsTest {
	/**
	 * Chosen by the operating system, because the server is created with port 0, so it differs on
	 * every run.
	 */
	private int port;
	/**
	 * Set by startLoggedIn so that a test can later destroy or rotate that same activity.
	 */
	private ActivityController<ShopListActivity> controller;

	// ulla's Global list on the stand-in: Mjölk to buy, Bröd not.
	@Before
	public void startServer() throws Exception {
		ShopListServer server = new ShopListServer(0, "ulla:hemligt");
		server.start();
		port = server.getPort();
		send(port, "¤POSTNEWSHOPITEM:ulla:hemligt:" + IMEI + ":Mjölk:0:POSTNEWSHOPITEM¤");
		send(port, "¤POSTNEWSHOPITEM:ulla:hemligt:" + IMEI + ":Bröd:0:POSTNEWSHOPITEM¤");
		// The server marks as checked only the item numbers read at every second field from index
		// four. Here that is "1", so Mjölk (item 1) is checked and Bröd (item 2) is not.
		send(port, "¤POSTSHOPLIST:ulla:hemligt:" + IMEI + ":1:0:POSTSHOPLIST¤");
	}

	/**
	 * Returns once the list has at least one row. The login has then finished, but the list may
	 * still be partly updated.
	 */
	private ShopListActivity startLoggedIn() throws Exception {
		saved("127.0.0.1", port, "ulla", "hemligt");
		controller = start();
		ShopListActivity shop = controller.get();
		waitUntil(() -> shop.getListView().getCount() > 0);
		return shop;
	}

	private static void waitForList(String... items) throws Exception {
		// The comparison needs an exact match in order, so an extra row or a changed order keeps
		// it waiting until the timeout.
		waitUntil(() -> ShopListActivity.shoplistStr.equals(Arrays.asList(items)));
	}

	/**
	 * One character for each row: with only Mjölk checked this gives "x-".
	 */
	private static String checks(ShopListActivity shop) {
		ListView list = shop.getListView();
		String result = "";
		for (int i = 0; i < list.getCount(); i++)
			result += list.isItemChecked(i) ? "x" : "-";
		return result;
	}

	private static void click(ShopListActivity shop, int row) {
		ListView list = shop.getListView();
		// Gets the row view from getChildAt, which counts visible children, so the row index
		// matches the adapter position only while the short list is not scrolled.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	private static void longPress(ShopListActivity shop, int row, int action) {
		shop.getListView().getChildAt(row).performLongClick();
		// Action 0 opens the edit dialog and action 1 deletes the row, as the tests below use
		// them.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
	}

	private static void fillItemDialog(ShopListActivity shop, String name, int type) {
		shop.itemnameinput.setText(name);
		shop.itemtypeinput.setSelection(type);
		// The name and type are written straight into the activity's input fields, and then the
		// positive button of the newest dialog is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void startLogsInAndShowsTheChecksFromAktiv() throws Exception {
		ShopListActivity shop = startLoggedIn();
		waitForList("Mjölk", "Bröd");
		assertEquals("x-", checks(shop));
		assertEquals("Saker att handla: (ansluten)", status(shop));
	}

	@Test
	public void saveSendsTheCheckedRows() throws Exception {
		ShopListActivity shop = startLoggedIn();
		// Each click toggles its row, turning "x-" into "-x". The check after saving reads the
		// list as the server returns it.
		click(shop, 0);
		click(shop, 1);
		shop.findViewById(R.id.btnSave).performClick();
		waitForList("Mjölk", "Bröd");
		assertEquals("-x", checks(shop));
	}

	@Test
	public void newItemIsAddedWithItsType() throws Exception {
		ShopListActivity shop = startLoggedIn();
		shop.findViewById(R.id.btnAddItem).performClick();
		fillItemDialog(shop, "Glass", 2);
		waitForList("Mjölk", "Bröd", "Glass");
		// The server creates new items as checked, so the added Glass also shows "x".
		assertEquals("x-x", checks(shop));
		assertEquals(2, ShopListActivity.currentshoplist.get(2).ItemType);
	}

	@Test
	public void longPressEditsAndDeletesARow() throws Exception {
		ShopListActivity shop = startLoggedIn();
		longPress(shop, 1, 0);
		assertEquals("Bröd", shop.itemnameinput.getText().toString());
		assertEquals(0, shop.itemtypeinput.getSelectedItemPosition());
		// The test expects the edited row to be renamed in place at position 1, not added as a new
		// row.
		fillItemDialog(shop, "Limpa", 4);
		waitForList("Mjölk", "Limpa");
		assertEquals(4, ShopListActivity.currentshoplist.get(1).ItemType);

		longPress(shop, 0, 1);
		waitForList("Limpa");
	}

	@Test
	public void cancelAndReconnectLoadTheListAgain() throws Exception {
		ShopListActivity shop = startLoggedIn();
		click(shop, 1);
		// Cancel must drop the unsaved click on Bröd and load the server's list again, which
		// brings back "x-".
		shop.findViewById(R.id.btnCancel).performClick();
		waitForList("Mjölk", "Bröd");
		assertEquals("x-", checks(shop));

		click(shop, 1);
		menu(shop, R.id.reconnect);
		// The list is checked to be empty straight after reconnecting, which proves a fresh load
		// and not the old list still showing.
		assertTrue(ShopListActivity.shoplistStr.isEmpty());
		waitForList("Mjölk", "Bröd");
		assertEquals("x-", checks(shop));
	}

	// ulla's Personlig list holds Tandkräm; the toggle is pressed once the Global list is in.
	private ShopListActivity startPersonlig() throws Exception {
		// The Personlig list name is the user name followed by the device id. The server strips
		// the id to find the password.
		send(port, "¤POSTNEWSHOPITEM:ulla" + IMEI + ":hemligt:" + IMEI + ":Tandkräm:6:POSTNEWSHOPITEM¤");
		ShopListActivity shop = startLoggedIn();
		shop.toggleButton1.performClick();
		waitForList("Tandkräm");
		return shop;
	}

	@Test
	public void toggleLoadsThePersonligListAndIsKeptToTheNextStart() throws Exception {
		startPersonlig();
		// Tears the activity down fully, so the next start must take the toggle state from what
		// was stored.
		controller.pause().stop().destroy();

		ShopListActivity next = start().get();
		assertTrue(next.toggleButton1.isChecked());
		waitForList("Tandkräm");
		next.toggleButton1.performClick();
		waitForList("Mjölk", "Bröd");
	}

	@Test
	public void turningTheDeviceKeepsListAndToggleWithoutLogin() throws Exception {
		ShopListActivity shop = startPersonlig();
		RuntimeEnvironment.setQualifiers("+land");
		// The test expects a new instance that keeps the static list and the toggle and leaves the
		// status line empty.
		controller.configurationChange();
		ShopListActivity turned = controller.get();
		assertNotSame(shop, turned);
		assertEquals(Arrays.asList("Tandkräm"), ShopListActivity.shoplistStr);
		assertEquals(1, turned.getListView().getCount());
		assertTrue(turned.toggleButton1.isChecked());
		assertEquals("", status(turned));
	}

	@Test
	public void wrongPasswordAndServerErrorsShowOnTheStatusLine() throws Exception {
		saved("127.0.0.1", port, "ulla", "fel");
		ShopListActivity wrong = start().get();
		waitUntil(() -> status(wrong).startsWith("Felaktigt användarnamn eller lösen! "));

		ShopListActivity shop = startLoggedIn();
		// A second client deletes Bröd first, so the app's own delete hits a missing item and gets
		// the server's error 003.
		send(port, "¤DELETESHOPITEM:ulla:hemligt:" + IMEI + ":Bröd:DELETESHOPITEM¤");
		longPress(shop, 1, 1);
		waitUntil(() -> status(shop).startsWith("Servern returnerade följande fel: "));
		assertTrue(status(shop).endsWith(" Artikeln Bröd finns inte."));
	}

	private static String boxMessage() {
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" while no dialog has been shown yet.
		return box == null ? "" : String.valueOf(shadowOf(box).getMessage());
	}

	@Test
	public void noServerListeningGivesBoxAndStatus() throws Exception {
		int closed;
		// Binds a free port and closes it when the try block ends, so nothing is listening there
		// when the app connects.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		saved("127.0.0.1", closed, "ulla", "hemligt");
		ShopListActivity shop = start().get();
		waitUntil(() -> status(shop).equals("Status: Ej ansluten!"));
		assertEquals("Det gick inte att ansluta med de angivna uppgifterna!", boxMessage());
	}

	// A server that the stand-in can't be: it reads one command and answers reply, or closes at null.
	private static int answerOnce(String reply) throws Exception {
		// Bound to loopback with a backlog of one. The try-with-resources closes both sockets
		// after the single exchange.
		ServerSocket once = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = once; Socket skt = s.accept()) {
				// The command line is read and thrown away before replying, so the reply comes
				// only after the client has written.
				new BufferedReader(new InputStreamReader(skt.getInputStream(), "ISO-8859-1")).readLine();
				// With a null reply the socket is closed without writing, so the client reads end
				// of stream.
				if (reply != null)
					new PrintWriter(new OutputStreamWriter(skt.getOutputStream(), "ISO-8859-1"), true).println(reply);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		// The socket is already listening when the port is returned, so a connect that comes
		// before accept() waits in the backlog.
		return once.getLocalPort();
	}

	@Test
	public void oldServerVersionGivesBoxAndNoList() throws Exception {
		// The reply holds a one-item list, yet the test expects the version box and no rows at
		// all.
		saved("127.0.0.1", answerOnce("¤RETSERVERVERSION:0.9.9:RETSERVERVERSION¤¤RETITEMLIST:1:Mjölk:1:1:0:RETITEMLIST¤"), "ulla", "hemligt");
		ShopListActivity shop = start().get();
		waitUntil(() -> boxMessage().startsWith("Fel serverversion: 0.9.9!"));
		assertEquals(0, shop.getListView().getCount());
	}

	@Test
	public void serverClosingWithoutReplyLeavesNotConnected() throws Exception {
		saved("127.0.0.1", answerOnce(null), "ulla", "hemligt");
		ShopListActivity shop = start().get();
		waitUntil(() -> status(shop).equals("Saker att handla: (ej ansluten)"));
	}
}
