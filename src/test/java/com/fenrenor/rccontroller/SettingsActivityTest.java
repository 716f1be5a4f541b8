/*
 * Tests the settings screen that lists controllers saved as name.json files in the app's private
 * controllers directory, with the current one stored under currentController in the default
 * preferences. Helpers locate a row's radio and buttons by their child positions, and answer,
 * title and dialogText act on the most recent AlertDialog. Each test saves files first, then
 * starts the activity, clicks and checks files, preferences, toasts and started intents.
 * EditControllerActivityTest reuses these helpers.
 */
package com.fenrenor.rccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import misc.HelperMethod;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Positions of the buttons in a row's button bar, left to right.
     */
    static final int SHARE = 0, EDIT = 1, COPY = 2, DELETE = 3;

    static File file(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // The directory the screen lists, one file per controller named after it.
        return new File(context.getDir("controllers", Context.MODE_PRIVATE), name + ".json");
    }

    static void save(String name, String json) throws Exception {
        FileOutputStream out = new FileOutputStream(file(name));
        out.write(json.getBytes());
        out.close();
    }

    static JSONObject read(File file) throws Exception {
        // A missing file reads as empty text, so new JSONObject throws a JSONException there.
        return new JSONObject(new HelperMethod().loadJSON(file));
    }

    /** Clicks a button of the dialog on screen and lets its listener run. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the dialog's listener posted, such as writing or deleting a file, before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static EditText dialogText() {
        // The add and copy dialogs use an EditText as their view, holding the proposed name.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static List<RadioButton> radios(SettingsActivity activity) {
        LinearLayout list = activity.findViewById(R.id.linLayoutControllers);
        List<RadioButton> radios = new ArrayList<RadioButton>();
        // The list's first two children are not controller rows, so counting starts at 2; in each
        // row the second child holds the radio as its first child.
        for (int i = 2; i < list.getChildCount(); i++)
            radios.add((RadioButton) ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getChildAt(0));
        return radios;
    }

    static RadioButton radio(SettingsActivity activity, String name) {
        for (RadioButton radio : radios(activity))
            if (radio.getText().toString().equals(name))
                return radio;
        return null;
    }

    /** Share, edit, copy or delete button of a controller's row. */
    static View button(SettingsActivity activity, String name, int which) {
        // The radio's grandparent is the row; a name not listed makes radio return null and this
        // line throw.
        ViewGroup row = (ViewGroup) radio(activity, name).getParent().getParent();
        return ((ViewGroup) ((ViewGroup) row.getChildAt(2)).getChildAt(0)).getChildAt(which);
    }

    static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static String current() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("currentController", null);
    }

    static void setCurrent(String name) {
        // commit writes synchronously, so an activity started next sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("currentController", name).commit();
    }

    @Test
    public void launcherListsSavedControllersWithTheCurrentOneChecked() throws Exception {
        save("Car", "{\"name\":\"Car\"}");
        save("Boat", "{\"name\":\"Boat\"}");
        setCurrent("Boat");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Checks the manifest's launcher entry resolves to the settings screen.
        ResolveInfo found = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(SettingsActivity.class.getName(), found.activityInfo.name);

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                launcher.setClassName(context, found.activityInfo.name)).setup();
        SettingsActivity activity = controller.get();
        assertEquals(2, radios(activity).size());
        assertTrue(radio(activity, "Boat").isChecked());
        assertFalse(radio(activity, "Car").isChecked());
        // Pausing and resuming reloads the list without doubling the rows.
        controller.pause().resume();
        assertEquals(2, radios(activity).size());
    }

    @Test
    public void addWritesTheControllerAndOpensTheEditorButRefusesAListedName() throws Exception {
        SettingsActivity activity = start();
        activity.findViewById(R.id.buttonAddController).performClick();
        // The add dialog proposes MyController.
        assertEquals("MyController", dialogText().getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);

        JSONObject json = read(file("MyController"));
        assertEquals("MyController", json.getString("name"));
        assertEquals("Bluetooth", json.getString("connectionMode"));
        assertFalse(json.getBoolean("activateVideoStream"));
        assertEquals(0, json.getJSONArray("seldomControls").length());
        assertEquals(0, json.getJSONArray("frequentControls").length());
        assertEquals(0, json.getJSONArray("parameters").length());
        assertEquals(1, radios(activity).size());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditControllerActivity.class.getName(), editor.getComponent().getClassName());
        // After writing the file the screen starts the editor, naming the controller in the
        // controllerName extra.
        assertEquals("MyController", editor.getStringExtra("controllerName"));

        // The row stays listed after the file is deleted, so the refusal below comes from the
        // listed names, not from the file.
        file("MyController").delete();
        activity.findViewById(R.id.buttonAddController).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(file("MyController").exists());
        assertEquals(1, radios(activity).size());
        // A refused name writes nothing, adds no row and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkingOneRowUnchecksTheOthersAndBackStoresIt() throws Exception {
        save("Car", "{\"name\":\"Car\"}");
        save("Boat", "{\"name\":\"Boat\"}");
        SettingsActivity activity = start();
        radio(activity, "Car").performClick();
        radio(activity, "Boat").performClick();
        // Radios act as one group across rows: checking Boat unchecks Car.
        assertFalse(radio(activity, "Car").isChecked());
        activity.findViewById(R.id.buttonBackSettings).performClick();
        assertEquals("Boat", current());

        activity = start();
        assertTrue(radio(activity, "Boat").isChecked());
        radio(activity, "Car").performClick();
        assertFalse(radio(activity, "Boat").isChecked());
        // The hardware back key stores the checked row just like the back button.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Car", current());
    }

    @Test
    public void shareSendsACopyFromTheExternalCache() throws Exception {
        save("Car", "{\"name\":\"Car\",\"connectionMode\":\"TCP\"}");
        SettingsActivity activity = start();
        button(activity, "Car", SHARE).performClick();

        // Share first copies the file into controllers under the external cache.
        File shared = new File(new File(activity.getExternalCacheDir(), "controllers"), "Car.json");
        assertEquals(read(file("Car")).toString(), read(shared).toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND whose stream is the copied file's Uri.
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void copyWritesTheCopyUnderItsNameButRefusesAListedName() throws Exception {
        save("Car", "{\"name\":\"Car\",\"connectionMode\":\"TCP\"}");
        SettingsActivity activity = start();
        button(activity, "Car", COPY).performClick();
        // The copy dialog proposes the row's name with copy appended: Car gives Carcopy.
        assertEquals("Carcopy", dialogText().getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        JSONObject copy = read(file("Carcopy"));
        // The copy carries the new name and keeps the other fields.
        assertEquals("Carcopy", copy.getString("name"));
        assertEquals("TCP", copy.getString("connectionMode"));
        assertTrue(radio(activity, "Carcopy") != null);

        button(activity, "Carcopy", COPY).performClick();
        dialogText().setText("Car");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Name already exists", ShadowToast.getTextOfLatestToast());
        // The refused copy leaves Car's file untouched and the list at two rows.
        assertEquals("Car", read(file("Car")).getString("name"));
        assertEquals(2, radios(activity).size());
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnYes() throws Exception {
        save("Car", "{\"name\":\"Car\"}");
        SettingsActivity activity = start();
        button(activity, "Car", DELETE).performClick();
        assertEquals("Delete Car?", title());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(file("Car").exists());
        assertEquals(1, radios(activity).size());

        button(activity, "Car", DELETE).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Only the positive answer deletes the file and its row.
        assertFalse(file("Car").exists());
        assertEquals(0, radios(activity).size());
    }

    @Test
    public void editOpensTheEditorForTheRow() throws Exception {
        save("Car", "{\"name\":\"Car\"}");
        SettingsActivity activity = start();
        button(activity, "Car", EDIT).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditControllerActivity.class.getName(), editor.getComponent().getClassName());
        // The editor intent names the row's controller in controllerName.
        assertEquals("Car", editor.getStringExtra("controllerName"));
    }
}
