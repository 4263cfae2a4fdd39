/*
 * Entry point that starts the topic subscription and prints the returned result map.
 */
package com.taldelor.mq;

import com.taldelor.mq.service.MqttService;

/**
 * 启动类：开启心跳检查订阅，MQ客户端线程保持运行
 */
public class MqttApplication {
    public static void main(String[] args) {
        System.out.println(new MqttService().startTopicSub());
    }
}
