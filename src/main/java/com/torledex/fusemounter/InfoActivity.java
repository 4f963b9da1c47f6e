/*
 * Shows the about screen: a toolbar whose back arrow finishes the activity, and one text line with
 * the app name, a space and the installed version name.
 */
package com.torledex.fusemounter;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		String version;
		// Looks up this app's own package with no extra flags; if the package manager cannot find
		// it, the text shows "?" in place of the version.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		TextView name = findViewById(R.id.TextVersion);
		// An app name of "FuseMounter" and version "1.0" give "FuseMounter 1.0".
		name.setText(getString(R.string.app_name) + " " + version);
	}
}
