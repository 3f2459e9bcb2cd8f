/*
 * Runs the service. The static block sets logging to all levels, logs the version and loads
 * settings before main starts. main then logs the arguments with the password masked and restarts
 * a Kafka consumer forever, one second after each return or caught error.
 */
package ru.melrano;

import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.kafka.common.utils.Utils;

import ru.melrano.kafka.KafkaConsumer;
import ru.melrano.meta.logging.MainLogger;
import ru.melrano.settings.Application;
import ru.melrano.settings.Settings;

public class Main {

    private static final String TAG = Main.class.getSimpleName();

    // init logger and settings
    static {
        // set default logging level
        MainLogger.setLevel(Level.ALL);

        MainLogger.info(TAG, "Version: " + Application.getVersion());

        Settings.load();
    }

    public static void main(String[] args) {
        // The value after -databasePassword is logged as "***".
        String[] shownArgs = args.clone();
        // Starting at 1 lets each token check the token before it without reading outside the
        // array, e.g. [-databasePassword, pw] logs as -databasePassword,***.
        for (int i = 1; i < args.length; i++) {
            if (args[i - 1].equals("-databasePassword")) {
                shownArgs[i] = "***";
            }
        }
        MainLogger.info(TAG, "Args : " + String.join(",", shownArgs));

        //noinspection InfiniteLoopStatement
        while (true) {
            // Any exception other than the three caught below ends the loop and main.
            try {
                KafkaConsumer cons = new KafkaConsumer();
                cons.runConsumer(args);
            } catch (SQLException | InterruptedException | ClassNotFoundException e) {
                MainLogger.error(TAG, e);
            }
            Utils.sleep(1000);
        }
    }
}
