package com.netease.pushservice.event;

/***
 * @Class EventType
 * @function kinds of events reported to an EventHandler; the names, in any case, are also the
 *           topics of the service's status broadcasts.
 * 
 */
public enum EventType {
	/**
	 * The names double as broadcast topics, so renaming a constant changes its topic.
	 */
	REGISTER,
	BIND_ACCOUNT,
	CANCEL_BIND_ACCOUNT,
	SEND_MESSAGE,
	REPORT_INFORMATION,
	OFFLINE_MESSAGE,
	SERVICE_CONNECT,
	SERVICE_DISCONNECT,
	SERVICE_SEND_FAILED,
	SERVICE_HEARTBEAT_FAILED,
	SERVICE_CONNECT_FAILED,
	SERVICE_BIND,
	SERVICE_UNBOUND
}
