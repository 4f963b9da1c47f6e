package com.torledex.fusemounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torledex.fusemounter.tools.PreferenceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {

	@Before
	public void deviceWithoutRoot() throws Exception {
		Device.reset();
		// Refused before any activity exists, so the first root check already fails.
		Device.denyRoot();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static MaterialDialog dialogAfter500ms() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void exitOpensHomeAndTheDialogComesBack() {
		MainActivity main = start();
		// Nothing shows right after setup; the dialog follows the delayed check.
		assertNull(ShadowDialog.getLatestDialog());
		MaterialDialog dialog = dialogAfter500ms();
		assertEquals("Root Error", dialog.getTitleView().getText().toString());
		PreferenceBuilder prefs = new PreferenceBuilder(main, "$");
		// A failed check is also stored as root false.
		assertFalse(prefs.getBoolean("root", true));

		dialog.getActionButton(DialogAction.NEGATIVE).performClick();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(prefs.getBoolean("show_again", false));
	}

	@Test
	public void iKnowWithDontShowAgainSilencesTheNextStart() {
		MainActivity main = start();
		MaterialDialog dialog = dialogAfter500ms();
		// Ticking the prompt before the positive button is what stores show_again false.
		dialog.setPromptCheckBoxChecked(true);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(new PreferenceBuilder(main, "$").getBoolean("show_again", true));

		start();
		// The latest dialog is still the first one, so the second start showed none.
		assertSame(dialog, dialogAfter500ms());
	}
}
