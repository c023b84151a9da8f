/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt, "wmqtt"), which is not to be had.
 * The work is handed on to Eclipse Paho mqttv3 1.2.5. This is the base checked exception
 * the push service catches.
 */
package com.ibm.mqtt;

public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;

	public MqttException() {
	}

	public MqttException(String msg) {
		super(msg);
	}

	public MqttException(Throwable cause) {
		super(cause);
	}
}
