/*
 * Assigns values by reflection to every public field of a class, taking each from the bundle key
 * that equals the field name.
 */
package ru.melrano.settings;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

/**
 * Fills the public static fields of a settings class from the resource bundle named after it in
 * lower case (settings.properties for Settings), each from the key of the field's name.
 */
public class SettingsController {

    private final Class<?> settingsClass;

    public SettingsController(Class<?> settingsClass) {
        this.settingsClass = settingsClass;
    }

    /**
     * An int field takes the value parsed as an int, any other the text. A missing key throws.
     */
    public void loadFromBundle() {
        ResourceBundle bundle = ResourceBundle.getBundle(settingsClass.getSimpleName().toLowerCase());
        // field.set with a null target works only on static fields, so every public field of the
        // settings class, inherited ones included, must be static.
        for (Field field : settingsClass.getFields()) {
            String value = bundle.getString(field.getName());
            try {
                // For example, "5" becomes the int 5, while a value that is not a number in an int
                // field throws NumberFormatException.
                field.set(null, field.getType() == int.class ? Integer.parseInt(value) : value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
