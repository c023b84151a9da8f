/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt): the client interface, with the
 * calls the push service makes. MqttClient implements it over Eclipse Paho mqttv3 1.2.5.
 */
package com.ibm.mqtt;

/**
 * IBM's interface has more calls, such as subscribe.
 */
public interface IMqttClient {
	void registerSimpleHandler(MqttSimpleCallback callback);

	void connect(String clientId, boolean cleanStart, short keepAlive,
			String willTopic, int willQoS, String willMessage, boolean willRetain)
			throws MqttException;

	int publish(String topic, byte[] message, int qos, boolean retained)
			throws MqttNotConnectedException, MqttPersistenceException,
			MqttException;

	boolean isConnected();

	void disconnect() throws MqttPersistenceException;
}
