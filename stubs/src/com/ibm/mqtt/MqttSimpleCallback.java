/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt): the callback a client reports a
 * lost connection and arrived messages to.
 */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
	void connectionLost() throws Exception;

	void publishArrived(String topic, byte[] payload, int qos, boolean retained)
			throws Exception;
}
