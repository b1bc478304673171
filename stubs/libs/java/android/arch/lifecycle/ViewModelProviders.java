// Stands in for android.arch.lifecycle:extensions (its served 1.1.0 needs viewmodel/livedata-core 1.1.0,
// not served): the ViewModelProvider of an Activity or Fragment.
package android.arch.lifecycle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ViewModelProviders {
    public static ViewModelProvider of(FragmentActivity activity) {
        return new ViewModelProvider(activity);
    }

    public static ViewModelProvider of(Fragment fragment) {
        return new ViewModelProvider(fragment);
    }
}
