/*
 * Drives the settings screen through its list view as taps would, and checks what lands in the
 * default shared preferences and in the files next to them. position maps a key to its row in the
 * list adapter, and tap and slide use that row to click an entry or to move the seek bar in a
 * freshly built row view. The file tests work on the real preferences XML under the app's data
 * folder and on its copy in Preferences.getBackupDir(). Restore and reset must set
 * MainActivity.bNeedActivityRestart and finish the screen.
 */
package com.velvifen.physicalpuzzlepremium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class PreferencesTest extends AppTest {
	/**
	 * Every key that must appear in the list; listsEveryEntry expects three rows more than there
	 * are keys.
	 */
	private static final String[] KEYS = {"game_mode", "number_of_hidden_values", "shuffle_valueslist", "show_step_hidden_values",
			"without_animation", "MenusTransparency", "SystemButtonsTransparency", "MenusButtonsTransparency",
			"FormulaButtonsTransparency", "ValuesButtonsTransparency", "backup_settings_file", "restore_settings_file",
			"reset_settings_file", "about_version_name", "about_author", "about_www", "about_buy"};

	private static int position(Preferences p, String key) {
		ListAdapter adapter = p.getListView().getAdapter();
		Preference pref = p.getPreferenceScreen().findPreference(key);
		// Compares by identity, so the row found holds the very Preference the screen has; an
		// unknown key fails with the key as message.
		for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i) == pref) return i;
		throw new AssertionError(key);
	}

	/** Taps an entry of the settings list. */
	static void tap(Preferences p, String key) {
		ListView list = p.getListView();
		int i = position(p, key);
		// Builds the row view from the adapter instead of finding it on screen, so rows below the
		// visible area can be tapped too.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		idle();
	}

	private static void slide(Preferences p, String key, int progress) {
		ListView list = p.getListView();
		((SeekBar) list.getAdapter().getView(position(p, key), null, list).findViewById(R.id.seek_bar)).setProgress(progress);
	}

	private File settingsFile() {
		// The file Android keeps default shared preferences in:
		// shared_prefs/<package>_preferences.xml under the app's data folder.
		return new File(app.getApplicationInfo().dataDir, "shared_prefs/" + app.getPackageName() + "_preferences.xml");
	}

	private static File backupFile(Context c) {
		return new File(Preferences.getBackupDir(), c.getPackageName() + "_preferences.xml");
	}

	@Test
	public void listsEveryEntry() {
		Preferences p = openSettings();
		for (String key : KEYS) position(p, key);
		assertEquals(KEYS.length + 3, p.getListView().getAdapter().getCount());
	}

	@Test
	public void settingsAreSavedWithTheirTypesAndReadByTheGame() {
		MainActivity g = openGame();
		click(g, R.id.btnSettings);
		Intent settings = shadowOf(g).peekNextStartedActivityForResult().intent;
		Preferences p = follow(g, Preferences.class);
		tap(p, "game_mode");
		AlertDialog choice = dialog();
		// The first choice of the game mode list, stored as the string "0".
		choice.getListView().performItemClick(null, 0, 0);
		idle();
		slide(p, "number_of_hidden_values", 2);
		slide(p, "MenusTransparency", 40);
		tap(p, "shuffle_valueslist");
		tap(p, "without_animation");
		assertEquals("0", prefs().getString("game_mode", null));
		assertEquals(2, prefs().getInt("number_of_hidden_values", 0));
		assertEquals(40, prefs().getInt("MenusTransparency", 0));
		assertFalse(prefs().getBoolean("shuffle_valueslist", true) || prefs().getBoolean("without_animation", true));
		// The result code passed is 0, yet the game must still apply the new settings.
		shadowOf(g).receiveResult(settings, 0, null);
		assertEquals(2, texts(g, R.id.scrlItemList).size());
		// A stored 40 gives alpha 153 = 255 × (100 − 40) / 100.
		assertEquals(153, g.findViewById(R.id.menuFormulaView).getBackground().getAlpha());
		assertFalse(g.GameSettings_ShuffleValuesList || g.GameSettings_WithoutAnimation);
		assertEquals(2, ((ListPreference) p.getPreferenceScreen().findPreference("game_mode")).getEntries().length);
	}

	@Test
	public void backupCopiesTheSettingsFile() throws Exception {
		Preferences p = openSettings();
		// With the settings file deleted, the backup must show its error toast; the commit below
		// writes the file again.
		Files.deleteIfExists(settingsFile().toPath());
		tap(p, "backup_settings_file");
		assertEquals(p.getString(R.string.backup_settings_error), ShadowToast.getTextOfLatestToast());
		prefs().edit().putInt("Stars", 4).commit();
		tap(p, "backup_settings_file");
		assertEquals(p.getString(R.string.backup_settings_complited), ShadowToast.getTextOfLatestToast());
		// The copy must match the settings file byte for byte.
		assertArrayEquals(Files.readAllBytes(settingsFile().toPath()), Files.readAllBytes(backupFile(p).toPath()));
	}

	@Test
	public void restoreCopiesTheBackupBackAndRestartsTheGame() throws Exception {
		Preferences p = openSettings();
		prefs().edit().putInt("Stars", 1).commit();
		Files.deleteIfExists(backupFile(p).toPath());
		tap(p, "restore_settings_file");
		assertEquals(p.getString(R.string.restore_settings_error), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		// A settings file written by hand with Stars = 4 only; after the restore, prefs must read
		// 4, not the 1 committed above.
		byte[] saved = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n<int name=\"Stars\" value=\"4\" />\n</map>\n".getBytes("UTF-8");
		Files.write(backupFile(p).toPath(), saved);
		tap(p, "restore_settings_file");
		assertEquals(p.getString(R.string.restore_settings_complited), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(saved, Files.readAllBytes(settingsFile().toPath()));
		assertEquals(4, prefs().getInt("Stars", 0));
		assertTrue(MainActivity.bNeedActivityRestart && p.isFinishing());
		// Starting the game while the restart flag is set must finish it at once and leave an
		// alarm scheduled with AlarmManager.
		MainActivity g = start(MainActivity.class, new Intent(app, MainActivity.class));
		assertTrue(g.isFinishing());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void resetClearsTheSettingsWithoutABackup() throws Exception {
		Preferences p = openSettings();
		prefs().edit().putInt("Stars", 4).commit();
		// With no backup in place, reset must still clear every preference.
		Files.deleteIfExists(backupFile(p).toPath());
		tap(p, "reset_settings_file");
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(MainActivity.bNeedActivityRestart && p.isFinishing());
	}

	@Test
	public void websiteOpensItsSummary() {
		Preferences p = openSettings();
		tap(p, "about_www");
		Intent view = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://" + p.getString(R.string.pref_summury_about_www), view.getDataString());
	}

	@Test
	public void versionComesFromThePackage() {
		Preferences p = openSettings();
		assertEquals("1.3.1", p.getPreferenceScreen().findPreference("about_version_name").getSummary());
	}
}
