/*
 * Checks that the home screen's help menu item opens the help site. It signs in through the base
 * class, creates the home screen from the intent that sign-in returns, builds its options menu
 * into a RoboMenu and selects the help item.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import android.content.Intent;
import android.view.Menu;

import com.evneto.android.R;
import com.evneto.android.activities.HomeActivity;

public class HelpJobTest extends JobTest {

	@Test
	public void helpInTheMenuOpensTheHelpSite() throws Exception {
		// Created only: Robolectric has no ContentResolver.addStatusChangeListener for its onResume.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("ana@ejemplo.cl", "ana123")).create().get();
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// The selection must report itself handled before the started view intent is read.
		assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.help)));
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://help.example/zendesk/support", help.getDataString());
	}
}
