/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt): the message store a client may be
 * given. The push service passes null; the Paho client behind MqttClient then keeps its
 * in-flight messages in memory.
 */
package com.ibm.mqtt;

public interface MqttPersistence {
}
