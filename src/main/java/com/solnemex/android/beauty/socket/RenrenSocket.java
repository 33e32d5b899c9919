/*
 * Builds and sends the order-acceptance message for the socket protocol. acceptOrder assembles a
 * hex string from header fields and the order id, appends a check code, escapes and wraps it,
 * converts it to bytes and passes it to writeSocket, which reports success as a boolean.
 */
package com.solnemex.android.beauty.socket;

import com.solnemex.android.beauty.ServiceLocation;
import com.solnemex.android.beauty.beauty_utils.ConvertUtil;
import com.solnemex.android.beauty.entity.OrderInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class RenrenSocket {
	private static final String IDENTIFICATION = "7E";
//	接单成功[00] ；接单失败[01] ；接单无效[02]

	public static final String RESULT_SUCCESS = "00";
	public static final String RESULT_FAILURE = "01";
	public static final String RESULT_ERROR = "02";

	private static final String UP_ORDER = "8F00";
	private static final String UP_CANCEL_ORDER = "8F09"; // 订单取消通知

	/**
	 * 接单
	 */
	public static boolean acceptOrder(Socket socket, OrderInfo order, ServiceLocation service) {
		// 消息流水号 2字节 WORD 单个设备唯一
		// 数据内容 N 字节 BYTE [0,4]
		// 出租车内部订单号 4 字节 DWORD
		System.out.println("acceptOrder------------");
		String msgID = "0B01";
		String msgBodyLength = "0004";
		String isuSign = "100005138044";
		int i = service.getOrderSerial();
		// Uses the service's current order serial plus one, so a serial of 7 yields the number for
		// 8; formatting is left to getSerialNumber.
		String msgBodySequence = ServiceLocation.getSerialNumber(i + 1);
		String operateId = order.getOrderId();
		String cmd = msgID + msgBodyLength + isuSign + msgBodySequence;
		cmd += operateId;
		// The check code is appended before escaping, so it is computed over the unescaped
		// content; swapping these steps would change what it covers.
		cmd = ConvertUtil.addCheckCode(cmd);

		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = ConvertUtil.addInstruction(cmd);
		System.out.println("cmd:" + cmd);
		return writeSocket(socket, ConvertUtil.stringToByte(cmd));
	}

	private static boolean writeSocket(Socket socket, byte[] socketInfo) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(socketInfo);
			out.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
			// An IOException is printed and reported as false.
			return false;
		}
		return true;
	}

	private static void print4Byte(String str) {
		int i = 0;
		for (char c : str.toCharArray()) {
			System.out.print(c);
			i++;
			// Prints two characters, then a space, so "0B01" is shown as "0B 01 ".
			if (i == 2) {
				i = 0;
				System.out.print(" ");
			}
		}
		System.out.println();
	}
}
