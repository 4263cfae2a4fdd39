/*
 * Subscribes a client to topicName with a callback object built by reflection from the class named
 * in cls. Success, or the failure message, is reported in a result map.
 */
package com.taldelor.mq.extproperty;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * 消费者：连接MQ服务，以 cls 类为回调订阅 topicName
 */
public class MqttCilent {

    /***
     * params: topicName, clientId, cls
     */
    public Map<String, Object> execute(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // The class needs a public no-argument constructor, and a class that is not an
            // MqttCallback fails the cast; both end in the catch.
            MqttCallback callback = (MqttCallback) Class.forName(params.get("cls").toString()).newInstance();
            MqttServer.connect(params, callback).subscribe(params.get("topicName").toString());
            result.put("success", true);
        } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }
}
