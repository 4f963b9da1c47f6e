/*
 * Lets the user remount the path saved under "ActivePath" read-write or read-only, and optionally
 * apply a permission mode and an owner, by running mount, chmod and chown as root. onCreate reads
 * the saved choices, wires a switch card and two spinner cards, and registers the floating
 * button's click handler. The spinners save their positions to preferences, and the click handler
 * reads them back, maps each position to a mode or user:group string, and issues the commands
 * through CodeExecutor. Only the mount command's exit code and output decide which Snackbar is
 * shown. The menu's reset item returns every choice to its default.
 */
package com.torledex.fusemounter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.torledex.fusemounter.tools.CodeExecutor;
import com.torledex.fusemounter.tools.PreferenceBuilder;
import com.jrummyapps.android.shell.CommandResult;

@SuppressWarnings("all")
public class MountActivity extends AppCompatActivity {

    private FloatingActionButton fab;
    private boolean root;
    private TextView MountRWText;
    private SwitchCompat Switch;
    private CodeExecutor exec;
    /**
     * True means remount read-write, false means read-only. The switch, its card and the reset
     * menu item keep it in step with the switch state, and the button handler reads it to choose a
     * branch.
     */
    private boolean applyRW = true;
    /**
     * These hold spinner positions, not modes or user names. The button handler maps them to
     * command arguments and reloads them from preferences on every click, so preferences decide
     * what is applied.
     */
    private int chmod = 0, chown = 0;
    /**
     * Read once in onCreate and used only for the title. Commands call getPath(), which reads the
     * preference again each time.
     */
    private String path;
    private Spinner permissionSpinner;
    private Spinner ownSpinner;
    /**
     * Tells the shared spinner listener which field to update. 1 selects chmod and 2 selects
     * chown.
     */
    private int setupStage = 0;
    private PreferenceBuilder prefs;

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mounter_system);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        exec = new CodeExecutor();
        // The "Permissions" and "Owner" keys read here are written by the spinner listeners and
        // read again by the button handler.
        prefs = new PreferenceBuilder(getBaseContext(), "$");
        root = prefs.getBoolean("root", false);
        path = prefs.getString("ActivePath", "/");

        fab = findViewById(R.id.fab);
        setTitle(path);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final CardView CardRW = findViewById(R.id.CardMountRW);
        MountRWText = findViewById(R.id.TextMountRW);
        Switch = findViewById(R.id.switch1);
        final CardView CardPerm = findViewById(R.id.CardMountPermissions);
        permissionSpinner = findViewById(R.id.Spinner1);
        final CardView CardOwn = findViewById(R.id.CardOwn);
        ownSpinner = findViewById(R.id.Spinner2);

        chown = prefs.getInt("Owner", 0);
        // The fallback here is 1, but the button handler uses 0. With no saved value, onCreate
        // starts at 1 while a click computes 0, which means no chmod.
        chmod = prefs.getInt("Permissions", 1);

        setupClickListeners(CardRW, Switch);
        setupStage = 1;
        setupSpinners(CardPerm, R.array.permissions_array, permissionSpinner, "Permissions");
        setupStage = 2;
        setupSpinners(CardOwn, R.array.owners_array, ownSpinner, "Owner");

        // After setup, setupStage is 9999 and matches neither 1 nor 2. From then on the spinner
        // listeners only persist the position, including the callbacks caused by the initial
        // setSelection.
        setupStage = 9999;

        // The new thread only registers the button listener. The listener itself is invoked on the
        // main thread when the button is tapped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        setTitle("Mounting...");
                        // The Handler is created inside onClick on the main thread. The delayed
                        // runnable, including every blocking root command, therefore runs on that
                        // thread 80 ms after the title changes to "Mounting...".
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chown = prefs.getInt("Owner", 0);
                                chmod = prefs.getInt("Permissions", 0);

                                String chmodValue = "";
                                String chownValue = "";

                                vibrate(10);

                                // Maps the permission spinner position to an octal mode string.
                                // For example, position 2 gives "755". Position 0, or any position
                                // without a case, leaves the string empty, so no chmod runs.
                                switch (chmod) {
                                    case 0: chmodValue = ""; break;
                                    case 1: chmodValue = "777"; break;
                                    case 2: chmodValue = "755"; break;
                                    case 3: chmodValue = "770"; break;
                                    case 4: chmodValue = "644"; break;
                                    case 5: chmodValue = "664"; break;
                                    case 6: chmodValue = "500"; break;
                                    case 7: chmodValue = "400"; break;
                                }

                                // Maps the owner spinner position to a "user:group" argument. For
                                // example, position 1 gives "root:root" and position 12 gives
                                // "wifi:wifi". Position 0, or an unlisted position, leaves the
                                // string empty, so chown is skipped.
                                switch (chown) {
                                    case 0: chownValue = ""; break;
                                    case 1: chownValue = "root:root"; break;
                                    case 2: chownValue = "system:system"; break;
                                    case 3: chownValue = "radio:radio"; break;
                                    case 4: chownValue = "bluetooth:bluetooth"; break;
                                    case 5: chownValue = "graphics:graphics"; break;
                                    case 6: chownValue = "input:input"; break;
                                    case 7: chownValue ="audio:audio"; break;
                                    case 8: chownValue = "camera:camera"; break;
                                    case 9: chownValue = "log:log"; break;
                                    case 10: chownValue = "compass:compass"; break;
                                    case 11: chownValue = "mount:mount"; break;
                                    case 12: chownValue = "wifi:wifi"; break;
                                    case 13: chownValue = "adb:adb"; break;
                                    case 14: chownValue ="install:install" ; break;
                                    case 15: chownValue ="media:media" ; break;
                                    case 16: chownValue ="dhcp:dhcp" ; break;
                                    case 17: chownValue ="sdcard_rw:sdcard_rw" ; break;
                                    case 18: chownValue ="vpn:vpn" ; break;
                                    case 19: chownValue ="keystore:keystore" ; break;
                                    case 20: chownValue ="shell:shell" ; break;
                                    case 21: chownValue ="cache:cache" ; break;
                                    case 22: chownValue ="diag:diag" ; break;
                                    case 23: chownValue ="misc:misc" ; break;
                                    case 24: chownValue ="nobody:nobody" ; break;
                                }

                                // In read-write mode the remount runs first, and chmod and chown
                                // follow on the now writable filesystem. Their results are
                                // discarded, so only the mount result reaches the user.
                                if (applyRW) {
                                    // The path is wrapped in double quotes, so a path containing
                                    // spaces is passed to mount as one argument.
                                    CommandResult result = exec.execAsRoot("mount -o rw,remount,rw,remount,rw \"" + getPath() + "\"");

                                    if (!chmodValue.isEmpty())
                                        exec.execAsRoot("chmod " + chmodValue + " \"" + getPath() + "\"");

                                    if (!chownValue.isEmpty())
                                        exec.execAsRoot("chown " + chownValue + " \"" + getPath() + "\"");

                                    // Exit code 0 shows success. Otherwise, if neither stdout nor
                                    // stderr mentions "/proc/mounts", the failure is reported as
                                    // missing root access. When that text does appear, the message
                                    // tells the user the path is not a listed mount point.
                                    if (result.exitCode == 0) {
                                        Snackbar.make(view, R.string.fsMounted, Snackbar.LENGTH_LONG)
                                                .setAction(R.string.goBack, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        finish();
                                                    }
                                                }).setActionTextColor(getResources().getColor(R.color.colorAccent)).show();
                                    } else if (
                                            !result.getStdout().contains("/proc/mounts") &&
                                                    !result.getStderr().contains("/proc/mounts")
                                            ) {
                                        Snackbar.make(view, R.string.errorNoRoot, Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.exit, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        finish();
                                                    }
                                                }).setActionTextColor(getResources().getColor(R.color.Red_500)).show();
                                    } else {
                                        Snackbar.make(view, getResources().getString(R.string.errorNotInProcMounts1) + " " + getPath() + " " + getResources().getString(R.string.errorNotInProcMounts2), Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.exit, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        finish();
                                                    }
                                                }).setActionTextColor(getResources().getColor(R.color.Red_500)).show();
                                    }
                                } else {
                                    // In read-only mode, chmod and chown run before the remount
                                    // because a read-only filesystem rejects both. All three
                                    // branches below differ only in which of the two commands they
                                    // skip when its string is empty.
                                    CommandResult result;
                                    // The chmod string is empty here, so at most a chown runs
                                    // before the read-only remount.
                                    if (chmodValue.isEmpty()) {
                                        if (!chownValue.isEmpty())
                                            exec.execAsRoot("chown " + chownValue + " \"" + getPath() + "\"");
                                        result = exec.execAsRoot("mount -o ro,remount,ro,remount,ro " + " \"" + getPath() + "\"");
                                    } else if (chownValue.isEmpty()){
                                        if (!chmodValue.isEmpty())
                                            exec.execAsRoot("chmod " + chmodValue + " \"" + getPath() + "\"");
                                        result = exec.execAsRoot("mount -o ro,remount,ro,remount,ro " + " \"" + getPath() + "\"");
                                    } else {
                                        if (!chmodValue.isEmpty())
                                            exec.execAsRoot("chmod " + chmodValue + " \"" + getPath() + "\"");
                                        if (!chownValue.isEmpty())
                                            exec.execAsRoot("chown " + chownValue + " \"" + getPath() + "\"");

                                        result = exec.execAsRoot("mount -o ro,remount,ro,remount,ro " + " \"" + getPath() + "\"");
                                    }

                                    // The same three-way outcome check as the read-write branch,
                                    // applied to the read-only remount result.
                                    if (result.exitCode == 0) {
                                        Snackbar.make(view, R.string.fsMounted, Snackbar.LENGTH_LONG)
                                                .setAction(R.string.goBack, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        finish();
                                                    }
                                                }).setActionTextColor(getResources().getColor(R.color.colorAccent)).show();
                                    } else if (
                                            !result.getStdout().contains("/proc/mounts") &&
                                                    !result.getStderr().contains("/proc/mounts")
                                            ) {
                                        Snackbar.make(view, R.string.errorNoRoot, Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.exit, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        finish();
                                                    }
                                                }).setActionTextColor(getResources().getColor(R.color.Red_500)).show();
                                    } else {
                                        Snackbar.make(view, getResources().getString(R.string.errorNotInProcMounts1) + " " + getPath() + " " + getResources().getString(R.string.errorNotInProcMounts2), Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.exit, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        finish();
                                                    }
                                                }).setActionTextColor(getResources().getColor(R.color.Red_500)).show();
                                    }
                                }

                                // Restores the title to the path captured in onCreate, replacing
                                // "Mounting..." once all commands have returned.
                                setTitle(path);
                            }
                        }, 80);
                    }
                });
            }
        }).start();
    }

    /**
     * Tapping the card flips the switch by hand and updates the label and applyRW, but leaves the
     * button color unchanged. Only a direct tap on the switch recolors the button.
     */
    private void setupClickListeners(final CardView CardRW, final SwitchCompat Switch) {
        CardRW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Switch.isChecked()) {
                    Switch.setChecked(false);
                    MountRWText.setText(getPath() + " " + getResources().getString(R.string.mount_case_2_sw_1));
                    applyRW = false;
                } else {
                    Switch.setChecked(true);
                    MountRWText.setText(getResources().getString(R.string.mount_case_1));
                    applyRW = true;
                }
            }
        });

        Switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the switch has already toggled itself, so isChecked()
                // gives the new state. The setChecked call repeats that state. Hiding and showing
                // the button around the color change recolors it accent for read-write and red for
                // read-only.
                if (Switch.isChecked()) {
                    Switch.setChecked(true);
                    MountRWText.setText(getResources().getString(R.string.mount_case_1));
                    applyRW = true;
                    fab.hide();
                    fab.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    fab.show();
                } else {
                    Switch.setChecked(false);
                    MountRWText.setText(getPath() + " " + getResources().getString(R.string.mount_case_2_sw_1));
                    applyRW = false;
                    fab.hide();
                    fab.setBackgroundColor(getResources().getColor(R.color.Red_500));
                    fab.show();
                }
            }
        });
    }

    /**
     * Fills a spinner from a string-array resource and restores its saved position under the
     * preference key name. The card is made to open the spinner, and every selection is saved back
     * under the same key.
     */
    private void setupSpinners(final @NonNull CardView card, @ArrayRes int arrayId, final Spinner spinner, final String name) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                arrayId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Restores the saved index, defaulting to 0. The listener is attached only afterwards, so
        // any callback from this restore is handled under whatever setupStage holds at that time.
        spinner.setSelection(prefs.getInt(name, 0));

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the card opens the spinner's dropdown, as if the spinner
                // itself had been tapped.
                spinner.performClick();
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position is always saved, whatever the stage. The button handler later reads
                // it under this same key.
                prefs.putInt(name, position);

                // These fields are updated only while setupStage is 1 or 2.
                if (setupStage == 1) chmod = position;
                else if (setupStage == 2) chown = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) { /* Method not Implemented */ }
        });
    }

    /**
     * Reads the target path from preferences on every call and falls back to "/" when none is
     * saved, so the result is never null.
     */
    private @NonNull String getPath() {
        return prefs.getString("ActivePath", "/");
    }

    /**
     * getSystemService may return null when no vibrator service exists. The resulting
     * NullPointerException is caught and logged, so a missing vibrator does not stop the mount
     * flow.
     */
    private void vibrate(int ms) {
        try {
            ((Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
        } catch (NullPointerException ex) { ex.printStackTrace(); }
    }

    /**
     * Closes the screen directly, matching the toolbar's back arrow.
     */
    @Override public final void onBackPressed() {
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mounter, menu);
        return true;
    }

    /**
     * The reset item sets both spinners to position 0, which maps to no chmod and no chown. Their
     * listeners then save 0. It also puts the switch back to read-write mode and updates the label
     * to match.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reset) {
            vibrate(8);
            ownSpinner.setSelection(0);
            permissionSpinner.setSelection(0);
            Switch.setChecked(true);
            applyRW = true;
            MountRWText.setText(getResources().getString(R.string.mount_case_1));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
