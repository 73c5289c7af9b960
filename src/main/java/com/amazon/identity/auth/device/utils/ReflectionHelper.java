package com.amazon.identity.auth.device.utils;

import android.text.TextUtils;

import com.amazon.identity.auth.device.framework.Value;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to get classes which may be hidden even though they are "public", for example
 * because they are not present on every device.
 */
public class ReflectionHelper {
    private static final String TAG = ReflectionHelper.class.getName();

    /**
     * Shared by every instance. A class that is not found is stored as a Value holding null, so
     * later calls return null at once and do not repeat Class.forName or its warning.
     */
    private static final Map<String, Value<Class<?>>> CLASS_NAME_TO_CLASS_CACHE = new HashMap<String, Value<Class<?>>>();

    /**
     * Keyed by class, method name and parameter types together, so an overload or the same name on
     * another class gets its own entry. A failed lookup is cached as a Value holding null, just
     * like CLASS_NAME_TO_CLASS_CACHE.
     */
    private static final Map<MethodLookUpInfo, Value<Method>> METHOD_INFO_TO_CLASS_CACHE =
            new HashMap<MethodLookUpInfo, Value<Method>>();

    /**
     * Returns the class with a given class name either by looking it up in CLASS_NAME_TO_CLASS_CACHE
     * or finding the hidden class
     * 
     * @param className The name of the class
     * @return The class with the given name or null if it cannot be found
     */
    public Class<?> getHiddenClass(final String className) {
        // The map holds a Value even for a miss, so a null here means the name was never looked
        // up, not that the class is absent.
        Value<Class<?>> cachedValue = CLASS_NAME_TO_CLASS_CACHE.get(className);
        if (cachedValue == null) {
            final Class<?> hiddenClass = findHiddenClass(className);
            cachedValue = new Value<Class<?>>(hiddenClass);
            CLASS_NAME_TO_CLASS_CACHE.put(className, cachedValue);
        }

        return cachedValue.getValue();
    }

    /**
     * Gets the class with a given name if it exists.
     * 
     * @param className The name of the class we want to find
     * @return The class with the given name or null if it cannot be found
     */
    private Class<?> findHiddenClass(final String className) {
        Class<?> cls = null;

        try {
            // Class.forName(String) uses this class's loader and also initializes the class, so
            // static initializers of the found class run on the first lookup.
            cls = Class.forName(className);
        } catch (final ClassNotFoundException e) {
            MAPLog.w(TAG, String.format(
                    "Failed to locate class named %s. If this is not a Kindle device, you can ignore this warning.", className));
        }

        return cls;
    }

    /**
     * Gets the public method with the given name in the given class if it exists. This will
     * <strong>NOT</strong> get overloaded members and should be used with caution
     * 
     * @param cls The class we want to find the method in
     * @param methodName The name of the method
     * @return The method with the given name or null if the method cannot be found
     */
    public Method getHiddenMethod(final Class<?> cls, final String methodName) {
        Method foundMethod = null;

        // getMethods returns public methods, including inherited ones, in no particular order.
        // With overloads, the first match by name is whichever one the runtime lists first.
        for (final Method method : cls.getMethods()) {
            if (method.getName().equals(methodName)) {
                foundMethod = method;
                break;
            }
        }

        if (foundMethod == null) {
            MAPLog.e(TAG, "Failed to find method " + methodName + " in class " + cls.getName());
        }

        return foundMethod;
    }

    /**
     * This method is present so we can stub the call to method.invoke which is declared final
     *
     * @param m The method that we want to invoke
     * @param methodOwner The object on which we want to invoke the method
     * @param args The arguments to that method
     * @return An object representing the return value of the method invocation or null if the
     *         method's return type is void.
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object invoke(final Method m, final Object methodOwner, final Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return m.invoke(methodOwner, args);
    }

    /**
     * The method is looked up on the runtime class of methodOwner, not on a declared type, so
     * methodOwner must not be null.
     */
    public Object invoke(final String methodName, final Object methodOwner, final Class<?>[] paramTypes, final Object... args)
            throws CannotCallMethodException {
        return invoke(methodName, methodOwner.getClass(), methodOwner, paramTypes, args);
    }

    public Object invokeStatic(final String methodName, final String className,
            final Class<?>[] paramTypes, final Object... args)
            throws CannotCallMethodException {
        Class<?> clz = getHiddenClass(className);
        // Throws before any method lookup, so a missing class never reaches the method cache.
        if (clz == null) {
            String msg = "Cannot find class " + className;
            MAPLog.e(TAG, msg);
            throw new CannotCallMethodException(msg);
        } else {
            return invoke(methodName, clz, null, paramTypes, args);
        }
    }

    public Object invokeStatic(final String methodName, final Class<?> clz,
            final Class<?>[] paramTypes, final Object... args) throws CannotCallMethodException {
        return invoke(methodName, clz, null, paramTypes, args);
    }

    /**
     * for internal use only.
     * 
     * @param methodOwner null if it is calling static methods
     */
    private Object invoke(
            final String methodName,
            final Class<?> clz,
            final Object methodOwner,
            final Class<?>[] paramTypes,
            final Object... args) throws CannotCallMethodException {
        Object retObj = null;

        try {
            final Method m = getMethod(clz, methodName, paramTypes);

            // getMethod returns null rather than throwing when the method is missing or not
            // public, so that case is turned into an exception here.
            if (m != null) {
                retObj = m.invoke(methodOwner, args);
            } else {
                throw new CannotCallMethodException(String.format(
                        "Method %s cannot be found or accessed!", methodName));
            }
        } catch (SecurityException e) {
            throw new CannotCallMethodException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new CannotCallMethodException("IllegalArguemntException calling method", e);
        } catch (IllegalAccessException e) {
            throw new CannotCallMethodException("IllegalAccessException calling method", e);
        } catch (InvocationTargetException e) {
            // The cause is logged separately because the wrapping InvocationTargetException
            // carries no message of its own.
            MAPLog.e(TAG, String.format("Exception thrown while calling method %s", methodName),
                    e.getCause());
            throw new CannotCallMethodException("Exception calling method", e);
        }

        return retObj;
    }

    public Object getField(final Object owner, final String fieldName)
            throws CannotCallMethodException {
        return getField(owner.getClass(), owner, fieldName);
    }

    public Object getStaticField(final Class<?> clz, final String fieldName)
            throws CannotCallMethodException {
        return getField(clz, null, fieldName);
    }

    private Object getField(final Class<?> clz,
                            final Object object,
                            final String fieldName) throws CannotCallMethodException {
        try {
            // Class.getField finds only public fields, including inherited ones.
            final Field field = clz.getField(fieldName);
            if (field != null) {
                // For a static field the object argument is ignored, which is why getStaticField
                // passes null.
                return field.get(object);
            } else {
                throw new CannotCallMethodException(String.format(
                        "Field %s cannot be found",
                        fieldName));
            }
        } catch (SecurityException e) {
            throw new CannotCallMethodException("Cannot get field because of a security exception",
                    e);
        } catch (NoSuchFieldException e) {
            throw new CannotCallMethodException(String.format(
                    "Field %s cannot be found",
                    fieldName),
                    e);
        } catch (IllegalArgumentException e) {
            throw new CannotCallMethodException(
                    "Cannot get field because of IllegalArgumentException",
                    e);
        } catch (IllegalAccessException e) {
            throw new CannotCallMethodException(
                    "Cannot get field because of IllegalAccessException",
                    e);
        }
    }

    /**
     * Creates an instance of a given type using the default constructor.
     *
     * @param clz A class we want to create an instance of
     * @return The instance or null if the instance cannot be created
     */
    public <T> T createInstance(final Class<T> clz) {
        // Returns null instead of throwing when the class is abstract, an interface, or has no
        // accessible no-argument constructor.
        T instance = null;
        try {
            instance = clz.newInstance();
        } catch (final InstantiationException e) {
            MAPLog.i(TAG, String.format("InstantiationException creating class %s with default constructor.", clz.getName()));
        } catch (final IllegalAccessException e) {
            MAPLog.i(TAG, String.format("IllegalAccessException creating class %s with default constructor.", clz.getName()));
        }

        return instance;
    }

    /**
     * Creates an instance of a given type using the specified constructor.
     * @param clz A class we want to create an instance of
     * @param parameterTypes The list of the constructor's parameters' types
     * @param parameterArgs The arguments to the constructor. These must be in the same order that
     *            the types are listed in paramaterTypes
     * @return The instance or null if the instance cannot be created
     */
    public <T> T createInstance(final Class<T> clz, final List<Class<?>> parameterTypes,
            final List<?> parameterArgs) {
        // Converted to arrays because getConstructor and newInstance take arrays, and so the two
        // lengths can be compared.
        final Class<?>[] parameterTypesArray = parameterTypes.toArray(new Class<?>[0]);
        final Object[] parameterArgsArray = parameterArgs.toArray();

        // Checked before any reflection so a mismatched call fails with IllegalArgumentException
        // instead of being logged and returning null.
        if (parameterTypesArray.length != parameterArgsArray.length) {
            throw new IllegalArgumentException(
                    "paramaterTypes and parameterArgs have different number of args.");
        }

        for (int i = 0; i < parameterTypesArray.length; ++i) {
            final Class<?> parameterType = parameterTypesArray[i];
            final Object parameterArg = parameterArgsArray[i];
            // A null argument skips the type check, since it can be passed for any reference
            // parameter type.
            if (parameterArg != null && !Primitives.wrap(parameterType).isAssignableFrom(parameterArg.getClass())) {
                throw new IllegalArgumentException(
                        "paramaterTypes and parameterArgs types do not match");
            }
        }

        T instance = null;

        try {
            // Only public constructors whose parameter types match exactly are found. A missing
            // one ends in the NoSuchMethodException branch and a null result.
            final Constructor<T> constructor = clz.getConstructor(parameterTypesArray);

            if (constructor == null) {
                instance = null;
            } else {
                instance = constructor.newInstance(parameterArgsArray);
            }
        } catch (final SecurityException e) {
            MAPLog.e(TAG, String.format("Could not create class %s because we did not have permission",
                    clz.getName()), e);
        } catch (final NoSuchMethodException e) {
            MAPLog.i(TAG, String.format("Could not create class %s because there was no such constructor.",
                    clz.getName()));
        } catch (final IllegalArgumentException e) {
            MAPLog.e(TAG, String.format("Could not create class %s because of an illegal argument.",
                    clz.getName()), e);
        } catch (final InstantiationException e) {
            MAPLog.e(TAG, String.format("Could not create class %s because of an instantiation exception.",
                    clz.getName()), e);
        } catch (final IllegalAccessException e) {
            MAPLog.e(TAG, String.format("Could not create class %s because the constructor was not visible.",
                    clz.getName()), e);
        } catch (final InvocationTargetException e) {
            MAPLog.e(TAG, String.format("Could not create class %s because constructor threw an exception",
                    clz.getName()), e);

            // The cause is the exception thrown by the constructor itself, logged on its own so it
            // is not hidden inside the wrapper.
            if (e.getCause() != null) {
                MAPLog.e(TAG, "The cause of the failure was", e.getCause());
            }
        }

        return instance;
    }

    /**
     * Every call builds a new key, so cache hits rely on MethodLookUpInfo's equals and hashCode
     * comparing contents, not identity.
     */
    private Method getMethod(final Class<?> cls, final String methodName, final Class<?>... paramTypes) {
        final MethodLookUpInfo info = new MethodLookUpInfo(cls, methodName, paramTypes);
        Value<Method> cachedValue = METHOD_INFO_TO_CLASS_CACHE.get(info);

        if (cachedValue == null) {
            final Method method = findMethod(cls, methodName, paramTypes);
            cachedValue = new Value<Method>(method);
            METHOD_INFO_TO_CLASS_CACHE.put(info, cachedValue);
        }

        return cachedValue.getValue();
    }

    private Method findMethod(final Class<?> cls, final String methodName, final Class<?>... paramTypes) {
        Method method = null;

        try {
            method = cls.getMethod(methodName, paramTypes);

            if (method == null) {
                MAPLog.e(TAG, "Method cannot be found. Are you sure it is public?");
            }
        } catch (final SecurityException e) {
            MAPLog.e(TAG, "Security Exception! Error: " + e.getMessage());
        } catch (final NoSuchMethodException e) {
            MAPLog.e(TAG, "Method cannot be found. Are you sure it is public?");
        } catch (final IllegalArgumentException e) {
            MAPLog.e(TAG, "IllegalArguemntException calling method");
        }

        return method;
    }

    /**
     * Cache key for METHOD_INFO_TO_CLASS_CACHE. equals and hashCode must use the same three
     * fields, or equal keys could land in different buckets.
     */
    private static class MethodLookUpInfo {
        private final Class<?> mClass;
        private final String mMethodName;
        private final Class<?>[] mParamTypes;

        public MethodLookUpInfo(Class<?> cls, String methodName, Class<?>...paramTypes) {
            super();
            mClass = cls;
            mMethodName = methodName;
            mParamTypes = paramTypes;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mClass == null) ? 0 : mClass.hashCode());
            result = prime * result + ((mMethodName == null) ? 0 : mMethodName.hashCode());
            // Arrays.hashCode hashes the array contents, so two separate but equal parameter
            // arrays give the same key. With a null class and name and an empty array: 31 * (31 *
            // 1 + 0) + 1 = 962.
            result = prime * result + Arrays.hashCode(mParamTypes);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Comparing getClass rather than using instanceof keeps equals symmetric if this class
            // is ever extended.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            MethodLookUpInfo other = (MethodLookUpInfo) obj;

            // TextUtils.equals treats two null names as equal, matching the 0 that hashCode uses
            // for a null name.
            return TextUtils.equals(mMethodName, other.mMethodName) &&
                   Arrays.equals(mParamTypes, other.mParamTypes) &&
                   GenericUtils.equals(mClass, other.mClass);

        }
    }

    public static class CannotCallMethodException extends Exception {
        private static final long serialVersionUID = 1L;

        public CannotCallMethodException(String msg) {
            super(msg);
        }

        public CannotCallMethodException(String msg, Throwable e) {
            super(msg, e);
        }
    }
}
