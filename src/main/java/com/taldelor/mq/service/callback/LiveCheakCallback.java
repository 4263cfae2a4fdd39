/*
 * Implements the Paho MqttCallback for heartbeat checks, and its execute(Map) matches the
 * reflective contract MqttService uses. execute stores its params in the static tempMap and passes
 * them to the client extension class named by CommonContext.MqCilentExtproperty. connectionLost
 * and deliveryComplete call that extension again with tempMap. messageArrived answers topic or
 * module heartbeat queries: it looks up cached last-seen times for the requested names and
 * publishes them on the heartbeat topic over a fresh connection, which it then shuts down.
 */
package com.taldelor.mq.service.callback;

import com.taldelor.utils.CacheUtils;
import com.taldelor.utils.CommonContext;
import com.taldelor.utils.PropertyUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * 心跳检查
 */
public class LiveCheakCallback implements MqttCallback {
    /**
     * This field is static, so it is shared by every instance and holds the params of the most
     * recent execute call; it is an empty map until the first call.
     */
    public static Map<String, Object> tempMap = new HashMap<String, Object>();

    //当连接中断
    public void connectionLost(Throwable cause) {

        //mq 服务连接断开
        if (CacheUtils.get("topicNameScheduledLiveCheak", PropertyUtil.getProperty("topicNameScheduledLiveCheak")) != null) {
            // Reruns the extension with the stored params only while the running flag is set.
            // stopTopicSub clears the flag first, and any exception here is ignored.
            try {
                Class<?> clz = Class.forName(CommonContext.MqCilentExtproperty);
                Object obj = clz.newInstance();
                Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
                m.invoke(obj, tempMap);
            } catch (Exception e) {

            }
        }
    }

    //执行方法
    public void messageArrived(String topic, MqttMessage message) throws Exception {


        Map<String, Object> returnResult = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> result = new HashMap<String, Object>();
        // The payload is decoded with the platform default charset, and a bare "close" message
        // produces no reply.
        if (!new String(message.getPayload()).equals("close")) {
            JSONObject jsonObject = JSONObject.fromObject(new String(message.getPayload()));
            //topic
            if (jsonObject.get("type").equals(CommonContext.TYPE_Heartbeat_TOPIC)) {
                // fastjson turns "info" into a map of names to flags, for example {"q1":true}.
                resultMap = com.alibaba.fastjson.JSONObject.parseObject(jsonObject.getString("info"));
                // Topic queries read times from the "aliveTime" region.
                result = getUpateResult(resultMap, "aliveTime");
                returnResult.put("type", CommonContext.TYPE_Heartbeat_TOPIC);
            }
            //modular
            else if (jsonObject.get("type").equals(CommonContext.TYPE_Heartbeat_MODULAR)) {
                resultMap = com.alibaba.fastjson.JSONObject.parseObject(jsonObject.getString("info"));
                // Module queries read times from the "modularAliveTime" region.
                result = getUpateResult(resultMap, "modularAliveTime");
                returnResult.put("type", CommonContext.TYPE_Heartbeat_MODULAR);
            }


            //处理完成 发送消息
            returnResult.put("info", result);
            // A reply is published even when the type matches neither case; it then has no "type"
            // and an empty "info".
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("clientId", new Date().getTime());
            params.put("topicName", PropertyUtil.getProperty("topicNameHearBeat"));
            Class<?> clz = Class.forName(CommonContext.MqServerExtproperty);
            Object obj = clz.newInstance();
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            resultMap = (Map) m.invoke(obj, params);
            MqttMessage messages = new MqttMessage();
            messages.setQos(1);
            messages.setRetained(true);
            jsonObject = JSONObject.fromObject(returnResult);
            // This is the same GBK round trip as in CaptureException.
            byte[] sub = jsonObject.toString().getBytes("GBK");
            messages.setPayload(new String(sub, "GBK").getBytes());
            MqttTopic topics = (MqttTopic) resultMap.get("topic");
            // The reply is published retained with QoS 1 on the heartbeat topic.
            topics.publish(messages);
            //关闭通道
            ClientComms c = (ClientComms) CacheUtils.get("topicServer", PropertyUtil.getProperty("topicNameHearBeat"));
            MqttException ex = new MqttException(MqttException.REASON_CODE_CONNECTION_LOST);
            c.shutdownConnection(null, ex);
            // Dropping the cached connection means the next reply looks up a connection stored
            // anew.
            CacheUtils.remove("topicServer", PropertyUtil.getProperty("topicNameHearBeat"));
        }

    }

    /**
     * 消息发送完成
     */
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Runs after each completed delivery with the stored params, and any error is ignored.
        try {
            Class<?> clz = Class.forName(CommonContext.MqCilentExtproperty);
            Object obj = clz.newInstance();
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            m.invoke(obj, tempMap);
        } catch (Exception e) {
        }
    }


    /***
     * 创建一个消费者 固定订阅MQ服务
     *
     * Map<String, Object> params  预先定义好参数
     *
     */
    public Map<String, Object> execute(Map<String, Object> params) {
        Map<String, Object> results = new HashMap<String, Object>();
        // The params are stored before the call, so the callbacks reuse them even if the extension
        // fails.
        tempMap = params;
        try {
            //获取MQServer 业务逻辑对象
            Class<?> clz = Class.forName(CommonContext.MqCilentExtproperty);
            Object obj = clz.newInstance();
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            results = (Map) m.invoke(obj, params);
        } catch (Exception e) {
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }


    /**
     * 获取处理结果(模块/topic)
     *
     * @param resultMap
     * @param CacheClientKey
     */
    public static Map<String, Object> getUpateResult(Map<String, Object> resultMap, String CacheClientKey) {
        // Only names flagged true that have a cached time are copied. For example,
        // {"q1":true,"q2":false} with aliveTime q1=12345 gives {"q1":12345}. Each value must be a
        // Boolean: a null throws NullPointerException on unboxing, and any other type throws
        // ClassCastException.
        Map<String, Object> result = new HashMap<String, Object>();
        //判断是否需要返回最新时间
        for (String key : resultMap.keySet()) {
            if ((Boolean) resultMap.get(key)) {
                //判断是否有值
                if (CacheUtils.get(CacheClientKey, key) != null) {
                    result.put(key, CacheUtils.get(CacheClientKey, key));
                }
            }
        }
        return result;
    }


}
