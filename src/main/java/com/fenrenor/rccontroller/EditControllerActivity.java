/*
 * Lets the user edit one stored controller definition and writes it back as JSON in the app's
 * private "controllers" directory. onCreate inflates the screen and calls updateViews, which binds
 * every widget, wires the listeners and then calls openController to fill the form from the file
 * named by the "controllerName" intent extra. Controls and parameters become rows appended to
 * three LinearLayouts by addControl and addParameter, and those rows are the only record of them.
 * saveController and saveControlJSON therefore read the rows back by view id or tag. goBack
 * triggers saveController, and immersiveMode is re-applied after each dialog choice.
 */
package com.fenrenor.rccontroller;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import misc.FontsOverride;
import misc.HelperMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widgets.JoystickView;

/**
 * The {@code EditControllerActivity} of RCController app.
 */
public class EditControllerActivity extends Activity {

    private final String TAG = EditControllerActivity.class.getSimpleName();

    private TextView textViewEditControllerTitle, textViewParameters, textViewSeldomControl,
        textViewFrequentControl;

    /**
     * Form fields filled by openController and read by saveController. Which of them are visible
     * depends on the connection mode spinner and the video checkbox, but all of them keep their
     * text while hidden.
     */
    private EditText editTextControllerName, editTextVideoURL, editTextVideoUsername,
        editTextVideoPassword, editTextConnectionURL, editTextConnectionUsername,
        editTextConnectionPassword, editTextWriteDelay, editTextUSBBaudrate, editTextUSBDatabits;

    /**
     * Its listener shows or hides the three video rows, and its checked state is saved as
     * activateVideoStream.
     */
    private CheckBox checkBoxActivateVideoStream;

    /**
     * The stop bits and parity spinners are filled from stopbitsArray and parityArray. Their
     * selected strings are stored as text and matched back with indexOf on load.
     */
    private Spinner spinnerConnectionMode, spinnerUSBStopbits, spinnerUSBParity;

    /**
     * The spinner position equals the index in this list. The switch statements in the mode
     * listener, openController and saveController all key on that index: 0 Bluetooth, 1 TCP, 2
     * SocketIO, 3 USB Transceiver. The mode is saved by its display string, so reordering or
     * renaming entries changes how saved files are read. For example, a saved "SocketIO" resolves
     * to index 2, which fills the URL, username and password fields.
     */
    private ArrayList<String> connectionModeArray = new ArrayList<String>(Arrays.asList("Bluetooth", "TCP", "SocketIO", "USB Transceiver"));

    /**
     * Stop bit choices are stored verbatim as usbStopbits. For example, "1_5" is saved as that
     * string and found again at index 1.
     */
    private ArrayList<String> stopbitsArray = new ArrayList<String>(Arrays.asList("1", "1_5", "2"));

    /**
     * Parity choices are stored verbatim as usbParity. For example, "Even" round-trips through
     * index 2.
     */
    private ArrayList<String> parityArray = new ArrayList<String>(Arrays.asList("None", "Mark", "Even", "Odd", "Space"));

    private RelativeLayout relLayoutEditController;

    /**
     * Containers that hold one child per added row. Both save methods, loadControlJSON and the
     * parameter loops treat child order as list order, and the move buttons reorder these
     * children.
     */
    private LinearLayout linLayoutSeldomControlsDetails, linLayoutFrequentControlsDetails,
        linLayoutParametersDetails;

    private TextView textViewVideoURL, textViewConnectionURL, textViewVideoUsername,
        textViewVideoPassword, textViewConnectionUsername, textViewConnectionPassword,
        textViewWriteDelay;

    /**
     * Rows hidden or shown by the connection mode listener and the video checkbox.
     */
    private TableRow trVideoURL, trVideoUsername, trVideoPassword, trConnectionURL,
        trConnectionUsername, trConnectionPassword, trUSBBaudrate, trUSBDatabits, trUSBStopbits,
        trUSBParity, trWriteDelay;

    private TableRow trControllerName;

    private ImageButton buttonAddSeldomControl, buttonAddFrequentControl, buttonAddParameter;

    private AdView mAdView;

    /**
     * Assigned in updateViews just before openController, which needs it through addControl and
     * addParameter. Used for dpToPx sizing, image buttons, SeekBar rescaling and reading the
     * controller file.
     */
    private HelperMethod helperMethod;

    /**
     * Sets the default typefaces before setContentView inflates the layout and keeps the screen
     * awake. It then binds and loads the form through updateViews, and finally starts an ad load
     * for the AdView in the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set default font to lcd
        FontsOverride.setDefaultFont(this, "DEFAULT", "lcd_font.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "lcd_font.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "lcd_font.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "lcd_font.ttf");
        setContentView(R.layout.activity_edit_controller);

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run after setContentView, because every findViewById in it searches the inflated
        // layout. It also loads the saved controller, so the form is filled before the first
        // frame.
        updateViews();

        // Gets the ad view defined in the layout.
        mAdView = (AdView) findViewById(R.id.adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("YOUR_TEST_DEVICE_ID")
            .build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * Hides the system bars again each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //keep hiding navigation bar
        immersiveMode();
    }

    /**
     * Binds widgets, registers listeners and adapters, then loads the saved controller. The order
     * at the end matters: the three row containers and helperMethod are assigned before
     * openController runs, because loading adds rows into those containers through addControl and
     * addParameter.
     */
    private void updateViews() {
        textViewEditControllerTitle = (TextView) findViewById(R.id.textViewEditControllerTitle);
        textViewSeldomControl = (TextView) findViewById(R.id.textViewSeldomControl);
        textViewFrequentControl = (TextView) findViewById(R.id.textViewFrequentControl);
        textViewParameters = (TextView) findViewById(R.id.textViewParameters);

        editTextControllerName = (EditText) findViewById(R.id.editTextControllerName);

        editTextVideoURL = (EditText) findViewById(R.id.editTextVideoURL);
        editTextVideoUsername = (EditText) findViewById(R.id.editTextVideoUsername);
        editTextVideoPassword = (EditText) findViewById(R.id.editTextVideoPassword);

        editTextConnectionURL = (EditText) findViewById(R.id.editTextConnectionURL);
        editTextConnectionUsername = (EditText) findViewById(R.id.editTextConnectionUsername);
        editTextConnectionPassword = (EditText) findViewById(R.id.editTextConnectionPassword);

        editTextUSBBaudrate = (EditText) findViewById(R.id.editTextUSBBaudrate);
        editTextUSBDatabits = (EditText) findViewById(R.id.editTextUSBDatabits);

        editTextWriteDelay = (EditText) findViewById(R.id.editTextWriteDelay);

        trVideoURL = (TableRow) findViewById(R.id.trVideoURL);
        trVideoUsername = (TableRow) findViewById(R.id.trVideoUsername);
        trVideoPassword = (TableRow) findViewById(R.id.trVideoPassword);
        trConnectionURL = (TableRow) findViewById(R.id.trConnectionURL);
        trConnectionUsername = (TableRow) findViewById(R.id.trConnectionUsername);
        trConnectionPassword = (TableRow) findViewById(R.id.trConnectionPassword);
        trUSBBaudrate = (TableRow) findViewById(R.id.trUSBBaudrate);
        trUSBDatabits = (TableRow) findViewById(R.id.trUSBDatabits);
        trUSBStopbits = (TableRow) findViewById(R.id.trUSBStopbits);
        trUSBParity = (TableRow) findViewById(R.id.trUSBParity);

        textViewVideoURL = (TextView) findViewById(R.id.textViewVideoURL);
        textViewConnectionURL = (TextView) findViewById(R.id.textViewConnectionURL);

        spinnerUSBStopbits = (Spinner) findViewById(R.id.spinnerUSBStopbits);
        spinnerUSBParity = (Spinner) findViewById(R.id.spinnerUSBParity);

        spinnerConnectionMode = (Spinner) findViewById(R.id.spinnerConnectionMode);
        // Resets every connection-specific row to GONE, then reveals only the rows for the chosen
        // position, so switching modes never leaves stale rows showing. Position 0 (Bluetooth)
        // shows none. Position 1 (TCP) shows the URL row with an ip:port hint. Position 2
        // (SocketIO) adds username and password and uses an http URL hint. Position 3 (USB) shows
        // the four serial settings. A setSelection call from openController goes through this same
        // listener.
        spinnerConnectionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                trConnectionURL.setVisibility(View.GONE);
                trConnectionUsername.setVisibility(View.GONE);
                trConnectionPassword.setVisibility(View.GONE);

                trUSBBaudrate.setVisibility(View.GONE);
                trUSBDatabits.setVisibility(View.GONE);
                trUSBStopbits.setVisibility(View.GONE);
                trUSBParity.setVisibility(View.GONE);

                switch(position) {
                    case 1: {
                        trConnectionURL.setVisibility(View.VISIBLE);
                        textViewConnectionURL.setText("Connection URL \n(ip:port)");
                        break;
                    }
                    case 2: {
                        trConnectionURL.setVisibility(View.VISIBLE);
                        trConnectionUsername.setVisibility(View.VISIBLE);
                        trConnectionPassword.setVisibility(View.VISIBLE);
                        textViewConnectionURL.setText("Connection URL \n(http://ip:port)");
                        break;
                    }
                    case 3: {
                        trUSBBaudrate.setVisibility(View.VISIBLE);
                        trUSBDatabits.setVisibility(View.VISIBLE);
                        trUSBStopbits.setVisibility(View.VISIBLE);
                        trUSBParity.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The adapters are attached after the listener. Once the spinner is laid out at position
        // 0, onItemSelected runs and hides all connection rows until another mode is chosen.
        ArrayAdapter<String> connectionModeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, connectionModeArray);
        spinnerConnectionMode.setAdapter(connectionModeArrayAdapter);

        ArrayAdapter<String> stopbitsArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, stopbitsArray);
        spinnerUSBStopbits.setAdapter(stopbitsArrayAdapter);

        ArrayAdapter<String> parityArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, parityArray);
        spinnerUSBParity.setAdapter(parityArrayAdapter);

        checkBoxActivateVideoStream = (CheckBox) findViewById(R.id.checkBoxActivateVideoStream);
        // setChecked calls from openController drive this same listener. Loading a controller
        // whose activateVideoStream is true therefore reveals the rows that are being filled.
        checkBoxActivateVideoStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // show the video stream rows only while the checkbox is checked.
                if (isChecked) {
                    trVideoURL.setVisibility(View.VISIBLE);
                    trVideoUsername.setVisibility(View.VISIBLE);
                    trVideoPassword.setVisibility(View.VISIBLE);
                    textViewVideoURL.setText("Video URL \n(http://ip:port)");
                } else {
                    trVideoURL.setVisibility(View.GONE);
                    trVideoUsername.setVisibility(View.GONE);
                    trVideoPassword.setVisibility(View.GONE);
                }
            }
        });

        buttonAddSeldomControl = (ImageButton) findViewById(R.id.buttonAddSeldomControl);
        // Offers five control types for the seldom section. The chosen label is passed unchanged
        // to addControl, whose string comparisons pick the widget and the form fields. A label
        // here that addControl does not compare against produces a row with no preview widget.
        buttonAddSeldomControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] controlTypes = {"Button", "Switch", "ToggleButton", "SeekBar", "JoyStick"};
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_list_item_1, controlTypes);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(v.getContext());
                builderSingle.setTitle("Select Control:");

                builderSingle.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping an item closes the list dialog and hands the label at that
                            // position to addControl. The new row goes into the seldom container.
                            String controlType = arrayAdapter.getItem(which);
                            addControl(controlType, linLayoutSeldomControlsDetails);
                            // Re-hides the system bars, which can reappear while the dialog is
                            // showing.
                            immersiveMode();
                        }
                    });
                builderSingle.show();
            }
        });

        buttonAddFrequentControl = (ImageButton) findViewById(R.id.buttonAddFrequentControl);
        buttonAddFrequentControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frequent section also offers DevicePitch and DeviceRoll. In addControl these
                // two types get no preview widget and lose their width and height pickers.
                final String[] controlTypes = {"Button", "Switch", "ToggleButton", "SeekBar", "JoyStick", "DevicePitch", "DeviceRoll"};
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_list_item_1, controlTypes);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(v.getContext());
                builderSingle.setTitle("Select Control:");

                builderSingle.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String controlType = arrayAdapter.getItem(which);
                            addControl(controlType, linLayoutFrequentControlsDetails);
                            immersiveMode();
                        }
                    });
                builderSingle.show();
            }
        });

        buttonAddParameter = (ImageButton) findViewById(R.id.buttonAddParameter);
        // Parameters are picked from five fixed names plus Other. addParameter gives Other an
        // editable name field, while the fixed names get a read-only label.
        buttonAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] controlTypes = {"Azimuth", "Pitch", "Roll", "Latitude", "Longitude", "Other"};
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_list_item_1, controlTypes);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(v.getContext());
                builderSingle.setTitle("Select Parameter:");

                builderSingle.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String controlType = arrayAdapter.getItem(which);
                            addParameter(controlType, linLayoutParametersDetails);
                            immersiveMode();
                        }
                    });
                builderSingle.show();
            }
        });

        linLayoutSeldomControlsDetails = (LinearLayout) findViewById(R.id.linLayoutSeldomControlsDetails);
        // Animates row insertion, removal and reordering in each of the three containers.
        linLayoutSeldomControlsDetails.setLayoutTransition(new LayoutTransition());

        linLayoutFrequentControlsDetails = (LinearLayout) findViewById(R.id.linLayoutFrequentControlsDetails);
        linLayoutFrequentControlsDetails.setLayoutTransition(new LayoutTransition());

        linLayoutParametersDetails = (LinearLayout) findViewById(R.id.linLayoutParametersDetails);
        linLayoutParametersDetails.setLayoutTransition(new LayoutTransition());

        // Created before openController, which reaches dpToPx and getImageButton through
        // addControl and addParameter.
        helperMethod = new HelperMethod();

        // Filling the form last means every widget and container above is already bound when saved
        // values are applied.
        openController();
    }

    /**
     * Builds one collapsible control row and appends it to controlLayoutParent. A header inflated
     * from control_header holds the title and the move, delete and roll buttons. Its accordion
     * area receives a control_detail form, whose preview area in turn receives a control_view with
     * a live widget. controlType picks the widget and decides which form fields are removed. Later
     * steps, including both JSON methods, find fields by id under the header, so a removed field
     * yields null and is skipped. Defaults are applied at the end, after the listeners are
     * attached.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addControl(final String controlType, final LinearLayout controlLayoutParent) {
        // control header.
        final ViewGroup controlHeader =
                (ViewGroup) getLayoutInflater().inflate(
                        R.layout.control_header, null);
        // Animates the accordion opening and closing when the roll button toggles the detail's
        // visibility.
        controlHeader.setLayoutTransition(new LayoutTransition());
        final RelativeLayout relLayoutAccordionDetail =
            (RelativeLayout) controlHeader.findViewById(R.id.relLayoutAccordionDetail);
        // Rows start collapsed, which matches the rolledUp flag that setActionButtonListeners
        // initialises to true.
        relLayoutAccordionDetail.setVisibility(View.GONE);
        final TextView controlHeaderTitle =
            (TextView) controlHeader.findViewById(R.id.textViewControlHeader);
        ImageButton moveUp =
            (ImageButton) controlHeader.findViewById(R.id.imageButtonMoveUp);
        ImageButton moveDown =
            (ImageButton) controlHeader.findViewById(R.id.imageButtonMoveDown);
        ImageButton delete =
            (ImageButton) controlHeader.findViewById(R.id.imageButtonDelete);
        ImageButton roll =
            (ImageButton) controlHeader.findViewById(R.id.imageButtonRoll);

        // control details.
        final ViewGroup controlDetail =
                (ViewGroup) getLayoutInflater().inflate(
                        R.layout.control_detail, null);
        // These ids are the same ones saveControlJSON and loadControlJSON later search for under
        // the header. Renaming one in control_detail breaks saving and loading for that field.
        EditText elemControlName =
            (EditText) controlDetail.findViewById(R.id.editTextControlName);
        TextView elemControlType =
            (TextView) controlDetail.findViewById(R.id.textViewControlType);
        EditText elemMeasUnit =
            (EditText) controlDetail.findViewById(R.id.editTextMeasUnit);
        final NumberPicker elemWidth =
                (NumberPicker) controlDetail
                        .findViewById(R.id.numberPickerWidth);
        final NumberPicker elemHeight =
                (NumberPicker) controlDetail
                        .findViewById(R.id.numberPickerHeight);
        final NumberPicker elemMinValue =
                (NumberPicker) controlDetail
                        .findViewById(R.id.numberPickerMinValue);
        final NumberPicker elemMaxValue =
                (NumberPicker) controlDetail
                        .findViewById(R.id.numberPickerMaxValue);
        final CheckBox elemVertical =
            (CheckBox) controlDetail.findViewById(R.id.checkBoxVertical);
        TextView elemTopMargin =
            (TextView) controlDetail.findViewById(R.id.textViewTopMargin);
        TextView elemLeftMargin =
            (TextView) controlDetail.findViewById(R.id.textViewLeftMargin);
        TextView elemControlState =
            (TextView) controlDetail.findViewById(R.id.textViewState);
        final ViewGroup relLayoutControlPreview =
                (ViewGroup) controlDetail
                        .findViewById(R.id.relLayoutControlPreview);

        // control view layout.
        final View controlViewLayout =
                getLayoutInflater().inflate(
                        R.layout.control_view, null);
        // The preview label and value shown above the live widget. The label follows the name
        // field through the watcher below.
        final TextView controlViewName =
                (TextView) controlViewLayout
                        .findViewById(R.id.textViewControlName);
        final TextView controlViewValue =
                (TextView) controlViewLayout
                        .findViewById(R.id.textViewControlValue);
        final ViewGroup controlView =
                (ViewGroup) controlViewLayout
                        .findViewById(R.id.relLayoutControlView);
        // Only five types get a preview widget. DevicePitch and DeviceRoll leave controlView
        // empty, so every later getChildAt(0) step is guarded by getChildCount() > 0 or by a type
        // check.
        if (controlType.equals("Button")) {
            Button button = new Button(this);
            button.setBackgroundColor(Color.GRAY);
            controlView.addView(button);
        } else if (controlType.equals("Switch")) {
            controlView.addView(new Switch(this));
        } else if (controlType.equals("ToggleButton")) {
            ToggleButton toggleButton = new ToggleButton(this);
            toggleButton.setBackgroundColor(Color.GRAY);
            controlView.addView(toggleButton);
        } else if (controlType.equals("SeekBar")) {
            final SeekBar seekBar = new SeekBar(this);
            if (controlType.equals("SeekBar")) {
                // Toggling Vertical rotates the preview SeekBar and reshapes its box. The larger
                // measured side is taken as the length. For a bar measured 300 by 40 px, checking
                // sets rotation 270 and rescales it to 300 by 300 so the turned bar fits.
                // Unchecking restores 0 degrees and 300 by 40. Measured sizes stay zero until the
                // bar has been laid out.
                elemVertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int width = seekBar.getMeasuredWidth();
                        int height = seekBar.getMeasuredHeight();
                        if (width < height) {
                            // swap the width & height
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        if (isChecked) {
                            seekBar.setRotation(270.0f);
                            helperMethod.rescaleRelativeLayout(getApplicationContext(),
                                    seekBar, width, width);
                        } else {
                            seekBar.setRotation(0.0f);
                            helperMethod.rescaleRelativeLayout(getApplicationContext(),
                                    seekBar, width, height);
                        }
                    }
                });
            }
            controlView.addView(seekBar);
        } else if (controlType.equals("JoyStick")) {
            // The joystick is sized from the pickers before their ranges and defaults are set
            // further down. The default block at the end of the method then sets both sides from
            // 50. addView has given the child RelativeLayout.LayoutParams, which is the type that
            // every size update in this class casts to.
            JoystickView joystick = new JoystickView(this);
            controlView.addView(joystick);
            RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                    joystick.getLayoutParams();
            newLayoutParams.width = helperMethod.dpToPx(getApplicationContext(), elemWidth.getValue());
            newLayoutParams.height = helperMethod.dpToPx(getApplicationContext(), elemHeight.getValue());
            joystick.setLayoutParams(newLayoutParams);
        }
        // Nesting order: the preview sits inside the detail form, the detail inside the header's
        // accordion, and the header inside the section container. Because everything ends up under
        // controlHeader, findViewById on the header reaches every form field.
        relLayoutControlPreview.addView(controlViewLayout);

        // add the detail layout to the accordion.
        relLayoutAccordionDetail.addView(controlDetail);

        // add the header to the parent layout.
        controlLayoutParent.addView(controlHeader);

        // Fields are pruned by type. Only SeekBar keeps the min and max pickers and the Vertical
        // box. DevicePitch and DeviceRoll lose width and height, and SeekBar loses height. For a
        // Button, the min, max and Vertical fields go, while width and height stay. Removed views
        // are no longer under the header, so saveControlJSON writes no key for them and
        // loadControlJSON reads none.
        if (!controlType.equals("SeekBar")) {
            ((ViewGroup) elemMinValue.getParent()).removeView(elemMinValue);
            ((ViewGroup) controlDetail.findViewById(R.id.textViewMinValue).getParent()).removeView
                (controlDetail.findViewById(R.id.textViewMinValue));
            ((ViewGroup) elemMaxValue.getParent()).removeView(elemMaxValue);
            ((ViewGroup) controlDetail.findViewById(R.id.textViewMaxValue).getParent()).removeView
                (controlDetail.findViewById(R.id.textViewMaxValue));
        }
        if (controlType.equals("DevicePitch") || controlType.equals("DeviceRoll")) {
            ((ViewGroup) elemWidth.getParent()).removeView(elemWidth);
            ((ViewGroup) controlDetail.findViewById(R.id.textViewWidth).getParent()).removeView
            (controlDetail.findViewById(R.id.textViewWidth));
            ((ViewGroup) elemHeight.getParent()).removeView(elemHeight);
            ((ViewGroup) controlDetail.findViewById(R.id.textViewHeight).getParent()).removeView
                (controlDetail.findViewById(R.id.textViewHeight));
        }
        if (controlType.equals("SeekBar")) {
            ((ViewGroup) elemHeight.getParent()).removeView(elemHeight);
            ((ViewGroup) controlDetail.findViewById(R.id.textViewHeight).getParent()).removeView
                (controlDetail.findViewById(R.id.textViewHeight));
        }
        if (!controlType.equals("SeekBar")) {
            ((ViewGroup) elemVertical.getParent()).removeView(elemVertical);
        }
        // Keeps the preview label and the header title in step with the name field. The default
        // name set further down also passes through this watcher.
        elemControlName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                controlViewName.setText(s.toString());
                controlHeaderTitle.setText(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // Height edits resize the preview widget only for types whose height the user sets.
        // SeekBar is excluded and the device types have no widget. For example, choosing 80 sets
        // the child's layout height to dpToPx(80).
        elemHeight.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Do not change the height of the SeekBar!
                if (controlView.getChildCount() > 0 && !controlType.equals("SeekBar") &&
                        !controlType.equals("DeviceRoll") && !controlType.equals("DevicePitch")) {
                    RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                            controlView.getChildAt(0).getLayoutParams();
                    newLayoutParams.height = helperMethod.dpToPx(getApplicationContext(), newVal);
                    controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                }
            }
        });
        // Width edits resize the preview widget. A SeekBar rotated to 270 degrees also gets the
        // same value as its height, which keeps the square box that the Vertical listener sets up.
        // For example, width 120 makes both sides dpToPx(120).
        elemWidth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (controlView.getChildCount() > 0 && !controlType.equals("DeviceRoll") &&
                        !controlType.equals("DevicePitch")) {
                    RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                            controlView.getChildAt(0).getLayoutParams();
                    newLayoutParams.width = helperMethod.dpToPx(getApplicationContext(), newVal);
                    controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                    if (controlType.equals("SeekBar")) {
                        View seekBar = controlView.getChildAt(0);
                        if (seekBar.getRotation() == 270.0f) {
                            newLayoutParams = (RelativeLayout.LayoutParams)
                                controlView.getChildAt(0).getLayoutParams();
                            newLayoutParams.height = helperMethod.dpToPx(getApplicationContext(), newVal);
                            controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                        }
                    }
                }
            }
        });

        // set the action button listeners for the header.
        setActionButtonListeners(controlLayoutParent, relLayoutAccordionDetail,
            controlHeader, controlHeaderTitle, roll, moveUp, moveDown, delete);

        // set default values.
        controlViewName.setText("My" + controlType);
        controlHeaderTitle.setText("My" + controlType);
        elemControlName.setText("My" + controlType);
        elemControlType.setText(controlType);
        // Both size pickers span 1 to 500 with a default of 50, and the min and max pickers span 0
        // to 1000. These ranges bound the values saveControlJSON can store and that
        // loadControlJSON sets back.
        elemWidth.setMinValue(1);
        elemWidth.setMaxValue(500);
        elemWidth.setValue(50);
        elemHeight.setMinValue(1);
        elemHeight.setMaxValue(500);
        elemHeight.setValue(50);
        elemMinValue.setMinValue(0);
        elemMinValue.setMaxValue(1000);
        elemMaxValue.setMinValue(0);
        elemMaxValue.setMaxValue(1000);
        // A joystick reports two axes, so its preview value starts as "0,0". Every other type
        // starts at "0".
        if (controlType.equals("JoyStick")) {
            controlViewValue.setText("0,0");
        } else {
            controlViewValue.setText("0");
        }
        // Applies the default of 50 to the preview widget, using the same type rules as the picker
        // listeners. Height is set for every type except SeekBar and the device types. Width is
        // set for every type except the device types. A SeekBar already at 270 degrees also gets
        // the width as its height.
        if (controlView.getChildCount() > 0) {
            // Do not change the height of the SeekBar!
            if (!controlType.equals("SeekBar") && !controlType.equals("DeviceRoll") &&
                    !controlType.equals("DevicePitch")) {
                RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                    controlView.getChildAt(0).getLayoutParams();
                newLayoutParams.height = helperMethod.dpToPx(getApplicationContext(), 50);
                controlView.getChildAt(0).setLayoutParams(newLayoutParams);
            }
            if (!controlType.equals("DeviceRoll") && !controlType.equals("DevicePitch")) {
                RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                    controlView.getChildAt(0).getLayoutParams();
                newLayoutParams.width = helperMethod.dpToPx(getApplicationContext(), 50);
                controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                if (controlType.equals("SeekBar")) {
                    View seekBar = controlView.getChildAt(0);
                    if (seekBar.getRotation() == 270.0f) {
                        newLayoutParams = (RelativeLayout.LayoutParams)
                            controlView.getChildAt(0).getLayoutParams();
                        newLayoutParams.height = helperMethod.dpToPx(getApplicationContext(), 50);
                        controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                    }
                }
            }
        }
    }

    /**
     * Wires the four header buttons of one control row. The row is identified by its header view,
     * and its position is looked up with indexOfChild at click time, so moves made through other
     * rows are taken into account.
     */
    private void setActionButtonListeners(final ViewGroup parentLayout, final View detail,
                                          final View header, final TextView headerTitle,
                                          final ImageButton roll,
                                          ImageButton moveUp, ImageButton moveDown,
                                          ImageButton delete) {

        roll.setOnClickListener(new View.OnClickListener() {
            // Per-row state kept in the listener itself. Its initial true matches the detail
            // starting GONE, so the first click expands the row.
            private boolean rolledUp = true;

            @Override
            public void onClick(View v) {
                if(rolledUp) {
                    detail.setVisibility(View.VISIBLE);
                    roll.setImageResource(R.drawable.roll_up);
                    rolledUp = false;
                } else {
                    detail.setVisibility(View.GONE);
                    roll.setImageResource(R.drawable.roll_down);
                    rolledUp = true;
                }
            }
        });

        moveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a header at index 2 is removed and re-added at index 1, which swaps it
                // with the row above.
                int index = parentLayout.indexOfChild(header);
                // can't move up the first child.
                if (index > 0) {
                    parentLayout.removeView(header);
                    parentLayout.addView(header, index - 1);
                }
            }
        });

        moveDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three rows, index 2 fails the check 2 < 2 and stays put, while index 0
                // moves to 1.
                int index = parentLayout.indexOfChild(header);
                // can't move down the last child.
                if (index < (parentLayout.getChildCount() - 1)) {
                    parentLayout.removeView(header);
                    parentLayout.addView(header, index + 1);
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialog buttons share one listener. Only Yes removes the row, and either
                // answer re-hides the system bars.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                parentLayout.removeView(header);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        immersiveMode();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // The title reads the header text at click time, so it shows the current control
                // name.
                builder.setTitle("Delete " + headerTitle.getText() +  "?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    // encompasses the addition of defined & undefined DeviceDetails.
    @TargetApi(Build.VERSION_CODES.M)
    private void addParameter(final String parameterName, final LinearLayout parameterLayoutParent) {
        // define layout for entire parameter view.
        final RelativeLayout relLayoutParameter = new RelativeLayout(this);
        // Builds one parameter row in code and appends it to parameterLayoutParent at once, so it
        // is the last child when openController reads it back by index. The row holds a separator,
        // a form on the start side, and move and delete buttons aligned right. The tags
        // "parameterName" and "parameterUnits" are how openController and saveController find the
        // fields.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayoutParameter.setLayoutParams(layoutParams);
        parameterLayoutParent.addView(relLayoutParameter);

        // define line separator for parameter view.
        RelativeLayout lineSeparator = new RelativeLayout(this);
        // The separator is 1 raw pixel high, not converted from dp.
        RelativeLayout.LayoutParams lineSeparatorParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        lineSeparator.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGreen));
        lineSeparator.setLayoutParams(lineSeparatorParams);
        relLayoutParameter.addView(lineSeparator);

        // define relative layout for parameter form.
        RelativeLayout relLayoutForm = new RelativeLayout(this);
        RelativeLayout.LayoutParams relLayoutParamsForm = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The form sits at the start edge, vertically centred in the row.
        relLayoutParamsForm.addRule(RelativeLayout.ALIGN_PARENT_START);
        relLayoutParamsForm.addRule(RelativeLayout.CENTER_VERTICAL);
        relLayoutForm.setLayoutParams(relLayoutParamsForm);
        relLayoutParameter.addView(relLayoutForm);

        // if parameter is not one of the defined DeviceDetails, let the user name it.
        if (!(parameterName.equals("Azimuth") || parameterName.equals("Pitch")
                || parameterName.equals("Roll") || parameterName.equals("Latitude")
                || parameterName.equals("Longitude"))) {
            // Any name outside the five fixed ones gets an editable name field that starts as
            // MyParameter. This includes Other and a custom name read from a saved file.
            final EditText parameter = new EditText(this);
            parameter.setText("MyParameter");
            // The one-argument setTextAppearance is an API 23 method, which matches the method's M
            // target annotation.
            parameter.setTextAppearance(android.R.style.TextAppearance_Small);
            parameter.setTag("parameterName");
            // Rejects the reserved names. Typing exactly "Pitch", for instance, clears the field
            // and shows a toast, so a custom parameter never reuses a fixed name. Clearing
            // re-enters this watcher with empty text, which passes.
            parameter.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    if (text.equals("Azimuth") || text.equals("Pitch") || text.equals("Roll")
                            || text.equals("Latitude") || text.equals("Longitude")) {
                        parameter.setText("");
                        Toast.makeText(getApplicationContext(),
                            "Name should not be Azimuth, Pitch, Roll, Latitude or Longitude!",
                            Toast.LENGTH_SHORT).show();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                }
            });

            TextView units = new TextView(this);
            units.setText("Units");
            final EditText paramUnit = new EditText(this);
            paramUnit.setText("Units");
            paramUnit.setTextAppearance(android.R.style.TextAppearance_Small);
            paramUnit.setTag("parameterUnits");

            LinearLayout linLayoutHorizontal = new LinearLayout(this);
            LinearLayout.LayoutParams linLayoutHParams = new LinearLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Only the editable variant reserves a 200 dp right margin on its units row.
            linLayoutHParams.rightMargin = helperMethod.dpToPx(getApplicationContext(), 200);
            linLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            linLayoutHorizontal.setLayoutParams(linLayoutHParams);
            linLayoutHorizontal.addView(units);
            linLayoutHorizontal.addView(paramUnit);

            LinearLayout linLayoutVertical = new LinearLayout(this);
            LinearLayout.LayoutParams linLayoutVParams = new LinearLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linLayoutVertical.setOrientation(LinearLayout.VERTICAL);
            linLayoutVertical.setLayoutParams(linLayoutVParams);
            linLayoutVertical.addView(parameter);
            linLayoutVertical.addView(linLayoutHorizontal);
            relLayoutForm.addView(linLayoutVertical);
        } else {
            // Fixed names get a plain label carrying the same tag, so the save and load loops
            // treat both variants alike.
            TextView parameter = new TextView(this);
            parameter.setText(parameterName);
            parameter.setTag("parameterName");

            TextView units = new TextView(this);
            units.setText("Units");
            final EditText paramUnit = new EditText(this);
            paramUnit.setText("Units");
            paramUnit.setTextAppearance(android.R.style.TextAppearance_Small);
            paramUnit.setTag("parameterUnits");

            LinearLayout linLayoutHorizontal = new LinearLayout(this);
            LinearLayout.LayoutParams linLayoutHParams = new LinearLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            linLayoutHorizontal.setLayoutParams(linLayoutHParams);
            linLayoutHorizontal.addView(units);
            linLayoutHorizontal.addView(paramUnit);

            LinearLayout linLayoutVertical = new LinearLayout(this);
            LinearLayout.LayoutParams linLayoutVParams = new LinearLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linLayoutVertical.setOrientation(LinearLayout.VERTICAL);
            linLayoutVertical.setLayoutParams(linLayoutVParams);
            linLayoutVertical.addView(parameter);
            linLayoutVertical.addView(linLayoutHorizontal);
            relLayoutForm.addView(linLayoutVertical);
        }

        // control widget buttons.
        float w = getResources().getDimension(R.dimen.image_button_dimen_small);
        float h = w;
        ImageButton deleteButton = helperMethod.getImageButton(this,
            R.drawable.delete, (int) w, (int) h);
        deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Removes the whole row, including its separator and buttons,
                                // because relLayoutParameter is the container's child.
                                parameterLayoutParent.removeView(relLayoutParameter);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        immersiveMode();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // For Other, the title takes the current text of the editable name field. Any
                // other row, including one loaded with a custom name, uses the name passed in.
                String paramName = parameterName;
                if (parameterName.equals("Other"))
                    paramName = ((EditText)relLayoutParameter.findViewWithTag
                        ("parameterName")).getText().toString();
                builder.setTitle("Delete " + paramName + "?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            }
        });

        ImageButton upButton = helperMethod.getImageButton(this,
            R.drawable.up, (int) w, (int) h);
        upButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same reorder rule as control rows: index 1 moves to 0, and the first
                // row stays where it is.
                int index = parameterLayoutParent.indexOfChild(relLayoutParameter);
                // can't move up the first child.
                if (index > 0) {
                    parameterLayoutParent.removeView(relLayoutParameter);
                    parameterLayoutParent.addView(relLayoutParameter, index - 1);
                }
            }
        });

        ImageButton downButton = helperMethod.getImageButton(this,
            R.drawable.down, (int) w, (int) h);
        downButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last row has index getChildCount() - 1 and is left in place.
                int index = parameterLayoutParent.indexOfChild(relLayoutParameter);
                // can't move the last child.
                if (index < (parameterLayoutParent.getChildCount() - 1)) {
                    parameterLayoutParent.removeView(relLayoutParameter);
                    parameterLayoutParent.addView(relLayoutParameter, index + 1);
                }
            }
        });

        // The button strip is a right-aligned RelativeLayout wrapping a horizontal LinearLayout,
        // with up, down and delete in that order.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams
            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.setLayoutParams(relLayoutParams);
        relLayoutParameter.addView(relativeLayout);
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams
            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(linLayoutParams);
        relativeLayout.addView(linearLayout);

        linearLayout.addView(upButton);
        linearLayout.addView(downButton);
        linearLayout.addView(deleteButton);
    }

    /**
     * Rebuilds each control of one section from its JSON object. It calls addControl with the
     * saved type and then expects the new row at getChildAt(index), which holds only while the
     * container started empty. It does start empty when openController runs from onCreate. Each
     * field is set only if addControl kept it, mirroring the keys saveControlJSON writes. A
     * missing key throws JSONException, which ends loading for the rest of this section.
     */
    private void loadControlJSON(JSONArray controls, LinearLayout linLayoutControls) {
        try{
            int numOfControls = controls.length();
            for (int index = 0; index < numOfControls; index++) {
                JSONObject controlJSON = controls.getJSONObject(index);
                String controlType = controlJSON.getString("elementControlType");
                addControl(controlType, linLayoutControls);
                View control = linLayoutControls.getChildAt(index);
                if (control.findViewById(R.id.editTextControlName) != null) {
                    EditText element = (EditText) control.findViewById(R.id.editTextControlName);
                    element.setText(controlJSON.getString("elementName"));
                }
                if (control.findViewById(R.id.textViewControlType) != null) {
                    TextView element = (TextView) control.findViewById(R.id.textViewControlType);
                    element.setText(controlJSON.getString("elementControlType"));
                }
                if (control.findViewById(R.id.editTextMeasUnit) != null) {
                    EditText element = (EditText) control.findViewById(R.id.editTextMeasUnit);
                    element.setText(controlJSON.getString("elementMeasUnit"));
                }
                if (control.findViewById(R.id.numberPickerWidth) != null) {
                    NumberPicker element = (NumberPicker) control.findViewById(R.id.numberPickerWidth);
                    element.setValue(controlJSON.getInt("elementWidth"));
                }
                if (control.findViewById(R.id.numberPickerHeight) != null) {
                    NumberPicker element = (NumberPicker) control.findViewById(R.id.numberPickerHeight);
                    element.setValue(controlJSON.getInt("elementHeight"));
                }
                if (control.findViewById(R.id.checkBoxVertical) != null) {
                    CheckBox element = (CheckBox) control.findViewById(R.id.checkBoxVertical);
                    // Checking Vertical fires the listener registered in addControl, which rotates
                    // the preview SeekBar to 270 degrees. The height step further down depends on
                    // that rotation.
                    element.setChecked(controlJSON.getBoolean("checkBoxVertical"));
                }
                if (control.findViewById(R.id.numberPickerMinValue) != null) {
                    NumberPicker element = (NumberPicker) control.findViewById(R.id.numberPickerMinValue);
                    element.setValue(controlJSON.getInt("elementMinValue"));
                }
                if (control.findViewById(R.id.numberPickerMaxValue) != null) {
                    NumberPicker element = (NumberPicker) control.findViewById(R.id.numberPickerMaxValue);
                    element.setValue(controlJSON.getInt("elementMaxValue"));
                }
                if (control.findViewById(R.id.textViewTopMargin) != null) {
                    TextView element = (TextView) control.findViewById(R.id.textViewTopMargin);
                    // Margins are stored as ints and shown as their decimal text, and
                    // saveControlJSON parses that text back.
                    element.setText(String.valueOf(controlJSON.getInt("elementTopMargin")));
                }
                if (control.findViewById(R.id.textViewLeftMargin) != null) {
                    TextView element = (TextView) control.findViewById(R.id.textViewLeftMargin);
                    element.setText(String.valueOf(controlJSON.getInt("elementLeftMargin")));
                }
                if (control.findViewById(R.id.textViewState) != null) {
                    TextView element = (TextView) control.findViewById(R.id.textViewState);
                    element.setText(controlJSON.getString("elementControlState"));
                }
                // Reapplies the saved sizes to the preview widget, because setValue on a
                // NumberPicker does not notify its change listener. It uses the same type rules as
                // the picker listeners. A SeekBar rotated by the Vertical box above also gets
                // elementWidth as its height, so width 120 gives 120 by 120.
                RelativeLayout controlView = (RelativeLayout) control.findViewById(R.id.relLayoutControlView);
                if (controlView.getChildCount() > 0) {
                    // Do not change the height of the SeekBar!
                    if (!controlType.equals("SeekBar") && !controlType.equals("DeviceRoll") &&
                            !controlType.equals("DevicePitch")) {
                        RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                                controlView.getChildAt(0).getLayoutParams();
                        newLayoutParams.height = helperMethod.dpToPx(
                                getApplicationContext(), controlJSON.getInt("elementHeight"));
                        controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                    }
                    if (!controlType.equals("DeviceRoll") && !controlType.equals("DevicePitch")) {
                        RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)
                                controlView.getChildAt(0).getLayoutParams();
                        newLayoutParams.width = helperMethod.dpToPx(
                                getApplicationContext(), controlJSON.getInt("elementWidth"));
                        controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                        if (controlType.equals("SeekBar")) {
                            View seekBar = controlView.getChildAt(0);
                            if (seekBar.getRotation() == 270.0f) {
                                newLayoutParams = (RelativeLayout.LayoutParams)
                                        controlView.getChildAt(0).getLayoutParams();
                                newLayoutParams.height = helperMethod.dpToPx(
                                        getApplicationContext(), controlJSON.getInt
                                        ("elementWidth"));
                                controlView.getChildAt(0).setLayoutParams(newLayoutParams);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the RC Controller.
     */
    private void openController() {
        // Reads <controllerName>.json from the private "controllers" directory and pushes its
        // values into the form. Only the keys for the saved connection mode are read, plus the
        // video keys when the video flag is true, which matches what saveController writes. An
        // unknown mode string gives indexOf -1, so no case runs and the spinner keeps position 0.
        // A JSONException stops the rest of the load, leaving later sections at their defaults.
        try {
            Bundle extras = getIntent().getExtras();
            String controllerName = null;
            if (extras != null)
                controllerName = extras.getString("controllerName");
            File baseDirectory = getDir("controllers", Context.MODE_PRIVATE);
            File controllerFile = new File(baseDirectory, controllerName + ".json");
            JSONObject controller = new JSONObject(helperMethod.loadJSON(controllerFile));
            editTextControllerName.setText(controller.getString("name"));
            editTextWriteDelay.setText(String.valueOf(controller.getInt("writeDelay")));
            String connectionMode = controller.getString("connectionMode");
            switch(connectionModeArray.indexOf(connectionMode)) {
                case 0: {
                    spinnerConnectionMode.setSelection(0);
                    break;
                }
                case 1: {
                    spinnerConnectionMode.setSelection(1);
                    editTextConnectionURL.setText(controller.getString("connectionURL"));
                    break;
                }
                case 2: {
                    spinnerConnectionMode.setSelection(2);
                    editTextConnectionURL.setText(controller.getString("connectionURL"));
                    editTextConnectionUsername.setText(controller.getString("connectionUsername"));
                    editTextConnectionPassword.setText(controller.getString("connectionPassword"));
                    break;
                }
                case 3: {
                    spinnerConnectionMode.setSelection(3);
                    editTextUSBBaudrate.setText(String.valueOf(controller.getInt("usbBaudrate")));
                    editTextUSBDatabits.setText(String.valueOf(controller.getInt("usbDatabits")));
                    // Stop bits and parity are stored as strings. For example, "1_5" selects
                    // position 1 of stopbitsArray.
                    spinnerUSBStopbits.setSelection(stopbitsArray.indexOf(controller.getString("usbStopbits")));
                    spinnerUSBParity.setSelection(parityArray.indexOf(controller.getString("usbParity")));
                    break;
                }
            }
            // setChecked triggers the checkbox listener, which reveals the video rows being
            // filled.
            if (controller.getBoolean("activateVideoStream")) {
                checkBoxActivateVideoStream.setChecked(true);
                editTextVideoURL.setText(controller.getString("videoURL"));
                editTextVideoUsername.setText(controller.getString("videoUsername"));
                editTextVideoPassword.setText(controller.getString("videoPassword"));
            } else
                checkBoxActivateVideoStream.setChecked(false);

            // Controls load before parameters, and each section goes into its own container.
            JSONArray seldomControls = controller.getJSONArray("seldomControls");
            loadControlJSON(seldomControls, linLayoutSeldomControlsDetails);
            JSONArray frequentControls = controller.getJSONArray("frequentControls");
            loadControlJSON(frequentControls, linLayoutFrequentControlsDetails);
            JSONArray parameters = controller.getJSONArray("parameters");
            int numOfParameters = parameters.length();
            // Parameters are restored like controls. addParameter appends a row, which is read
            // back at the same index, and the saved name and units overwrite the defaults. A saved
            // custom name goes through the editable branch of addParameter.
            for (int index = 0; index < numOfParameters; index++) {
                JSONObject parameter = parameters.getJSONObject(index);
                addParameter(parameter.getString("parameterName"), linLayoutParametersDetails);
                View param = linLayoutParametersDetails.getChildAt(index);
                if (param.findViewWithTag("parameterName") != null) {
                    View parameterName = param.findViewWithTag("parameterName");
                    if (parameterName instanceof TextView)
                        ((TextView) parameterName).setText(parameter.getString("parameterName"));
                    else if (parameterName instanceof EditText)
                        ((EditText) parameterName).setText(parameter.getString("parameterName"));
                }
                if (param.findViewWithTag("parameterUnits") != null) {
                    EditText parameterUnits = (EditText) param.findViewWithTag("parameterUnits");
                    parameterUnits.setText(parameter.getString("parameterUnits"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the RC Controller JSON to internal storage.
     */
    private void saveController() {
        // Builds the controller JSON from the current form and rows, then writes it under the name
        // now in the name field. Mode-specific keys and video keys are written only when relevant,
        // so a Bluetooth controller has no connectionURL key at all. Numbers that fail to parse
        // fall back to defaults: writeDelay 50, baud rate 9600 and data bits 8. For example, an
        // empty write delay field stores 50.
        try {
            JSONObject controller = new JSONObject();

            String controllerName = editTextControllerName.getText().toString();
            controller.put("name", controllerName);
            try {
                controller.put("writeDelay", Integer.parseInt(editTextWriteDelay.getText().toString()));
            } catch (NumberFormatException e) {
                controller.put("writeDelay", 50);
            }

            // The mode is saved as its display string. The switch below picks the extra keys by
            // that string's index in connectionModeArray.
            String connectionMode = (String) spinnerConnectionMode.getSelectedItem();
            controller.put("connectionMode", connectionMode);
            switch(connectionModeArray.indexOf(connectionMode)) {
                case 1: {
                    controller.put("connectionURL", editTextConnectionURL.getText());
                    break;
                }
                case 2: {
                    controller.put("connectionURL", editTextConnectionURL.getText());
                    controller.put("connectionUsername", editTextConnectionUsername.getText());
                    controller.put("connectionPassword", editTextConnectionPassword.getText());
                    break;
                }
                case 3: {
                    try {
                        controller.put("usbBaudrate", Integer.parseInt(editTextUSBBaudrate.getText().toString()));
                    } catch(NumberFormatException e) {
                        controller.put("usbBaudrate", 9600);
                    }
                    try {
                        controller.put("usbDatabits", Integer.parseInt(editTextUSBDatabits.getText().toString()));
                    } catch(NumberFormatException e) {
                        controller.put("usbDatabits", 8);
                    }
                    controller.put("usbStopbits", spinnerUSBStopbits.getSelectedItem().toString());
                    controller.put("usbParity", spinnerUSBParity.getSelectedItem().toString());
                    break;
                }
            }

            // The video keys are written only while the box is checked, matching the condition
            // openController reads them under.
            if (checkBoxActivateVideoStream.isChecked()) {
                controller.put("activateVideoStream", true);
                controller.put("videoURL", editTextVideoURL.getText());
                controller.put("videoUsername", editTextVideoUsername.getText());
                controller.put("videoPassword", editTextVideoPassword.getText());
            } else
                controller.put("activateVideoStream", false);

            // Each control section is serialised by saveControlJSON, which attaches the array to
            // controller under the given key.
            JSONArray seldomControls = new JSONArray();
            saveControlJSON(controller, "seldomControls",
                seldomControls, linLayoutSeldomControlsDetails);
            JSONArray frequentControls = new JSONArray();
            saveControlJSON(controller, "frequentControls",
                frequentControls, linLayoutFrequentControlsDetails);
            JSONArray parameters = new JSONArray();
            // Rows are visited in child order, so the saved order is the on-screen order after any
            // moves.
            int numOfParameters = linLayoutParametersDetails.getChildCount();
            for (int index = 0; index < numOfParameters; index++) {
                JSONObject parameter = new JSONObject();
                View param = linLayoutParametersDetails.getChildAt(index);
                if (param.findViewWithTag("parameterName") != null) {
                    View parameterName = param.findViewWithTag("parameterName");
                    if (parameterName instanceof TextView)
                        parameter.put("parameterName", ((TextView) parameterName).getText());
                    else if (parameterName instanceof EditText)
                        parameter.put("parameterName", ((EditText) parameterName).getText());
                }
                if (param.findViewWithTag("parameterUnits") != null)
                    parameter.put("parameterUnits", ((EditText) param.findViewWithTag("parameterUnits")).getText());

                parameters.put(parameter);
            }
            controller.put("parameters", parameters);

            Bundle extras = getIntent().getExtras();
            String oldFileName = null;
            if (extras != null)
                oldFileName = extras.getString("controllerName");
            // The file is written only when the activity was started with a controllerName extra.
            // After a rename the old file is deleted once the new one is written, so a rename
            // leaves no stale file and a failed write keeps the old one; with an unchanged name
            // the same path is rewritten.
            if (oldFileName != null) {
                File baseDirectory = getDir("controllers", Context.MODE_PRIVATE);
                File file = new File(baseDirectory, oldFileName + ".json");
                // Create new controller file.
                File newFile = new File(baseDirectory, controllerName + ".json");
                try {
                    // createNewFile does nothing when the file exists, and the stream then
                    // truncates and rewrites it. getBytes encodes with the platform default
                    // charset.
                    newFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(newFile);
                    out.write(controller.toString().getBytes());
                    out.close();
                    // File.equals compares paths, so when the name is unchanged the file just
                    // written is kept.
                    if (!newFile.equals(file))
                        file.delete();
                    // Keeps the selection stored in SettingsActivity pointing at the same
                    // controller. For example, if Car was selected and is renamed to Truck, the
                    // selection becomes Truck.
                    if (SettingsActivity.selectedController.equals(oldFileName))
                        SettingsActivity.selectedController = controllerName;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Could not save " + controllerName,
                        Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Could not save " + controllerName,
                        Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises one control section. It writes one JSON object per child of linLayoutControls in
     * display order, with a key only for each field still present in that row. It then stores the
     * array on controller under controlFormat. The key names match the ones loadControlJSON reads.
     */
    private void saveControlJSON(JSONObject controller, String controlFormat, JSONArray controls,
                                 LinearLayout linLayoutControls) {
        try {
            int numOfControls = linLayoutControls.getChildCount();
            for (int index = 0; index < numOfControls; index++) {
                JSONObject controlJSON = new JSONObject();
                View control = linLayoutControls.getChildAt(index);
                if (control.findViewById(R.id.editTextControlName) != null)
                    controlJSON.put("elementName", ((EditText) control.findViewById
                        (R.id.editTextControlName)).getText());
                if (control.findViewById(R.id.textViewControlType) != null)
                    controlJSON.put("elementControlType", ((TextView) control.findViewById
                        (R.id.textViewControlType)).getText());
                if (control.findViewById(R.id.editTextMeasUnit) != null)
                    controlJSON.put("elementMeasUnit", ((EditText) control.findViewById
                        (R.id.editTextMeasUnit)).getText());
                if (control.findViewById(R.id.numberPickerWidth) != null)
                    controlJSON.put("elementWidth", ((NumberPicker) control.findViewById
                        (R.id.numberPickerWidth)).getValue());
                if (control.findViewById(R.id.numberPickerHeight) != null)
                    controlJSON.put("elementHeight", ((NumberPicker) control.findViewById
                        (R.id.numberPickerHeight)).getValue());
                if (control.findViewById(R.id.checkBoxVertical) != null)
                    controlJSON.put("checkBoxVertical", ((CheckBox) control.findViewById
                        (R.id.checkBoxVertical)).isChecked());
                if (control.findViewById(R.id.numberPickerMinValue) != null)
                    controlJSON.put("elementMinValue", ((NumberPicker) control.findViewById
                        (R.id.numberPickerMinValue)).getValue());
                if (control.findViewById(R.id.numberPickerMaxValue) != null)
                    controlJSON.put("elementMaxValue", ((NumberPicker) control.findViewById
                        (R.id.numberPickerMaxValue)).getValue());
                if (control.findViewById(R.id.textViewTopMargin) != null)
                    controlJSON.put("elementTopMargin", Integer.parseInt(((TextView) control.
                        findViewById(R.id.textViewTopMargin)).getText().toString()));
                if (control.findViewById(R.id.textViewLeftMargin) != null)
                    controlJSON.put("elementLeftMargin", Integer.parseInt(((TextView) control.
                        findViewById(R.id.textViewLeftMargin)).getText().toString()));
                if (control.findViewById(R.id.textViewState) != null)
                    controlJSON.put("elementControlState", ((TextView) control.findViewById
                        (R.id.textViewState)).getText().toString());
                controls.put(controlJSON);
            }
            // Runs after the loop, so an exception thrown partway leaves the section key absent
            // from controller.
            controller.put(controlFormat, controls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public with a single View argument, which is the signature Android expects for a layout
     * onClick handler. It requests back navigation first and then saves. The form's views are
     * still in place during this same call, so saveController reads the edited values.
     */
    public void goBack(View view) {
        super.onBackPressed();
        saveController();
    }

    /**
     * Sets sticky immersive flags on the decor view, hiding the status and navigation bars.
     * Content is laid out as if the bars were hidden, so the layout does not shift when a swipe
     * brings them back briefly.
     */
    private void immersiveMode() {
        //hide navigation bar and keep it hidden
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
