package com.fenrenor.rccontroller;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static void save(String name, String json) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getDir("controllers", Context.MODE_PRIVATE), name + ".json");
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes());
        out.close();
    }

    @Test
    public void launcherListsSavedControllers() throws Exception {
        save("Car", "{\"name\":\"Car\"}");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(SettingsActivity.class.getName(), found.get(0).activityInfo.name);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.linLayoutControllers);
        assertEquals(3, list.getChildCount());
    }
}
