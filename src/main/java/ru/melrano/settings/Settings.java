/*
 * Static configuration fields that stay null or zero until load() has the controller, built with
 * this class, load from a bundle.
 */
package ru.melrano.settings;

public class Settings {

    static public String KAFKA_TOPIC;
    static public String BOOTSTRAP_SERVERS;
    static public int MAX_REQUEST_SIZE;

    static private SettingsController controller = new SettingsController(Settings.class);

    static public void load() {
        controller.loadFromBundle();
    }

    /**
     * A private constructor keeps the class from being instantiated, so all use goes through its
     * static members.
     */
    private Settings(){

    }
}
