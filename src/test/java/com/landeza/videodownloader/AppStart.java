/*
 * Runs the app by hand from the console. It mounts target/sdcard as external storage, serves
 * stubs/catalog from a local VideoSite, points both search sites at it, then starts
 * VideoDownloader. Each line read from standard input acts on the screen on top of a stack of
 * screens. After each line the main looper runs its pending work, finishing screens leave the
 * stack, and show prints the top screen, its dialog, any new toast, any newly requested screen and
 * the playing files. Input ends at end of file or when no screen is left.
 */
package com.landeza.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import site.VideoSite;

/**
 * The app's start here: VideoDownloader under Robolectric, with target/sdcard as its mounted
 * external storage and the stand-in site serving stubs/catalog. It reads commands from standard
 * input, one a line, on the screen on top (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * The last screen is the one that commands act on, and the loop stops once this list is empty.
	 */
	List<Activity> screens = new ArrayList<>();
	/**
	 * Filled by the create listener with every player made since the start; show prints them only
	 * while a player screen is on top.
	 */
	List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * The toast count at the last print, so only a toast shown since then is printed.
	 */
	int toasts = 0;
	/**
	 * Compared by identity, so the same pending request is printed once, not on every turn.
	 */
	Intent lastAsked;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The trailing slash is needed because the app joins folders to this base by plain
		// concatenation.
		VideoDownloader.directoryBase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		VideoSite site = new VideoSite(0, new File("stubs/catalog"));
		// siteSearch appends "/search?q=...", so the YouTube search goes to base +
		// "/youtube/search?q=...&page=N".
		String base = "http://127.0.0.1:" + site.server.getAddress().getPort();
		searcher.youTubeSite = base + "/youtube";
		searcher.dailySite = base + "/dailymotion";
		// An empty MediaInfo for every source lets the shadow players accept whatever file they
		// are handed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		screens.add(Robolectric.buildActivity(VideoDownloader.class).setup().get());
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !screens.isEmpty();) {
			// The added space gives every line a word[1]: "back" splits to ["back", ""], while
			// "type editFind cat video" keeps "cat video " whole in word[2], which is trimmed
			// where it is used.
			String[] word = (line.trim() + " ").split(" ", 3);
			Activity top = screens.get(screens.size() - 1);
			try {
				// The id is looked up in the app's package, except "list", which belongs to the
				// android package. For commands whose second word is a number or empty, the lookup
				// finds no id, and view is not used.
				View view = top.findViewById(top.getResources().getIdentifier(word[1], "id",
						word[1].equals("list") ? "android" : top.getPackageName()));
				switch (word[0]) {
				case "type": // type ID TEXT
					((TextView) view).setText(word[2].trim());
					break;
				case "tick": // tick ID: ticks or unticks a box
					((CompoundButton) view).toggle();
					break;
				case "click": // click ID
					view.performClick();
					break;
				case "row": // row ID N: clicks row N of a list
					((ListView) view).performItemClick(null, Integer.parseInt(word[2].trim()), 0);
					break;
				case "scroll": // scroll: to the end of the results
					ListView list = ((VideoDownloader) top).getListView();
					((VideoDownloader) top).onScroll(list, 1, list.getCount() - 1, list.getCount());
					break;
				case "item": // item N: of the menu shown
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(word[1]));
					break;
				case "button": // button N: -1 yes, -2 no of the dialog shown
					((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Integer.parseInt(word[1])).performClick();
					break;
				case "menu": // menu N: the options menu's item N
					shadowOf(top).clickMenuItem(Integer.parseInt(word[1]));
					break;
				case "back":
					top.onBackPressed();
					break;
				case "open": // open: the screen that the one on top asked for
					// The request is taken off the top screen, then the new screen is built from
					// that intent and set up through resume.
					Intent intent = shadowOf(top).getNextStartedActivity();
					Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class), intent).setup().get();
					if (next instanceof SurfaceHolder.Callback)
						((SurfaceHolder.Callback) next).surfaceCreated(null); // the device made its surface
					screens.add(next);
					break;
				case "wait": // wait S: lets S seconds pass
					// Each second is 10 steps of 100 ms real sleep, letting the app's threads
					// work, plus 100 ms of main-looper clock, so posted and delayed work runs too.
					for (int i = 0; i < 10 * Integer.parseInt(word[1]); i++) {
						Thread.sleep(100);
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					}
					break;
				}
			} catch (Exception e) {
				// A failing command, such as an unknown id, a wrong view type or no dialog, is
				// printed and the loop goes on; an unknown word matches no case and does nothing.
				System.out.println("can't: " + e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			screens.removeIf(Activity::isFinishing);
			show();
		}
		// Reached at end of input or once every screen has closed.
		site.server.stop(0);
	}

	void show() throws Exception {
		if (screens.isEmpty()) {
			System.out.println("[closed]");
			return;
		}
		Activity top = screens.get(screens.size() - 1);
		System.out.println("[" + top.getClass().getSimpleName() + "]");
		print(top.getWindow().getDecorView(), "  ");
		Dialog shown = ShadowDialog.getLatestDialog();
		// A dialog is printed only while it shows and belongs to the top screen.
		if (shown != null && shown.isShowing() && shown.getOwnerActivity() == top)
			print(shown.getWindow().getDecorView(), "  dialog: ");
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		// peek leaves the request in place, so "open" can still take it.
		Intent asked = shadowOf(top).peekNextStartedActivity();
		if (asked != null && asked != lastAsked)
			System.out.println("  asks for: " + asked);
		lastAsked = asked;
		// DataSource keeps its text in a private field, which is read by reflection.
		Field source = DataSource.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		for (ShadowMediaPlayer player : top instanceof player ? players : new ArrayList<ShadowMediaPlayer>())
			System.out.println("  playing: " + source.get(player.getDataSource()));
	}

	/**
	 * Walks the visible tree depth first: a hidden view and all its children are skipped. List
	 * rows are built fresh from the adapter and prefixed with their index, groups recurse, and
	 * text views print their text, with check boxes marked [x] or [ ].
	 */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + i + ". ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (view instanceof TextView) {
			System.out.println(indent + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "")
					+ ((TextView) view).getText());
		}
	}
}
