/*
 * Resolves localized text from properties bundles that live in an external directory named by a
 * system property, rather than on the classpath. Each thread has its own user locale, which
 * defaults to US English. Message keys and enum constants are looked up in separate bundles and
 * then formatted with MessageFormat. Bundles are loaded through a dedicated URLClassLoader rooted
 * at that directory, and a custom Control reads them as UTF-8. initialize runs lazily on the first
 * bundle load if nobody called it earlier.
 */
package com.fendenex.environet.evo.locale.svc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Provides methods for managing the user locale and for formatting messages using the currently set locale.
 */
public class LocaleService {
    private static final String LOCALE_DIR_SYSTEM_PROPERTY_NAME = "environet.locale.dir";
    static final String MESSAGE_BUNDLE_BASENAME = "EnvironetMessages";
    static final String ENUM_BUNDLE_BASENAME = "EnvironetEnums";
    static final String VALIDATION_BUNDLE_BASENAME = "ValidationMessages";

    /**
     * Every thread starts with Locale.US until setUserLocale is called on that same thread. Pooled
     * threads keep whatever locale was last set on them.
     */
    private static final ThreadLocal<Locale> threadLocalUserLocale = ThreadLocal.withInitial(() -> Locale.US);

    /**
     * Both fields are set only by initialize. A null classLoader is what triggers the lazy
     * initialization in loadResourceBundle.
     */
    private static URLClassLoader classLoader;
    private static String localeDir;

    /**
     * This fails fast with a RuntimeException when the property is unset or the directory is
     * missing. It also sets the JVM-wide default locale to US, which affects every caller of
     * Locale.getDefault.
     */
    public static void initialize() {
        Locale.setDefault(Locale.US);
        localeDir = System.getProperty(LOCALE_DIR_SYSTEM_PROPERTY_NAME);
        if (localeDir == null) {
            throw new RuntimeException("Locale Dir system property is not set: " + LOCALE_DIR_SYSTEM_PROPERTY_NAME);
        }
        File file = new File(localeDir);
        if (!file.exists()) {
            throw new RuntimeException("Locale Dir does not exist: " + localeDir);
        }
        try {
            URL[] classLoaderUrls = new URL[]{file.toURI().toURL()};
            classLoader = URLClassLoader.newInstance(classLoaderUrls);
        } catch (Exception e) {
            throw new RuntimeException("Could not create Locale Dir class loader for directory: " + localeDir, e);
        }
    }

    private LocaleService() {
    }

    public static String getLocaleDir() {
        return localeDir;
    }

    public static void setUserLocale(Locale locale) {
        if (locale == null) {
            throw new RuntimeException("User locale cannot be null.");
        }
        threadLocalUserLocale.set(locale);
    }

    public static Locale getUserLocale() {
        return threadLocalUserLocale.get();
    }

    /**
     * A null tag throws NullPointerException. An ill-formed tag does not throw; it yields a locale
     * with the unparseable parts left empty.
     */
    public static void setUserLocaleFromLanguageTag(String languageTag) {
        setUserLocale(Locale.forLanguageTag(languageTag));
    }

    public static String getUserLocaleAsLanguageTag() {
        return getUserLocale().toLanguageTag();
    }

    /**
     * If the key is missing from every candidate bundle, ResourceBundle throws
     * MissingResourceException. Arguments fill the {0}, {1}… placeholders of the pattern.
     */
    public static String formatMessage(MessageKeys messageKey, Object ... args) {
        MessageFormat mf = new MessageFormat(getMessageString(messageKey, getUserLocale()));
        return mf.format(args);
    }

    /**
     * Always uses US English regardless of the thread's locale, for example for text meant for
     * logs.
     */
    public static String formatEnglishMessage(MessageKeys messageKey, Object ... args) {
        MessageFormat mf = new MessageFormat(getMessageString(messageKey, Locale.US));
        return mf.format(args);
    }

    public static String formatEnum(Enum<?> key, Object ... args) {
        MessageFormat mf = new MessageFormat(getEnumString(key, getUserLocale()));
        return mf.format(args);
    }

    private static String getMessageString(MessageKeys messageKey, Locale locale) {
        return loadResourceBundle(MESSAGE_BUNDLE_BASENAME, locale).getString(messageKey.name());
    }

    /**
     * A null enum gives an empty pattern, so formatEnum returns "". The bundle key is the
     * upper-cased simple class name, an underscore, and the constant name: for example, constant
     * RED of enum Color becomes "COLOR_RED".
     */
    private static String getEnumString(Enum<?> key, Locale locale) {
        if (key == null) {
            return "";
        }
        return loadResourceBundle(ENUM_BUNDLE_BASENAME, locale).getString(key.getClass().getSimpleName().toUpperCase() + "_" + key.name());
    }

    static ResourceBundle loadResourceBundle(String resourceBundleBasename, Locale locale) {
        if (classLoader == null) {
            initialize();
        }

        // ResourceBundle.getBundle caches bundles per base name, locale and loader. It walks
        // fallback candidates, for example fr_CA, then fr, then the base bundle, and calls
        // newBundle for each one.
        return ResourceBundle.getBundle(resourceBundleBasename, locale, classLoader, UTF8Control.getInstance());
    }

    /*
     * Control that reads properties bundles as UTF-8.
     */
    private static class UTF8Control extends ResourceBundle.Control {
        private static final UTF8Control INSTANCE = new UTF8Control();
        public static UTF8Control getInstance() { return INSTANCE; }

        /**
         * Called by getBundle for each candidate and each format, in order. Returning null tells
         * ResourceBundle to try the next format or candidate instead of failing.
         */
        @Override
        public ResourceBundle newBundle
        (String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException
        {
            String bundleName = toBundleName(baseName, locale);
            ResourceBundle bundle = null;
            // A missing class or constructor is swallowed, so the result stays null and the lookup
            // moves on to the properties format.
            if (format.equals("java.class")) {
                try {
                    Class<? extends ResourceBundle> bundleClass
                            = (Class<? extends ResourceBundle>)loader.loadClass(bundleName);

                    // If the class isn't a ResourceBundle subclass, throw a
                    // ClassCastException.
                    if (ResourceBundle.class.isAssignableFrom(bundleClass)) {
                        bundle = bundleClass.getDeclaredConstructor().newInstance();
                    } else {
                        throw new ClassCastException(bundleClass.getName()
                                + " cannot be cast to ResourceBundle");
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
                }
            } else if (format.equals("java.properties")) {
                // For example, base EnvironetMessages with locale fr maps to resource
                // EnvironetMessages_fr.properties, looked up in the locale directory.
                final String resourceName = toResourceName(bundleName, "properties");
                final ClassLoader classLoader = loader;
                final boolean reloadFlag = reload;
                InputStream stream;
                try {
                    stream = AccessController.doPrivileged(
                            (PrivilegedExceptionAction<InputStream>) () -> {
                                InputStream is = null;
                                // On reload, the stream is opened through a URLConnection with
                                // caching disabled, so an edited file on disk is read fresh.
                                if (reloadFlag) {
                                    URL url = classLoader.getResource(resourceName);
                                    if (url != null) {
                                        URLConnection connection = url.openConnection();
                                        if (connection != null) {
                                            connection.setUseCaches(false);
                                            is = connection.getInputStream();
                                        }
                                    }
                                } else {
                                    is = classLoader.getResourceAsStream(resourceName);
                                }
                                return is;
                            });
                } catch (PrivilegedActionException e) {
                    // The lambda can only throw IOException, so the cause is unwrapped and
                    // rethrown as that type.
                    throw (IOException) e.getException();
                }
                if (stream != null) {
                    try {
                        // Reading through a UTF-8 reader lets the bundle files contain non-Latin-1
                        // characters directly, without escapes.
                        bundle = new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    } finally {
                        stream.close();
                    }
                }
            } else {
                // Only the two standard formats listed by the default Control are expected here.
                throw new IllegalArgumentException("unknown format: " + format);
            }
            return bundle;
        }
    }
}
