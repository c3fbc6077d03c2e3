/*
 * Starts the app the way a device launcher would, under Robolectric with native graphics, then
 * prints what the first screen shows and saves it as a picture. The package manager's launch
 * intent decides which activity starts, so the manifest's launcher entry is what gets exercised.
 * The window is laid out at a fixed 480 by 800 size. Focus is then given and the main looper is
 * drained. Visible non-empty texts are printed, and the decor view is drawn into a bitmap that is
 * written as a PNG.
 */
package com.evneto.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start, outside the plain test run: opens the manifest's launcher activity through the
 * Evneto application, prints the texts on screen and writes target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The cast fails with ClassCastException unless the manifest declares Evneto as the
		// application class.
		Evneto app = (Evneto) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is resolved by reflection from the launch intent's component; asSubclass
		// throws if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		// Gives the decor view a real size before the focus change and the looper's pending work
		// run.
		layOut(root);
		// The window gets its focus once shown, as on a device.
		controller.windowFocusChanged(true);
		// Runs the messages queued on the main looper, such as posts made during setup or on
		// focus, so the texts printed below include their effects.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + launcher.getName() + " in " + activity.getApplication().getClass().getName());
		printTexts(root);
		// Lays out again because the idle may have changed views; the bitmap below has the same
		// 480 by 800 size.
		layOut(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
	}

	private static void layOut(View root) {
		// EXACTLY specs force the root to exactly 480 by 800, whatever its layout parameters ask
		// for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private static void printTexts(View view) {
		// A view that is INVISIBLE or GONE is skipped together with all its children, so hidden
		// texts never print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
