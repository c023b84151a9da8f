package com.netease.pushservice.core;

/**
 * 消息的类型
 * 
 */
public enum MessageType {
	/**
	 * 注册消息
	 */
	register,
	/**
	 * 注册绑定消息
	 */
	reg_bind,
	/**
	 * 绑定消息
	 */
	bind,
	/**
	 * 取消绑定
	 */
	cancel_bind,
	/**
	 * 普通发送消息
	 */
	ordinary,
	/**
	 * 客户端上报信息
	 */
	reportInfo,
	/**
	 * 重连消息
	 */
	reconnect,
	/**
	 * 重连消息
	 */
	reconnect2,
	/**
	 * 重连确认消息
	 */
	reconnect2_ack,
	/**
	 * 解除绑定消息
	 */
	uninstall,
	/**
	 * 验证消息
	 */
	verify,
	/**
	 * 确认消息
	 */
	ack,
	/**
	 * 注册确认消息
	 */
	registerack,
	/**
	 * 绑定确认消息
	 */
	bindack,
	/**
	 * 取消绑定确认消息
	 */
	cancel_bindack,
	/**
	 * 解除绑定确认消息
	 */
	uninstallack,
	/**
	 * 信息上报确认消息
	 */
	reportInfoack,
	/**
	 * 广播消息
	 */
	broadcast,
	/**
	 * 指定推送消息
	 */
	specify,
	/**
	 * ping消息
	 */
	ping,
	/**
	 * pong消息
	 */
	pong,
	
	/**
	 * ServiceManager passes register, bind, cancel_bind, ordinary and reportInfo to
	 * Utils.generateMsgId when it builds request ids.
	 */
	attachment,
	/**
	 * 离线消息
	 */
	offline,
	/**
	 * 连接服务器的内部事件
	 */
	service_connect,
	/**
	 * 连接服务器失败的内部事件
	 */
	service_connect_failed,
	/**
	 * 服务器断开连接的内部事件
	 */
	service_disconnect,
	/**
	 * 发送消息失败的内部事件
	 */
	service_send_failed,
	/**
	 * 心跳超时的内部事件
	 */
	service_heartbeat_failed;
	
}
