package android.arch.lifecycle;

/**
 * Not part of lifecycle-common: opens to com.velrodex.sms.LifecycleObservers (the app's copy of
 * this package's Lifecycling) the package-private classes of lifecycle-common 1.1.1 that
 * Lifecycling itself builds its observers with.
 */
public class LifecyclingAccess {

    public static boolean isFullLifecycleObserver(Object object) {
        return object instanceof FullLifecycleObserver;
    }

    public static GenericLifecycleObserver fullLifecycleObserverAdapter(Object object) {
        return new FullLifecycleObserverAdapter((FullLifecycleObserver) object);
    }

    public static GenericLifecycleObserver singleGeneratedAdapterObserver(GeneratedAdapter adapter) {
        return new SingleGeneratedAdapterObserver(adapter);
    }

    public static GenericLifecycleObserver compositeGeneratedAdaptersObserver(GeneratedAdapter[] adapters) {
        return new CompositeGeneratedAdaptersObserver(adapters);
    }

    public static GenericLifecycleObserver reflectiveGenericLifecycleObserver(Object object) {
        return new ReflectiveGenericLifecycleObserver(object);
    }

    public static boolean hasLifecycleMethods(Class klass) {
        return ClassesInfoCache.sInstance.hasLifecycleMethods(klass);
    }
}
