/*
 * Drives the controller editor under Robolectric the way a user would. Each test saves a
 * controller JSON file, opens the editor through the settings screen's edit button, then clicks,
 * scrolls or picks dialog items. It then checks the views, or the file written back. The save,
 * read, dialog-answer and row-lookup helpers come from SettingsActivityTest, and idle() advances
 * the main looper after actions whose effects need it. The tests cover loading every field,
 * per-mode row visibility, adding each control type, reordering and deleting controls and
 * parameters, saving back unchanged, and renaming with defaults for empty numbers.
 */
package com.fenrenor.rccontroller;

import static com.fenrenor.rccontroller.SettingsActivityTest.answer;
import static com.fenrenor.rccontroller.SettingsActivityTest.file;
import static com.fenrenor.rccontroller.SettingsActivityTest.read;
import static com.fenrenor.rccontroller.SettingsActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.Iterator;
import java.util.TreeMap;

import misc.HelperMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import widgets.JoystickView;

@RunWith(RobolectricTestRunner.class)
public class EditControllerActivityTest {

    /**
     * A controller that uses every field: TCP mode, video on with login, and two seldom controls
     * (a Button, and a vertical SeekBar with range 10 to 200). It also has two frequent controls
     * (a JoyStick, and a DevicePitch with no size) and two parameters.
     * backSavesWhatOpenReadsUnchanged edits this text to build its SocketIO and USB variants.
     */
    static final String FULL = """
        {"name":"Rover","writeDelay":80,"connectionMode":"TCP","connectionURL":"127.0.0.1:5000",
         "activateVideoStream":true,"videoURL":"http://127.0.0.1:8080","videoUsername":"cam",
         "videoPassword":"pw",
         "seldomControls":[
          {"elementName":"Horn","elementControlType":"Button","elementMeasUnit":"","elementWidth":60,
           "elementHeight":40,"elementTopMargin":0,"elementLeftMargin":0,"elementControlState":""},
          {"elementName":"Speed","elementControlType":"SeekBar","elementMeasUnit":"km/h",
           "elementWidth":120,"checkBoxVertical":true,"elementMinValue":10,"elementMaxValue":200,
           "elementTopMargin":0,"elementLeftMargin":0,"elementControlState":""}],
         "frequentControls":[
          {"elementName":"Steer","elementControlType":"JoyStick","elementMeasUnit":"","elementWidth":80,
           "elementHeight":90,"elementTopMargin":0,"elementLeftMargin":0,"elementControlState":""},
          {"elementName":"Tilt","elementControlType":"DevicePitch","elementMeasUnit":"deg",
           "elementTopMargin":0,"elementLeftMargin":0,"elementControlState":""}],
         "parameters":[{"parameterName":"Azimuth","parameterUnits":"deg"},
          {"parameterName":"Depth","parameterUnits":"m"}]}
        """;

    /**
     * A minimal Bluetooth controller with empty lists and no write delay or USB settings, so
     * saving it shows which defaults the editor stores for empty numbers.
     */
    static final String ADDED = "{\"name\":\"Car\",\"connectionMode\":\"Bluetooth\","
            + "\"activateVideoStream\":false,\"seldomControls\":[],\"frequentControls\":[],\"parameters\":[]}";

    /**
     * Used only for dpToPx, to compare sizes written in dp in the JSON with layout params in
     * pixels.
     */
    final HelperMethod helper = new HelperMethod();

    /** Saves the file and opens the editor from its row's edit button, as a user does. */
    static EditControllerActivity open(String name, String json) throws Exception {
        // The file must exist before SettingsActivity starts, because the edit button is looked up
        // on the row for this name.
        save(name, json);
        SettingsActivity settings = SettingsActivityTest.start();
        SettingsActivityTest.button(settings, name, SettingsActivityTest.EDIT).performClick();
        // The editor is built from the intent the settings screen started, so it receives whatever
        // that screen put in it for this controller.
        EditControllerActivity editor = Robolectric.buildActivity(EditControllerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Lets work posted to the main looper finish, so the caller sees the lists and previews
        // the editor builds.
        idle();
        return editor;
    }

    static void idle() {
        // Advances the main looper's clock by 500 ms and runs every task due by then, including
        // delayed posts that a plain click would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Works for EditText too, since it extends TextView; if the id is absent, findViewById returns
     * null and getText throws NullPointerException.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(EditControllerActivity editor, int id) {
        return text(editor.getWindow().getDecorView(), id);
    }

    static ViewGroup list(EditControllerActivity editor, int id) {
        return (ViewGroup) editor.findViewById(id);
    }

    static View preview(View control) {
        // The preview is the first child of the row's preview container; controls without a
        // preview, such as DevicePitch or the last frequent dialog item, leave it empty, so this
        // returns null.
        ViewGroup view = control.findViewById(R.id.relLayoutControlView);
        return view.getChildCount() > 0 ? view.getChildAt(0) : null;
    }

    /** Up (0), down (1) or delete (2) button of a parameter row. */
    static View parameterButton(View row, int which) {
        // Walks the row's layout: its third child holds a group whose first child contains the up,
        // down and delete buttons in that order, so any layout change breaks this path.
        return ((ViewGroup) ((ViewGroup) ((ViewGroup) row).getChildAt(2)).getChildAt(0)).getChildAt(which);
    }

    /**
     * Clicks, then idles, for buttons whose effect, such as a move, only shows after the looper
     * runs.
     */
    static void press(View button) {
        button.performClick();
        idle();
    }

    /** Picks an entry of the seldom, frequent or parameter dialog. */
    static void pick(EditControllerActivity editor, int button, int item) {
        editor.findViewById(button).performClick();
        // clickOnItem selects by position in the latest dialog's list, so item numbers in the
        // tests follow that list's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Sets a picker as a user's scroll does, so its change listener runs. */
    static void scroll(View control, int id, int value) {
        NumberPicker picker = control.findViewById(id);
        int old = picker.getValue();
        // NumberPicker.setValue does not notify its listener, so the registered listener is called
        // by hand with the old and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** The JSON with keys sorted, so that two files with the same content compare equal. */
    static Object canonical(Object value) throws Exception {
        // Objects become the text of a TreeMap of their canonical values, so key order stops
        // mattering; for example {"b":1,"a":[2]} becomes {a=[2;], b=1}.
        if (value instanceof JSONObject) {
            TreeMap<String, Object> map = new TreeMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, canonical(((JSONObject) value).get(key)));
            }
            return map.toString();
        }
        // Arrays keep their element order, each element followed by ';', so reordering controls or
        // parameters would still show as a difference.
        if (value instanceof JSONArray) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                text.append(canonical(((JSONArray) value).get(i))).append(';');
            return text.append(']').toString();
        }
        // Any other value, including JSONObject.NULL, is compared by its string form.
        return String.valueOf(value);
    }

    @Test
    public void opensEveryFieldControlAndParameter() throws Exception {
        EditControllerActivity editor = open("Rover", FULL);
        assertEquals("Rover", text(editor, R.id.editTextControllerName));
        assertEquals("80", text(editor, R.id.editTextWriteDelay));
        assertEquals("TCP", ((Spinner) editor.findViewById(R.id.spinnerConnectionMode)).getSelectedItem());
        assertEquals("127.0.0.1:5000", text(editor, R.id.editTextConnectionURL));
        assertTrue(((CheckBox) editor.findViewById(R.id.checkBoxActivateVideoStream)).isChecked());
        assertEquals("http://127.0.0.1:8080", text(editor, R.id.editTextVideoURL));
        assertEquals("cam", text(editor, R.id.editTextVideoUsername));
        assertEquals("pw", text(editor, R.id.editTextVideoPassword));

        ViewGroup seldom = list(editor, R.id.linLayoutSeldomControlsDetails);
        assertEquals(2, seldom.getChildCount());
        assertEquals("Horn", text(seldom.getChildAt(0), R.id.textViewControlHeader));
        // Horn's height of 40 dp must reach the preview as the matching number of pixels.
        assertEquals(helper.dpToPx(editor, 40), preview(seldom.getChildAt(0)).getLayoutParams().height);
        View speed = seldom.getChildAt(1);
        assertEquals("Speed", text(speed, R.id.textViewControlName));
        assertEquals("km/h", text(speed, R.id.editTextMeasUnit));
        assertEquals(10, ((NumberPicker) speed.findViewById(R.id.numberPickerMinValue)).getValue());
        assertEquals(200, ((NumberPicker) speed.findViewById(R.id.numberPickerMaxValue)).getValue());
        // A vertical SeekBar is rotated 270 degrees and given a square box whose sides both equal
        // its width of 120 dp.
        assertEquals(270f, preview(speed).getRotation(), 0f);
        assertEquals(helper.dpToPx(editor, 120), preview(speed).getLayoutParams().width);
        assertEquals(helper.dpToPx(editor, 120), preview(speed).getLayoutParams().height);

        ViewGroup frequent = list(editor, R.id.linLayoutFrequentControlsDetails);
        View steer = frequent.getChildAt(0);
        // The joystick preview takes width 80 and height 90 separately, unlike the square vertical
        // bar.
        assertTrue(preview(steer) instanceof JoystickView);
        assertEquals(helper.dpToPx(editor, 80), preview(steer).getLayoutParams().width);
        assertEquals(helper.dpToPx(editor, 90), preview(steer).getLayoutParams().height);
        assertEquals("DevicePitch", text(frequent.getChildAt(1), R.id.textViewControlType));
        // DevicePitch rows have no width picker, since that control has no size in the file.
        assertNull(frequent.getChildAt(1).findViewById(R.id.numberPickerWidth));

        ViewGroup parameters = list(editor, R.id.linLayoutParametersDetails);
        assertEquals(2, parameters.getChildCount());
        // A predefined name such as Azimuth shows as fixed text, while a custom name such as Depth
        // stays editable as an EditText.
        View azimuth = parameters.getChildAt(0).findViewWithTag("parameterName");
        assertFalse(azimuth instanceof EditText);
        assertEquals("Azimuth", ((TextView) azimuth).getText().toString());
        assertEquals("deg", ((TextView) parameters.getChildAt(0).findViewWithTag("parameterUnits")).getText().toString());
        View depth = parameters.getChildAt(1).findViewWithTag("parameterName");
        assertTrue(depth instanceof EditText);
        assertEquals("Depth", ((TextView) depth).getText().toString());

        // A second open checks that a file with empty lists and no write delay also loads.
        assertEquals("Car", text(open("Car", ADDED), R.id.editTextControllerName));
    }

    @Test
    public void eachModeShowsOnlyItsRowsAndTheBoxTheVideoRows() throws Exception {
        EditControllerActivity editor = open("Car", ADDED);
        int[] rows = {R.id.trConnectionURL, R.id.trConnectionUsername, R.id.trConnectionPassword,
                R.id.trUSBBaudrate, R.id.trUSBDatabits, R.id.trUSBStopbits, R.id.trUSBParity};
        // One string per spinner position 0 to 3, with one digit per entry of rows telling whether
        // that row is shown. Position 1 shows only the URL, 2 adds username and password, and 3
        // shows just the four USB rows.
        String[] shown = {"0000000", "1000000", "1110000", "0001111"};
        for (int mode = 0; mode < 4; mode++) {
            ((Spinner) editor.findViewById(R.id.spinnerConnectionMode)).setSelection(mode);
            // The spinner's selection listener runs through the looper, so visibility is checked
            // only after idling.
            idle();
            for (int row = 0; row < rows.length; row++)
                assertEquals(shown[mode].charAt(row) == '1',
                        editor.findViewById(rows[row]).getVisibility() == View.VISIBLE);
        }
        CheckBox video = editor.findViewById(R.id.checkBoxActivateVideoStream);
        // ADDED has video off, so its rows start hidden; each click on the box shows or hides all
        // three together.
        assertEquals(View.GONE, editor.findViewById(R.id.trVideoURL).getVisibility());
        video.performClick();
        for (int row : new int[] {R.id.trVideoURL, R.id.trVideoUsername, R.id.trVideoPassword})
            assertEquals(View.VISIBLE, editor.findViewById(row).getVisibility());
        video.performClick();
        for (int row : new int[] {R.id.trVideoURL, R.id.trVideoUsername, R.id.trVideoPassword})
            assertEquals(View.GONE, editor.findViewById(row).getVisibility());
    }

    @Test
    public void addsEachControlTypeWithItsPreview() throws Exception {
        EditControllerActivity editor = open("Car", ADDED);
        // Expected preview class for each frequent dialog item; the last two items add controls
        // without a preview, and the seldom dialog offers only the first five.
        Class<?>[] previews = {Button.class, Switch.class, ToggleButton.class, SeekBar.class,
                JoystickView.class, null, null};
        for (int item = 0; item < 5; item++)
            pick(editor, R.id.buttonAddSeldomControl, item);
        for (int item = 0; item < 7; item++)
            pick(editor, R.id.buttonAddFrequentControl, item);
        ViewGroup seldom = list(editor, R.id.linLayoutSeldomControlsDetails);
        ViewGroup frequent = list(editor, R.id.linLayoutFrequentControlsDetails);
        assertEquals(5, seldom.getChildCount());
        assertEquals(7, frequent.getChildCount());
        for (int i = 0; i < 7; i++) {
            View preview = preview(frequent.getChildAt(i));
            assertEquals(previews[i], preview == null ? null : preview.getClass());
            if (i < 5)
                assertEquals(previews[i], preview(seldom.getChildAt(i)).getClass());
        }
        // The seventh frequent item is added with the default header MyDeviceRoll.
        assertEquals("MyDeviceRoll", text(frequent.getChildAt(6), R.id.textViewControlHeader));

        View joystick = frequent.getChildAt(4);
        ((EditText) joystick.findViewById(R.id.editTextControlName)).setText("Steer");
        assertEquals("Steer", text(joystick, R.id.textViewControlHeader));
        assertEquals("Steer", text(joystick, R.id.textViewControlName));
        // The width and height pickers resize the joystick preview at once, in dp.
        scroll(joystick, R.id.numberPickerWidth, 70);
        scroll(joystick, R.id.numberPickerHeight, 30);
        assertEquals(helper.dpToPx(editor, 70), preview(joystick).getLayoutParams().width);
        assertEquals(helper.dpToPx(editor, 30), preview(joystick).getLayoutParams().height);

        View seekBar = frequent.getChildAt(3);
        // Opening the row's detail and idling lays out the preview, so it has a measured size to
        // compare with.
        press(seekBar.findViewById(R.id.imageButtonRoll));
        int measured = Math.max(preview(seekBar).getMeasuredWidth(), preview(seekBar).getMeasuredHeight());
        assertTrue(measured > 0);
        // Ticking vertical rotates the bar 270 degrees and sets both sides of its box to the
        // larger measured side.
        seekBar.findViewById(R.id.checkBoxVertical).performClick();
        assertEquals(270f, preview(seekBar).getRotation(), 0f);
        assertEquals(measured, preview(seekBar).getLayoutParams().width);
        assertEquals(measured, preview(seekBar).getLayoutParams().height);
        // For a vertical bar, the width picker sets the layout height, since the bar now runs up
        // and down.
        scroll(seekBar, R.id.numberPickerWidth, 90);
        assertEquals(helper.dpToPx(editor, 90), preview(seekBar).getLayoutParams().height);
    }

    @Test
    public void rollsMovesAndDeletesAControl() throws Exception {
        EditControllerActivity editor = open("Rover", FULL);
        ViewGroup seldom = list(editor, R.id.linLayoutSeldomControlsDetails);
        View horn = seldom.getChildAt(0);
        // The detail panel starts collapsed, and each roll click toggles it.
        View detail = horn.findViewById(R.id.relLayoutAccordionDetail);
        assertEquals(View.GONE, detail.getVisibility());
        horn.findViewById(R.id.imageButtonRoll).performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        horn.findViewById(R.id.imageButtonRoll).performClick();
        assertEquals(View.GONE, detail.getVisibility());

        // Horn is already first, so moving up leaves it at 0; with two rows, moving down twice
        // stops at index 1.
        press(horn.findViewById(R.id.imageButtonMoveUp));
        assertEquals(0, seldom.indexOfChild(horn));
        press(horn.findViewById(R.id.imageButtonMoveDown));
        assertEquals(1, seldom.indexOfChild(horn));
        press(horn.findViewById(R.id.imageButtonMoveDown));
        assertEquals(1, seldom.indexOfChild(horn));
        press(horn.findViewById(R.id.imageButtonMoveUp));
        assertEquals(0, seldom.indexOfChild(horn));

        // Deleting asks for confirmation in a dialog titled with the control's name, and the
        // negative answer keeps the row.
        horn.findViewById(R.id.imageButtonDelete).performClick();
        assertEquals("Delete Horn?", SettingsActivityTest.title());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, seldom.getChildCount());
        horn.findViewById(R.id.imageButtonDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The removal is checked after idling, and Speed then moves up to the first position.
        idle();
        assertEquals(1, seldom.getChildCount());
        assertEquals("Speed", text(seldom.getChildAt(0), R.id.textViewControlHeader));
    }

    @Test
    public void addsMovesAndDeletesParameters() throws Exception {
        EditControllerActivity editor = open("Car", ADDED);
        String[] names = {"Azimuth", "Pitch", "Roll", "Latitude", "Longitude", "MyParameter"};
        // Picking the dialog items in order adds the five fixed names, then a custom row named
        // MyParameter.
        for (int item = 0; item < names.length; item++)
            pick(editor, R.id.buttonAddParameter, item);
        ViewGroup parameters = list(editor, R.id.linLayoutParametersDetails);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) parameters.getChildAt(i).findViewWithTag("parameterName")).getText().toString());

        View other = parameters.getChildAt(5);
        EditText name = other.findViewWithTag("parameterName");
        // Giving a custom row one of the reserved names clears the field and shows a toast listing
        // those names.
        name.setText("Roll");
        assertEquals("", name.getText().toString());
        assertEquals("Name should not be Azimuth, Pitch, Roll, Latitude or Longitude!", ShadowToast.getTextOfLatestToast());
        // Depth is accepted, and it titles the delete dialog below.
        name.setText("Depth");

        View pitch = parameters.getChildAt(1);
        // Pitch moves from 1 to 0; the custom row then moves from 5 to 4, and two moves down stop
        // at the last index, 5.
        press(parameterButton(pitch, 0));
        assertEquals(0, parameters.indexOfChild(pitch));
        press(parameterButton(other, 0));
        assertEquals(4, parameters.indexOfChild(other));
        press(parameterButton(other, 1));
        press(parameterButton(other, 1));
        assertEquals(5, parameters.indexOfChild(other));

        // Deletion works as for controls: the negative answer keeps all six rows, and the positive
        // one removes one after idling.
        parameterButton(other, 2).performClick();
        assertEquals("Delete Depth?", SettingsActivityTest.title());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(6, parameters.getChildCount());
        parameterButton(other, 2).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(5, parameters.getChildCount());
    }

    @Test
    public void backSavesWhatOpenReadsUnchanged() throws Exception {
        // The variants add the SocketIO login fields, or swap the TCP URL for the four USB
        // settings, so every mode's fields go through a save.
        String socketIO = FULL.replace("\"TCP\"", "\"SocketIO\"").replace("\"connectionURL\":",
                "\"connectionUsername\":\"me\",\"connectionPassword\":\"secret\",\"connectionURL\":");
        String usb = FULL.replace("\"TCP\",\"connectionURL\":\"127.0.0.1:5000\"", "\"USB Transceiver\","
                + "\"usbBaudrate\":115200,\"usbDatabits\":7,\"usbStopbits\":\"2\",\"usbParity\":\"Even\"");
        for (String json : new String[] {FULL, socketIO, usb}) {
            EditControllerActivity editor = open("Rover", json);
            // Back saves without any edit, so the written file must equal the input key for key,
            // ignoring key order.
            editor.findViewById(R.id.buttonBackEditController).performClick();
            assertEquals(canonical(new JSONObject(json)), canonical(read(file("Rover"))));
        }
    }

    @Test
    public void renameMovesTheFileAndTheSelectionOnceWrittenAndEmptyNumbersStoreDefaults() throws Exception {
        // Car is made the current selection before settings starts, so the rename must carry that
        // selection over to the new name.
        save("Car", ADDED);
        SettingsActivityTest.setCurrent("Car");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivityTest.button(settings.get(), "Car", SettingsActivityTest.EDIT).performClick();
        EditControllerActivity failed = Robolectric.buildActivity(EditControllerActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        ((EditText) failed.findViewById(R.id.editTextControllerName)).setText("no/Truck");
        failed.findViewById(R.id.buttonBackEditController).performClick();
        assertEquals("Could not save no/Truck", ShadowToast.getTextOfLatestToast());
        assertEquals(canonical(new JSONObject(ADDED)), canonical(read(file("Car"))));
        assertEquals("Car", SettingsActivity.selectedController);

        // The same settings activity is reused, and its edit button starts a fresh editor for Car.
        SettingsActivityTest.button(settings.get(), "Car", SettingsActivityTest.EDIT).performClick();
        EditControllerActivity editor = Robolectric.buildActivity(EditControllerActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.editTextControllerName)).setText("Truck");
        ((Spinner) editor.findViewById(R.id.spinnerConnectionMode)).setSelection(3);
        idle();
        editor.findViewById(R.id.buttonBackEditController).performClick();

        // On success, the old file is removed and the new file holds the new name.
        assertFalse(file("Car").exists());
        JSONObject saved = read(file("Truck"));
        assertEquals("Truck", saved.getString("name"));
        assertEquals(50, saved.getInt("writeDelay"));
        assertEquals(9600, saved.getInt("usbBaudrate"));
        assertEquals(8, saved.getInt("usbDatabits"));
        // After pause and resume, the settings list must show one row, Truck, and it must be
        // checked.
        settings.pause().resume();
        assertEquals(1, SettingsActivityTest.radios(settings.get()).size());
        assertTrue(SettingsActivityTest.radio(settings.get(), "Truck").isChecked());
    }
}
