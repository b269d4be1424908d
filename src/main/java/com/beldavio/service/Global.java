package com.beldavio.service;

/**
 * The texts that the screens show about the printer connection and the push service.
 */
public class Global {
	public static final String toast_connecting = "正在连接";
	public static final String toast_notconnect = "没有连接蓝牙打印机，是否现在连接？";
	public static final String toast_fail = "连接蓝牙打印机失败，请确认打印机已开机并在附近，然后重新连接";
	public static final String toast_success = "连接蓝牙打印机成功";
	public static final String isConnectOtherPrinter = "已连接蓝牙打印机，是否连接其他蓝牙打印机？";
	public static final String sendPNClose = "消息推送已关闭";
	public static final String sendPNAutoStart = "消息推送已自动开启";
}
