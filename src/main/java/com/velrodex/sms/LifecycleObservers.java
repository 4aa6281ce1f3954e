/*
 * Turns an arbitrary observer object into a GenericLifecycleObserver. Full lifecycle observers are
 * wrapped, and GenericLifecycleObserver instances are returned as they are. Any other class is
 * classified once as generated or reflective by getObserverType, which caches the verdict in
 * typeCache. For generated classes it also stores in constructorCache the adapter constructors
 * merged from the class, its superclass and its interfaces. createObserver then builds one adapter
 * per cached constructor and wraps them in a single or composite observer.
 */
package com.velrodex.sms;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecyclingAccess;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class LifecycleObservers {
	private static final int REFLECTIVE_TYPE = 1;
	private static final int GENERATED_TYPE = 2;
	private static Map<Class, Integer> typeCache = new HashMap();
	private static Map<Class, List<Constructor<? extends GeneratedAdapter>>> constructorCache = new HashMap();

	@NonNull
	static GenericLifecycleObserver createObserver(Object object) {
		if (LifecyclingAccess.isFullLifecycleObserver(object)) {
			return LifecyclingAccess.fullLifecycleObserverAdapter(object);
		} else if (object instanceof GenericLifecycleObserver) {
			return (GenericLifecycleObserver) object;
		} else {
			Class klass = object.getClass();
			// 2 is GENERATED_TYPE. getObserverType must run first, because it is what fills
			// constructorCache for this class.
			if (LifecycleObservers.getObserverType(klass) == 2) {
				List constructors = (List) constructorCache.get(klass);
				if (constructors.size() == 1) {
					GeneratedAdapter generatedAdapter = LifecycleObservers.createAdapter((Constructor) constructors.get(0), object);
					return LifecyclingAccess.singleGeneratedAdapterObserver(generatedAdapter);
				} else {
					GeneratedAdapter[] adapterArray = new GeneratedAdapter[constructors.size()];

					for (int i = 0; i < constructors.size(); ++i) {
						adapterArray[i] = LifecycleObservers.createAdapter((Constructor) constructors.get(i), object);
					}

					return LifecyclingAccess.compositeGeneratedAdaptersObserver(adapterArray);
				}
			} else {
				return LifecyclingAccess.reflectiveGenericLifecycleObserver(object);
			}
		}
	}

	private static GeneratedAdapter createAdapter(Constructor<? extends GeneratedAdapter> constructor, Object object) {
		try {
			// Every reflective failure is rethrown unchecked, so a broken adapter surfaces when
			// the observer is created.
			return constructor.newInstance(new Object[]{object});
		} catch (IllegalAccessException exception) {
			throw new RuntimeException(exception);
		} catch (InstantiationException exception) {
			throw new RuntimeException(exception);
		} catch (InvocationTargetException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Nullable
	private static Constructor<? extends GeneratedAdapter> findGeneratedConstructor(Class<?> klass) {
		try {
			String adapterClassName;
			Package pack = klass.getPackage();
			String klassCanonicalName = klass.getCanonicalName();
			// A class in the default package has no Package, so the package name is taken as empty
			// and no prefix is stripped.
			String packageName = pack != null ? pack.getName() : "";
			if (!packageName.isEmpty()) {
				// Strips the package and its dot. For package "a.b" and canonical name
				// "a.b.Outer.Inner" this leaves "Outer.Inner", which becomes
				// "Outer_Inner_LifecycleAdapter" and then "a.b.Outer_Inner_LifecycleAdapter".
				klassCanonicalName = klassCanonicalName.substring(packageName.length() + 1);
			}
			klassCanonicalName = adapterClassName(klassCanonicalName);
			String fullClassName = packageName.isEmpty() ? klassCanonicalName : packageName + "." + klassCanonicalName;
			// The adapter must declare a constructor taking exactly the observer's class. A
			// missing adapter class returns null so the caller can try other routes, while an
			// adapter without that constructor throws.
			Constructor declaredConstructor = Class.forName(fullClassName).getDeclaredConstructor(new Class[]{klass});
			if (!declaredConstructor.isAccessible()) {
				declaredConstructor.setAccessible(true);
			}

			return declaredConstructor;
		} catch (ClassNotFoundException exception) {
			return null;
		} catch (NoSuchMethodException exception) {
			throw new RuntimeException(exception);
		}
	}

	private static int getObserverType(Class<?> klass) {
		// Caching means computeObserverType runs once per class, including the recursive lookups
		// of superclasses and interfaces.
		if (typeCache.containsKey(klass)) {
			return typeCache.get(klass);
		} else {
			int type = computeObserverType(klass);
			typeCache.put(klass, Integer.valueOf(type));
			return type;
		}
	}

	private static int computeObserverType(Class<?> klass) {
		// Anonymous and local classes have no canonical name, so no adapter class name can be
		// formed for them.
		if (klass.getCanonicalName() == null) {
			return REFLECTIVE_TYPE;
		} else {
			Constructor constructor = findGeneratedConstructor(klass);
			if (constructor != null) {
				constructorCache.put(klass, Collections.singletonList(constructor));
				return GENERATED_TYPE;
			} else {
				if (LifecyclingAccess.hasLifecycleMethods(klass)) {
					return REFLECTIVE_TYPE;
				} else {
					// Otherwise the adapters of the superclass and of directly implemented
					// LifecycleObserver interfaces are merged. If any of them is reflective,
					// the whole class is reflective.
					Class superKlass = klass.getSuperclass();
					Object constructors = null;
					// hasLifecycleInterface also rejects a null superclass, which is what Object
					// and interfaces report.
					if (hasLifecycleInterface(superKlass)) {
						if (getObserverType(superKlass) == REFLECTIVE_TYPE) {
							return REFLECTIVE_TYPE;
						}

						// The superclass's cached list is copied, so adding interface constructors
						// does not change it; a singleton list could not grow anyway.
						constructors = new ArrayList<>((Collection) constructorCache.get(superKlass));
					}

					Class[] interfaces = klass.getInterfaces();
					int length = interfaces.length;

					for (int i = 0; i < length; ++i) {
						Class anInterface = interfaces[i];
						if (hasLifecycleInterface(anInterface)) {
							if (getObserverType(anInterface) == REFLECTIVE_TYPE) {
								return REFLECTIVE_TYPE;
							}

							if (constructors == null) {
								constructors = new ArrayList<>();
							}

							((List<Constructor<? extends GeneratedAdapter>>) constructors).addAll(constructorCache.get(anInterface));
						}
					}

					// A null list means neither the superclass nor any direct interface is an
					// observer, so the class falls back to reflection.
					if (constructors != null) {
						constructorCache.put(klass, (List<Constructor<? extends GeneratedAdapter>>) constructors);
						return GENERATED_TYPE;
					} else {
						return REFLECTIVE_TYPE;
					}
				}
			}
		}
	}

	private static boolean hasLifecycleInterface(Class<?> klass) {
		return klass != null && LifecycleObserver.class.isAssignableFrom(klass);
	}

	public static String adapterClassName(String className) {
		return className.replace(".", "_") + "_LifecycleAdapter";
	}
}
