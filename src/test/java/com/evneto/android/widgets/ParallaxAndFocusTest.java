/*
 * Three widget rules run in Robolectric activities. Scrolling the welcome screen by 100 pixels
 * moves the header by half that and fades in the logo background in proportion to the header
 * height. A coordinates cell fills its boxes two digits at a time. A map-backed select cell keeps
 * its chosen row after the activity is recreated, while a new SelectCell starts unchosen.
 */
package com.evneto.android.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.evneto.android.R;
import com.evneto.android.activities.WelcomeActivity;
import com.nineoldandroids.view.ViewHelper;

/** The scroll and focus rules that the welcome screen and the bank's form cells rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParallaxAndFocusTest {

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void welcomeHeaderMovesAtHalfTheScrollAndTheLogoBarFadesIn() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Focus is given and the main looper idled so that the screen's pending setup runs before
		// the scroll.
		welcome.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		ObservableScrollView scroll = (ObservableScrollView) welcome.findViewById(R.id.scroll_view);
		scroll.scrollTo(0, 100);

		float header = welcome.findViewById(R.id.header_view).getHeight();
		// At scroll 100 the header sits at y = -50, half the scroll. The logo background's alpha
		// is scroll over header height, for example 0.5 for a 200-pixel header.
		assertEquals(-50f, ViewHelper.getY(welcome.findViewById(R.id.header_view)), 0.01f);
		assertEquals(100f / header, ViewHelper.getAlpha(welcome.findViewById(R.id.logo_background)), 0.01f);
	}

	@Test
	public void coordinatesKeypadMovesOnAfterTwoDigits() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CoordinatesCell cell = new CoordinatesCell();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cell).commitNow();

		// Focus comes first, then five keys: "1","2" fill the first box, "3","4" the second, and
		// "5" is left in the third.
		cell.requestFocus();
		for (String key : new String[] { "1", "2", "3", "4", "5" }) {
			cell.addText(key);
		}
		assertArrayEquals(new String[] { "12", "34", "5" }, cell.getValue());
	}

	@Test
	public void aPickerStartsUnchosenAndKeepsItsRowAcrossARecreation() {
		// A SelectCell that has had no choice made must not validate.
		assertFalse(new SelectCell().validate());
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		MapSelectCell map = new MapSelectCell();
		java.util.HashMap<String, String> accounts = new java.util.HashMap<String, String>();
		accounts.put("1", "Corriente");
		accounts.put("2", "Vista");
		map.setOptionLabels(accounts);
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, map, "map").commitNow();
		map.getFieldView().performClick();
		// The test checks the row position, 1, not which label sits there, since a HashMap gives
		// the two labels in no fixed order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		// recreate destroys and rebuilds the activity. The fragment found by tag "map" is the
		// restored one, so its chosen row has to survive the saved state.
		map = (MapSelectCell) controller.recreate().get().getSupportFragmentManager().findFragmentByTag("map");
		map.getFieldView().performClick();
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}
}
