/*
 * Drives the main screen of a mount tool: three fixed cards for /data, /system and /cache, plus
 * ten custom slots whose state lives in the preference store under CardN, CustomPathN and TitleN
 * keys. Tapping a card writes the chosen path to ActivePath (fixed cards also write ActiveGetPath)
 * and then starts MountActivity with one shared intent that carries no extras. The floating button
 * opens a folder chooser tagged "0" to add a slot. A card's long-press menu renames it, re-picks
 * its folder under a tag of "1;N", or removes it, and every chooser result returns through
 * onFolderSelection, which parses the tag. Startup also fills the store on first launch, tracks
 * the storage write permission through Assent, and shows a root warning after a short delay.
 */
package com.torledex.fusemounter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.assent.Assent;
import com.afollestad.assent.AssentCallback;
import com.afollestad.assent.PermissionResultSet;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.torledex.fusemounter.tools.CodeExecutor;
import com.torledex.fusemounter.tools.PreferenceBuilder;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Objects;

/**
 * Implements FolderChooserDialog.FolderCallback so that both the add flow and the edit flow
 * deliver their picked folder to onFolderSelection on this activity.
 */
@SuppressWarnings("CanBeFinal")
public class MainActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {

	//Define variable for root
	private boolean root;

	//Define variable for animation
	private Animation fabRotation;
	/**
	 * fabRotation plays after adds, renames, edits and removals, while fabError plays only when an
	 * add finds all ten slots taken.
	 */
	private Animation fabError;

	//Instance PreferenceBuilder
	private PreferenceBuilder prefs;

	//Instance CodeExecutor
	private CodeExecutor exec;

	//Instance FloatActionButton
	private FloatingActionButton fab;

	//Instance CardViews
	private CardView Card1;
	/**
	 * Slot numbers 1 to 10 tie each CardN view to its CardNTitle text and to the CardN,
	 * CustomPathN and TitleN preference keys, and the switch statements below map a number to
	 * these fields by hand.
	 */
	private CardView Card2;
	private CardView Card3;
	private CardView Card4;
	private CardView Card5;
	private CardView Card6;
	private CardView Card7;
	private CardView Card8;
	private CardView Card9;
	private CardView Card10;

	//Instance TextViews
	private TextView Card1Title;
	private TextView Card2Title;
	private TextView Card3Title;
	private TextView Card4Title;
	private TextView Card5Title;
	private TextView Card6Title;
	private TextView Card7Title;
	private TextView Card8Title;
	private TextView Card9Title;
	private TextView Card10Title;

	//Define constants for the default partitions
	private static final int DATA = 0;
	/**
	 * These values are stored under ActiveGetPath by prepareIntent, and only the three fixed cards
	 * write that key.
	 */
	private static final int SYSTEM = 1;
	private static final int CACHE = 2;

	//Define string for default paths
	private final String SystemPath = "/system";
	private final String DataPath = "/data";
	private final String CachePath = "/cache";

	//Define Strings for customPaths
	private String CustomPath1 = "";
	/**
	 * In-memory copies of the CustomPathN preferences, read in onCreate and updated in
	 * onFolderSelection. Each custom card's click listener reads its field at tap time, not when
	 * the listener is created, so later assignments take effect without re-registering.
	 */
	private String CustomPath2 = "";
	private String CustomPath3 = "";
	private String CustomPath4 = "";
	private String CustomPath5 = "";
	private String CustomPath6 = "";
	private String CustomPath7 = "";
	private String CustomPath8 = "";
	private String CustomPath9 = "";
	private String CustomPath10 = "";

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before any findViewById call below, which is why
		// setContentView comes first.
		super.onCreate(savedInstanceState);
		//Set View
		setContentView(R.layout.main);
		// Construction stops with a RuntimeException when the running package name differs from
		// the fixed one, so nothing below runs in that case.
		if (!getPackageName().equals("com.torledex.fusemounter")) {
			throw new RuntimeException("APK file modified, packageName mismatch");
		}
		//Load animations
		fabRotation = AnimationUtils.loadAnimation(this, R.anim.fab_rotation);
		// Both animations are loaded once here and reused by every fab.startAnimation call in the
		// class.
		fabError = AnimationUtils.loadAnimation(this, R.anim.fab_error);
		//Initialize Custom Preference file
		prefs = new PreferenceBuilder(getBaseContext(), "$");
		//Initialize CodeExecutor
		exec = new CodeExecutor();
		//Initialize Fab
		fab = findViewById(R.id.fab);
		//Clear active path preference
		prefs.removeString("ActivePath");
		//Reset it to the root path
		prefs.putString("ActivePath", "/");

		//Check permissions
		Assent.setActivity(this, this);
		// Tapping the warning card opens this app's system details screen; if no activity handles
		// that action, it falls back to the general application list screen.
		final CardView WarningPermissionError = findViewById(R.id.ErrorPermissionCard);
		WarningPermissionError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String packageName = getPackageName();
				try {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + packageName));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					startActivity(intent);
				}
			}
		});
		// Assent.setActivity above must run first so the request has an activity to attach to. The
		// result reaches this callback only because onRequestPermissionsResult forwards it to
		// Assent.handleResult. When permission is already held, the card is hidden and the fab
		// keeps its layout state here; onResume then shows or hides it.
		if (!Assent.isPermissionGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
			WarningPermissionError.setVisibility(View.VISIBLE);
			Assent.requestPermissions(new AssentCallback() {
				@Override
				public void onPermissionResult(PermissionResultSet result) {
					if (result.isGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
						WarningPermissionError.setVisibility(View.GONE);
						fab.show();
					} else if (!result.isGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
						WarningPermissionError.setVisibility(View.VISIBLE);
						fab.hide();
					}
				}
			}, 69, Assent.WRITE_EXTERNAL_STORAGE);
		} else {
			WarningPermissionError.setVisibility(View.GONE);
		}

		//Define booleans for preferences
		boolean startFirst = prefs.getBoolean("isFirstStart", true);

		// The root flag is first written from exec.rec(), with a return of 0 mapped to true and
		// anything else to false. The delayed check near the end of onCreate overwrites the same
		// key with checkRoot().
		if (exec.rec() == 0) {
			prefs.putBoolean("root", true);
		} else {
			prefs.putBoolean("root", false);
		}

		// First-launch setup writes defaults for all ten slots, then clears isFirstStart so later
		// launches skip this block. Because every CardN flag is written as false here,
		// onFolderSelection's fallback of true for a missing key only matters if this block never
		// ran.
		if (startFirst) {
			//Initialize preference file
			prefs.putInt("Permissions", 0);
			prefs.putInt("Owner", 0);
			prefs.putBoolean("Card1", false);
			prefs.putBoolean("Card2", false);
			prefs.putBoolean("Card3", false);
			prefs.putBoolean("Card4", false);
			prefs.putBoolean("Card5", false);
			prefs.putBoolean("Card6", false);
			prefs.putBoolean("Card7", false);
			prefs.putBoolean("Card8", false);
			prefs.putBoolean("Card9", false);
			prefs.putBoolean("Card10", false);
			prefs.putString("CustomPath1", "");
			prefs.putString("CustomPath2", "");
			prefs.putString("CustomPath3", "");
			prefs.putString("CustomPath4", "");
			prefs.putString("CustomPath5", "");
			prefs.putString("CustomPath6", "");
			prefs.putString("CustomPath7", "");
			prefs.putString("CustomPath8", "");
			prefs.putString("CustomPath9", "");
			prefs.putString("CustomPath10", "");
			prefs.putString("Title1", "");
			prefs.putString("Title2", "");
			prefs.putString("Title3", "");
			prefs.putString("Title4", "");
			prefs.putString("Title5", "");
			prefs.putString("Title6", "");
			prefs.putString("Title7", "");
			prefs.putString("Title8", "");
			prefs.putString("Title9", "");
			prefs.putString("Title10", "");
			prefs.putBoolean("isFirstStart", false);
		}

		//Instance a Toolbar and set as the actionbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar that hosts the menu inflated in onCreateOptionsMenu.
		setSupportActionBar(toolbar);

		// CARDS
		//Initialize CardViews
		Card1 = findViewById(R.id.CardCustom1);
		// All card and title views are looked up before any listener, show or showX call below
		// touches them.
		Card2 = findViewById(R.id.CardCustom2);
		Card3 = findViewById(R.id.CardCustom3);
		Card4 = findViewById(R.id.CardCustom4);
		Card5 = findViewById(R.id.CardCustom5);
		Card6 = findViewById(R.id.CardCustom6);
		Card7 = findViewById(R.id.CardCustom7);
		Card8 = findViewById(R.id.CardCustom8);
		Card9 = findViewById(R.id.CardCustom9);
		Card10 = findViewById(R.id.CardCustom10);
		//Initialize TextViews
		Card1Title = findViewById(R.id.TextCustom1);
		Card2Title = findViewById(R.id.TextCustom2);
		Card3Title = findViewById(R.id.TextCustom3);
		Card4Title = findViewById(R.id.TextCustom4);
		Card5Title = findViewById(R.id.TextCustom5);
		Card6Title = findViewById(R.id.TextCustom6);
		Card7Title = findViewById(R.id.TextCustom7);
		Card8Title = findViewById(R.id.TextCustom8);
		Card9Title = findViewById(R.id.TextCustom9);
		Card10Title = findViewById(R.id.TextCustom10);

		// The tag "0" is what onFolderSelection reads as the add mode, which fills the first free
		// slot.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new FolderChooserDialog.Builder(MainActivity.this)
						.chooseButton(R.string.md_choose_label)
						.initialPath("/")
						.tag("0")
						.show(getSupportFragmentManager());
				fab.startAnimation(fabRotation);
			}
		});

		//Initialize the View instances
		final CardView viewData = findViewById(R.id.CardData);
		final CardView viewSystem = findViewById(R.id.CardSystem);
		final CardView viewCache = findViewById(R.id.CardCache);

		//Load the custom paths from the preference file
		CustomPath1 = prefs.getString("CustomPath1", "/");
		// A missing key falls back to "/", but after first launch every key exists, and an unused
		// slot holds "" rather than "/".
		CustomPath2 = prefs.getString("CustomPath2", "/");
		CustomPath3 = prefs.getString("CustomPath3", "/");
		CustomPath4 = prefs.getString("CustomPath4", "/");
		CustomPath5 = prefs.getString("CustomPath5", "/");
		CustomPath6 = prefs.getString("CustomPath6", "/");
		CustomPath7 = prefs.getString("CustomPath7", "/");
		CustomPath8 = prefs.getString("CustomPath8", "/");
		CustomPath9 = prefs.getString("CustomPath9", "/");
		CustomPath10 = prefs.getString("CustomPath10", "/");

		//Prepare the intent to launch when the card is tapped
		final Intent mountIntent = new Intent(MainActivity.this, MountActivity.class);
		//Set OnClickListeners for the default partition cards
		viewData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Mount /data
				prepareIntent(DataPath, DATA);
				// The shared mountIntent carries no extras, so the chosen path travels only
				// through the preference keys that prepareIntent writes just before the launch.
				startIntent(mountIntent);
			}
		});
		viewSystem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareIntent(SystemPath, SYSTEM);
				startIntent(mountIntent);
			}
		});
		viewCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareIntent(CachePath, CACHE);
				startIntent(mountIntent);
			}
		});

		//Set OnCLickListener of custom cards
		Card1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Custom cards write only ActivePath, so ActiveGetPath keeps whatever a fixed card
				// last stored. startCIntent then checks ActivePath against the stored CustomPath1
				// before launching.
				prepareCustomLaunch(CustomPath1);
				startCIntent(mountIntent, 1);
			}
		});
		Card2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath2);
				startCIntent(mountIntent, 2);
			}
		});
		Card3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath3);
				startCIntent(mountIntent, 3);
			}
		});
		Card4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath4);
				startCIntent(mountIntent, 4);
			}
		});
		Card5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath5);
				startCIntent(mountIntent, 5);
			}
		});
		Card6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath6);
				startCIntent(mountIntent, 6);
			}
		});
		Card7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath7);
				startCIntent(mountIntent, 7);
			}
		});
		Card8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath8);
				startCIntent(mountIntent, 8);
			}
		});
		Card9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath9);
				startCIntent(mountIntent, 9);
			}
		});
		Card10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareCustomLaunch(CustomPath10);
				startCIntent(mountIntent, 10);
			}
		});

		// Only slots whose flag is true are made visible here; the others keep the visibility the
		// layout gives them.
		if (prefs.getBoolean("Card1", false))
			show(Card1, Card1Title, "Title1");
		if (prefs.getBoolean("Card2", false))
			show(Card2, Card2Title, "Title2");
		if (prefs.getBoolean("Card3", false))
			show(Card3, Card3Title, "Title3");
		if (prefs.getBoolean("Card4", false))
			show(Card4, Card4Title, "Title4");
		if (prefs.getBoolean("Card5", false))
			show(Card5, Card5Title, "Title5");
		if (prefs.getBoolean("Card6", false))
			show(Card6, Card6Title, "Title6");
		if (prefs.getBoolean("Card7", false))
			show(Card7, Card7Title, "Title7");
		if (prefs.getBoolean("Card8", false))
			show(Card8, Card8Title, "Title8");
		if (prefs.getBoolean("Card9", false))
			show(Card9, Card9Title, "Title9");
		if (prefs.getBoolean("Card10", false))
			show(Card10, Card10Title, "Title10");


		// Long-press menus are attached to all ten cards whether or not they are currently
		// visible.
		setOnLongClick(Card1, 1);
		setOnLongClick(Card2, 2);
		setOnLongClick(Card3, 3);
		setOnLongClick(Card4, 4);
		setOnLongClick(Card5, 5);
		setOnLongClick(Card6, 6);
		setOnLongClick(Card7, 7);
		setOnLongClick(Card8, 8);
		setOnLongClick(Card9, 9);
		setOnLongClick(Card10, 10);


		// The root check runs 500 ms after onCreate through a Handler on the main thread, and its
		// result replaces both the root field and the root preference. The dialog appears only
		// when root is false and show_again has not been turned off; it cannot be dismissed by
		// tapping outside or pressing back.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				root = exec.checkRoot();
				prefs.putBoolean("root", root);
				if (!root && prefs.getBoolean("show_again", true)) {
					new MaterialDialog.Builder(MainActivity.this)
							.title("Root Error")
							.cancelable(false)
							.icon(getResources().getDrawable(R.drawable.error))
							.content("You cannot use FuseMounter because root access isn't installed on this device")
							.positiveText("I KNOW")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// Both buttons store the inverse of the checkbox, so ticking
									// "Don't show again" writes show_again as false and later
									// launches skip the dialog.
									dialog.dismiss();
									prefs.putBoolean("show_again", !dialog.isPromptCheckBoxChecked());
								}
							})
							.positiveColor(getResources().getColor(R.color.Red_500))
							.negativeText("EXIT")
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// EXIT sends the user to the home screen instead of finishing
									// the activity, and it records the checkbox choice the same
									// way as the positive button.
									Intent home = new Intent(Intent.ACTION_MAIN);
									home.addCategory(Intent.CATEGORY_HOME);
									startActivity(home);
									prefs.putBoolean("show_again", !dialog.isPromptCheckBoxChecked());
								}
							})
							.checkBoxPrompt("Don't show again", false, null)
							.show();
				}
			}
		}, 500);
	}


	/**
	 * Adds a long-press menu to one custom card. Items 0, 1 and 2 of R.array.dialog run rename,
	 * edit and remove for slot Number, and any other index does nothing. Returning true consumes
	 * the press, so the card's click listener does not also fire.
	 */
	@SuppressWarnings("SameParameterValue")
	private void setOnLongClick(CardView view, final int Number) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				new MaterialDialog.Builder(MainActivity.this)
						.items(R.array.dialog)
						.itemsCallback(new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
								switch (which) {
									case 0:
										rename(Number, prefs.getString("Title" + String.valueOf(Number), ""));
										break;
									case 1:
										edit(Number);
										break;
									case 2:
										remove(Number);
										break;
									default:
										break;
								}
							}
						}).show();
				return true;
			}
		});
	}

	/**
	 * Shows an input dialog prefilled with the slot's current title and limited to 0 to 25
	 * characters. Input that is blank or only whitespace reopens the dialog with the old title,
	 * and this repeats until a real name is given or the user cancels. A valid name is written to
	 * CachedPartitionName and TitleN, and showX then refreshes the card. A Number outside 1 to 10
	 * shows an error toast and ends the process with System.exit(0).
	 */
	private void rename(@SuppressWarnings("SameParameterValue") final int Number, final String old) {
		new MaterialDialog.Builder(this)
				.title("Edit Name")
				.inputRangeRes(0, 25, R.color.colorAccent)
				.negativeText("CANCEL")
				.input("Name", old, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

						boolean check = input.toString().trim().length() > 0;

						// Only the emptiness check trims the input, so a name such as "  disk " is
						// stored with its surrounding spaces.
						final String Name = input.toString();
						if (!check) {
							rename(Number, old);
						} else {
							prefs.putString("CachedPartitionName", Name);
							switch (Number) {
								case 1:
									prefs.putString("Title1", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(1);
									break;
								case 2:
									prefs.putString("Title2", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(2);
									break;
								case 3:
									prefs.putString("Title3", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(3);
									break;
								case 4:
									prefs.putString("Title4", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(4);
									break;
								case 5:
									prefs.putString("Title5", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(5);
									break;
								case 6:
									prefs.putString("Title6", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(6);
									break;
								case 7:
									prefs.putString("Title7", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(7);
									break;
								case 8:
									prefs.putString("Title8", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(8);
									break;
								case 9:
									prefs.putString("Title9", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(9);
									break;
								case 10:
									prefs.putString("Title10", Name);
									Toasty.custom(MainActivity.this, "Renamed to " + Name, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
									showX(10);
									break;
								default:
									Toasty.error(MainActivity.this, "Error, restart $ or clear data", Toast.LENGTH_LONG).show();
									System.exit(0);
									break;
							}
							fab.startAnimation(fabRotation);
						}
					}
				})
				.show();
	}

	/**
	 * Reopens the folder chooser with tag "1;N". onFolderSelection splits this into selector 1 and
	 * slot N, so the picked folder overwrites that slot instead of taking the first free one.
	 */
	private void edit(int number) {
		new FolderChooserDialog.Builder(MainActivity.this)
				.chooseButton(R.string.md_choose_label)
				.initialPath("/")
				.tag("1;" + String.valueOf(number))
				.show(MainActivity.this);
	}

	/**
	 * Hides the slot's card, clears its title text, and writes false to CardN and "" to
	 * CustomPathN; TitleN and the CustomPathN field keep their old values. Because add picks the
	 * lowest slot whose flag is false, a removed slot is reused before any higher free slot.
	 */
	private void remove(int number) {
		switch (number) {
			case 1:
				Card1.setVisibility(View.GONE);
				Card1Title.setText("");
				prefs.putBoolean("Card1", false);
				prefs.putString("CustomPath1", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 2:
				Card2.setVisibility(View.GONE);
				Card2Title.setText("");
				prefs.putBoolean("Card2", false);
				prefs.putString("CustomPath2", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 3:
				Card3.setVisibility(View.GONE);
				Card3Title.setText("");
				prefs.putBoolean("Card3", false);
				prefs.putString("CustomPath3", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 4:
				Card4.setVisibility(View.GONE);
				Card4Title.setText("");
				prefs.putBoolean("Card4", false);
				prefs.putString("CustomPath4", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 5:
				Card5.setVisibility(View.GONE);
				Card5Title.setText("");
				prefs.putBoolean("Card5", false);
				prefs.putString("CustomPath5", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 6:
				Card6.setVisibility(View.GONE);
				Card6Title.setText("");
				prefs.putBoolean("Card6", false);
				prefs.putString("CustomPath6", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 7:
				Card7.setVisibility(View.GONE);
				Card7Title.setText("");
				prefs.putBoolean("Card7", false);
				prefs.putString("CustomPath7", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 8:
				Card8.setVisibility(View.GONE);
				Card8Title.setText("");
				prefs.putBoolean("Card8", false);
				prefs.putString("CustomPath8", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 9:
				Card9.setVisibility(View.GONE);
				Card9Title.setText("");
				prefs.putBoolean("Card9", false);
				prefs.putString("CustomPath9", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			case 10:
				Card10.setVisibility(View.GONE);
				Card10Title.setText("");
				prefs.putBoolean("Card10", false);
				prefs.putString("CustomPath10", "");
				Toasty.custom(MainActivity.this, "Partition removed", R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
				break;
			default:
				break;
		}
		// The rotation also plays for a number outside 1 to 10, even though no case matched and
		// nothing changed.
		fab.startAnimation(fabRotation);
	}


	//Handle Folder selection
	@Override
	public final void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File file) {
		//noinspection NonExhaustiveSwitch

		/*
		Check if the custom path is like this: /dir/somedir
		If so, strip down the other directories
		*/

		boolean listFull = false;
		// listFull stays false unless an add finds all ten slots taken.
		String post1;
		String post2;
		// The first field of the tag picks the mode: 0 adds to the first free slot and 1 edits the
		// slot named in the second field. Both tags come from this class, from the fab listener
		// and from edit().
		int selector = Integer.parseInt(dialog.getTag().split(";")[0]);
		boolean shortened;

		try {
			// Only the first path segment is kept. "/data/local/tmp" splits into "", "data",
			// "local" and "tmp", so post1 becomes "/data". Picking "/" itself splits into an empty
			// array, index 1 throws, and post1 falls back to "/".
			post1 = "/" + file.getPath().split("/")[1];
		} catch (ArrayIndexOutOfBoundsException e) {
			post1 = "/";
		}

		try {
			// shortened records whether the chosen folder had a second segment, meaning it was cut
			// down. "/data" gives false, while "/data/local" gives true and still stores "/data".
			// post2 serves only as this probe.
			post2 = "/" + file.getPath().split("/")[2];
			shortened = true;
		} catch (ArrayIndexOutOfBoundsException e) {
			shortened = false;
		}

		// Add mode scans Card1 to Card10 in order and takes the first slot whose flag reads false,
		// so a missing key, which reads as true, counts as occupied. The chosen slot gets post1 as
		// both its stored path and its title, and its field copy is updated so the click listener
		// uses the new path at once.
		switch (selector) {
			case 0:
				/*
				Now check in what position of the prefs
				this new partition will be loaded
				 */
				if (!prefs.getBoolean("Card1", true)) {
					prefs.putBoolean("Card1", true);
					prefs.putString("CustomPath1", post1);
					CustomPath1 = post1;
					prefs.putString("Title1", post1);
					Card1Title.setText(post1);
					showX(1);
				} else if (!prefs.getBoolean("Card2", true)) {
					prefs.putBoolean("Card2", true);
					prefs.putString("CustomPath2", post1);
					CustomPath2 = post1;
					prefs.putString("Title2", post1);
					Card2Title.setText(post1);
					showX(2);
				} else if (!prefs.getBoolean("Card3", true)) {
					prefs.putBoolean("Card3", true);
					prefs.putString("CustomPath3", post1);
					CustomPath3 = post1;
					prefs.putString("Title3", post1);
					Card3Title.setText(post1);
					showX(3);
				} else if (!prefs.getBoolean("Card4", true)) {
					prefs.putBoolean("Card4", true);
					prefs.putString("CustomPath4", post1);
					CustomPath4 = post1;
					prefs.putString("Title4", post1);
					Card4Title.setText(post1);
					showX(4);
				} else if (!prefs.getBoolean("Card5", true)) {
					prefs.putBoolean("Card5", true);
					prefs.putString("CustomPath5", post1);
					CustomPath5 = post1;
					prefs.putString("Title5", post1);
					Card5Title.setText(post1);
					showX(5);
				} else if (!prefs.getBoolean("Card6", true)) {
					prefs.putBoolean("Card6", true);
					prefs.putString("CustomPath6", post1);
					CustomPath6 = post1;
					prefs.putString("Title6", post1);
					Card6Title.setText(post1);
					showX(6);
				} else if (!prefs.getBoolean("Card7", true)) {
					prefs.putBoolean("Card7", true);
					prefs.putString("CustomPath7", post1);
					CustomPath7 = post1;
					prefs.putString("Title7", post1);
					Card7Title.setText(post1);
					showX(7);
				} else if (!prefs.getBoolean("Card8", true)) {
					prefs.putBoolean("Card8", true);
					prefs.putString("CustomPath8", post1);
					CustomPath8 = post1;
					prefs.putString("Title8", post1);
					Card8Title.setText(post1);
					showX(8);
				} else if (!prefs.getBoolean("Card9", true)) {
					prefs.putBoolean("Card9", true);
					prefs.putString("CustomPath9", post1);
					CustomPath9 = post1;
					prefs.putString("Title9", post1);
					Card9Title.setText(post1);
					showX(9);
				} else if (!prefs.getBoolean("Card10", true)) {
					prefs.putBoolean("Card10", true);
					prefs.putString("CustomPath10", post1);
					CustomPath10 = post1;
					prefs.putString("Title10", post1);
					Card10Title.setText(post1);
					showX(10);
				} else {
					// All ten flags are true. listFull records that, and it
					// suppresses the "added" toast at the end of the method.
					Toasty.warning(this, getResources().getString(R.string.maxFoldersReached), Toast.LENGTH_LONG).show();
					fab.startAnimation(fabError);
					listFull = true;
				}
				break;
		}

		// Edit tags carry the slot number in their second field. Add tags have none, so cardNumber
		// stays 0 for them and the edit switch below is skipped.
		int cardNumber = 0;
		if (selector != 0) {
			cardNumber = Integer.parseInt(dialog.getTag().split(";")[1]);
		}

		switch (selector) {
			// Editing overwrites slot cardNumber even if it was free, and always sets its flag to true.
			case 1:
				switch (cardNumber) {
					case 1:
						prefs.putBoolean("Card1", true);
						prefs.putString("CustomPath1", post1);
						CustomPath1 = post1;
						prefs.putString("Title1", post1);
						Card1Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(1);
						break;
					case 2:
						prefs.putBoolean("Card2", true);
						prefs.putString("CustomPath2", post1);
						CustomPath2 = post1;
						prefs.putString("Title2", post1);
						Card2Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(2);
						break;
					case 3:
						prefs.putBoolean("Card3", true);
						prefs.putString("CustomPath3", post1);
						CustomPath3 = post1;
						prefs.putString("Title3", post1);
						Card3Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(3);
						break;
					case 4:
						prefs.putBoolean("Card4", true);
						prefs.putString("CustomPath4", post1);
						CustomPath4 = post1;
						prefs.putString("Title4", post1);
						Card4Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(4);
						break;
					case 5:
						prefs.putBoolean("Card5", true);
						prefs.putString("CustomPath5", post1);
						CustomPath5 = post1;
						prefs.putString("Title5", post1);
						Card5Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(5);
						break;
					case 6:
						prefs.putBoolean("Card6", true);
						prefs.putString("CustomPath6", post1);
						CustomPath6 = post1;
						prefs.putString("Title6", post1);
						Card6Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(6);
						break;
					case 7:
						prefs.putBoolean("Card7", true);
						prefs.putString("CustomPath7", post1);
						CustomPath7 = post1;
						prefs.putString("Title7", post1);
						Card7Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(7);
						break;
					case 8:
						prefs.putBoolean("Card8", true);
						prefs.putString("CustomPath8", post1);
						CustomPath8 = post1;
						prefs.putString("Title8", post1);
						Card8Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(8);
						break;
					case 9:
						prefs.putBoolean("Card9", true);
						prefs.putString("CustomPath9", post1);
						CustomPath9 = post1;
						prefs.putString("Title9", post1);
						Card9Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(9);
						break;
					case 10:
						prefs.putBoolean("Card10", true);
						prefs.putString("CustomPath10", post1);
						CustomPath10 = post1;
						prefs.putString("Title10", post1);
						Card10Title.setText(post1);
						Toasty.custom(MainActivity.this, "Path modified to " + post1, R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
						showX(10);
						break;
					default:
						break;
				}
				// The edit branch returns here, so the add toasts below never show for an edit,
				// even when the picked folder was shortened. An unknown cardNumber changes nothing
				// but still plays the rotation.
				fab.startAnimation(fabRotation);
				return;
		}

		// After an add, the "fixed" message is shown when the picked folder was cut down to its
		// first segment, and the plain message otherwise. When the list was full, neither toast
		// nor rotation runs, because the warning and fabError already played.
		if (!listFull && shortened) {
			try {
				Toasty.custom(MainActivity.this, getResources().getString(R.string.pathAddedAndFixed), R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
			} catch (NullPointerException e) {
				Toasty.custom(MainActivity.this, getResources().getString(R.string.pathAddedAndFixed), R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
			}
			fab.startAnimation(fabRotation);
		} else if (!listFull) {
			try {
				Toasty.custom(MainActivity.this, getResources().getString(R.string.pathAdded), R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
			} catch (NullPointerException e) {
				Toasty.custom(MainActivity.this, getResources().getString(R.string.pathAddedAndFixed), R.drawable.tcheck, Color.parseColor("#2196F3"), 2000, true, true).show();
			}
			fab.startAnimation(fabRotation);
		}
	}

	/**
	 * Closing the chooser without a pick leaves every slot, preference and view unchanged.
	 */
	@Override
	public final void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {

	}

	/**
	 * ActivePath is reset to "/" when the activity is destroyed, so the path of the last tapped
	 * card does not stay stored.
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		prefs.removeString("ActivePath");
		prefs.putString("ActivePath", "/");
	}

	/**
	 * Runs on every return to the screen. It resets ActivePath to "/", because a tapped card set
	 * it before MountActivity started, and it re-checks the storage permission, since that may
	 * have changed in system settings. The fab is shown or hidden here to match the permission
	 * state.
	 */
	@Override
	protected final void onResume() {
		try {
			super.onResume();
			prefs.removeString("ActivePath");
			prefs.putString("ActivePath", "/");
			Assent.setActivity(this, this);
			CardView WarningPermissionError = findViewById(R.id.ErrorPermissionCard);
			if (!Assent.isPermissionGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
				WarningPermissionError.setVisibility(View.VISIBLE);
				fab.hide();
			} else {
				WarningPermissionError.setVisibility(View.GONE);
				fab.show();
			}
		} catch (
				NullPointerException e
				)

		{
			//Fall back to the default preference file
			PreferenceBuilder pref = new PreferenceBuilder(this, PreferenceBuilder.DefaultFilename);
			// The fallback repeats the same steps on a builder opened with
			// PreferenceBuilder.DefaultFilename instead of the prefs field.
			pref.removeString("ActivePath");
			pref.putString("ActivePath", "/");
			Assent.setActivity(this, this);
			CardView WarningPermissionError = findViewById(R.id.ErrorPermissionCard);
			if (!Assent.isPermissionGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
				WarningPermissionError.setVisibility(View.VISIBLE);
				fab.hide();
			} else {
				WarningPermissionError.setVisibility(View.GONE);
				fab.show();
			}
		}
	}

	/**
	 * Used only at startup: it shows one slot's card and title with its stored title. If the title
	 * key is missing, the key name itself, such as "Title3", is displayed.
	 */
	@SuppressWarnings({"SameParameterValue"})
	private void show(CardView v, TextView t, String titleKey) {
		v.setVisibility(View.VISIBLE);
		t.setVisibility(View.VISIBLE);
		t.setText(prefs.getString(titleKey, titleKey));
	}

	/**
	 * Same effect as show, but the views are chosen by slot number, and a missing title falls back
	 * to the errorNotFound string. It runs after each add, edit and rename so the card shows the
	 * title just written. Numbers outside 1 to 10 only produce an errorWrongProps toast.
	 */
	private void showX(int num) {
		switch (num) {
			case 1:
				Card1.setVisibility(View.VISIBLE);
				Card1Title.setVisibility(View.VISIBLE);
				Card1Title.setText(prefs.getString("Title1", getString(R.string.errorNotFound)));
				break;
			case 2:
				Card2.setVisibility(View.VISIBLE);
				Card2Title.setVisibility(View.VISIBLE);
				Card2Title.setText(prefs.getString("Title2", getString(R.string.errorNotFound)));
				break;
			case 3:
				Card3.setVisibility(View.VISIBLE);
				Card3Title.setVisibility(View.VISIBLE);
				Card3Title.setText(prefs.getString("Title3", getString(R.string.errorNotFound)));
				break;
			case 4:
				Card4.setVisibility(View.VISIBLE);
				Card4Title.setVisibility(View.VISIBLE);
				Card4Title.setText(prefs.getString("Title4", getString(R.string.errorNotFound)));
				break;
			case 5:
				Card5.setVisibility(View.VISIBLE);
				Card5Title.setVisibility(View.VISIBLE);
				Card5Title.setText(prefs.getString("Title5", getString(R.string.errorNotFound)));
				break;
			case 6:
				Card6.setVisibility(View.VISIBLE);
				Card6Title.setVisibility(View.VISIBLE);
				Card6Title.setText(prefs.getString("Title6", getString(R.string.errorNotFound)));
				break;
			case 7:
				Card7.setVisibility(View.VISIBLE);
				Card7Title.setVisibility(View.VISIBLE);
				Card7Title.setText(prefs.getString("Title7", getString(R.string.errorNotFound)));
				break;
			case 8:
				Card8.setVisibility(View.VISIBLE);
				Card8Title.setVisibility(View.VISIBLE);
				Card8Title.setText(prefs.getString("Title8", getString(R.string.errorNotFound)));
				break;
			case 9:
				Card9.setVisibility(View.VISIBLE);
				Card9Title.setVisibility(View.VISIBLE);
				Card9Title.setText(prefs.getString("Title9", getString(R.string.errorNotFound)));
				break;
			case 10:
				Card10.setVisibility(View.VISIBLE);
				Card10Title.setVisibility(View.VISIBLE);
				Card10Title.setText(prefs.getString("Title10", getString(R.string.errorNotFound)));
				break;
			default:
				Toasty.error(MainActivity.this, getResources().getString(R.string.errorWrongProps), Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Assent's activity reference is cleared only when the activity is finishing; a plain pause
	 * keeps it, and onResume sets it again in any case.
	 */
	@Override
	protected final void onPause() {
		super.onPause();
		if (isFinishing()) {
			Assent.setActivity(this, null);
		}
	}

	/**
	 * Forwarding to Assent.handleResult is what delivers the permission result to the callback
	 * registered in onCreate.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Assent.handleResult(permissions, grantResults);
	}

	/**
	 * Stores the path and the fixed partition constant for a fixed card, for example "/system"
	 * with SYSTEM (1). The old ActivePath is removed before the new value is written.
	 */
	private void prepareIntent(String path, int ActiveGetPath) {
		prefs.removeString("ActivePath");
		prefs.putString("ActivePath", path);
		prefs.putInt("ActiveGetPath", ActiveGetPath);
	}

	/**
	 * Writes only ActivePath; ActiveGetPath keeps the value a fixed card last stored, or stays
	 * unset if none was tapped.
	 */
	private void prepareCustomLaunch(String path) {
		prefs.removeString("ActivePath");
		prefs.putString("ActivePath", path);
	}

	/**
	 * On KitKat and later, the launch happens only when ActivePath equals the stored CustomPathN.
	 * The different fallbacks "Sec1" and "Sec2" make two missing keys compare unequal. Example: if
	 * card 3 has "/vendor" in its field and in CustomPath3, the two strings match and
	 * MountActivity starts; any mismatch shows an "Error" toast instead. Below KitKat the check is
	 * skipped, since java.util.Objects is only available from API 19.
	 */
	private void startCIntent(Intent i, int c) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(Objects.equals(prefs.getString("ActivePath", "Sec1"), prefs.getString("CustomPath" + String.valueOf(c), "Sec2"))) {
				startActivity(i);
			} else {
				Toasty.error(this, "Error", Toast.LENGTH_SHORT).show();
			}
		} else {
			startActivity(i);
		}
	}

	/**
	 * Fixed cards launch directly, without the path check that startCIntent applies to custom
	 * cards.
	 */
	private void startIntent(Intent i) {
		startActivity(i);
	}

	/**
	 * Back opens the home screen instead of the default finish, so this activity is left in place
	 * rather than destroyed by the back press.
	 */
	@Override
	public final void onBackPressed() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	/**
	 * Vibrates for timing milliseconds through the system vibrator service.
	 */
	public final void vibrate(int timing) {
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(timing);
	}
	/**
	 * Returning true makes the inflated info menu appear in the toolbar set up in onCreate.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.info, menu);
		return true;
	}

	/**
	 * Only the info item is handled here, by opening InfoActivity; any other item is passed to the
	 * superclass.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.info:
				startActivity(new Intent(MainActivity.this, InfoActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
