/*
 * Static helpers for running statements: one reads a single int result, one executes a statement,
 * and one undoes the current transaction without letting its own failure escape.
 */
package ru.melrano.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.melrano.meta.logging.MainLogger;

/**
 * Runs the statements that the update classes prepare.
 */
public class PostgreCommon {

    /**
     * Runs a query and returns the int in the first column of its first row, such as the id that
     * a SELECT of an insert function returns.
     */
    public static int getStatementID(PreparedStatement pstmt) throws SQLException {
        try (ResultSet rs = pstmt.executeQuery()) {
            // The result of next is ignored, so an empty result makes getInt throw an SQLException
            // rather than return a default.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Runs a statement that returns no id, such as a CALL, and returns true once it ran.
     */
    public static boolean execStatement(PreparedStatement pstmt) throws SQLException {
        pstmt.execute();
        // Always true, because a failure surfaces as the SQLException from execute, never as
        // false.
        return true;
    }

    /**
     * Rolls back the open transaction after a refused report, so the next one starts a fresh
     * transaction. A failed rollback is logged under the caller's tag, not thrown.
     */
    public static void rollback(Connection conn, String tag) {
        try {
            conn.rollback();
        } catch (SQLException rollbackError) {
            MainLogger.error(tag, rollbackError);
        }
    }

    private PostgreCommon() {
    }
}
