package com.torledex.fusemounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.torledex.fusemounter.tools.PreferenceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void freshDevice() throws Exception {
		Device.reset();
	}

	@Test
	public void launcherStartsMainScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.torledex.fusemounter");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals("FuseMounter", toolbar.getTitle().toString());
		for (int id : new int[]{R.id.CardData, R.id.CardSystem, R.id.CardCache, R.id.fab}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		PreferenceBuilder prefs = new PreferenceBuilder(main, "$");
		assertFalse(prefs.getBoolean("isFirstStart", true));
		for (int n = 1; n <= 10; n++) {
			assertFalse(prefs.getBoolean("Card" + n, true));
		}
		assertTrue(prefs.getBoolean("root", false));
	}
}
