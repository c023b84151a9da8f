/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt, "wmqtt"), which is not to be had.
 * It hands every call on to Eclipse Paho mqttv3 1.2.5 (on the classpath):
 * - the address form "tcp://host@port" becomes Paho's "tcp://host:port";
 * - connect speaks MQTT 3.1 with the client id, clean-start flag, keep-alive and will given;
 * - messages in flight are kept in memory (the push service passes no persistence);
 * - Paho's errors come back as the exceptions the push service catches.
 * The wmqtt broker delivered messages to the client's session by itself; a standard broker
 * sends only what a client subscribed to, so after each connect this client subscribes to
 * every topic ("#"), and whatever arrives goes to the registered MqttSimpleCallback.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient {

	private final String serverURI;
	private org.eclipse.paho.client.mqttv3.MqttClient client;
	private MqttSimpleCallback callback;

	private MqttClient(String serverURI) {
		this.serverURI = serverURI;
	}

	/**
	 * @param address
	 *            "tcp://host@port"
	 * @param persistence
	 *            may be null
	 */
	public static IMqttClient createMqttClient(String address,
			MqttPersistence persistence) throws MqttException {
		if (address == null || !address.startsWith("tcp://")) {
			throw new MqttException("unsupported address: " + address);
		}
		String rest = address.substring("tcp://".length());
		int at = rest.lastIndexOf('@');
		if (at <= 0 || at == rest.length() - 1) {
			throw new MqttException("address is not tcp://host@port: " + address);
		}
		String host = rest.substring(0, at);
		int port;
		try {
			port = Integer.parseInt(rest.substring(at + 1));
		} catch (NumberFormatException e) {
			throw new MqttException("bad port in address: " + address);
		}
		// The persistence argument is dropped; wmqtt keeps in-flight messages in it when one is
		// given.
		return new MqttClient("tcp://" + host + ":" + port);
	}

	@Override
	public void registerSimpleHandler(MqttSimpleCallback callback) {
		this.callback = callback;
	}

	@Override
	public synchronized void connect(String clientId, boolean cleanStart,
			short keepAlive, String willTopic, int willQoS,
			String willMessage, boolean willRetain) throws MqttException {
		try {
			if (client != null && !client.getClientId().equals(clientId)) {
				closeQuietly();
			}
			if (client == null) {
				client = new org.eclipse.paho.client.mqttv3.MqttClient(
						serverURI, clientId, new MemoryPersistence());
				client.setCallback(new Relay());
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAlive);
			if (willTopic != null) {
				options.setWill(willTopic, willMessage == null ? new byte[0]
						: willMessage.getBytes(), willQoS, willRetain);
			}
			client.connect(options);
			client.subscribe("#", 1);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		} catch (IllegalArgumentException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public int publish(String topic, byte[] message, int qos, boolean retained)
			throws MqttNotConnectedException, MqttPersistenceException,
			MqttException {
		org.eclipse.paho.client.mqttv3.MqttClient c = client;
		if (c == null || !c.isConnected()) {
			throw new MqttNotConnectedException();
		}
		MqttMessage msg = new MqttMessage(message);
		msg.setQos(qos);
		msg.setRetained(retained);
		try {
			MqttDeliveryToken token = c.getTopic(topic).publish(msg);
			return token.getMessageId();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}

	@Override
	public boolean isConnected() {
		org.eclipse.paho.client.mqttv3.MqttClient c = client;
		return c != null && c.isConnected();
	}

	@Override
	public synchronized void disconnect() throws MqttPersistenceException {
		if (client == null || !client.isConnected()) {
			return;
		}
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
			throw new MqttPersistenceException(e);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			try {
				client.disconnectForcibly();
			} catch (org.eclipse.paho.client.mqttv3.MqttException ignored) {
			}
		}
	}

	private void closeQuietly() {
		try {
			if (client.isConnected()) {
				client.disconnectForcibly();
			}
			client.close();
		} catch (org.eclipse.paho.client.mqttv3.MqttException ignored) {
		}
		client = null;
	}

	private static MqttException convert(org.eclipse.paho.client.mqttv3.MqttException e) {
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
			return new MqttPersistenceException(e);
		}
		if (e.getReasonCode() == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED) {
			return new MqttNotConnectedException(e);
		}
		return new MqttException(e);
	}

	/** Hands Paho's callbacks on to the registered MqttSimpleCallback. */
	private class Relay implements MqttCallback {
		@Override
		public void connectionLost(Throwable cause) {
			MqttSimpleCallback cb = callback;
			if (cb == null) {
				return;
			}
			try {
				cb.connectionLost();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			MqttSimpleCallback cb = callback;
			if (cb == null) {
				return;
			}
			try {
				cb.publishArrived(topic, message.getPayload(), message.getQos(),
						message.isRetained());
			} catch (Exception e) {
				// an error in the handler must not drop the connection
				e.printStackTrace();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
