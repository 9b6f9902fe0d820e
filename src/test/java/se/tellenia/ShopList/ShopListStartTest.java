/*
 * Tests the first screen before any login takes place. The status hint depends on which settings
 * are saved, and the background drawable follows the orientation.
 */
package se.tellenia.ShopList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.tellenia.ShopList.ShopListTesting.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShopListStartTest {
	@Test
	public void nothingSavedAsksForServerAndPort() {
		ShopListActivity shop = start().get();
		assertEquals("Tryck Meny - Inställningar och välj Server och Port.", status(shop));
		View lin = shop.findViewById(R.id.LinearLayoutB);
		assertEquals(R.drawable.backgroundportrait, shadowOf(lin.getBackground()).getCreatedFromResId());
	}

	@Test
	public void serverWithoutUserAsksForUserName() {
		// With an address and port saved but an empty user name, the hint moves on to the user
		// name.
		saved("127.0.0.1", 4711, "", "");
		assertEquals("Tryck Meny - Inställningar och ställ in Användarnamn.", status(start().get()));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeGetsLandscapeBackground() {
		View lin = start().get().findViewById(R.id.LinearLayoutB);
		assertEquals(R.drawable.backgroundlandscape, shadowOf(lin.getBackground()).getCreatedFromResId());
	}
}
