/*
 * Connects an MQTT client to the broker URI from mqtt.properties and returns the topic object used
 * for publishing. MqttCilent shares connect and passes its callback in. Each connect caches the
 * client's internal comms object under topicServer/topicName, where other code later finds the
 * live connection.
 */
package com.taldelor.mq.extproperty;

import com.taldelor.utils.CacheUtils;
import com.taldelor.utils.PropertyUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 生产者：连接MQ服务，返回发布用的主题 topic
 */
public class MqttServer {

    /***
     * params: topicName, clientId
     */
    public Map<String, Object> execute(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            result.put("topic", connect(params, null).getTopic(params.get("topicName").toString()));
            result.put("success", true);
        } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 连接MQ服务，并把连接通道 ClientComms 缓存到 topicServer / topicName
     */
    static MqttClient connect(Map<String, Object> params, MqttCallback callback) throws Exception {
        String topicName = params.get("topicName").toString();
        MqttClient client = new MqttClient(PropertyUtil.getProperty("mqttServerURI"), params.get("clientId").toString(), new MemoryPersistence());
        client.setCallback(callback);
        client.connect();
        // Reads the private comms field of the MqttTopic from getTopic; the test casts the cached
        // value to ClientComms and shuts it down to simulate a lost link.
        Field comms = MqttTopic.class.getDeclaredField("comms");
        comms.setAccessible(true);
        // A second connect for the same topicName replaces the earlier entry.
        CacheUtils.put("topicServer", topicName, comms.get(client.getTopic(topicName)));
        return client;
    }
}
