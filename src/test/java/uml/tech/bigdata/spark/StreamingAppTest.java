/*
 * Sends marked messages to the Kafka topic, listens on the MQTT topic, then runs StreamingApp.main
 * in a daemon thread and polls until the output and the group's offsets settle. It checks the
 * forwarded JSON, the committed offsets and that the job survives, then breaks the MQTT url
 * through the shared StreamingApp.props and checks that the offsets fall behind.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

/**
 * Runs the whole job against the servers that .ci/services starts.
 */
public class StreamingAppTest {

    @Test
    public void forwardsWhitelistedMessagesAndCommitsTheirOffsets() throws Exception {
        // Marks this run's messages, as the topic keeps those of earlier runs.
        String mark = "run" + System.currentTimeMillis();
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", StreamingApp.props.getStr("kafka"));
        producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producerProps.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps);
        // A message with fewer than three fields is left out; no batch fails.
        producer.send(new ProducerRecord<>(StreamingApp.props.getStr("kafka.topic"), mark)).get();
        // The expected JSON has five keys, so the empty field between "$$" must be dropped, as
        // StringUtils.split does, leaving H, mark, device, 1.5 and 2.
        for (String device : Arrays.asList("D1001", "X9", "D1003")) {
            producer.send(new ProducerRecord<>(StreamingApp.props.getStr("kafka.topic"), "H$" + mark + "$$" + device + "$1.5$2")).get();
        }
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Using the mark as client id keeps each run's client id distinct.
        MqttClient subscriber = new MqttClient(StreamingApp.props.getStr("mqtt.url"), mark, new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(StreamingApp.props.getStr("mqtt.topic"), (topic, message) -> {
            String json = new String(message.getPayload());
            if (json.contains(mark)) {
                received.add(json);
            }
        });

        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "StreamingApp");
        // Daemon, so the JVM can exit after the test while the job still runs.
        Thread app = new Thread(() -> StreamingApp.main(new String[]{"1000", "2", "group"}));
        app.setDaemon(true);
        app.start();

        // The loop ends after 120 seconds even if the conditions never hold; the assertions below
        // then report what went wrong.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline && !(received.size() >= 2
                && StreamingApp.kafkaOffsetTool.getCurrentGroupOffset().equals(StreamingApp.kafkaOffsetTool.getLatestOffset()))) {
            Thread.sleep(500);
        }
        subscriber.disconnect();
        String json = "{\"head\":\"H\",\"time\":\"" + mark + "\",\"deviceId\":\"%s\",\"lat\":\"1.5\",\"lon\":\"2\"}";
        // Sorting fixes the order whatever the arrival order, and D1001 sorts before D1003.
        Collections.sort(received);
        assertEquals(Arrays.asList(String.format(json, "D1001"), String.format(json, "D1003")), received);
        // Checked again because the loop may have ended by timeout.
        assertEquals(StreamingApp.kafkaOffsetTool.getLatestOffset(), StreamingApp.kafkaOffsetTool.getCurrentGroupOffset());
        assertTrue(app.isAlive());

        // A batch that can't reach the broker fails and leaves its offsets uncommitted.
        StreamingApp.props.setProperty("mqtt.url", "tcp://127.0.0.1:1");
        // Sent after the url change, so only a later batch sees the unreachable broker.
        producer.send(new ProducerRecord<>(StreamingApp.props.getStr("kafka.topic"), mark)).get();
        // Gives the job time to run at least one batch with the bad url.
        Thread.sleep(5000);
        producer.close();
        assertNotEquals(StreamingApp.kafkaOffsetTool.getLatestOffset(), StreamingApp.kafkaOffsetTool.getCurrentGroupOffset());
    }
}
