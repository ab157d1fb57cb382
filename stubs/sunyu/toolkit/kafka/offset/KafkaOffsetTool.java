package sunyu.toolkit.kafka.offset;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;

/**
 * Stand-in for the Kafka offset toolkit, which no registry here serves. Written from the calls
 * of StreamingApp: offsets come from each partition's leader, and the group's offsets are kept
 * in ZooKeeper at /consumers/GROUP/offsets/TOPIC/PARTITION, as Kafka 0.8 keeps them.
 */
public class KafkaOffsetTool {

    private final String brokers;
    private final String topic;
    private final String group;
    private final ZkClient zkClient;

    public KafkaOffsetTool(String zookeeper, String kafka, String topic, String group) {
        this.brokers = kafka;
        this.topic = topic;
        this.group = group;
        this.zkClient = new ZkClient(zookeeper, 10000, 10000, ZKStringSerializer$.MODULE$);
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return getLeaderOffset(kafka.api.OffsetRequest.LatestTime());
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return getLeaderOffset(kafka.api.OffsetRequest.EarliestTime());
    }

    /**
     * The group's stored offset of each partition of the topic, 0 where none is stored.
     */
    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (PartitionMetadata partition : partitions()) {
            String stored = zkClient.readData(offsetPath(topic, partition.partitionId()), true);
            offsets.put(new TopicAndPartition(topic, partition.partitionId()), stored == null ? 0L : Long.parseLong(stored));
        }
        return offsets;
    }

    /**
     * Moves each offset that lies outside its partition's earliest and latest offsets to the
     * nearer of the two, in place.
     */
    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> earliest = getEarliestOffset();
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        for (Map.Entry<TopicAndPartition, Long> entry : offsets.entrySet()) {
            long offset = Math.max(entry.getValue(), earliest.get(entry.getKey()));
            entry.setValue(Math.min(offset, latest.get(entry.getKey())));
        }
    }

    public void writeOffset(String topic, int partition, long offset) {
        ZkUtils.updatePersistentPath(zkClient, offsetPath(topic, partition), String.valueOf(offset));
    }

    private String offsetPath(String topic, int partition) {
        return "/consumers/" + group + "/offsets/" + topic + "/" + partition;
    }

    private List<PartitionMetadata> partitions() {
        String[] broker = brokers.split(",")[0].split(":");
        SimpleConsumer consumer = new SimpleConsumer(broker[0], Integer.parseInt(broker[1]), 10000, 64 * 1024, group);
        try {
            return consumer.send(new TopicMetadataRequest(Collections.singletonList(topic))).topicsMetadata().get(0).partitionsMetadata();
        } finally {
            consumer.close();
        }
    }

    private Map<TopicAndPartition, Long> getLeaderOffset(long time) {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (PartitionMetadata partition : partitions()) {
            TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition.partitionId());
            SimpleConsumer consumer = new SimpleConsumer(partition.leader().host(), partition.leader().port(), 10000, 64 * 1024, group);
            try {
                OffsetRequest request = new OffsetRequest(Collections.singletonMap(topicAndPartition, new PartitionOffsetRequestInfo(time, 1)), kafka.api.OffsetRequest.CurrentVersion(), group);
                offsets.put(topicAndPartition, consumer.getOffsetsBefore(request).offsets(topic, partition.partitionId())[0]);
            } finally {
                consumer.close();
            }
        }
        return offsets;
    }
}
