/*
 * Integration tests for MqttService against a live broker, using one shared peer client that
 * publishes queries and collects non-retained messages from the heartbeat and pub topics into a
 * queue. Each test runs between saveState and restoreState, which clear the queue, stop the
 * subscription, drop the cached check-topic comms and restore LiveCheakCallback.tempMap, so state
 * does not leak between tests. The tests also reach into CacheUtils and PropertyUtil directly to
 * seed heartbeat times, swap in a bad broker URI or cut a connection.
 */
package com.taldelor.mq.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.mq.service.callback.LiveCheakCallback;
import com.taldelor.utils.CacheUtils;
import com.taldelor.utils.PropertyUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * 各项工作对 localhost:1883 上的 MQ服务测试；peer 发布查询并接收应答
 */
public class MqttServiceTest {
    /**
     * Topic names are read from mqtt.properties, so the tests use the same topics the service is
     * configured with.
     */
    private static final String CHECK = PropertyUtil.getProperty("topicNameScheduledLiveCheak");
    private static final String HEARTBEAT = PropertyUtil.getProperty("topicNameHearBeat");
    private static final String PUB = "taldelor/test/pub";
    /**
     * Default query asking for the TopicHeartbeat time of key q1; where it is used, only the
     * arrival of some reply is checked.
     */
    private static final String QUERY = "{\"type\":\"TopicHeartbeat\",\"info\":{\"q1\":true}}";
    /**
     * Static because the peer's listener is static and shared by all tests; saveState clears it so
     * replies left over from an earlier test are dropped.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private static MqttClient peer;
    private final MqttService service = new MqttService();
    /**
     * Keeps the static LiveCheakCallback.tempMap as it was before the test, so restoreState can
     * put it back whatever the test did to it.
     */
    private Map<String, Object> lastParams;

    @BeforeClass
    public static void connectPeer() throws Exception {
        // The id test-peer differs from test-pub and test-custom, so the broker keeps each of
        // these clients connected.
        peer = new MqttClient(PropertyUtil.getProperty("mqttServerURI"), "test-peer", new MemoryPersistence());
        peer.connect();
        IMqttMessageListener listener = (topic, message) -> {
            // 订阅时收到的保留消息不是本次测试发的
            if (!message.isRetained()) {
                received.add(new String(message.getPayload()));
            }
        };
        // QoS 1 on both topics, so the broker delivers each message at least once.
        peer.subscribe(new String[]{HEARTBEAT, PUB}, new int[]{1, 1}, new IMqttMessageListener[]{listener, listener});
    }

    @AfterClass
    public static void closePeer() throws Exception {
        peer.disconnect();
        peer.close();
    }

    @Before
    public void saveState() {
        received.clear();
        lastParams = LiveCheakCallback.tempMap;
    }

    @After
    public void restoreState() {
        // Stopping after every test keeps the next startTopicSub from getting the already-running
        // answer that startStopAndStartAgain checks for.
        service.stopTopicSub();
        CacheUtils.remove("topicServer", CHECK);
        LiveCheakCallback.tempMap = lastParams;
    }

    private static void publish(String topic, String payload) throws MqttException {
        peer.publish(topic, new MqttMessage(payload.getBytes()));
    }

    /**
     * Waits up to 10 seconds for one message and fails the test if none arrives; each call
     * consumes exactly one message.
     */
    private static String next() throws InterruptedException {
        String payload = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message within 10 s", payload);
        return payload;
    }

    /**
     * Seeds a heartbeat time through the service's own writeInHeartbeatInfo; these tests pass
     * aliveTime or modularAliveTime as cacheClientKey.
     */
    private void record(String name, long time, String cacheClientKey) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", name);
        param.put("updateTime", time);
        service.writeInHeartbeatInfo(param, cacheClientKey);
    }

    @Test
    public void startStopAndStartAgain() throws Exception {
        assertEquals("监听未启动", service.stopTopicSub().get("msg"));
        // Swaps the loaded mqttServerURI for port 1 so that connecting is expected to fail; the
        // finally restores the real URI even if the assertion fails.
        Field field = PropertyUtil.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        String uri = settings.getProperty("mqttServerURI");
        settings.setProperty("mqttServerURI", "tcp://localhost:1");
        try {
            assertEquals(false, service.startTopicSub().get("success"));
        } finally {
            settings.setProperty("mqttServerURI", uri);
        }
        // A start after the failed one must succeed, so a failed start must leave no running state
        // behind.
        assertEquals(true, service.startTopicSub().get("success"));
        assertEquals("已经启动，请先停止运行", service.startTopicSub().get("msg"));
        assertEquals("已经停止", service.stopTopicSub().get("msg"));
        assertNull(CacheUtils.get("topicServer", CHECK));
        publish(CHECK, QUERY);
        // A one-second wait with no reply shows nothing still answers on the check topic after
        // stop.
        assertNull("answered after stop", received.poll(1, TimeUnit.SECONDS));
        assertEquals(true, service.startTopicSub().get("success"));
        publish(CHECK, QUERY);
        next();
    }

    @Test
    public void answersRecordedTimesOfTrueKeysOnly() throws Exception {
        record("q1", 111L, "aliveTime");
        record("q3", 333L, "aliveTime");
        record("模块1", 222L, "modularAliveTime");
        try {
            service.startTopicSub();
            // The non-JSON payload goes first, and next() then takes the first message that
            // arrives, so the test fails if close produces a reply or stops the subscriber.
            publish(CHECK, "close");
            publish(CHECK, "{\"type\":\"TopicHeartbeat\",\"info\":{\"q1\":true,\"q2\":true,\"q3\":false}}");
            // Trace: q1 is true and has time 111, so it is answered; q2 has no recorded time and
            // q3 is false, so neither appears. Comparing parsed objects ignores key order.
            assertEquals(JSON.parseObject("{\"type\":\"TopicHeartbeat\",\"info\":{\"q1\":111}}"), JSON.parseObject(next()));
            publish(CHECK, "{\"type\":\"ModularHeartbeat\",\"info\":{\"模块1\":true,\"q1\":true}}");
            // The ModularHeartbeat answer holds 模块1:222 but not q1, although q1 is true here,
            // because q1 was recorded under aliveTime, not modularAliveTime.
            assertEquals(JSON.parseObject("{\"type\":\"ModularHeartbeat\",\"info\":{\"模块1\":222}}"), JSON.parseObject(next()));
        } finally {
            // The cache is static, so the seeded entries are removed even when an assertion fails.
            CacheUtils.remove("aliveTime", "q1");
            CacheUtils.remove("aliveTime", "q3");
            CacheUtils.remove("modularAliveTime", "模块1");
        }
    }

    @Test
    public void subscribesAgainAfterLostConnection() throws Exception {
        service.startTopicSub();
        ((ClientComms) CacheUtils.get("topicServer", CHECK)).shutdownConnection(null, new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
        publish(CHECK, QUERY);
        next();
    }

    @Test
    public void sendPubMessagePublishesEncodedJsonAndRecordsTime() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topicName", PUB);
        params.put("clientId", "test-pub");
        try {
            // A payload that is not JSON must be refused with a message and must not record a send
            // time.
            Map<String, Object> refused = service.sendPubMessage(params, "not json", "aliveTime");
            assertEquals(false, refused.get("success"));
            assertNotNull(refused.get("msg"));
            assertNull(CacheUtils.get("aliveTime", PUB));
            assertEquals(true, service.sendPubMessage(params, "{\"a\":\"b 中\"}", "aliveTime").get("success"));
            // The peer must receive this exact URL-encoded text, not the raw JSON.
            assertEquals("%7B%22a%22%3A%22b+%D6%D0%22%7D", next());
            assertNotNull(CacheUtils.get("aliveTime", PUB));
        } finally {
            CacheUtils.remove("aliveTime", PUB);
            // restoreState only clears the check topic's comms entry, so the pub topic's entry is
            // removed here.
            CacheUtils.remove("topicServer", PUB);
        }
    }

    @Test
    public void customTopicReturnsResultOfNamedClass() throws Exception {
        String topicName = "taldelor/test/custom";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topicName", topicName);
        params.put("clientId", "test-custom");
        params.put("cls", "com.taldelor.NoSuchCallback");
        try {
            // A class name that cannot be loaded must come back as a failed result with a message,
            // not as a thrown exception.
            Map<String, Object> refused = service.CustomTopic(params);
            assertEquals(false, refused.get("success"));
            assertNotNull(refused.get("msg"));
            // LiveCheakCallback is used as the callback here, and a reply to QUERY published on
            // the custom topic is expected.
            params.put("cls", LiveCheakCallback.class.getName());
            assertEquals(true, service.CustomTopic(params).get("success"));
            publish(topicName, QUERY);
            next();
        } finally {
            // The test keeps no reference to the custom client, so it cuts that connection through
            // the comms object cached for the topic.
            ClientComms c = (ClientComms) CacheUtils.get("topicServer", topicName);
            if (c != null) {
                c.shutdownConnection(null, new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
            }
            CacheUtils.remove("topicServer", topicName);
        }
    }

    @Test
    public void captureExceptionPublishesErrorReport() throws Exception {
        // A non-exception argument must yield success false.
        assertEquals(false, MqttService.CaptureException("not an exception", "modA").get("success"));
        assertEquals(true, MqttService.CaptureException(new IllegalStateException("坏了"), "模块A").get("success"));
        JSONObject report = JSON.parseObject(next());
        assertEquals("ErrerInfoooooooo", report.get("type"));
        assertEquals("模块A", report.get("modularName"));
        // errMsg is the exception's class as Class.toString prints it, a colon, then the message;
        // errExt must be non-empty.
        assertEquals("class java.lang.IllegalStateException:坏了", report.getJSONObject("errInfo").get("errMsg"));
        assertFalse(report.getJSONObject("errInfo").getJSONArray("errExt").isEmpty());
        assertNotNull(report.get("happenTime"));
    }
}
