package misc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small view and file helpers shared by the screens.
 */
public class HelperMethod {

    /**
     * An ImageButton showing the drawable, sized in pixels.
     */
    public ImageButton getImageButton(Context context, int drawableId, int width, int height) {
        ImageButton imageButton = new ImageButton(context);
        imageButton.setImageResource(drawableId);
        imageButton.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return imageButton;
    }

    /**
     * The whole text of the file; what was read before an IOException, so that a missing file
     * ends in a JSONException where it is parsed.
     */
    public String loadJSON(File file) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes a view inside a RelativeLayout, in pixels.
     */
    public void rescaleRelativeLayout(Context context, View view, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }
}
