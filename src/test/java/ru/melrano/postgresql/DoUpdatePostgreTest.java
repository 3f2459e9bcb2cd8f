/*
 * Drives DoUpdatePostgre directly on a connection with auto-commit off and checks the results
 * through a separate connection. The second connection sees only committed rows, so a row shows up
 * only if PushData committed it, and a rolled-back report leaves nothing. Reports carry only
 * identity fields and, optionally, a hardware object with a core count.
 */
package ru.melrano.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs PushData on the database that .ci/services starts, on a connection set up as
 * PostgreSQLJDBC sets up its own, and reads what it stored on a second one.
 */
class DoUpdatePostgreTest {

    private static final String URL = "jdbc:postgresql://localhost:5432/inventory";
    private static Connection conn;
    private static Connection db;

    @BeforeAll
    static void connect() throws Exception {
        conn = DriverManager.getConnection(URL, "inventory", "inventory");
        // With auto-commit off, PushData's own commit or rollback decides what the second
        // connection sees.
        conn.setAutoCommit(false);
        db = DriverManager.getConnection(URL, "inventory", "inventory");
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
        db.close();
    }

    @Test
    void reportStoresClientAndHardwareAndNextReportUpdatesThem() throws Exception {
        UUID client = UUID.randomUUID();
        DoUpdatePostgre update = new DoUpdatePostgre(conn);
        // The same client is sent twice, so the second call must update the one row and stored
        // still returns a single line.
        update.PushData(report(client, "pc-d", ",\"hardware\":{\"numCores\":6}"));
        assertEquals(List.of("pc-d|6"), stored(client));
        update.PushData(report(client, "pc-e", ",\"hardware\":{\"numCores\":8}"));
        assertEquals(List.of("pc-e|8"), stored(client));
    }

    @Test
    void reportWithoutHardwareIsRolledBackAndNextReportIsStored() throws Exception {
        UUID refused = UUID.randomUUID();
        UUID next = UUID.randomUUID();
        DoUpdatePostgre update = new DoUpdatePostgre(conn);
        // An empty hardware argument leaves the object out entirely. PushData is expected to roll
        // this back without throwing, since the next call goes on normally.
        update.PushData(report(refused, "pc-f", ""));
        update.PushData(report(next, "pc-g", ",\"hardware\":{\"numCores\":2}"));
        assertEquals(List.of(), stored(refused));
        assertEquals(List.of("pc-g|2"), stored(next));
    }

    private static String report(UUID clientId, String hostname, String hardware) {
        return "{\"clientID\":\"%s\",\"hostname\":\"%s\",\"versionClient\":\"1.0\"%s}".formatted(clientId, hostname, hardware);
    }

    /** Name and cores of each committed client row with its hardware. */
    private static List<String> stored(UUID clientId) throws Exception {
        List<String> rows = new ArrayList<>();
        // The LEFT JOIN keeps a client that has no hardware row, whose line is then null, so a
        // half-stored report would show up as a non-empty list.
        try (PreparedStatement query = db.prepareStatement("SELECT c.name || '|' || h.numcores FROM client.client c "
                + "LEFT JOIN client.hardware h ON h.clientid = c.id WHERE c.clientid = ?")) {
            query.setObject(1, clientId);
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }
}
