/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt): thrown when the message store
 * fails. The work is handed on to Eclipse Paho mqttv3 1.2.5.
 */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttPersistenceException() {
	}

	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
