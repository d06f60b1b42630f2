/*
 * Launches MainActivity once under Robolectric with native graphics and prints what a user would
 * see: the title, counter, button labels, replay choice, share action and share text. It then
 * draws the decor view into a bitmap and saves it as a PNG.
 */
package com.prilelia.pratyangirachants;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

/** The start: MainActivity launched in its host, Robolectric; prints the screen and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		// Media info must be registered before buildActivity, since the players are made during
		// setup.
		Host.setUp();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs work the activity posted during setup, so the printed views hold their settled
		// values.
		ShadowLooper.idleMainLooper();
		System.out.println(activity.getTitle());
		System.out.println("counter: " + ((TextView) activity.findViewById(R.id.textView1)).getText());
		for (int id : new int[] {R.id.imageButton1, R.id.imageButton2, R.id.imageButton3}) {
			System.out.println("button: " + activity.findViewById(id).getContentDescription());
		}
		System.out.println("replay: " + ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
		View screen = activity.getWindow().getDecorView();
		ArrayList<View> shareItem = new ArrayList<>();
		// The share action is found by its content description; get(0) below throws if no view
		// matched.
		screen.findViewsWithText(shareItem, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		System.out.println("action bar: " + shareItem.get(0).getContentDescription() + " (shown: " + shareItem.get(0).isShown() + ")");
		// ShareActionProvider keeps its intent in the chooser model under this default history
		// name, which is where the share text is read from.
		Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		System.out.println("share: " + share.getStringExtra(Intent.EXTRA_TEXT));
		// The decor view is laid out by setup, so its size is nonzero here; a zero size would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}
}
