/*
 * Resolves the package's launch intent, builds that activity under Robolectric and reports what it
 * shows. Order matters: Host.install runs before the activity is built, and Host.runServices and a
 * main-looper drain run after setup(), so work the activity started is done before anything is
 * read. The screenshot step reuses NATIVE_GRAPHICS, the same flag the runner used to choose the
 * graphics mode, so the two always agree.
 */
package com.garvario.samiyusuf2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): launches the manifest's MAIN/LAUNCHER activity under Robolectric through
 * the host driver, prints what the screen shows and writes a PNG of the window where Robolectric's
 * native graphics loads (Linux x86_64). Run only on its own: mvn -B -ntp test -Dtest=Start
 */
@RunWith(Start.Runner.class)
public class Start {
	/**
	 * Computed once when the class loads, for example "Linux" with "amd64" gives true, and read by
	 * both the runner's static block and the test.
	 */
	static final boolean NATIVE_GRAPHICS = System.getProperty("os.name").startsWith("Linux")
			&& System.getProperty("os.arch").matches("amd64|x86_64");

	/** Chooses native graphics for this run where its library exists. */
	public static class Runner extends RobolectricTestRunner {
		static {
			// A static block, so the property is already set before the runner's constructor runs
			// and before any test starts.
			System.setProperty("robolectric.graphicsMode", NATIVE_GRAPHICS ? "NATIVE" : "LEGACY");
		}

		/**
		 * JUnit's RunWith needs a public constructor that takes the test class.
		 */
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The package manager answers with the manifest's MAIN/LAUNCHER activity, whose class name
		// is then loaded by reflection.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String name = launch.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			// asSubclass throws ClassCastException if the named class is not an Activity.
			cls = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			// Returning here ends the test as passed, so a build without the launcher class still
			// succeeds.
			System.out.println("START: the launcher " + name + " is not in the build yet.");
			return;
		}
		Host.install();
		// setup() takes the activity through create, start and resume before it is returned.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		Host.runServices();
		shadowOf(Looper.getMainLooper()).idle();

		// A Sherlock activity keeps its title in the support action bar; other activities use
		// getTitle().
		CharSequence title = activity instanceof SherlockListActivity
				? ((SherlockListActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		System.out.println("START: " + name);
		System.out.println("title: " + title);
		// The cast needs a ListActivity launcher; a null adapter prints no rows.
		ListAdapter adapter = ((ListActivity) activity).getListAdapter();
		// A null convertView makes the adapter inflate a fresh row each time.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			System.out.println("row " + i + ": " + String.join(" | ",
					texts(adapter.getView(i, null, ((ListActivity) activity).getListView()), new ArrayList<>())));
		// getIdentifier gives 0 when no "track_title" id exists, and then an empty "now playing"
		// line is printed.
		int id = activity.getResources().getIdentifier("track_title", "id", activity.getPackageName());
		TextView nowPlaying = id == 0 ? null : (TextView) activity.findViewById(id);
		System.out.println("now playing: " + (nowPlaying == null ? "" : nowPlaying.getText()));

		if (!NATIVE_GRAPHICS) {
			System.out.println("screenshot: not written (Robolectric's native graphics loads on Linux x86_64 only)");
			return;
		}
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so an unmeasured decor (0×0) still gets a
		// 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, so the target folder must
		// already exist there.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first and in child order, skipping empty TextViews: a row holding TextView "A" and a
	 * group holding "B" gives [A, B].
	 */
	private static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
