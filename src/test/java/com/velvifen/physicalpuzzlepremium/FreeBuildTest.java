/*
 * Checks the free build, where MainActivity.bFreeBuild stays 1, and the paid features that lead to
 * offers of the full version. Tests open the game or the settings through AppTest, press the
 * button or entry behind an offer, and compare the dialog's title and message with string
 * resources. assertCodesRefused then drives the promocode dialog behind the offer and checks that
 * nothing was unlocked. One test fakes a device that has only a browser, to see where the offer's
 * Buy button goes.
 */
package com.velvifen.physicalpuzzlepremium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The free build's side of the purchase check: offers, and promocodes that are refused. */
public class FreeBuildTest extends AppTest {
	private static final String WEB = "http://play.google.com/store/apps/details?id=com.velvifen.physicalpuzzlepremium";

	/** Enters codes in the promocode dialog that the offer's neutral button opens. */
	private void assertCodesRefused(Activity a, AlertDialog offer) {
		// Each case pairs an entered code with the toast it must produce: one the app calls
		// invalid, and an empty one that it must report as already used.
		String[][] cases = {{"2AAAA", a.getString(R.string.promocode_is_invalid)}, {"", a.getString(R.string.promocode_already_used)}};
		for (String[] c : cases) {
			offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			idle();
			// dialog() now returns the newest dialog, the promocode entry, not the offer.
			AlertDialog entry = dialog();
			assertEquals(a.getString(R.string.promocode_dialog_title), title(entry));
			((EditText) shadowOf(entry).getView()).setText(c[0]);
			entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(1, MainActivity.bFreeBuild);
		// No accepted code may be recorded: promocodedate must still read as its default 0 after
		// both attempts.
		assertEquals(0, prefs().getLong("promocodedate", 0));
	}

	@Test
	public void starOffersTheFullVersionAndBuyFallsBackToTheWeb() {
		MainActivity g = openGame();
		click(g, R.id.btnStar);
		AlertDialog offer = dialog();
		assertEquals(g.getString(R.string.star_title), title(offer));
		assertEquals(g.getString(R.string.star_free_summary), shadowOf(offer).getMessage());
		// a device with a browser and no store
		shadowOf(g.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(g.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The started intent must carry the web address of the store page, the one intent the
		// registered browser resolves.
		assertEquals(WEB, shadowOf(g).getNextStartedActivity().getDataString());
	}

	@Test
	public void selectLibraryOffersTheFullVersion() {
		MainActivity g = openGame();
		click(g, R.id.btnSelectLibrary);
		assertEquals(g.getString(R.string.select_volume_summary), shadowOf(dialog()).getMessage());
		assertCodesRefused(g, dialog());
	}

	@Test
	public void everyThirdOpeningOffersTheFullVersion() {
		for (int n = 1; n <= 3; n++) {
			MainActivity g = openGame();
			// Preferences persist across the openings within this test, so runcounter climbs 1, 2,
			// 3 and the offer dialog shows only on the third.
			assertEquals(n, prefs().getInt("runcounter", 0));
			assertEquals(n == 3 ? g.getString(R.string.buy_premium_offer_title) : null, title(dialog()));
		}
	}

	@Test
	public void stepNumbersAreRefusedInTheSettings() {
		Preferences p = openSettings();
		PreferencesTest.tap(p, "show_step_hidden_values");
		// The tap must leave the box unchecked and stored false, with a dialog titled as the
		// setting shown instead.
		assertFalse(((CheckBoxPreference) p.getPreferenceScreen().findPreference("show_step_hidden_values")).isChecked());
		assertFalse(prefs().getBoolean("show_step_hidden_values", true));
		assertEquals(p.getString(R.string.pref_title_show_step_hidden_values), title(dialog()));
	}

	@Test
	public void settingsBuyEntryOffersTheFullVersionAndRefusesCodes() {
		Preferences p = openSettings();
		PreferencesTest.tap(p, "about_buy");
		assertEquals(p.getString(R.string.buy_premium_offer_title), title(dialog()));
		assertCodesRefused(p, dialog());
	}
}
