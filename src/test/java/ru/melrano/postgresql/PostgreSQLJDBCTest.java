/*
 * Checks that connect, given every database option except the user, throws
 * IllegalArgumentException with a message that names -databaseUser.
 */
package ru.melrano.postgresql;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PostgreSQLJDBCTest {

    @Test
    void connectWithoutUserNamesTheMissingOption() {
        // The pairs stay aligned, so only the user option is absent.
        String[] args = {"-databaseAddress", "localhost", "-databaseName", "inventory", "-databasePassword", "inventory"};
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new PostgreSQLJDBC().connect(args));
        assertTrue(e.getMessage().contains("-databaseUser"), e.getMessage());
    }
}
