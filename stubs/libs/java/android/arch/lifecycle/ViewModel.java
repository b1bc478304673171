// Stands in for android.arch.lifecycle:viewmodel (not served for support 27.0.2): data kept for an
// Activity or Fragment until it is destroyed, when onCleared() is called.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
