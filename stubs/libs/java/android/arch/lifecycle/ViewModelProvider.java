// Stands in for android.arch.lifecycle:viewmodel (not served for support 27.0.2): get(class) gives the
// owner's one ViewModel of that class, made with its no-argument constructor on first use; when the
// owner is destroyed its ViewModels are dropped and told onCleared().
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProvider {
    private static final Map<LifecycleOwner, Map<Class<?>, ViewModel>> STORES = new WeakHashMap<>();
    private final LifecycleOwner owner;

    ViewModelProvider(LifecycleOwner owner) {
        this.owner = owner;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        Map<Class<?>, ViewModel> store = STORES.get(owner);
        if (store == null) {
            final Map<Class<?>, ViewModel> models = store = new HashMap<>();
            STORES.put(owner, models);
            owner.getLifecycle().addObserver(new GenericLifecycleObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    // Models are cleared on every destroy, rotation included, where the library
                    // keeps ViewModels across configuration changes.
                    if (event != Lifecycle.Event.ON_DESTROY) return;
                    source.getLifecycle().removeObserver(this);
                    STORES.remove(source);
                    for (ViewModel model : models.values()) model.onCleared();
                }
            });
        }
        ViewModel model = store.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            store.put(modelClass, model);
        }
        return modelClass.cast(model);
    }
}
