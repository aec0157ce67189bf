/*
 * Base for the Robolectric tests: helpers start activities from intents, press views by id and
 * read texts, scores and dialog titles back from the screen. setUpHost prepares the host and
 * clears MainActivity's static fields before every test. Every activity started through start() is
 * recorded so that stopActivities can tear it down afterwards. The helpers idle the main looper
 * after each action, so posted work and AsyncTask results land before any assertion reads the
 * views.
 */
package com.velvifen.physicalpuzzlepremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher does and drives it as a player would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		// AsyncTasks run at once; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static fields keep their values between tests in the same JVM, so they are reset here
		// before each test.
		MainActivity.bNeedActivityRestart = false;
		MainActivity.mPlayerLong = null;
	}

	@After
	public void stopActivities() {
		// Tears down in lifecycle order, pause, then stop, then destroy, for every activity a test
		// started.
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start, resume and makes the window visible, so views are laid out
		// before the helpers read them.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	protected StartScreenActivity startApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher is not the start screen, which openGame and
		// openSettings both start from.
		assertEquals(StartScreenActivity.class.getName(), launch.getComponent().getClassName());
		return start(StartScreenActivity.class, launch);
	}

	/** The activity that the given one has just started for a result, started in turn. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes the intent off the shadow's queue, so a second follow from the same activity reads
		// the next one.
		Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
		assertNotNull(next);
		return start(cls, next);
	}

	protected MainActivity openGame() {
		StartScreenActivity start = startApp();
		start.findViewById(R.id.sc_btn_Start).performClick();
		return follow(start, MainActivity.class);
	}

	protected Preferences openSettings() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Settings);
		return follow(start, Preferences.class);
	}

	protected static void idle() {
		// Two seconds of Robolectric's clock let posted delays run out without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		// a frame drawn, as on a device: scroll views move on while they draw
		View decor = a.getWindow().getDecorView();
		// Needs a laid-out decor view: a width or height of 0 would make createBitmap throw.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static List<String> texts(LinearLayout row) {
		List<String> t = new ArrayList<>();
		// Every child is cast to Button, so a row holding any other view type fails with
		// ClassCastException.
		for (int i = 0; i < row.getChildCount(); i++) t.add(((android.widget.Button) row.getChildAt(i)).getText().toString());
		return t;
	}

	protected static List<String> texts(Activity a, int id) {
		return texts((LinearLayout) a.findViewById(id));
	}

	protected static View child(Activity a, int id, int i) {
		return ((LinearLayout) a.findViewById(id)).getChildAt(i);
	}

	protected static String title(AlertDialog d) {
		// Null for no dialog or a dismissed one, so callers can compare with null to mean that no
		// dialog is showing.
		return d == null || !d.isShowing() ? null : shadowOf(d).getTitle().toString();
	}

	protected static String score(Activity a) {
		return ((android.widget.TextView) a.findViewById(R.id.tvScore)).getText().toString();
	}

	/** Presses Hint and taps the values in list order until one completes the hinted formula. */
	protected static boolean applyHint(MainActivity g) {
		LinearLayout list = (LinearLayout) g.findViewById(R.id.scrlItemList);
		// Each pass presses Hint again because a tap on a value that doesn't fit leaves the score
		// as it was; a changed score is the sign that the tapped value completed the formula.
		for (int i = 0; i < list.getChildCount(); i++) {
			String before = score(g);
			click(g, R.id.btnHint);
			list.getChildAt(i).performClick();
			idle();
			if (!score(g).equals(before)) return true;
		}
		return false;
	}

	/** Opens the game with the given complexity and game mode, values unshuffled. */
	protected MainActivity openGame(int level, int mode) {
		// commit() writes at once, so the values are stored before the game starts; game_mode is
		// kept as a string, number_of_hidden_values as an int.
		prefs().edit().putInt("number_of_hidden_values", level).putString("game_mode", String.valueOf(mode))
				.putBoolean("shuffle_valueslist", false).commit();
		return openGame();
	}
}
