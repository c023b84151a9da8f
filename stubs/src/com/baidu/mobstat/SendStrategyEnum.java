/*
 * Stand-in for Baidu mobile statistics (com.baidu.mobstat), a statistics service that is not
 * to be had: when the statistics would be sent.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
	/**
	 * Baidu's enum also has APP_START and ONCE_A_DAY.
	 */
	SET_TIME_INTERVAL
}
