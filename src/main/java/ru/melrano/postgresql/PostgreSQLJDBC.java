package ru.melrano.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ru.melrano.cmd_args.CommandOptions;
import ru.melrano.meta.logging.MainLogger;

public class PostgreSQLJDBC {    
    private final String TAG = getClass().getSimpleName();
    private Connection conn = null;

    public PostgreSQLJDBC() { }

    /**
     * All four options are required and the port is fixed at 5432. Auto-commit is switched off, so
     * nothing persists until PushData commits.
     */
    public void connect(String[] args) throws ClassNotFoundException, SQLException {
        CommandOptions cmd = new CommandOptions(args);
        
        String databaseAddress = cmd.requireValueOf("-databaseAddress");
        String databaseName = cmd.requireValueOf("-databaseName");
        String databaseUser = cmd.requireValueOf("-databaseUser");
        String databasePassword = cmd.requireValueOf("-databasePassword");

        // Loads the driver class explicitly, which makes sure DriverManager has it registered.
        Class.forName("org.postgresql.Driver");
        conn = DriverManager.getConnection("jdbc:postgresql://" + databaseAddress + ":5432/" + databaseName,
                                            databaseUser, databasePassword);
                                            
        MainLogger.info(TAG, "Opened database successfully");
        conn.setAutoCommit(false);
    }
    
    
    
    /**
     * connect must run first, because conn is null until then. On SQLException it logs the error,
     * skips the commit and rolls back, so the next report starts a fresh transaction. The final
     * info line is logged in both cases.
     */
    public void PushData(String jsonData) {
    	try {
            UpdateOverFuncs update = new UpdateOverFuncs(conn);
            MainLogger.info(TAG, "clientid="+update.doUpdate(jsonData));
            conn.commit();
          }
        catch (SQLException e) {
            MainLogger.error(TAG, e);
            PostgreCommon.rollback(conn, TAG);
        }
    	MainLogger.info(TAG, "Records created successfully" );
    }
}
