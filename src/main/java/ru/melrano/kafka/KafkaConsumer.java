/*
 * Moves reports from Kafka into the database. A PostgreSQLJDBC is connected from the command
 * line's options first. Then a consumer with string keys and values, in a fixed group, subscribes
 * to the topic and hands each record's value to PushData in poll order. Because the database
 * connects before the consumer exists, a failed connect throws before any offset is read.
 */
package ru.melrano.kafka;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;

import ru.melrano.meta.logging.MainLogger;
import ru.melrano.postgresql.PostgreSQLJDBC;
import ru.melrano.settings.Settings;

/**
 * Reads inventory reports from Settings.KAFKA_TOPIC and stores each through PostgreSQLJDBC.
 */
public class KafkaConsumer {
    private final String TAG = getClass().getSimpleName();
    /**
     * Committed offsets belong to this group, so copies that run together share the topic's
     * partitions instead of each reading every report.
     */
    private static final String GROUP_ID = "inventory";

    /**
     * Connects to the database with the command line's options, then polls until an error ends
     * it. A new group starts at the earliest offset, so reports sent before the first start are
     * stored too.
     */
    public void runConsumer(String[] args) throws SQLException, InterruptedException, ClassNotFoundException {
        PostgreSQLJDBC database = new PostgreSQLJDBC();
        database.connect(args);

        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, Settings.BOOTSTRAP_SERVERS);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, GROUP_ID);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Each fetch response is capped at Settings.MAX_REQUEST_SIZE bytes.
        props.put(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, Settings.MAX_REQUEST_SIZE);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());

        try (org.apache.kafka.clients.consumer.KafkaConsumer<String, String> consumer =
                     new org.apache.kafka.clients.consumer.KafkaConsumer<>(props)) {
            consumer.subscribe(List.of(Settings.KAFKA_TOPIC));
            MainLogger.info(TAG, "Waiting for reports on " + Settings.KAFKA_TOPIC);
            // The loop has no exit of its own. It ends only when poll or PushData throws, and the
            // try-with-resources closes the consumer on the way out.
            while (true) {
                // A one-second poll that finds nothing returns an empty batch, and the loop polls
                // again.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    database.PushData(record.value());
                }
            }
        }
    }
}
