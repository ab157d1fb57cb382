/*
 * Reads string messages from a Kafka topic with a Spark Streaming direct stream and keeps those
 * whose third "$"-separated field is in a whitelist loaded from yihu.csv. Each kept message is
 * parsed by ProtocolSdk into a key/value map and published as JSON to an MQTT topic, using one
 * client per Spark partition. The start offsets come from the third argument: latest, earliest, or
 * the group's stored offsets. After every batch's partitions are sent, the driver writes each
 * range's end offset back through KafkaOffsetTool.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvReader;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.TaskContext;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

    /**
     * Loaded at class initialisation; the static fields below read it, so it must stay declared
     * first.
     */
    static Props props = new Props("application.properties");

    /**
     * Built at class load from every spring-*.xml found on the classpath.
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topic"), props.getStr("kafka.group"));

    private static ProtocolSdk protocolSdk;

    static {

        // Built on the driver and captured by the partition closure, where it turns each raw
        // message into a map.
        protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"), props.getStr("config.protocol.cron"));
    }

    public static void main(String[] args) {

        //打印参数时隐藏密码
        Properties printableProps = new Properties();
        // Works on a copy so the password stays in props for sendToMqtt.
        printableProps.putAll(props);
        printableProps.remove("mqtt.password");
        System.out.println("参数：" + printableProps);

        SparkConf sparkConf = new SparkConf();

        // Default batch interval of 10000 ms, used only when no arguments are given.
        long durations = 10 * 1000L;
        int numPartitions = 1;
        String offsetType = "last";
        // Without arguments the job runs locally on one thread, reading at most 10 records per
        // second per partition. Otherwise all three arguments are required, e.g. "5000 2 first"
        // gives 5 s batches and starts from the earliest offsets.
        if (args == null || args.length < 1) {
            //本地测试
            sparkConf.setAppName("SparkStreamingDemo").setMaster("local[1]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else {
            durations = Long.parseLong(args[0]);
            numPartitions = Integer.parseInt(args[1]);
            offsetType = args[2];
        }

        System.out.println("窗口周期：" + durations);
        System.out.println("kafka消费顺序：" + offsetType);

        Map<TopicAndPartition, Long> consumerOffsets;
        // Any value other than "last" or "first" falls through to the group's stored offsets.
        if (offsetType.equals("last")) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        } else if (offsetType.equals("first")) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        } else {
            consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
            // The stored offsets go through fixToopicAndPartitionOffsets before being used as
            // start positions.
            kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        }

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));
        Map<String, String> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group"));
        System.out.println("kafka参数：" + kafkaParams);

        int finalNumPartitions = numPartitions;

        //白名单数据
        URL resource = StreamingApp.class.getClassLoader().getResource("yihu.csv");
        // Read once on the driver; the list is shipped with the filter closure to every task.
        List<String> whiteList = getWhiteListFromCSV(resource);

        // The message handler keeps only the record value, so each element of the stream is the
        // raw message string.
        KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class, String.class, kafkaParams, consumerOffsets, MessageAndMetadata::message)
                .foreachRDD(kafkaRDD -> {
                    kafkaRDD.filter(k -> {
                        // StringUtils.split merges adjacent "$" separators, so index 2 is the third
                        // non-empty field. A message with fewer than three fields is left out.
                        String li = ArrayUtil.get(StringUtils.split(k, "$"), 2);
                        return whiteList.contains(li);
                    })
                    .foreachPartition(partition -> {
                        // Gives each concurrent partition its own MQTT client id.
                        int partitionId = TaskContext.get().partitionId();

                        // The whole partition is buffered before sending; an empty partition still
                        // opens a connection but publishes nothing.
                        List<Map<String, String>> list = new ArrayList<>();
                        partition.forEachRemaining(k -> {
                            Map<String, String> stringStringMap = protocolSdk.parseProtocolString(k);
                            list.add(stringStringMap);

                        });
                        sendToMqtt(props, partitionId, list);
                    });

                    // Runs on the driver once the partition action has finished. The cast works
                    // only on the unfiltered RDD from the direct stream. Because untilOffset is
                    // exclusive, the stored value is the next unread message.
                    for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                        //提交Offset
                        kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
                    }
                });
        jsc.start();
        // Blocks until the streaming context is stopped.
        jsc.awaitTermination();
        jsc.close();

    }

    /**
     * 获取白名单
     */
    private static List<String> getWhiteListFromCSV(URL resource) {
        List<String> list = new ArrayList<>();
        CsvReader reader = CsvUtil.getReader();
        //从文件中读取CSV数据
        CsvData data = reader.read(URLUtil.getReader(resource, StandardCharsets.UTF_8));
        // Skips the header row and also the last row: with 5 rows only indexes 1 to 3 are kept.
        // The file needs at least two rows.
        List<CsvRow> rows = data.getRows().subList(1, data.getRowCount() - 1);
        for (CsvRow csvRow : rows) {
            // The second column holds the value compared with the message's third field.
            list.add(csvRow.get(1));
        }
        return list;
    }

    /**
     * 发送到mqtt
     */
    private static void sendToMqtt(Props props, int partitionId, List<Map<String, String>> list) {
        try {
            String brokerUrl = props.getStr("mqtt.url");
            String clientId = StrUtil.format("bcld-send-{}", partitionId);
            String topic = props.getStr("mqtt.topic");

            MqttClient mqttClient = new MqttClient(brokerUrl, clientId);
            try {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(props.getStr("mqtt.username"));
                options.setPassword(props.getStr("mqtt.password").toCharArray());
                mqttClient.connect(options);
                for (Map<String, String> m : list) {
                    // Each map becomes a JSON object string, encoded with the platform default
                    // charset.
                    String messagePayload = (JSONUtil.parse(m)).toString();
                    MqttMessage mqttMessage = new MqttMessage(messagePayload.getBytes());
                    // QoS 2 asks the broker for exactly-once delivery of every message.
                    mqttMessage.setQos(2);
                    mqttClient.publish(topic, mqttMessage);
                }
            } finally {
                // Disconnects only if connect succeeded; close then releases the client in every
                // case.
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            }
        } catch (Exception e) {
            // Fails the batch, so its offsets are not committed.
            throw new RuntimeException(e);
        }
    }

}
