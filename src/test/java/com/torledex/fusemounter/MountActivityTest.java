/*
 * Robolectric tests of MountActivity, opened as a user would: MainActivity is built, a card is
 * clicked, and the intent it starts builds the mount screen. They cover the read-write switch and
 * its label, the permission and owner spinners and their stored positions, the reset menu and back
 * navigation, and the shell commands that a mount sends, read back from the su stub's log and
 * mount table through Device. Every test starts on a freshly reset device with root; one denies
 * root once the screen is open, so the error comes from the mount itself.
 */
package com.torledex.fusemounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.torledex.fusemounter.tools.PreferenceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MountActivityTest {

	@Before
	public void freshDevice() throws Exception {
		Device.reset();
	}

	/** Starts the app and opens the mount screen from the card with the given id. */
	private static MountActivity openFrom(int card) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(card).performClick();
		Intent mount = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MountActivity.class, mount).setup().get();
	}

	private static void select(MountActivity mount, int spinner, int position) {
		((Spinner) mount.findViewById(spinner)).setSelection(position);
		// The spinner's selection listener runs from the looper, so stored values are read only
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the fab once its listener is in place and returns the snackbar that the mount shows. */
	private static View mountAndSnackbar(MountActivity mount) throws InterruptedException {
		View fab = mount.findViewById(R.id.fab);
		// The fab's listener is attached later, off this thread, so this polls every 10 ms for at
		// most 500 rounds, about 5 s, then clicks regardless.
		for (int i = 0; i < 500 && !fab.hasOnClickListeners(); i++) {
			Thread.sleep(10);
		}
		fab.performClick();
		// The title switches to "Mounting..." at once, before the result arrives.
		assertEquals("Mounting...", ((Toolbar) mount.findViewById(R.id.toolbar)).getTitle().toString());
		// 80 ms of fake time lets the posted result reach the main thread and show the snackbar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
		// The text view's parent is the snackbar layout, so both the message and its action can be
		// found from it.
		return (View) mount.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text).getParent();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void systemCardOpensMountScreenWhoseControlsFlipAndStore() {
		MountActivity mount = openFrom(R.id.CardSystem);
		Toolbar toolbar = mount.findViewById(R.id.toolbar);
		assertEquals("/system", toolbar.getTitle().toString());
		SwitchCompat rw = mount.findViewById(R.id.switch1);
		TextView label = mount.findViewById(R.id.TextMountRW);
		// Read-only shows the path followed by mount_case_2_sw_1; read-write shows mount_case_1
		// alone.
		String readOnly = "/system " + mount.getString(R.string.mount_case_2_sw_1);
		// /system opens with read-write on.
		assertTrue(rw.isChecked());

		// Tapping the card and tapping the switch both flip the mode and the label.
		mount.findViewById(R.id.CardMountRW).performClick();
		assertFalse(rw.isChecked());
		assertEquals(readOnly, label.getText().toString());
		rw.performClick();
		assertTrue(rw.isChecked());
		assertEquals(mount.getString(R.string.mount_case_1), label.getText().toString());
		rw.performClick();
		assertFalse(rw.isChecked());
		assertEquals(readOnly, label.getText().toString());

		select(mount, R.id.Spinner1, 3);
		select(mount, R.id.Spinner2, 5);
		PreferenceBuilder prefs = new PreferenceBuilder(mount, "$");
		// Spinner positions, not their texts, are stored under Permissions and Owner.
		assertEquals(3, prefs.getInt("Permissions", -1));
		assertEquals(5, prefs.getInt("Owner", -1));

		// Reset sets both spinners and their stored values back to 0 and restores read-write.
		shadowOf(mount).clickMenuItem(R.id.reset);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((Spinner) mount.findViewById(R.id.Spinner1)).getSelectedItemPosition());
		assertEquals(0, prefs.getInt("Permissions", -1));
		assertEquals(0, prefs.getInt("Owner", -1));
		assertTrue(rw.isChecked());
		assertEquals(mount.getString(R.string.mount_case_1), label.getText().toString());

		// The toolbar's navigation arrow is its ImageButton child; clicking it finishes the
		// screen, as back does on another one.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(mount.isFinishing());
		MountActivity other = openFrom(R.id.CardData);
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void readWriteRemountsBeforeChmodAndChownAndReadOnlyAfter() throws Exception {
		MountActivity mount = openFrom(R.id.CardSystem);
		select(mount, R.id.Spinner1, 2);
		select(mount, R.id.Spinner2, 1);
		View snackbar = mountAndSnackbar(mount);
		// For read-write the remount runs first, then chmod with position 2's mode 755 and chown
		// with position 1's owner root:root.
		assertEquals("mount -o rw,remount,rw,remount,rw /system\nchmod 755 /system\nchown root:root /system\n", Device.log());
		assertTrue(Device.mountLine("/system").contains(" rw,"));
		assertEquals(mount.getString(R.string.fsMounted), text(snackbar, android.support.design.R.id.snackbar_text));
		assertEquals("/system", ((Toolbar) mount.findViewById(R.id.toolbar)).getTitle().toString());

		// Switching to read-only reverses the order: chmod and chown run while the filesystem is
		// still writable, then the remount to ro.
		mount.findViewById(R.id.CardMountRW).performClick();
		select(mount, R.id.Spinner1, 7);
		// Position 7 of the permission spinner is "400"; position 24 of the owner spinner gives
		// nobody:nobody.
		assertEquals("400", ((Spinner) mount.findViewById(R.id.Spinner1)).getSelectedItem());
		select(mount, R.id.Spinner2, 24);
		snackbar = mountAndSnackbar(mount);
		assertTrue(Device.log().endsWith("chmod 400 /system\nchown nobody:nobody /system\nmount -o ro,remount,ro,remount,ro /system\n"));
		assertTrue(Device.mountLine("/system").contains(" ro,"));

		// The snackbar's action finishes the screen.
		snackbar.findViewById(android.support.design.R.id.snackbar_action).performClick();
		assertTrue(mount.isFinishing());
	}

	@Test
	public void pathOutsideTheMountTableIsReported() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		PreferenceBuilder prefs = new PreferenceBuilder(first, "$");
		// Written before the next MainActivity is built, so that activity shows custom card 1 with
		// /usr.
		prefs.putBoolean("Card1", true);
		prefs.putString("CustomPath1", "/usr");
		MountActivity mount = openFrom(R.id.CardCustom1);
		View snackbar = mountAndSnackbar(mount);
		// /usr has no line in the stub's mount table, so the message wraps the path in spaces
		// between the two error strings.
		assertEquals(mount.getString(R.string.errorNotInProcMounts1) + " /usr " + mount.getString(R.string.errorNotInProcMounts2),
				text(snackbar, android.support.design.R.id.snackbar_text));
	}

	@Test
	public void withoutRootTheMountOffersExit() throws Exception {
		MountActivity mount = openFrom(R.id.CardCache);
		// Root is refused only after the screen is open, so the failure comes from the mount's own
		// root check.
		Device.denyRoot();
		View snackbar = mountAndSnackbar(mount);
		assertEquals(mount.getString(R.string.errorNoRoot), text(snackbar, android.support.design.R.id.snackbar_text));
		assertEquals(mount.getString(R.string.exit), text(snackbar, android.support.design.R.id.snackbar_action));
		// An empty log shows that no command ran without root.
		assertEquals("", Device.log());
	}
}
