/*
 * Launches ShopListActivity once and writes what it shows to standard output: the title, status
 * line, each row with its check mark, the captions of four buttons and the option-menu titles. It
 * asserts nothing, so it passes whatever the screen holds.
 */
package se.tellenia.ShopList;

import static org.robolectric.Shadows.shadowOf;
import static se.tellenia.ShopList.ShopListTesting.*;

import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start in its host, Robolectric: ShopListActivity launched as the launcher does, its
// screen printed. -Dshoplist.server=HOST:PORT -Dshoplist.user=USER:PASSWORD save the settings first.
@RunWith(RobolectricTestRunner.class)
public class ShopListStart {
	@Test
	public void start() throws Exception {
		String server = System.getProperty("shoplist.server"), user = System.getProperty("shoplist.user", ":");
		// split(":", 2) keeps any colon inside the password. The server property must have the
		// form HOST:PORT.
		if (server != null)
			saved(server.split(":")[0], Integer.parseInt(server.split(":")[1]), user.split(":")[0], user.split(":", 2)[1]);
		ShopListActivity shop = ShopListTesting.start().get();
		if (server != null) {
			// Waits until the status line leaves "Ansluter...". It then sleeps and idles the main
			// looper once more, so updates posted after that change are included in the printout.
			waitUntil(() -> !status(shop).equals("Ansluter..."));
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + shop.getTitle() + " ==");
		System.out.println(status(shop));
		ListView list = shop.getListView();
		for (int i = 0; i < list.getCount(); i++)
			System.out.println((list.isItemChecked(i) ? "[x] " : "[ ] ") + list.getItemAtPosition(i));
		for (int id : new int[] {R.id.btnSave, R.id.btnAddItem, R.id.btnCancel, R.id.toggleButton1})
			System.out.print("[" + ((Button) shop.findViewById(id)).getText() + "] ");
		// The PopupMenu is only a way to get an empty Menu, which onCreateOptionsMenu then fills.
		Menu menu = new PopupMenu(shop, list).getMenu();
		shop.onCreateOptionsMenu(menu);
		System.out.print("\nMeny:");
		for (int i = 0; i < menu.size(); i++)
			System.out.print(" " + menu.getItem(i).getTitle());
		System.out.println();
	}
}
