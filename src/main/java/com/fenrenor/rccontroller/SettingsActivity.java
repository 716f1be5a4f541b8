/*
 * Lists controller definitions kept as JSON files in the app's private "controllers" directory,
 * and lets the user pick one, create, copy, share or delete one, or open one for editing. onCreate
 * wires the add button and reads the remembered selection from default shared preferences.
 * onResume rebuilds the list from the directory each time the screen is shown, calling
 * addController for each file; addController builds one row and passes it to addActionButtons for
 * the four per-row buttons. radioListControllers mirrors the rows on screen and is read by the
 * duplicate-name checks, the exclusive selection and goBack, which stores the checked name under
 * "currentController".
 */
package com.fenrenor.rccontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import misc.FontsOverride;
import misc.HelperMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
	private TextView textViewSettings, textViewControllersTitle;
	private ImageButton buttonAddController;
	/**
	 * The radio buttons are not in a RadioGroup because each sits in its own RelativeLayout, so
	 * mutual exclusion is done by hand through this list.
	 */
	private List<RadioButton> radioListControllers;
	/**
	 * Static, so the value outlives this activity instance. updateViews sets it from preferences,
	 * addController reads it to pre-check a row, and goBack overwrites it.
	 */
	public static String selectedController;
	private LinearLayout linLayoutControllers;
	private HelperMethod helperMethod;
	private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontsOverride.setDefaultFont(this, "DEFAULT", "lcd_font.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "lcd_font.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "lcd_font.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "lcd_font.ttf");
        // Immersive flags are applied again in onResume and after each dialog button, because the
        // system can clear them when focus leaves the window.
        immersiveMode();
        setContentView(R.layout.activity_settings);
        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must follow setContentView because it looks up views by id. It also creates
        // radioListControllers, which onResume needs right after onCreate.
        updateViews();
        
		mAdView = (AdView) findViewById(R.id.adView);

		// Filling up AD REQUEST
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();
		
		// Loading up AD VIEW
		mAdView.loadAd(adRequest);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		immersiveMode();
		//Update controllers in scrollview
		int childCount = linLayoutControllers.getChildCount();
		// The list is cleared together with the rows so the two stay in step before the directory
		// is read again.
		radioListControllers.clear();
		// The first two children of the container come from the layout and are kept. Only
		// generated rows are removed: with 5 children, 3 views are removed starting at index 2.
		if (childCount > 2) {
			linLayoutControllers.removeViewsInLayout(2, childCount - 2);
		}
		File dir = getDir("controllers", Context.MODE_PRIVATE);
		File[] filelist = dir.listFiles();
		// listFiles returns null if the directory cannot be listed, and an empty directory adds no
		// rows. The file order is whatever the file system returns.
		if (filelist != null && filelist.length > 0) {
			for (File file : filelist) { // Add the controllers to the list
				// The regex drops only the last extension: "Race.json" becomes "Race", "a.b.json"
				// becomes "a.b", and a name without a dot is unchanged.
				addController(file.getName().replaceFirst("[.][^.]+$", ""));
			}
		}
	}


	private void updateViews() {
		//Find common TextViews
		textViewSettings = (TextView)findViewById(R.id.textViewSettings);
		textViewControllersTitle = (TextView)findViewById(R.id.textViewControllersTitle);
		//Find common ImageButtons
		buttonAddController = (ImageButton)findViewById(R.id.buttonAddController);
		buttonAddController.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(final View v) {
				// The entered text becomes both the row label and the file name, so it is kept
				// exactly as typed.
				final EditText editTextName = new EditText(v.getContext());
				editTextName.setText("MyController");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT);
				editTextName.setLayoutParams(lp);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    		boolean exists;
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            final String name = editTextName.getText().toString();
				            exists = false;
				            // The comparison is exact and case-sensitive, so "Car" and "car" count
				            // as different names. The check runs against every row label currently
				            // listed.
				            for(RadioButton radio : radioListControllers){
				                if(radio.getText().equals(name)){
				                    Toast.makeText(v.getContext(), "Name already exists", Toast.LENGTH_SHORT).show();
				                    exists = true;
				                }
				            }
				            if(!exists){
				                File dir = getDir("controllers", Context.MODE_PRIVATE);
				                // The file name is the controller name plus ".json"; onResume
				                // strips that suffix to get the label back.
				                File file=new File(dir, name + ".json");
				                //Create JSON on internal storage
				                try {
									// A new controller starts in Bluetooth mode with video off and
									// three empty arrays for its controls and parameters.
									JSONObject json = new JSONObject();
									json.put("name", name);
									json.put("connectionMode", "Bluetooth");
									json.put("activateVideoStream", false);
									json.put("seldomControls", new JSONArray());
									json.put("frequentControls", new JSONArray());
									json.put("parameters", new JSONArray());
									// createNewFile returns false if the file already exists. The
									// FileOutputStream that follows truncates the file in either
									// case.
									file.createNewFile();
									FileOutputStream fileOutput = new FileOutputStream(file);
									fileOutput.write(json.toString().getBytes());
									fileOutput.close();
				                } catch (IOException e) {
					                // No row and no editor for a file that was not written.
					                e.printStackTrace();
					                Toast.makeText(v.getContext(), "Could not create " + name, Toast.LENGTH_SHORT).show();
					                break;
				                } catch (JSONException e) {
				                	//TODO handle exception
				                	e.printStackTrace();
								}
				                //Add controller to GUI
				                addController(name);
				                //Start edit activity
				                Intent intent = new Intent(v.getContext(), EditControllerActivity.class);
				                // The extra carries the bare name without ".json", the same form
				                // the edit button sends.
				                intent.putExtra("controllerName", name);
				                startActivity(intent);
				            }
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
				        immersiveMode();
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("Enter name:")
					.setPositiveButton("OK", dialogClickListener)
					.setNegativeButton("Cancel", dialogClickListener)
					.setView(editTextName)
					.show();
			}
		});
		// Created here, before any call to addController or onResume, because both write into it.
		radioListControllers = new ArrayList<RadioButton>();
		linLayoutControllers = (LinearLayout)findViewById(R.id.linLayoutControllers);
		helperMethod = new HelperMethod();
		// Fetch current controller
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "Default" when nothing was saved. A row is pre-checked only if a file with
		// that exact name exists.
		selectedController = prefs.getString("currentController", "Default");
	}


	/**
	 * Builds one row as a full-width RelativeLayout: a separator line at the top, the radio button
	 * centred vertically on the left, and the action strip added by addActionButtons on the right.
	 * The row is then appended to the scroll container.
	 */
	private void addController(String name){
		//Create RelativeLayout
		RelativeLayout relLayoutController = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayoutController.setLayoutParams(layoutParams);
		//Put line on top, while still fitting parent
		RelativeLayout lineSeparator = new RelativeLayout(this);
		RelativeLayout.LayoutParams lineSeparatorParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				1);
		lineSeparator.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGreen));
		lineSeparator.setLayoutParams(lineSeparatorParams);
		relLayoutController.addView(lineSeparator);
		//Create RelativeLayout
		RelativeLayout relLayoutRadio = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParamsRadio = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsRadio.addRule(RelativeLayout.CENTER_VERTICAL);
		relLayoutRadio.setLayoutParams(layoutParamsRadio);
		//Fill relLayout with content
		RadioButton radioButtonController = new RadioButton(this);
		radioButtonController.setText(name);
		radioButtonController.setTextColor(ContextCompat.getColor(this, R.color.colorLightGreen));
		// getDimensionPixelSize already returns pixels, so the unit is PX to avoid scaling the
		// size a second time.
		radioButtonController.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_medium_font));
		radioButtonController.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a change to checked is handled. The setChecked(false) calls from
				// processRadioButtonClick fire this listener with false and are ignored, so there
				// is no recursion.
				if(isChecked){
					processRadioButtonClick(buttonView);
				}
			}
		});
		// The listener is attached before setChecked, so pre-checking this row also unchecks any
		// other row already in the list.
		if(selectedController.equals(name)){
			radioButtonController.setChecked(true);
		}
		//Add to layout
		relLayoutRadio.addView(radioButtonController);
		radioListControllers.add(radioButtonController);
		//Add ImageButtons: Share, delete, copy and edit
		relLayoutController.addView(relLayoutRadio);
		addActionButtons(name, relLayoutController, radioButtonController);
		//Add to main scrollview
		linLayoutControllers.addView(relLayoutController);
	}


	/**
	 * Compares by reference, so every other radio in the list is unchecked and the one just
	 * checked stays checked. At most one row stays checked.
	 */
	private void processRadioButtonClick(CompoundButton buttonView){
		for (RadioButton radioButton : radioListControllers) {
			if (radioButton != buttonView) {
				radioButton.setChecked(false);
			}
		}
	}


	private void addActionButtons(final String controllerName, final RelativeLayout controllerLayout, final RadioButton radioButton){
		// The buttons are square. The float dimension is truncated to int pixels when passed on,
		// so 40.7 becomes 40.
		final float w = getResources().getDimension(R.dimen.image_button_dimen_small);
		final float h = w;
		//Create share button
		final ImageButton shareButton = helperMethod.getImageButton(this, R.drawable.share, (int)w, (int)h);
		shareButton.setScaleType(ScaleType.FIT_CENTER);
		shareButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				File dir = getDir("controllers", Context.MODE_PRIVATE);
                File file=new File(dir, controllerName + ".json");
                // Apps outside this one cannot read files in the private getDir directory, so the
                // shared copy is written to a "controllers" folder under the external cache
                // directory.
                File controllerDir = new File(getExternalCacheDir(), "controllers");
                if (!controllerDir.exists()){
                	controllerDir.mkdir();
                }
                File controllerFile=new File(controllerDir, controllerName + ".json");
                try {
                	// The file is parsed and written back with toString, so the shared file holds
                	// compact JSON. If parsing fails, nothing is written and no chooser opens.
                	JSONObject json = new JSONObject(helperMethod.loadJSON(file));
					FileOutputStream fileOutput = new FileOutputStream(controllerFile);
					fileOutput.write(json.toString().getBytes());
					fileOutput.close();
					//.json to Uri
	                Intent shareIntent = new Intent();
	                shareIntent.setAction(Intent.ACTION_SEND);
	                // Unlike the edit intent, this extra carries the file name with its ".json"
	                // suffix.
	                shareIntent.putExtra("controllerName", controllerName + ".json");
	                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(controllerFile));
	                shareIntent.setType("*/*");
	                startActivity(Intent.createChooser(shareIntent, "Share " + controllerName + ".json"));
                } catch (IOException e) {
	                //TODO handle exception
	                e.printStackTrace();
                } catch (JSONException e) {
                	//TODO handle exception
                	e.printStackTrace();
				}
			}
		});
		//Create delete button
		final ImageButton deleteButton = helperMethod.getImageButton(this, R.drawable.delete, (int)w, (int)h);
		deleteButton.setScaleType(ScaleType.FIT_CENTER);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			
			    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which){
			            case DialogInterface.BUTTON_POSITIVE:
			            	// The file, the list entry and the row view are removed together, so
			            	// the list and the screen stay consistent.
			            	File dir = getDir("controllers", Context.MODE_PRIVATE);
			                File file=new File(dir, controllerName + ".json");
			    			file.delete();
			    			radioListControllers.remove(radioButton);
			    			linLayoutControllers.removeView(controllerLayout);
			                break;

			            case DialogInterface.BUTTON_NEGATIVE:
			                break;
			            }
			            immersiveMode();
			        }
			    };

			    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			    builder.setTitle("Delete " + controllerName + "?")
			    	.setPositiveButton("Yes", dialogClickListener)
			    	.setNegativeButton("No", dialogClickListener).show();
			}
		});
		//Create copy button
		final ImageButton copyButton = helperMethod.getImageButton(this, R.drawable.copy, (int)w, (int)h);
		copyButton.setScaleType(ScaleType.FIT_CENTER);
		copyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(final View v) {
				final EditText editTextCopy = new EditText(v.getContext());
				// The suggested copy name is the original name with "copy" appended: "Car" becomes
				// "Carcopy".
				editTextCopy.setText(controllerName + "copy");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT);
				editTextCopy.setLayoutParams(lp);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    		boolean exists;
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            final String name = editTextCopy.getText().toString();
				            exists = false;
				            for(RadioButton radio : radioListControllers){
				                if(radio.getText().equals(name)){
				                    Toast.makeText(v.getContext(), "Name already exists", Toast.LENGTH_SHORT).show();
				                    exists = true;
				                }
				            }
				            if(!exists){
								File dir = getDir("controllers", Context.MODE_PRIVATE);
				                File file=new File(dir, controllerName + ".json");
				                File copyFile=new File(dir, name + ".json");
				                //Extract JSON
				                try {
				                	// The source is loaded and its "name" field is rewritten to
				                	// the new name, so the stored name matches the new file name
				                	// before it is written.
				                	JSONObject json = new JSONObject(helperMethod.loadJSON(file));
				                	json.put("name", name);
									FileOutputStream fileOutput = new FileOutputStream(copyFile);
									fileOutput.write(json.toString().getBytes());
									fileOutput.close();
				                } catch (IOException e) {
					                // No row for a copy that was not written.
					                e.printStackTrace();
					                Toast.makeText(v.getContext(), "Could not copy " + controllerName, Toast.LENGTH_SHORT).show();
					                // Leaves the switch before addController, so no row is added
					                // for a copy that failed.
					                break;
				                } catch (JSONException e) {
				                	// The source could not be read or parsed.
				                	e.printStackTrace();
				                	Toast.makeText(v.getContext(), "Could not copy " + controllerName, Toast.LENGTH_SHORT).show();
				                	break;
								}
				                //Add controller to GUI
				                addController(name);
				            }
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
				        immersiveMode();
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("Enter name:")
					.setPositiveButton("OK", dialogClickListener)
					.setNegativeButton("Cancel", dialogClickListener)
					.setView(editTextCopy)
					.show();
			}
		});
		//Create edit button
		final ImageButton editButton = helperMethod.getImageButton(this, R.drawable.edit, (int)w, (int)h);
		editButton.setScaleType(ScaleType.FIT_CENTER);
		editButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), EditControllerActivity.class);
		        // Only the bare name is passed; the editor gets the controller's data through this
		        // name.
		        intent.putExtra("controllerName", controllerName);
		        startActivity(intent);
			}
		});
		//Create RelLayout for buttons
		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The button strip aligns to the right edge of the row, opposite the radio button.
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayout.setLayoutParams(relLayoutParams);
		//Create LinearLayout
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(linLayoutParams);
		//Add buttons to linearLayout
		linearLayout.addView(shareButton);
		linearLayout.addView(editButton);
		linearLayout.addView(copyButton);
		linearLayout.addView(deleteButton);
		//Add relLayoutButtons to controllerInList
		relativeLayout.addView(linearLayout);
		controllerLayout.addView(relativeLayout);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// goBack does not use its view argument, so the lookup result does not affect what is
		// saved.
		this.goBack(findViewById(R.id.buttonBackSettings));
		
	}
	
	
	/**
	 * Takes a View so it can serve as a click handler. The selection is saved to preferences under
	 * "currentController", the same key updateViews reads.
	 */
	public void goBack(View view) {
		super.onBackPressed();
		//Save current controller
		for(RadioButton radioButton : radioListControllers){
			if(radioButton.isChecked()){
				selectedController = radioButton.getText().toString();
			}
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("currentController", selectedController);
		// commit writes synchronously, so the choice is on disk before the next screen reads it.
		editor.commit();
	}
	
	
	/**
	 * Hides the status and navigation bars while laying out content as if they were hidden, so the
	 * view does not resize when they appear. The sticky flag lets a swipe show the bars briefly
	 * without leaving immersive mode.
	 */
	private void immersiveMode(){
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			);
	}
	
}
