/*
 * Launches the app once in Robolectric through AppHost.launch with a plain launcher intent, then
 * asks waitFor to check every 50 ms of virtual time whether any SplashOverlay is left in the
 * content tree. It then allows half a second more before drawing the whole decor view into a
 * bitmap and saving it as a PNG. The report walks the same content tree and keeps only views that
 * are shown and have a visible rectangle. From those it lists the screen, overlay and dialog
 * classes and the non-empty texts.
 */
package com.bradevik.bittersam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradevik.bittersam.ui.activity.MainActivity;
import com.bradevik.bittersam.ui.custom.overlay.SplashOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the default test run, see README "Start"): starts the app as the
 * launcher does against the game-server stand-in, runs it until the splash has closed, writes a
 * picture of the screen to target/screen.png and prints what is on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		// Under Robolectric this clock moves only when AppHost advances it, so closedAfter counts
		// virtual milliseconds. It is read before launch, so the launch is included.
		long started = SystemClock.uptimeMillis();
		ActivityController<MainActivity> controller = host.launch(null);
		final ViewGroup root = (ViewGroup) controller.get().findViewById(android.R.id.content);
		boolean closed = host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The depth-first search covers the whole content tree, so the condition holds
				// only once no SplashOverlay is left anywhere in it.
				return find(root, SplashOverlay.class) == null;
			}
		}, 30000);
		// This is only reported when closed is true; otherwise the report prints the 30 s limit
		// instead.
		long closedAfter = SystemClock.uptimeMillis() - started;
		host.advance(500);

		View decor = controller.get().getWindow().getDecorView();
		// The decor view must already be laid out, because createBitmap rejects a width or height
		// of zero.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		// The path is relative to the working directory, and FileOutputStream does not create a
		// missing target directory.
		File png = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		StringBuilder report = new StringBuilder("\n=== Bitter Sam started ===\n");
		report.append(closed ? "splash closed after " + closedAfter + " ms (virtual time)\n" : "splash still open after 30 s\n");
		report.append("picture: ").append(png).append(" (").append(bmp.getWidth()).append('x').append(bmp.getHeight()).append(")\n");
		// Insertion order is kept and repeats are dropped, so a text shown in two places is listed
		// once, where it was first met.
		Set<String> views = new LinkedHashSet<String>();
		Set<String> texts = new LinkedHashSet<String>();
		collect(root, views, texts);
		report.append("on screen (screens, overlays, dialogs): ").append(views).append('\n');
		report.append("visible texts: ").append(texts).append('\n');
		System.out.println(report);

		// Ends the activity's lifecycle so nothing it started outlives the run.
		controller.pause().stop().destroy();
	}

	private static boolean onScreen(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private static void collect(View view, Set<String> views, Set<String> texts) {
		// A view that is hidden or fully clipped stops the walk for its whole subtree.
		if (!onScreen(view)) {
			return;
		}
		// Matches classes in the ui.custom.screen, ui.custom.overlay and ui.dialog packages. For
		// example, ...ui.custom.overlay.SplashOverlay is listed and
		// ...ui.custom.view.TypefacedButton is not.
		if (view.getClass().getName().matches("com\\.bradevik\\.bittersam\\.ui\\.(custom\\.(screen|overlay)|dialog)\\..*")) {
			views.add(view.getClass().getSimpleName());
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views, texts);
			}
		}
	}

	/**
	 * Returns the first match in pre-order: the view itself is checked before any of its children.
	 */
	private static View find(View view, Class<?> cls) {
		if (cls.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
