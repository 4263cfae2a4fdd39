/*
 * Publishes MQTT messages and starts or stops a heartbeat-check subscriber. It loads handler
 * classes by name and calls their execute(Map) method by reflection. Each handler returns a map
 * whose "topic" entry is the MqttTopic to publish on. State shared between calls lives in
 * CacheUtils: a running flag under "topicNameScheduledLiveCheak", the ClientComms per topic name
 * under "topicServer", and last-publish times under a caller-given key. The publishing methods
 * connect through a handler, publish, and then shut that connection down. Most methods catch
 * failures and return them as success false with the exception message instead of throwing.
 */
package com.taldelor.mq.service;

import com.taldelor.utils.CacheUtils;
import com.taldelor.utils.CommonContext;
import com.taldelor.utils.PropertyUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Holds no fields of its own; every piece of state it reads or writes goes through CacheUtils.
 */
public class MqttService {

    /**
     * Stores param "updateTime" in region CacheClientKey under the key param "name", so "q1" with
     * 12345 gives cache(CacheClientKey, "q1") = 12345. LiveCheakCallback.getUpateResult reads
     * entries of this shape from the regions "aliveTime" and "modularAliveTime". A missing "name"
     * throws NullPointerException at toString.
     */
    public void writeInHeartbeatInfo(Map<String, Object> param, String CacheClientKey) {
        CacheUtils.put(CacheClientKey, param.get("name").toString(), param.get("updateTime"));
    }

    /**
     * 开启订阅 定时检查 mq服务状态
     */
    public Map<String, Object> startTopicSub() {
        Map<String, Object> map = new HashMap<String, Object>();
        //开启定时检查线程
        if (CacheUtils.get("topicNameScheduledLiveCheak", PropertyUtil.getProperty("topicNameScheduledLiveCheak")) == null) {
            // startServer sets the flag only when the callback succeeds. On failure the flag stays
            // unset, and a later call starts again.
            map = startServer();
        } else {
            // This branch returns only a "msg" entry and no "success" key.
            map.put("msg", "已经启动，请先停止运行");
        }
        return map;
    }


    /**
     * 定时检查 mq服务状态 停止
     */
    public Map<String, Object> stopTopicSub() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The running flag set by startServer decides whether there is anything to stop.
        if (CacheUtils.get("topicNameScheduledLiveCheak", PropertyUtil.getProperty("topicNameScheduledLiveCheak")) == null) {
            map.put("msg", "监听未启动");
        } else {

            // The configured heartbeat-check topic name is both the flag key and the key of the
            // cached connection.
            ClientComms c = (ClientComms) CacheUtils.get("topicServer", PropertyUtil.getProperty("topicNameScheduledLiveCheak"));
            MqttException ex = new MqttException(MqttException.REASON_CODE_CONNECTION_LOST);
            // LiveCheakCallback.connectionLost reruns the client extension only while this flag is
            // present. Removing the flag before the shutdown keeps that handler from acting on a
            // loss reported by this shutdown.
            CacheUtils.remove("topicNameScheduledLiveCheak", PropertyUtil.getProperty("topicNameScheduledLiveCheak"));
            c.shutdownConnection(null, ex);
            // After this removal, a later lookup of this topic's connection finds nothing.
            CacheUtils.remove("topicServer", PropertyUtil.getProperty("topicNameScheduledLiveCheak"));
            map.put("msg", "已经停止");
        }
        return map;
    }


    /***
     * 定时检查mq服务状态
     */
    public static Map<String, Object> startServer() {
        Map<String, Object> params = new HashMap();
        Map<String, Object> results = new HashMap();
        // The topic name, client id and class name go to the handler as its only input.
        params.put("topicName", PropertyUtil.getProperty("topicNameScheduledLiveCheak"));
        // The current time in milliseconds is the client id, so each start uses a new id.
        params.put("clientId", new Date().getTime());
        params.put("cls", PropertyUtil.getProperty("ScheduledLiveCallback"));
        try {
            //获取MQServer 业务逻辑对象
            Class<?> clz = Class.forName(PropertyUtil.getProperty("ScheduledLiveCallback"));
            // newInstance needs a public no-argument constructor on the configured class.
            Object obj = clz.newInstance();
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones, and the parameter type must be exactly Map.
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            results = (Map) m.invoke(obj, params);
            // Boolean.TRUE.equals treats a missing, null or non-Boolean "success" as failure, so
            // the flag stays unset.
            if (Boolean.TRUE.equals(results.get("success"))) {
                CacheUtils.put("topicNameScheduledLiveCheak", PropertyUtil.getProperty("topicNameScheduledLiveCheak"), true);
            }
        } catch (Exception e) {
            // The catch covers a failed class lookup, construction or handler call alike.
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;

    }


    /***
     * 发送mq消息
     *
     * 逻辑处理已经完成了 直接发消息
     *
     * Map<String, Object> params  预先定义好参数
     * String messages                 消息字符串
     * String CacheClientKey           心跳缓存键
     *  clientId
     *   topicName
     *
     *   示例：
     *    Map<String, Object> params = new HashMap();
     *    params.put("topicName","topicName q1");
     *    params.put("clientId", currentlyTime);
     *
     *  Map<String, Object> sendPubMessage(Map<String, Object> params,String messages,String CacheClientKey)
     *
     */

    public Map<String, Object> sendPubMessage(Map<String, Object> params, String messages, String CacheClientKey) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            // The message is parsed before any connection is opened, so invalid JSON fails without
            // connecting.
            JSONObject jsonObject = JSONObject.fromObject(messages);
            //获取MQServer 业务逻辑对象
            Class<?> clz = Class.forName(CommonContext.MqServerExtproperty);
            Object obj = clz.newInstance();
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            // The handler's map becomes the result, so its entries are returned along with the
            // final "success".
            resultMap = (Map) m.invoke(obj, params);
            MqttMessage message = new MqttMessage();
            // QoS 1 asks for at-least-once delivery, and retained asks the broker to keep this
            // message for new subscribers.
            message.setQos(1);
            message.setRetained(true);
            // The JSON is URL-encoded as GBK, which yields ASCII text, so the default-charset
            // getBytes does not alter it. For example, {"a":1} becomes %7B%22a%22%3A1%7D, and
            // receivers must URL-decode it as GBK.
            byte[] sub = URLEncoder.encode(jsonObject.toString(), "GBK").getBytes();
            message.setPayload(sub);
            MqttTopic topic = (MqttTopic) resultMap.get("topic");
            topic.publish(message);

            Map<String, Object> param = new HashMap();
            System.out.println("-----------------");
            System.out.println(CacheClientKey);
            param.put("name", params.get("topicName"));
            param.put("updateTime", new Date().getTime());
            System.out.println(param);
            //写入心跳
            writeInHeartbeatInfo(param, CacheClientKey);

            // 关闭通道
            ClientComms c = (ClientComms) CacheUtils.get("topicServer", params.get("topicName").toString());
            // The connection-lost reason code is passed as the shutdown cause.
            MqttException ex = new MqttException(MqttException.REASON_CODE_CONNECTION_LOST);
            c.shutdownConnection(null, ex);
            // This value replaces any "success" the handler returned.
            resultMap.put("success", true);
        } catch (Exception e) {
            // A failure after publishing, such as in the heartbeat write or the shutdown, still
            // reports false even though the message was sent.
            resultMap.put("success", false);
            resultMap.put("msg", e.getMessage());
        }
        return resultMap;
    }

    /**
     * 自定义消息推送 一供使用
     *
     * @param params
     */


    public Map<String, Object> CustomTopic(Map<String, Object> params) {
        // The handler class is named by params "cls", and the same map is its input. On success
        // its map is returned as is, with no "success" added here.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            //获取MQServer 业务逻辑对象
            Class<?> clz = Class.forName(params.get("cls").toString());
            Object obj = clz.newInstance();
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            resultMap = (Map) m.invoke(obj, params);

        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("msg", e.getMessage());
        }
        return resultMap;

    }

    /**
     * 捕获异常信息并发送到心跳主题
     *
     * @param e 异常对象
     */
    public static Map<String, Object> CaptureException(Object e, String modularName) {
        // This map first holds the error event. On success it is replaced by the result, and on
        // failure it is returned with the partly built event plus success false.
        Map<String, Object> message = new HashMap<String, Object>();
        try {
            message.put("type", CommonContext.TYPE_Heartbeat_ERRER);
            message.put("modularName", modularName);
            Map<String, Object> errInfo = new HashMap<String, Object>();
            // A non-Exception argument, such as an Error, throws ClassCastException here and ends
            // in the catch below.
            Exception ex = (Exception) e;
            // Class.toString adds a "class " prefix, giving for example "class
            // java.lang.IllegalStateException:boom".
            errInfo.put("errMsg", ex.getClass() + ":" + ex.getMessage());
            List<String> errInfoList = new ArrayList<String>();
            StackTraceElement[] s = ex.getStackTrace();
            for (int i = 0; i < s.length; i++) {
                // Each frame becomes "Class.method(line)", such as "a.B.run(42)"; the line is
                // negative when the frame has no line number.
                errInfoList.add(s[i].getClassName() + "." + s[i].getMethodName() + "(" + s[i].getLineNumber() + ")");
            }
            errInfo.put("errExt", errInfoList);
            message.put("errInfo", errInfo);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            message.put("happenTime", df.format(new Date()));// new Date()为获取当前系统时间
            JSONObject jsonObject = JSONObject.fromObject(message);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("clientId", new Date().getTime());
            // Error events go to the same heartbeat topic that LiveCheakCallback replies on.
            params.put("topicName", PropertyUtil.getProperty("topicNameHearBeat"));
            //获取MQServer 业务逻辑对象
            Class<?> clz = Class.forName(CommonContext.MqServerExtproperty);
            Object obj = clz.newInstance();
            Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
            Map<String, Object> resultMap = (Map) m.invoke(obj, params);

            MqttMessage messages = new MqttMessage();
            messages.setQos(1);
            messages.setRetained(true);
            byte[] sub = jsonObject.toString().getBytes("GBK");
            // The GBK bytes are decoded as GBK and then encoded with the platform default charset.
            messages.setPayload(new String(sub, "GBK").getBytes());
            MqttTopic topics = (MqttTopic) resultMap.get("topic");
            topics.publish(messages);

            // 关闭Mq对象
            ClientComms c = (ClientComms) CacheUtils.get("topicServer", PropertyUtil.getProperty("topicNameHearBeat"));
            MqttException mqEx = new MqttException(MqttException.REASON_CODE_CONNECTION_LOST);
            c.shutdownConnection(null, mqEx);
            // Dropping the cached connection means a later lookup for this topic finds nothing
            // until a new one is stored.
            CacheUtils.remove("topicServer", PropertyUtil.getProperty("topicNameHearBeat"));
            message = new HashMap<String, Object>();
            message.put("success", true);
        } catch (Exception exception) {
            message.put("success", false);
            message.put("msg", exception.getMessage());
        }
        return message;
    }

}
