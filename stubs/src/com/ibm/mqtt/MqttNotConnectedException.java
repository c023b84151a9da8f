/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt): thrown when a publish is tried
 * while the client is not connected. The work is handed on to Eclipse Paho mqttv3 1.2.5.
 */
package com.ibm.mqtt;

public class MqttNotConnectedException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttNotConnectedException() {
	}

	public MqttNotConnectedException(Throwable cause) {
		super(cause);
	}
}
