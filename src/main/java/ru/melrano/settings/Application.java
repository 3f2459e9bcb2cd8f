/*
 * Reads the version key of the application bundle on every call, and a missing key throws
 * MissingResourceException.
 */
package ru.melrano.settings;

import java.util.ResourceBundle;

/**
 * Facts about the build. application.properties is filtered by Maven, so the version is the pom's.
 */
public class Application {

    public static String getVersion() {
        return ResourceBundle.getBundle("application").getString("version");
    }

    private Application() {
    }
}
