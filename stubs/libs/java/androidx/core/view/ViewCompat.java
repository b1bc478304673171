// Stands in for androidx.core (whose jar clashes with support 27.0.2): the one method flexbox 3.0.0 calls here.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
