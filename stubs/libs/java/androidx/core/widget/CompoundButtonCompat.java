// Stands in for androidx.core (whose jar clashes with support 27.0.2): the one method flexbox 3.0.0 calls here.
package androidx.core.widget;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.CompoundButton;

import java.lang.reflect.Field;

public class CompoundButtonCompat {
    /** The button's check drawable; before API 23 the platform keeps it only in the field mButtonDrawable. */
    public static Drawable getButtonDrawable(CompoundButton button) {
        if (Build.VERSION.SDK_INT >= 23) return button.getButtonDrawable();
        try {
            Field field = CompoundButton.class.getDeclaredField("mButtonDrawable");
            field.setAccessible(true);
            return (Drawable) field.get(button);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
