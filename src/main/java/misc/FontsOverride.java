package misc;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces, so that every view drawn with it uses the font
 * from the app's assets.
 */
public class FontsOverride {

    /**
     * @param typefaceField DEFAULT, MONOSPACE, SERIF or SANS_SERIF
     * @param fontAsset     a font file in the assets, e.g. "lcd_font.ttf"
     */
    public static void setDefaultFont(Context context, String typefaceField, String fontAsset) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
        try {
            Field field = Typeface.class.getDeclaredField(typefaceField);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
