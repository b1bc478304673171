// Stands in for android.arch.lifecycle:livedata-core (not served for support 27.0.2): holds the latest
// value and hands it, on the main thread, to each observer whose owner is at least STARTED: at once
// when set, or when the owner becomes started again if it missed it. Observers go when their owner is
// destroyed. postValue (and setValue off the main thread) hands over on the main thread; posts that
// come before it runs deliver only the last value.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Map<Observer<T>, Binding> observers = new LinkedHashMap<>();
    private final Object lock = new Object();
    private volatile Object data = NOT_SET;
    private Object pending = NOT_SET;
    private int version;
    private final Runnable postTask = new Runnable() {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            Object value;
            synchronized (lock) {
                value = pending;
                pending = NOT_SET;
            }
            setValue((T) value);
        }
    };

    public void observe(LifecycleOwner owner, Observer<T> observer) {
        // An observer that is already added is ignored here even with another owner, where the
        // real LiveData throws.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) return;
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    protected void postValue(T value) {
        boolean post;
        synchronized (lock) {
            post = pending == NOT_SET;
            pending = value;
        }
        if (post) MAIN.post(postTask);
    }

    protected void setValue(T value) {
        // Off the main thread this stub posts the value, where the real LiveData throws
        // IllegalStateException.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postValue(value);
            return;
        }
        version++;
        data = value;
        for (Binding binding : new ArrayList<>(observers.values())) binding.deliver();
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object value = data;
        return value == NOT_SET ? null : (T) value;
    }

    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<T> observer;
        int seen;

        Binding(LifecycleOwner owner, Observer<T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                observers.remove(observer);
                owner.getLifecycle().removeObserver(this);
                return;
            }
            deliver();
        }

        @SuppressWarnings("unchecked")
        void deliver() {
            if (seen == version || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
            seen = version;
            observer.onChanged((T) data);
        }
    }
}
