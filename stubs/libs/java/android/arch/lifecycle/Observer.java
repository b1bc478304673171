// Stands in for android.arch.lifecycle:livedata-core (not served for support 27.0.2): told each value of a LiveData.
package android.arch.lifecycle;

import android.support.annotation.Nullable;

public interface Observer<T> {
    void onChanged(@Nullable T t);
}
