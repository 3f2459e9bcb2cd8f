/*
 * End-to-end tests that start Main on a daemon thread with fixed database options, publish JSON
 * reports to the topic with their own producer, and poll the database until the expected joined
 * rows appear. Each test uses a fresh random client UUID, so tests never see each other's rows and
 * can run in any order. A handler on the program's logger captures its output so the start line
 * can be checked. The daemon thread lets the JVM exit while the endless consumer loop is still
 * running.
 */
package ru.melrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.melrano.settings.Settings;

/**
 * Runs the program's own loop against the services that .ci/services starts, sends reports to
 * its topic and reads what it stored.
 */
class MainTest {

    /**
     * These are the option pairs that CommandOptions reads, with the same credentials the test's
     * own connection uses.
     */
    private static final String[] ARGS = {"-databaseAddress", "localhost", "-databaseName", "inventory",
            "-databaseUser", "inventory", "-databasePassword", "inventory"};
    private static final String TWO_ADDRESSES = "[{\"eth0\":\"192.168.1.10\"},{\"wlan0\":\"10.0.0.5\"}]";
    private static final String TWO_APPLICATIONS = "[{\"firefox\":\"128.0\"},{\"git\":\"2.39\"}]";
    /**
     * Flattens one client into name|cores|OS version|addresses|applications, with both lists
     * sorted by name so the expected strings are stable. A missing joined row drops the client,
     * and an empty list makes string_agg return null, so the whole line becomes null.
     */
    private static final String STORED_STATE = """
            SELECT c.name || '|' || h.numcores || '|' || n.name || ' ' || v.version || '|' ||
              (SELECT string_agg(i.name || '=' || host(i.address), ',' ORDER BY i.name)
                 FROM client.ipaddresses i WHERE i.hardwareid = h.id) || '|' ||
              (SELECT string_agg(sn.name || '=' || sv.version, ',' ORDER BY sn.name)
                 FROM client.software s JOIN client.softwarenames sn ON sn.id = s.nameid
                 JOIN client.softwareversions sv ON sv.id = s.versionid WHERE s.clientid = c.id)
            FROM client.client c JOIN client.hardware h ON h.clientid = c.id JOIN client.os o ON o.clientid = c.id
            JOIN client.osnames n ON n.id = o.nameid JOIN client.osversions v ON v.id = o.versionid
            WHERE c.clientid = ?""";

    /**
     * This is the logger name MainLogger uses, so its records reach this handler even though
     * MainLogger turns off parent handlers.
     */
    private static final Logger LOG = Logger.getLogger("ru.melrano");
    private static final ByteArrayOutputStream LOGGED = new ByteArrayOutputStream();
    private static final StreamHandler LOG_HANDLER = new StreamHandler(LOGGED, new SimpleFormatter());

    private static KafkaProducer<String, String> producer;
    private static Connection db;

    @BeforeAll
    static void startProgram() throws Exception {
        // The handler is attached before the program thread starts, so the start log cannot be
        // missed.
        LOG.addHandler(LOG_HANDLER);
        Thread program = new Thread(() -> Main.main(ARGS));
        program.setDaemon(true);
        program.start();

        // The producer needs Settings.BOOTSTRAP_SERVERS and KAFKA_TOPIC filled here rather than
        // waiting for the program thread.
        Settings.load();
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, Settings.BOOTSTRAP_SERVERS);
        producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/inventory", "inventory", "inventory");
    }

    @AfterAll
    static void close() throws Exception {
        producer.close();
        db.close();
    }

    @Test
    void startLogDoesNotShowThePassword() throws Exception {
        // Waits up to 600 × 100 ms, about a minute, for Main's argument line.
        for (int i = 0; i < 600 && !logged().contains("Main: Args"); i++) {
            Thread.sleep(100);
        }
        // Fails if the password option shows up directly followed by its value, and uses the whole
        // log as the failure message.
        assertTrue(logged().contains("Main: Args") && !logged().contains("-databasePassword,inventory"), logged());
    }

    @Test
    void reportIsStoredInEveryTable() throws Exception {
        UUID client = UUID.randomUUID();
        send(report(client, "pc-a", 4, "12", TWO_ADDRESSES, TWO_APPLICATIONS));
        awaitStored(client, List.of("pc-a|4|Debian 12|eth0=192.168.1.10,wlan0=10.0.0.5|firefox=128.0,git=2.39"));
    }

    @Test
    void nextReportOfClientUpdatesItsRowsAndReplacesItsLists() throws Exception {
        UUID client = UUID.randomUUID();
        send(report(client, "pc-a", 4, "12", TWO_ADDRESSES, TWO_APPLICATIONS));
        // The second report changes every field and carries shorter lists, so the old addresses
        // and applications must be gone, not merged.
        send(report(client, "pc-b", 8, "13", "[{\"eth1\":\"10.0.0.7\"}]", "[{\"vim\":\"9.0\"}]"));
        awaitStored(client, List.of("pc-b|8|Debian 13|eth1=10.0.0.7|vim=9.0"));
    }

    @Test
    void refusedReportIsNotStoredAndNextReportIs() throws Exception {
        UUID refused = UUID.randomUUID();
        UUID next = UUID.randomUUID();
        // This report is expected to be refused for its zone-suffixed address. The next report
        // shows the consumer goes on after a refusal.
        send(report(refused, "pc-a", 4, "12", "[{\"eth0\":\"fe80::1%eth0\"}]", TWO_APPLICATIONS));
        send(report(next, "pc-c", 2, "12", TWO_ADDRESSES, TWO_APPLICATIONS));
        awaitStored(next, List.of("pc-c|2|Debian 12|eth0=192.168.1.10,wlan0=10.0.0.5|firefox=128.0,git=2.39"));
        // Checked only after the later report appears, so the refused one has had time to be
        // handled.
        assertEquals(List.of(), stored(refused));
    }

    private static String logged() {
        // StreamHandler buffers its output, so it is flushed before the bytes are read.
        LOG_HANDLER.flush();
        return LOGGED.toString();
    }

    private static String report(UUID clientId, String hostname, int numCores, String osVersion,
                                 String ipaddress, String applications) {
        return """
                {"clientID":"%s","hostname":"%s","versionClient":"1.0","data":{
                 "hardware":{"numCores":%d,"memorySizeMb":8192,"totalDiskSizeMb":512000,"usedDiskSizeMb":1000,
                  "ipaddress":%s},
                 "os":{"name":"Debian","version":"%s"},"applications":%s}}
                """.formatted(clientId, hostname, numCores, ipaddress, osVersion, applications);
    }

    private static void send(String report) throws Exception {
        // get blocks until the broker acknowledges, so a send failure fails the test here.
        producer.send(new ProducerRecord<>(Settings.KAFKA_TOPIC, report)).get();
    }

    private static void awaitStored(UUID clientId, List<String> expected) throws Exception {
        // Polls every 200 ms for up to 60 s. On timeout, the final assert reports the last stored
        // state.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (stored(clientId).equals(expected)) {
                return;
            }
        }
        assertEquals(expected, stored(clientId));
    }

    /** One line per joined client row: name, cores, OS, addresses and applications. */
    private static List<String> stored(UUID clientId) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement query = db.prepareStatement(STORED_STATE)) {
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
