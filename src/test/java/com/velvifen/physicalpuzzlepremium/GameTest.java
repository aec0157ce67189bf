/*
 * Plays MainActivity through its controls: the formula rows itemformula1 and itemformula2, the
 * value list scrlItemList, and the score, timer, scroll and menu buttons. Helpers flatten the
 * screen into lists of button texts, so a whole puzzle can be compared before and after an action.
 * Tests fix complexity and game mode through AppTest.openGame(level, mode) and rely on applyHint
 * to make progress. Puzzles are random, so loops that need a particular kind of puzzle restart
 * with Start a bounded number of times.
 */
package com.velvifen.physicalpuzzlepremium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class GameTest extends AppTest {
	/**
	 * The full value list the tests expect in game mode 1 without shuffling, in that order; it
	 * also tells values apart from other items in the formula rows.
	 */
	private static final List<String> ALL_VALUES = Arrays.asList("V", "t", "h", "E", "m", "a", "F", "p", "ρ", "N", "U", "I", "R");

	private static int items(Activity g) {
		return rows(g).size();
	}

	private static List<String> rows(Activity g) {
		List<String> r = new ArrayList<>(texts(g, R.id.itemformula1));
		r.addAll(texts(g, R.id.itemformula2));
		return r;
	}

	private static List<String> puzzle(Activity g) {
		List<String> p = new ArrayList<>(texts(g, R.id.itemformula1));
		// The separators keep the three lists apart, so an item moving from one list into the next
		// still counts as a change to the puzzle.
		p.add("/");
		p.addAll(texts(g, R.id.itemformula2));
		p.add(":");
		p.addAll(texts(g, R.id.scrlItemList));
		return p;
	}

	private static int selected(Activity g, int row) {
		LinearLayout l = (LinearLayout) g.findViewById(row);
		int n = 0;
		// Counts selected children; the hint and taps mark items through View.setSelected.
		for (int i = 0; i < l.getChildCount(); i++) if (l.getChildAt(i).isSelected()) n++;
		return n;
	}

	@Test
	public void newPuzzleForEveryComplexityGroupsAndMode() {
		// The first pass keeps the groups as stored; the second stores |0|1|2| before each
		// opening.
		for (String groups : new String[] {null, "|0|1|2|"}) {
			for (int level = 0; level <= 7; level++) {
				if (groups != null) prefs().edit().putString("SelectedGroups", groups).commit();
				MainActivity g = openGame(level, 0);
				int hidden = texts(g, R.id.scrlItemList).size();
				// Levels 0 and 7 don't fix the count: 0 must hide at least one value and 7 at
				// least seven, while levels 1 to 6 hide exactly that many.
				assertTrue(groups + " " + level, level == 0 ? hidden >= 1 : level == 7 ? hidden >= 7 : hidden == level);
				assertFalse(texts(g, R.id.itemformula1).isEmpty());
				assertEquals("00000", score(g));
			}
		}
		MainActivity g = openGame(3, 1);
		assertEquals(ALL_VALUES, texts(g, R.id.scrlItemList));
		prefs().edit().putBoolean("shuffle_valueslist", true).commit();
		click(g, R.id.btnStart);
		// After Start the list must hold the same values; only the fresh opening below is required
		// to change their order.
		assertEquals(new HashSet<>(ALL_VALUES), new HashSet<>(texts(g, R.id.scrlItemList)));
		assertNotEquals(ALL_VALUES, texts(openGame(), R.id.scrlItemList));
	}

	@Test
	public void startMakesANewPuzzleAndResetsTheScore() {
		MainActivity g = openGame(3, 0);
		List<String> first = puzzle(g);
		// The hint must succeed so the score is non-zero before Start resets it.
		assertTrue(applyHint(g));
		assertNotEquals("00000", score(g));
		click(g, R.id.btnStart);
		assertEquals("00000", score(g));
		assertNotEquals(first, puzzle(g));
	}

	@Test
	public void tappingAFormulaItemTogglesItsSelection() {
		MainActivity g = openGame(2, 0);
		View item = child(g, R.id.itemformula1, 0);
		item.performClick();
		assertTrue(item.isSelected());
		item.performClick();
		assertFalse(item.isSelected());
	}

	@Test
	public void aValueReplacesTheFormulaItsSelectionCompletesAndAWrongOneShakesThemOff() {
		MainActivity g = openGame(3, 1);
		boolean right = false, wrong = false;
		LinearLayout list = (LinearLayout) g.findViewById(R.id.scrlItemList);
		// Stops once both a right and a wrong value have been seen.
		for (int i = 0; i < list.getChildCount() && !(right && wrong); i++) {
			click(g, R.id.btnHint);
			// Items the hint selected; a right value replaces them all with a single item, which
			// gives the expected row count.
			int picked = selected(g, R.id.itemformula1) + selected(g, R.id.itemformula2);
			int before = items(g);
			String score = score(g);
			List<String> top = texts(g, R.id.itemformula1);
			list.getChildAt(i).performClick();
			idle();
			// An unchanged score marks a wrong value, and then the rows keep their size.
			if (score(g).equals(score)) {
				wrong = true;
				assertEquals(before, items(g));
			} else {
				right = true;
				// For example, 5 items with 3 selected become 5 − 3 + 1 = 3, and the new last item
				// of the first row is the tapped value.
				assertEquals(before - picked + 1, items(g));
				List<String> now = texts(g, R.id.itemformula1);
				assertEquals(((Button) list.getChildAt(i)).getText(), now.get(now.size() - 1));
				assertNotEquals(top, now);
			}
			// Either outcome clears every selection, a wrong tap included.
			assertEquals(0, selected(g, R.id.itemformula1) + selected(g, R.id.itemformula2));
		}
		assertTrue(right && wrong);
	}

	@Test
	public void solvingThePuzzleWinsAStarAndARecord() {
		// Complexity 1 hides a single value, so one hinted tap must solve the puzzle.
		MainActivity g = openGame(1, 0);
		assertTrue(applyHint(g));
		AlertDialog win = dialog();
		assertEquals(g.getString(R.string.text_win_title), title(win));
		// The first win in a test stores the final score as the record and 1 star, and the star
		// button shows that count.
		assertEquals(Integer.parseInt(score(g)), prefs().getInt("maxgameScore", 0));
		assertEquals(1, prefs().getInt("Stars", 0));
		assertEquals("1", ((Button) g.findViewById(R.id.btnStar)).getText().toString());
		assertTrue(((TextView) win.findViewById(R.id.tvMessage)).getText().toString().contains(g.getString(R.string.text_win_newrecord).trim()));
		win.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts a new puzzle at the same complexity: one hidden value and a
		// score of 00000.
		idle();
		assertFalse(texts(g, R.id.itemformula1).isEmpty());
		assertEquals("00000", score(g));
		assertEquals(1, texts(g, R.id.scrlItemList).size());
	}

	/** Plays by the hints until a dialog or a dead end; true when the game is lost. */
	private static boolean playByHints(MainActivity g) {
		// The body is empty because applyHint does the playing; the loop ends on any dialog or
		// when no value changes the score.
		while (title(dialog()) == null && applyHint(g)) {
		}
		return g.getString(R.string.text_lost_title).equals(title(dialog()));
	}

	@Test
	public void aDeadEndIsLostAndCanBeRepeatedOrReplaced() {
		MainActivity g = openGame(3, 0);
		List<String> puzzle = puzzle(g);
		// Plays up to 60 puzzles until one is lost: a won one is closed with its positive button,
		// a dead end with no dialog is replaced through Start. puzzle is read again each time, so
		// it holds the starting state of the puzzle that is finally lost.
		for (int n = 0; n < 60 && !playByHints(g); n++) {
			if (title(dialog()) != null) dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			else click(g, R.id.btnStart);
			idle();
			puzzle = puzzle(g);
		}
		AlertDialog lost = dialog();
		assertEquals(g.getString(R.string.text_lost_title), title(lost));
		// The negative button must repeat the lost puzzle from its start, which must then be lost
		// again; its positive button must replace it and leave no dialog.
		lost.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(puzzle, puzzle(g));
		assertTrue(playByHints(g));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotEquals(puzzle, puzzle(g));
		assertNull(title(dialog()));
	}

	@Test
	public void hintSelectsTheItemsOfAFormulaThatApplies() {
		MainActivity g = openGame(1, 0);
		click(g, R.id.btnHint);
		// Every item in both rows must be selected by the hint.
		assertEquals(texts(g, R.id.itemformula1).size(), selected(g, R.id.itemformula1));
		assertEquals(texts(g, R.id.itemformula2).size(), selected(g, R.id.itemformula2));
	}

	@Test
	public void infoShowsTheFormulaList() {
		MainActivity g = openGame();
		click(g, R.id.btnInfo);
		AlertDialog info = dialog();
		assertEquals(g.getString(R.string.list_info_title), title(info));
		assertTrue(shadowOf(info).getView() instanceof ScrollView);
	}

	@Test
	public void soundAndMusicSwitchesAreSavedAndMusicLoops() {
		MainActivity g = openGame();
		// mPlayerLong, cleared in setUpHost, must be playing and looping right after the game
		// opens.
		assertTrue(MainActivity.mPlayerLong.isPlaying() && MainActivity.mPlayerLong.isLooping());
		click(g, R.id.btnSoundEffects);
		click(g, R.id.btnMusic);
		assertFalse(prefs().getBoolean("bSwitchSoundEffects", true) || prefs().getBoolean("bSwitchPlayMusic", true));
		assertFalse(MainActivity.mPlayerLong.isPlaying());
		// A new opening reads the saved switches, so both buttons start unselected.
		g = openGame();
		assertFalse(g.findViewById(R.id.btnSoundEffects).isSelected() || g.findViewById(R.id.btnMusic).isSelected());
		click(g, R.id.btnMusic);
		assertTrue(g.findViewById(R.id.btnMusic).isSelected() && prefs().getBoolean("bSwitchPlayMusic", false));
		assertTrue(MainActivity.mPlayerLong.isPlaying() && MainActivity.mPlayerLong.isLooping());
	}

	@Test
	public void scrollButtonsScrollTheValuesAndBothRows() {
		MainActivity g = openGame(7, 1);
		// Up to 50 restarts, until both rows hold at least five items and each row has enough to
		// scroll.
		for (int n = 0; n < 50 && (texts(g, R.id.itemformula1).size() < 5 || texts(g, R.id.itemformula2).size() < 5); n++)
			click(g, R.id.btnStart);
		ScrollView values = (ScrollView) g.findViewById(R.id.svValuesList);
		click(g, R.id.btnListuppdnDn);
		assertTrue(values.getScrollY() > 0);
		click(g, R.id.btnListuppdnUp);
		assertEquals(0, values.getScrollY());
		HorizontalScrollView row1 = (HorizontalScrollView) g.findViewById(R.id.svFormula1);
		HorizontalScrollView row2 = (HorizontalScrollView) g.findViewById(R.id.svFormula2);
		click(g, R.id.btnFormula1Right);
		click(g, R.id.btnFormula2Right);
		assertTrue(row1.getScrollX() > 0 && row2.getScrollX() > 0);
		click(g, R.id.btnFormula1Left);
		assertEquals(0, row1.getScrollX());
		click(g, R.id.btnFormula2Left);
		assertEquals(0, row2.getScrollX());
	}

	@Test
	public void timerTicksAndScoreHasFiveDigits() throws Exception {
		MainActivity g = openGame();
		assertTrue(score(g).matches("\\d{5}"));
		TextView timer = (TextView) g.findViewById(R.id.tvTimer);
		String before = timer.getText().toString();
		// Real time passes here, not just the looper clock, before the looper is idled.
		Thread.sleep(2100);
		idle();
		// One or more digits, a colon and two digits, such as 0:02.
		assertTrue(timer.getText().toString().matches("\\d+:\\d\\d"));
		assertNotEquals(before, timer.getText().toString());
	}

	@Test
	public void menuItemsDoWhatTheButtonsDo() {
		MainActivity g = openGame(3, 0);
		assertTrue(applyHint(g));
		// The assertions tie the menu ids to actions: 1 resets the score, 2 opens the select_title
		// dialog, 3 the formula list, 4 the settings, and 5 finishes the activity.
		shadowOf(g).clickMenuItem(1);
		assertEquals("00000", score(g));
		shadowOf(g).clickMenuItem(2);
		assertEquals(g.getString(R.string.select_title), title(dialog()));
		shadowOf(g).clickMenuItem(3);
		assertEquals(g.getString(R.string.list_info_title), title(dialog()));
		shadowOf(g).clickMenuItem(4);
		assertEquals(Preferences.class.getName(), shadowOf(g).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(g).clickMenuItem(5);
		assertTrue(g.isFinishing());
	}

	@Test
	public void exitEndsTheGameWithResult100() {
		MainActivity g = openGame();
		click(g, R.id.btnExit);
		assertTrue(g.isFinishing());
		// The test expects result code 100, and the music must be stopped.
		assertEquals(100, shadowOf(g).getResultCode());
		assertFalse(MainActivity.mPlayerLong.isPlaying());
	}

	@Test
	public void changedSettingsApplyOnReturn() {
		MainActivity g = openGame(3, 0);
		List<String> puzzle = puzzle(g);
		click(g, R.id.btnSettings);
		Intent settings = shadowOf(g).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		prefs().edit().putInt("MenusTransparency", 60).commit();
		// receiveResult delivers a result as if the settings screen had closed, so each change is
		// applied without leaving the game.
		shadowOf(g).receiveResult(settings, Activity.RESULT_OK, null);
		// Both pairs in these tests, 60 → 102 here and 40 → 153 in PreferencesTest, fit alpha =
		// 255 × (100 − value) / 100.
		assertEquals(102, g.findViewById(R.id.menuButtonMenu).getBackground().getAlpha());
		// A transparency change alone must keep the puzzle, while the hidden count, game mode and
		// shuffle changes below each give a new one.
		assertEquals(puzzle, puzzle(g));
		prefs().edit().putInt("number_of_hidden_values", 2).commit();
		shadowOf(g).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, texts(g, R.id.scrlItemList).size());
		prefs().edit().putString("game_mode", "1").commit();
		shadowOf(g).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(ALL_VALUES, texts(g, R.id.scrlItemList));
		puzzle = puzzle(g);
		prefs().edit().putBoolean("shuffle_valueslist", true).commit();
		shadowOf(g).receiveResult(settings, Activity.RESULT_OK, null);
		assertNotEquals(puzzle, puzzle(g));
		// step numbers stored as shown; a value that completes a formula can leave an item whose step fell below 0
		prefs().edit().putString("game_mode", "0").putInt("number_of_hidden_values", 3).putBoolean("show_step_hidden_values", true).commit();
		shadowOf(g).receiveResult(settings, Activity.RESULT_OK, null);
		// Up to 60 restarts with a hinted move each, until a formula row holds an item from
		// ALL_VALUES.
		for (int n = 0; n < 60 && !rows(g).stream().anyMatch(ALL_VALUES::contains); n++) {
			click(g, R.id.btnStart);
			applyHint(g);
		}
		assertTrue(rows(g).stream().anyMatch(ALL_VALUES::contains));
		prefs().edit().putBoolean("show_step_hidden_values", false).commit();
		shadowOf(g).receiveResult(settings, Activity.RESULT_OK, null);
		// With step numbers off again, every row item must be a plain value.
		assertTrue(ALL_VALUES.containsAll(rows(g)));
	}
}
