/*
 * Holds shared public static strings, two fully qualified class names and three heartbeat type
 * labels, which any code can read without creating an instance.
 */
package com.taldelor.utils;

public class CommonContext {
    public static String MqCilentExtproperty="com.taldelor.mq.extproperty.MqttCilent";
    public static String MqServerExtproperty="com.taldelor.mq.extproperty.MqttServer";
    public static String TYPE_Heartbeat_TOPIC="TopicHeartbeat";
    public static String TYPE_Heartbeat_MODULAR="ModularHeartbeat";
    public static String TYPE_Heartbeat_ERRER="ErrerInfoooooooo";
}
