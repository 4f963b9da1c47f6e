/*
 * Robolectric tests that drive MainActivity through its views. They cover the launch flags, the
 * storage-permission warning card, adding folder cards with the fab and folder chooser, the card
 * long-press menu, opening the mount and info screens, and restoring cards after a restart. Each
 * test starts from Device.reset, so su grants root, and reads state back through PreferenceBuilder
 * on the file "$". The main looper is paused, so helpers advance it by hand before reading
 * dialogs, fragments or toasts that the activity posts. Custom cards are found by the resource
 * names CardCustom1 to CardCustom10.
 */
package com.torledex.fusemounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.torledex.fusemounter.tools.PreferenceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Granting both permissions before setup makes the activity start without the warning card;
	 * without them it asks for WRITE_EXTERNAL_STORAGE.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshDevice() throws Exception {
		Device.reset();
	}

	/**
	 * Runs every task due on the paused main looper at the current fake time, which shows posted
	 * dialogs, fragment transactions and toasts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity startWithStorage() {
		shadowOf(app).grantPermissions(STORAGE);
		// setup() runs create, start, post-create, resume and visible, so views are attached
		// before any click.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static View customCard(MainActivity main, int card) {
		// The id is resolved by name at run time, so card 3 maps to R.id.CardCustom3.
		return main.findViewById(main.getResources().getIdentifier("CardCustom" + card, "id", main.getPackageName()));
	}

	private static String title(MainActivity main, int card) {
		// Takes the card's first child as its title; the cast fails if the layout puts anything
		// else first.
		return ((TextView) ((ViewGroup) customCard(main, card)).getChildAt(0)).getText().toString();
	}

	private static int visibility(MainActivity main, int card) {
		return customCard(main, card).getVisibility();
	}

	/**
	 * Opens folder after folder in the chooser tagged tag, from "/", chooses the last one and
	 * returns the animation that this started on the fab.
	 */
	private static Animation choose(MainActivity main, String tag, String... folders) {
		// The fab's click shows the chooser through a fragment transaction that commits on the
		// looper, so it exists only after idling.
		idle();
		FolderChooserDialog chooser = (FolderChooserDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
		MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
		// Every chooser must open at the root, because the folder names are looked up in the
		// listing of "/".
		assertEquals("/", dialog.getTitleView().getText().toString());
		for (String folder : folders) {
			// Passes the folder's index in the current listing, as a tap on that row would.
			chooser.onSelection(dialog, null, dialog.getItems().indexOf(folder), folder);
		}
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// Read before idling, so the caller gets the animation that the positive click started.
		Animation played = main.findViewById(R.id.fab).getAnimation();
		idle();
		return played;
	}

	/** Long-presses custom card n, which opens no other screen, and picks item which of its menu. */
	private static void cardMenu(MainActivity main, int card, int which) {
		View view = customCard(main, card);
		// Press, then advance fake time past the tap and long-press timeouts so the pending
		// long-press fires before release; a shorter wait would count as a click and open the
		// mount screen.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		// Proves the long press did not also act as a plain click.
		assertNull(shadowOf(main).getNextStartedActivity());
		MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Calls the list callback directly with index which; for custom cards 0 renames, 1 changes
		// the path and 2 removes, as the card-menu test shows.
		menu.onItemSelected(menu, new View(main), which, menu.getItems().get(which), false);
		idle();
	}

	@Test
	public void launcherStartsMainScreen() {
		shadowOf(app).grantPermissions(STORAGE);
		// The launcher intent's component proves MainActivity is the launcher entry in the
		// manifest.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.torledex.fusemounter");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// 500 ms of fake time covers the delayed root check; with root granted no Root Error
		// dialog follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals("FuseMounter", toolbar.getTitle().toString());
		for (int id : new int[]{R.id.CardData, R.id.CardSystem, R.id.CardCache, R.id.fab}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		// Each default is the opposite of the expected value, so a key that was never written
		// fails its assertion; a first start stores isFirstStart false, Card1 to Card10 false and
		// root true.
		PreferenceBuilder prefs = new PreferenceBuilder(main, "$");
		assertFalse(prefs.getBoolean("isFirstStart", true));
		for (int n = 1; n <= 10; n++) {
			assertFalse(prefs.getBoolean("Card" + n, true));
		}
		assertTrue(prefs.getBoolean("root", false));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void storagePermissionDrivesWarningCardAndFab() {
		// No permission is granted, so the activity shows the warning card and asks with request
		// code 69.
		MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
		View warning = denied.findViewById(R.id.ErrorPermissionCard);
		FloatingActionButton fab = denied.findViewById(R.id.fab);
		assertEquals(View.VISIBLE, warning.getVisibility());
		ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
		assertEquals(69, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Replays the user's refusal; the card stays and the fab stays hidden.
		denied.onRequestPermissionsResult(69, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertFalse(fab.isShown());

		warning.performClick();
		Intent details = shadowOf(denied).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:com.torledex.fusemounter"), details.getData());
		// A device without the details page falls back to the application list.
		shadowOf(app).checkActivities(true);
		// With checking on, startActivity throws ActivityNotFoundException for an intent that
		// nothing resolves, and only the applications-list intent is registered.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), new ResolveInfo());
		warning.performClick();
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(denied).getNextStartedActivity().getAction());
		// Turned off again so later startActivity calls are not checked.
		shadowOf(app).checkActivities(false);

		// Built while permissions are still denied; granting them first, then sending the result,
		// hides the card and shows the fab.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity granted = controller.get();
		shadowOf(app).grantPermissions(STORAGE);
		granted.onRequestPermissionsResult(69, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
		assertEquals(View.GONE, granted.findViewById(R.id.ErrorPermissionCard).getVisibility());
		assertTrue(granted.findViewById(R.id.fab).isShown());

		// Revoking permissions and cycling pause and resume brings the card back, so the check
		// also runs on resume, not only on the request result.
		shadowOf(app).denyPermissions(STORAGE);
		controller.pause().resume();
		idle();
		assertEquals(View.VISIBLE, granted.findViewById(R.id.ErrorPermissionCard).getVisibility());
		assertFalse(granted.findViewById(R.id.fab).isShown());
	}

	@Test
	public void fabAddsFoldersUntilAllTenSlotsAreTaken() {
		MainActivity main = startWithStorage();
		FloatingActionButton fab = main.findViewById(R.id.fab);
		fab.performClick();
		// The first added folder fills slot 1 and toasts pathAddedAndFixed.
		choose(main, "0", "usr", "lib");
		assertEquals(View.VISIBLE, visibility(main, 1));
		assertEquals("/usr", title(main, 1));
		assertEquals("/usr", new PreferenceBuilder(main, "$").getString("CustomPath1", ""));
		assertEquals(main.getString(R.string.pathAddedAndFixed), ShadowToast.getTextOfLatestToast());

		// Slots 2 to 10 fill in order; each success spins the fab with a RotateAnimation and later
		// additions toast pathAdded.
		for (int n = 2; n <= 10; n++) {
			fab.performClick();
			assertTrue(choose(main, "0", "etc") instanceof RotateAnimation);
			assertEquals("/etc", title(main, n));
		}
		assertEquals(main.getString(R.string.pathAdded), ShadowToast.getTextOfLatestToast());

		// An eleventh folder is refused: the fab plays a TranslateAnimation and maxFoldersReached
		// is toasted, so ten slots are the cap.
		fab.performClick();
		assertTrue(choose(main, "0", "var") instanceof TranslateAnimation);
		assertEquals(main.getString(R.string.maxFoldersReached), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardMenuRenamesChangesPathAndRemoves() {
		MainActivity main = startWithStorage();
		main.findViewById(R.id.fab).performClick();
		choose(main, "0", "usr");

		cardMenu(main, 1, 0);
		MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("/usr", rename.getInputEditText().getText().toString());
		// A blank name is refused: a new rename dialog opens, prefilled with the old title /usr.
		rename.getInputEditText().setText("  ");
		rename.getActionButton(DialogAction.POSITIVE).performClick();
		MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != rename && again.isShowing());
		assertEquals("/usr", again.getInputEditText().getText().toString());
		again.getInputEditText().setText("Programs");
		again.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("Programs", title(main, 1));
		assertEquals("Programs", new PreferenceBuilder(main, "$").getString("Title1", ""));

		cardMenu(main, 1, 1);
		// The change-path chooser is tagged "1;1" instead of "0"; its result updates the title and
		// CustomPath1 and toasts the new path.
		choose(main, "1;1", "var", "lib");
		assertEquals("/var", title(main, 1));
		assertEquals("/var", new PreferenceBuilder(main, "$").getString("CustomPath1", ""));
		assertEquals("Path modified to /var", ShadowToast.getTextOfLatestToast());

		// After card 1 is removed, the next folder reuses slot 1 and slot 2 stays hidden, so the
		// lowest free slot is taken.
		cardMenu(main, 1, 2);
		assertEquals(View.GONE, visibility(main, 1));
		main.findViewById(R.id.fab).performClick();
		choose(main, "0", "etc");
		assertEquals(View.VISIBLE, visibility(main, 1));
		assertEquals("/etc", title(main, 1));
		assertEquals(View.GONE, visibility(main, 2));
	}

	@Test
	public void cardsOpenTheMountScreenWithTheirPath() {
		MainActivity main = startWithStorage();
		PreferenceBuilder prefs = new PreferenceBuilder(main, "$");
		int[] cards = {R.id.CardData, R.id.CardSystem, R.id.CardCache};
		String[] paths = {"/data", "/system", "/cache"};
		// Each fixed card saves its path to ActivePath and its index, 0, 1 or 2, to ActiveGetPath
		// before starting MountActivity.
		for (int i = 0; i < 3; i++) {
			main.findViewById(cards[i]).performClick();
			assertEquals(MountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			assertEquals(paths[i], prefs.getString("ActivePath", ""));
			assertEquals(i, prefs.getInt("ActiveGetPath", -1));
		}
		main.findViewById(R.id.fab).performClick();
		choose(main, "0", "usr");
		// A custom card stores its own path, here /usr, as ActivePath.
		main.findViewById(R.id.CardCustom1).performClick();
		assertEquals(MountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("/usr", prefs.getString("ActivePath", ""));

		shadowOf(main).clickMenuItem(R.id.info);
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		// Built from the intent that the info menu item started, so the about screen runs as the
		// app opens it.
		InfoActivity about = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
		assertEquals("FuseMounter 1.0", ((TextView) about.findViewById(R.id.TextVersion)).getText().toString());

		// Back on the main screen starts the home-screen intent.
		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void restartShowsAddedCardsAndResetsActivePath() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// Permissions are granted only after setup, so this activity started with the warning card
		// showing.
		shadowOf(app).grantPermissions(STORAGE);
		first.get().findViewById(R.id.fab).performClick();
		choose(first.get(), "0", "usr");
		first.get().findViewById(R.id.CardSystem).performClick();
		PreferenceBuilder prefs = new PreferenceBuilder(app, "$");
		// A pause and resume after the system card set ActivePath puts it back to "/".
		first.pause().resume();
		assertEquals("/", prefs.getString("ActivePath", ""));
		first.get().findViewById(R.id.CardSystem).performClick();
		// Tearing the activity down after another card click also leaves "/".
		first.pause().stop().destroy();
		assertEquals("/", prefs.getString("ActivePath", ""));

		// A new activity rebuilds custom card 1 from the saved preferences; card 2 stays hidden
		// because nothing was stored for it.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, visibility(second, 1));
		assertEquals("/usr", title(second, 1));
		assertEquals(View.GONE, visibility(second, 2));
	}
}
