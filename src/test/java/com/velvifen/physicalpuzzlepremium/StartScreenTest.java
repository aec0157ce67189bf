/*
 * Drives StartScreenActivity under Robolectric and checks what each button, menu item and icon
 * touch does: which views become visible, whether the sc_icon animation repeats forever, which
 * activity is started, and what the "Analytics" log records. Each test gets a fresh activity from
 * startApp. Results from started activities are fed back through the shadow's receiveResult, which
 * is how the spin resumes and how result code 100 finishes the start screen.
 */
package com.velvifen.physicalpuzzlepremium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartScreenTest extends AppTest {
	/**
	 * True only while sc_icon carries an animation with an infinite repeat count; a missing
	 * animation or a finite one counts as stopped.
	 */
	private static boolean spinning(Activity a) {
		Animation anim = a.findViewById(R.id.sc_icon).getAnimation();
		return anim != null && anim.getRepeatCount() == Animation.INFINITE;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithButtonsSpinningLogoAndSounds() {
		// 86,400,000 ms is 24 hours, so the stored date is a day before the test runs.
		prefs().edit().putLong("promocodedate", System.currentTimeMillis() - 86400000L).commit();
		StartScreenActivity start = startApp();
		for (int id : new int[] {R.id.sc_btn_Start, R.id.sc_btn_Rules, R.id.sc_btn_Settings, R.id.sc_btn_Formulas, R.id.sc_btn_Shareit, R.id.sc_logo})
			assertTrue(shown(start, id));
		assertTrue(spinning(start));
		assertFalse(shown(start, R.id.sc_formulas_list) || shown(start, R.id.sc_rules_text));
		assertEquals(7, start.soundPoolMap.size());
		assertFalse(start.soundPoolMap.containsValue(0));
		// a promocode date that has passed: no toast, still the free build
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, MainActivity.bFreeBuild);
	}

	@Test
	public void analyticsLogScreenViewsAndButtons() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Rules);
		// The tracker logs each hit as its name, "screen=" plus the current screen name, then the
		// hit map, whose toString gives the {type=..., category=..., action=...} form matched
		// below; contains ignores the tracker-name prefix.
		String log = ShadowLog.getLogsForTag("Analytics").toString();
		assertTrue(log, log.contains("screen=OnResume~StartActivity {type=screenview}"));
		assertTrue(log, log.contains("{type=event, category=Action, action=StartActivity_Rules}"));
	}

	@Test
	public void playStartsTheGameAndItsExitClosesTheStartScreen() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Start);
		// peek leaves the intent queued; receiveResult matches this same intent against the
		// recorded start to recover its request code.
		Intent game = shadowOf(start).peekNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertFalse(spinning(start));
		// A cancel only restarts the spin and keeps the screen open; result code 100 is what makes
		// it finish.
		shadowOf(start).receiveResult(game, Activity.RESULT_CANCELED, null);
		assertTrue(spinning(start));
		assertFalse(start.isFinishing());
		shadowOf(start).receiveResult(game, 100, null);
		assertTrue(start.isFinishing());
	}

	@Test
	public void settingsOpensPreferencesAndTheReturnSpinsTheLogo() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Settings);
		assertFalse(spinning(start));
		Intent settings = shadowOf(start).peekNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		shadowOf(start).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(spinning(start));
	}

	/**
	 * Down must move the ScrollView off 0 before up is tried, since pressing up while already at 0
	 * would prove nothing.
	 */
	private static void assertScrolls(Activity a, int up, int down, int scroll) {
		ScrollView sv = (ScrollView) a.findViewById(scroll);
		click(a, down);
		assertTrue(sv.getScrollY() > 0);
		click(a, up);
		assertEquals(0, sv.getScrollY());
	}

	@Test
	public void formulasShowTheListInPlaceOfTheLogo() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Formulas);
		assertTrue(shown(start, R.id.sc_formulas_list));
		// The spinning icon, not the logo button, is what the list replaces, and the rules text
		// must stay hidden.
		assertFalse(shown(start, R.id.sc_icon) || shown(start, R.id.sc_rules_text));
		assertScrolls(start, R.id.sc_btnListuppdnUp, R.id.sc_btnListuppdnDn, R.id.sc_svValuesList);
	}

	@Test
	public void rulesShowTheTextInPlaceOfTheLogo() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Rules);
		assertTrue(shown(start, R.id.sc_rules_text));
		assertFalse(shown(start, R.id.sc_icon) || shown(start, R.id.sc_formulas_list));
		assertScrolls(start, R.id.sc_rules_btnListuppdnUp, R.id.sc_rules_btnListuppdnDn, R.id.sc_rules_svValuesList);
	}

	@Test
	public void shareOpensAChooserWithNameAndText() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Shareit);
		// getNextStartedActivity takes the chooser off the queue; the real share intent travels
		// inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(start.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(start.getString(R.string.share_via_text), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static float from(Activity a) {
		// Reads the private mFromDegrees field, where the platform's RotateAnimation keeps its
		// start angle, because no getter exposes it.
		return ReflectionHelpers.getField(a.findViewById(R.id.sc_icon).getAnimation(), "mFromDegrees");
	}

	@Test
	public void logoTapRestartsTheSpinAndTheIconTurnsItBack() {
		StartScreenActivity start = startApp();
		click(start, R.id.sc_btn_Rules);
		// After Rules hid the icon, tapping the logo must show it again and start a fresh spin
		// from 0 degrees.
		click(start, R.id.sc_logo);
		assertTrue(spinning(start) && shown(start, R.id.sc_icon));
		assertEquals(0f, from(start), 0f);
		View icon = start.findViewById(R.id.sc_icon);
		// Hand-built events: down time and event time 0, at (1,1), meta state 0. Pressing stops
		// the spin; releasing restarts it with its start angle at 360.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(spinning(start));
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(spinning(start));
		assertEquals(360f, from(start), 0f);
	}

	@Test
	public void menuItemsDoWhatTheButtonsDo() {
		StartScreenActivity start = startApp();
		// Item ids 1 to 6 stand for Play, Rules, Formulas, Settings, Share and finish; 1 comes
		// just before 6 so that only item 6 is shown to close the screen.
		shadowOf(start).clickMenuItem(2);
		assertTrue(shown(start, R.id.sc_rules_text));
		shadowOf(start).clickMenuItem(3);
		assertTrue(shown(start, R.id.sc_formulas_list));
		shadowOf(start).clickMenuItem(5);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(start).getNextStartedActivity().getAction());
		shadowOf(start).clickMenuItem(4);
		assertEquals(Preferences.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(start).clickMenuItem(1);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(start.isFinishing());
		shadowOf(start).clickMenuItem(6);
		assertTrue(start.isFinishing());
	}
}
