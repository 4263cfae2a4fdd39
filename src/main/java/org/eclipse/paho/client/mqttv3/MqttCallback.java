package org.eclipse.paho.client.mqttv3;

import java.util.Map;

/******************************************************************************
 * 扩展回调函数定义
 *******************************************************************************/
public interface MqttCallback {
    /**
     * This method is called when the connection to the server is lost.
     *
     * @param cause the reason behind the loss of connection.
     */
    public void connectionLost(Throwable cause);

    /**
     * This method is called when a message arrives from the server.
     *
     * <p>
     * This method is invoked synchronously by the MQTT client. An
     * acknowledgment is not sent back to the server until this
     * method returns cleanly.
     * </p>
     *
     * @param topic   name of the topic on the message was published to
     * @param message the actual message.
     * @throws Exception if a terminal error has occurred, and the client should be shut down
     */
    public void messageArrived(String topic, MqttMessage message) throws Exception;

    /**
     * Called when delivery for a message has been completed, and all
     * acknowledgments have been received. For QoS 0 messages it is
     * called once the message has been handed to the network for
     * delivery. For QoS 1 it is called when PUBACK is received and
     * for QoS 2 when PUBCOMP is received. The token will be the same
     * token as that returned when the message was published.
     *
     * @param token the delivery token associated with the message.
     */
    public void deliveryComplete(IMqttDeliveryToken token);

    /******************************************************************************
     * 扩展执行方法：传入参数集合，返回结果集合
     *******************************************************************************/
    public Map<String, Object> execute(Map<String, Object> params);
}
