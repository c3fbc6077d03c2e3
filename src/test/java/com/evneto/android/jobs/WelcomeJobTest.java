/*
 * Tests the welcome screen's app finders against made-up packages registered in the shadow
 * PackageManager. install gives each package a launcher filter and one VIEW filter. The
 * "Navegadores" finder lists the https handlers and "Aplicaciones" lists the khipuinstalled
 * handlers, and picking one starts that package's activity. A handler with no launcher filter is
 * still listed, but picking it starts nothing. With nothing installed, the email finder shows the
 * noApplicationsFound message.
 */
package com.evneto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;

import com.evneto.android.R;
import com.evneto.android.activities.WelcomeActivity;

public class WelcomeJobTest extends JobTest {

	/** Installs an app with a launcher and one more intent filter. */
	private void install(String pkg, String label, IntentFilter filter) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The label set here is what the finder's list shows, for example "Navegador" in the list
		// row checked below.
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		info.nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// The extra filter gets CATEGORY_DEFAULT, the category an activity needs before Android
		// will hand it implicit intents.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void launcherShowsWelcomeAndItsFindersLaunchTheChosenApp() throws Exception {
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("https");
		install("cl.ejemplo.navegador", "Navegador", browser);
		IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
		scheme.addDataScheme("khipuinstalled");
		install("cl.ejemplo.caja", "Caja", scheme);

		// Opening the app's own launch intent checks that the launcher starts WelcomeActivity.
		WelcomeActivity welcome = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		welcome.onWindowFocusChanged(true);
		assertEquals("1.0", text(welcome.getWindow().getDecorView(), R.id.evneto_version));
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.app_card).getVisibility());

		click(welcome, "Navegadores");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Navegadores", shadowOf(dialog).getTitle());
		ListView list = dialog.getListView();
		// Only Navegador handles https. Caja registered only the khipuinstalled scheme, so the
		// browser list has one row.
		assertEquals(1, list.getCount());
		assertEquals("Navegador", text(list.getAdapter().getView(0, null, list), R.id.navigationDisplayDropTitle));
		shadowOf(list).performItemClick(0);
		assertEquals("cl.ejemplo.navegador", shadowOf(welcome).getNextStartedActivity().getComponent().getPackageName());

		click(welcome, "Aplicaciones");
		list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Row 0 is Caja, the only installed package here with a khipuinstalled filter.
		shadowOf(list).performItemClick(0);
		assertEquals("cl.ejemplo.caja", shadowOf(welcome).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void anAppWithoutALauncherOpensNothing() throws Exception {
		ComponentName handler = new ComponentName("cl.ejemplo.enlace", "cl.ejemplo.enlace.Abrir");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
		IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
		scheme.addDataScheme("khipuinstalled");
		// Same default category as in install, but no launcher filter is added for this package.
		scheme.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, scheme);
		WelcomeActivity welcome = open(WelcomeActivity.class);
		click(welcome, "Aplicaciones");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		// The package is listed, but it has no launcher entry, so picking it starts no activity.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void noEmailReaderShowsTheNoAppsMessage() throws Exception {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		// With no packages installed in this test, the app card stays gone. In the first test,
		// with two packages installed, it is visible.
		assertEquals(View.GONE, welcome.findViewById(R.id.app_card).getVisibility());
		click(welcome, "Correo");
		assertEquals(app.getString(R.string.noApplicationsFound),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
