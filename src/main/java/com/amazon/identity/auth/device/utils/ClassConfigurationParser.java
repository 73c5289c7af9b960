package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class reads a configuration XML file with class name mappings, which allows customers to customize dependency
 * injection. The class names should be in the following format:
 * <code>&lt;class key=&quot;a.b.c.SomeInterfaceClassName&quot; 
 * value=&quot;com.example.SomeImplementingClassName&quot;/&gt;</code>
 *
 */
public class ClassConfigurationParser {
    private static final String TAG = ClassConfigurationParser.class.getName();

    private static final String CLASS_RESOURCE_NAME = "sso_class_configuration";

    private static final String CLASS_ELE_NAME = "class";
    private static final String CLASS_ELE_KEY_ATT_NAME = "key";
    private static final String CLASS_ELE_VALUE_ATT_NAME = "value";

    /**
     * Resources.getIdentifier returns 0 when no resource with that name and type exists.
     */
    private static final int RESOURCE_NOT_FOUND = 0;

    private final Context mContext;
    private final ReflectionHelper mRefHelper;

    // Lazy-loaded
    private Map<String, String> mKeyToClassName;

    public ClassConfigurationParser(final Context context) {
        // Keeps the application context, so the parser does not hold a shorter-lived context such
        // as an Activity.
        mContext = context.getApplicationContext();

        mRefHelper = new ReflectionHelper();
    }

    /**
     * Reads in the configuration file and gets an instance of a class.
     *
     * @param key the key associated with the class. This is a key in the configuration file.
     * @param interfaceClass an interface that the returned instance is expected to implement
     * @param defaultImplementingClass The default class that implements interfaceClass which this method instantiates
     *   if the configuration file does not contain a class name for the interface.
     * @return an instance of interfaceClass
     */
    public <T> T getClassFromConfigurationFile(final String key, final Class<T> interfaceClass,
            final Class<? extends T> defaultImplementingClass) {

        // Any failure on the configured path falls back to the default class: missing key, unknown
        // class, wrong type, or no usable constructor. The result can still be null if the default
        // class cannot be built either.
        T retInstance = getClass(key, interfaceClass);

        if (retInstance == null) {
            retInstance = createClass(defaultImplementingClass);
        }

        return retInstance;
    }

    private <T> T getClass(final String key, final Class<T> interfaceClass) {
        T retInstance = null;

        final Map<String, String> keyToClassNameMap = getKeyToClassName();

        if (keyToClassNameMap != null && keyToClassNameMap.containsKey(key)) {
            final String className = keyToClassNameMap.get(key);

            try {
                final Class<?> cls = Class.forName(className);

                // This check must come before asSubclass, which throws ClassCastException for a
                // class that does not implement interfaceClass.
                if (interfaceClass.isAssignableFrom(cls)) {
                    final Class<? extends T> returnCast = cls.asSubclass(interfaceClass);
                    retInstance = createClass(returnCast);
                } else {
                    MAPLog.e(TAG, String.format("key %s specified a class %s which is not assignable from class %s",
                            key, className, interfaceClass.getName()));
                }
            } catch (final ClassNotFoundException e) {
                MAPLog.e(TAG, String.format("class %s does not exist.", className));
            }

        } else {
            MAPLog.e(TAG, String.format("The configuration file does not have a key for %s", key));
        }

        return retInstance;
    }

    /**
     * Synchronized so that concurrent first callers parse the file only once. A null result
     * (resource missing) is not cached, so later calls look it up again. A parse failure caches an
     * empty map and is never retried.
     */
    private synchronized Map<String, String> getKeyToClassName() {
        if (mKeyToClassName == null) {
            mKeyToClassName = parseClassConfigurationFile();
        }

        return mKeyToClassName;
    }

    private Map<String, String> parseClassConfigurationFile() {
        final int resourceId = getResourceId();

        if (resourceId != ClassConfigurationParser.RESOURCE_NOT_FOUND) {
            final XmlResourceParser xmlRes = mContext.getResources().getXml(resourceId);
            try {
                if (xmlRes != null) {
                    return parserToMap(xmlRes);
                } else {
                    MAPLog.e(TAG, "Could not get xml for file dcp_class_configuration.xml");
                    return null;
                }
            } catch (XmlPullParserException xppe) {
                MAPLog.e(TAG, "XML class configuration could not be parsed", xppe);
            } catch (IOException ioe) {
                MAPLog.e(TAG, "XML class configuration could not be parsed", ioe);
            } finally {
                // Closed in finally so the parser is released whether parsing succeeds or throws.
                if (xmlRes != null) {
                    xmlRes.close();
                }
            }
        } else {
            MAPLog.e(TAG, "Could not find class configuration file dcp_class_configuration.xml");
            return null;
        }

        // Parsing failed: fall back to an empty mapping
        return new HashMap<String, String>();
    }

    private Map<String, String> parserToMap(final XmlResourceParser parser) throws XmlPullParserException, IOException {
        final Map<String, String> retMap = new HashMap<String, String>();

        // get the initial event of reading the tag
        int eventType = parser.getEventType();

        // loop until the end of the document
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();

                if (ClassConfigurationParser.CLASS_ELE_NAME.equals(tagName)) {
                    final String interfaceClass = parser.getAttributeValue(null,
                            ClassConfigurationParser.CLASS_ELE_KEY_ATT_NAME);
                    final String concreteClass = parser.getAttributeValue(null,
                            ClassConfigurationParser.CLASS_ELE_VALUE_ATT_NAME);

                    // Elements without a key attribute are skipped. With a duplicate key, the
                    // later element overwrites the earlier one.
                    if (interfaceClass != null) {
                        retMap.put(interfaceClass, concreteClass);
                    }
                }
            }

            // Advances to the next event. Events other than START_TAG, such as text and end tags,
            // are passed over.
            eventType = parser.next();
        }

        return retMap;
    }

    private int getResourceId() {
        // Looks up res/xml/sso_class_configuration in the calling app's own package.
        return mContext.getResources().getIdentifier(ClassConfigurationParser.CLASS_RESOURCE_NAME, // res id
                "xml", // drawable, string, etc
                mContext.getPackageName() // package of customer
                );
    }

    /**
     * Tries a constructor taking Context (given the application context) first, then the
     * no-argument constructor. Gives null if neither attempt produces an instance.
     */
    private <T> T createClass(final Class<T> classToInstantiateAndCast) {
        T retInstance = null;

        MAPLog.i(TAG,
                String.format("Attempting to create %s with android.content.Context constructor.",
                        classToInstantiateAndCast.toString()));
        final List<Class<?>> contextParams = Arrays.<Class<?>> asList(Context.class);

        retInstance = mRefHelper.createInstance(classToInstantiateAndCast, contextParams, Arrays.<Object> asList(mContext));

        if (retInstance == null) {
            MAPLog.i(TAG, "No Context constructor found, attempting default constructor");
            retInstance = mRefHelper.createInstance(classToInstantiateAndCast);
        }
        return retInstance;
    }

}
