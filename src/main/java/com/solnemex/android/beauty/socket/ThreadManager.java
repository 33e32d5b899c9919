/*
 * Keeps one TCP socket to a central server, polls it on a background thread, and turns each
 * received chunk into a lowercase hex string. The frame between 7e markers is routed by its first
 * four hex characters to a handler. Each handler reads fixed-offset fields, broadcasts an intent
 * limited to the app package, updates the local order database on a worker thread, and answers
 * with a common reply. Outgoing commands share a serial counter kept in SharedPreferences and are
 * framed the same way through ConvertUtil. Construct it with a ServiceLocation context, then call
 * start(). Callers set curSocketOperate before sending a request so the later reply can be tagged.
 */
package com.solnemex.android.beauty.socket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.AlarmReceiver;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.ServiceLocation;
import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.ConvertUtil;
import com.solnemex.android.beauty.beauty_utils.DatabaseHelper;
import com.solnemex.android.beauty.beauty_utils.Order;
import com.solnemex.android.beauty.beauty_utils.ReverseConvertUtil;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.OrderInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通信线程
 */
public class ThreadManager implements Runnable {
	
	/**
	 * 通信地址
	 */
	private String url = "";
	/**
	 * 通信端口
	 */
	private int port =6223;
	/**
	 * Epoch milliseconds of the last heartbeat-interval reset in run(); it starts at 0, so the
	 * first pass always resets it.
	 */
	private long lastTimeSendHeart;
	/**
	 * The polling loop runs only while this equals the current thread, so stop() (nulling it) or a
	 * second start() (replacing it) ends an earlier loop at its next check.
	 */
	private volatile Thread myThread;
	/**
	 * Shared by the polling thread, which may null or replace it in ReadText and reconnect, and by
	 * the senders, which write to whatever socket is current.
	 */
	private Socket socket;
	/**
	 * The constructor's context cast to ServiceLocation; any other context type throws
	 * ClassCastException. It is used to broadcast, to start the activity and to open
	 * DatabaseHelper.
	 */
	private ServiceLocation service;
	/**
	 * Toggled by suspend(); while true, run() waits on this object's monitor before its next read.
	 */
	private volatile boolean threadSuspended;
	/**
	 * Set by callers to a Constants.SocketOperate value before they send a request. dealCenterMsg
	 * reads it when a common reply arrives, chooses the broadcast from it, and then resets it to
	 * 0.
	 */
	public int curSocketOperate; 
	private int mode = 0;
	/**
	 * Order id (8 hex chars) of the most recent new-order push; finishOrder and cancelOrder send
	 * it as the operation id, so it is empty until a new order has arrived.
	 */
	private String currentOrderIdStr="";
	private String openId;
	private String tel;
	boolean test = true;
	/**
	 * Holds heart_time (seconds), the orderSerial counter and register_terminal, which every
	 * outgoing command puts after its "10" prefix.
	 */
	public SharedPreferences prefs;
	/**
	 * Connects at once. A failure is only printed and leaves socket null, which the first ReadText
	 * pass handles by sleeping and reconnecting.
	 */
	public ThreadManager(Context context){
		super();
		service = (ServiceLocation)context;
		// The preferences file is named after the app_name resource; mode 0 is MODE_PRIVATE.
		prefs = context.getSharedPreferences(context.getResources().getString(R.string.app_name), 0);
		// 获取socket连接
		try {
			if(this.socket==null){
				log("----init socket-------");
				this.socket = new Socket(url, port);
				log("new socket:"+socket);
			}else{
				log("----had socket-------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call creates a new thread. Because myThread is replaced, a loop started earlier fails
	 * its identity check and exits after its current pass.
	 */
	public void start() {
		myThread = new Thread(this, "myThread");
		myThread.start();
	}

	/**
	 * Each pass waits while suspended, reads one chunk (ReadText polls for up to about a second),
	 * routes any non-empty frame, and then checks the heartbeat interval.
	 */
	public void run() {
		log("run()");
		while (myThread == Thread.currentThread()) {
			synchronized (this) {
				// The myThread null check lets stop() end a suspended thread: the interrupt breaks
				// wait(), this condition is false once myThread is null, and the outer loop then
				// exits.
				while (threadSuspended && myThread != null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Null means no socket, no data within the poll window, or a read failure; otherwise
			// it is the chunk as hex.
			String readtext = ReadText(socket);
			if (readtext != null)
				log("readtext:" + readtext);
			// Blank chunks and the literal "0" are skipped; anything else goes to dealCenterMsg,
			// which ignores chunks with no 7e…7e span.
			if (readtext != null && !readtext.equals("0") && readtext.trim().length()>0) {
				dealCenterMsg(readtext);
			}
			// 心跳间隔（秒）
			int heartTime = prefs.getInt("heart_time", 60)*1000;
			// With heart_time 60, the timestamp moves forward at most once every 60000 ms of loop
			// time.
			if(System.currentTimeMillis()-this.lastTimeSendHeart>=heartTime){
				lastTimeSendHeart = System.currentTimeMillis();
			}
			
		}
	}

	/**
	 * Synchronized with suspend(). myThread is cleared before the interrupt so that the woken
	 * thread sees null in both loop conditions.
	 */
	public synchronized void stop() {
		if (myThread != null) {
			Thread moribund = myThread;
			myThread = null;
			moribund.interrupt();
		}
	}

	/**
	 * The first call pauses and the second resumes. Only the resume calls notify(), which wakes
	 * the wait() in run(); a pause takes effect at the top of the next pass, not mid-read.
	 */
	public synchronized void suspend() {
		threadSuspended = !threadSuspended;
		if (!threadSuspended) {
			log("暂停 thread");
			notify();
		}
	}

	/**
	 * Only sockets created afterwards by getSocket or reconnect use the new port.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public String getTel() {
		return tel;
	}
	
	public void setTel(String tel) {
		this.tel = tel;
	}
	
	public String getOpenId() {
		return openId;
	}
	
	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/**
	 * Creates the socket lazily only when the field is null. If that fails, the error is printed
	 * and null is returned.
	 */
	public Socket getSocket() {
		try {
			if(this.socket==null){
				log("----init socket-------");
				this.socket = new Socket(url, port);
			}else{
				log("----had socket-------");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * 指令读取数据
	 * 
	 * @param csocket
	 *            socket
	 * @return 接收到的数据
	 */
	public String ReadText(Socket csocket) {
		String sReadFromServer = null;
		try {
			// With no socket, the thread sleeps one second before reconnecting, which limits
			// attempts to about one per loop pass.
			if(csocket==null){
				SystemClock.sleep(1000);
				reconnect();
				return sReadFromServer;
			}
			// An unconnected or closed socket returns null without trying to reconnect.
			if (!csocket.isConnected() || csocket.isClosed())
				return sReadFromServer;

			InputStream is = csocket.getInputStream();
			if (is != null) {
				ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
				// Null means nothing arrived within the one-second poll window.
				byte[] data = readStream(is);
				if (data == null)
					return sReadFromServer;
				outSteam.write(data, 0, data.length);
				// For example, bytes 0x7E 0x01 become "7e01".
				sReadFromServer = bytes2hex02(outSteam.toByteArray());
				log("接收数据：" + sReadFromServer);
			}
		} catch (Exception e) {
			log("接收异常");
			// On any read error the reference is dropped before reconnecting, so if reconnect also
			// fails, the next pass takes the null-socket path above.
			this.socket = null;
			reconnect();
		}
		return sReadFromServer;
	}

	/**
	 * 读取数据
	 * 
	 * @param inStream
	 *            输入流
	 * @return byte
	 */
	public byte[] readStream(InputStream inStream) throws Exception {

		// Polls available() every 50 ms for up to 1000 ms and reads exactly the bytes available at
		// that moment in one read. A frame that arrives in pieces is therefore returned as
		// separate chunks, and two frames that arrive together come back as one chunk.
		int count = 0;
		long beginTime = System.currentTimeMillis();
		while (count == 0 && System.currentTimeMillis() - beginTime < 1000) {
			count = inStream.available();
			if (count > 0) {
				byte[] b = new byte[count];
				inStream.read(b);
				return b;
			} else
				SystemClock.sleep(50);
		}
		return null;

	}

	/**
	 * 重连socket
	 */
	public void reconnect() {

		// On failure the error is printed and the field keeps its previous value.
		try {
			log("重连 soket");
			this.socket = new Socket(url, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/****s** 以下日常工具方法 ****s***/
	
	/**
	 * bytes转字符串
	 * 
	 * @param b
	 *            byte[]
	 * @return String
	 */
	public static String staticBbytesToString(byte[] b) {
		// Decodes as GBK; if that throws, the result is "" rather than null.
		String c = "";
		try {
			c = new String(b, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * bytes转16进制字符串
	 * 
	 * @param bytes
	 * @return String
	 */
	public static String bytes2hex02(byte[] bytes) {
		// Always two lowercase characters per byte: 0x05 gives "05", and -1 (0xFF) gives "ff". An
		// empty array gives "".
		StringBuilder sb = new StringBuilder();
		String tmp = null;
		for (byte b : bytes) {
			// 将每个字节与0xFF进行与运算，然后转化为10进制，然后借助于Integer再转化为16进制
			tmp = Integer.toHexString(0xFF & b);
			// Integer.toHexString drops leading zeros, so single-digit bytes are padded back to
			// two characters.
			if (tmp.length() == 1) {// 每个字节8为，转为16进制标志，2个16进制位
				tmp = "0" + tmp;
			}
			sb.append(tmp);
		}
		return sb.toString();
	}

	/**
	 * 处理从中心接收到的任何消息
	 * 
	 * @param str
	 */
	public void dealCenterMsg(String str) {
		String receiveMsg = "";
		// The greedy group runs from the first "7e" to the last one in the chunk, so a chunk
		// holding two frames yields one group that contains the inner markers. The match is on
		// characters, not on byte-aligned pairs.
		Pattern pat = Pattern.compile("7e(.*)7e", Pattern.CASE_INSENSITIVE);
		Matcher mat = pat.matcher(str);
		if (mat.find()) {
			receiveMsg = mat.group(1);
		} else {
			return;
		}
		// The message id is taken before convertOld and throws StringIndexOutOfBoundsException if
		// the frame body is shorter than four characters. Every later field is read from the
		// converted string.
		String receiveMsgId = receiveMsg.substring(0, 4);
		log(mat.group(1));
		log("receiveMsg==" + receiveMsg);
		log("receiveMsgId==" + receiveMsgId);
		receiveMsg = ReverseConvertUtil.convertOld(receiveMsg);
		log("after convert receiveMsg==" + receiveMsg);
		receiveMsg.substring(24,
				32);
		// The fixed layout used by all handlers is: id 0–4, body length 4–8, terminal 8–20, serial
		// 20–24, body from 24, with the final two characters treated as the check code.
		if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.COMMONE_MSG_ID)) {
			// 收到通用应答：
			log("收到通用应答this.curSocketOperate=" + curSocketOperate);
			// The result byte is the two characters just before the check code; for a 40-character
			// message that is characters 36–38.
			String result = msgSubString(receiveMsg.length() - 4, receiveMsg.length() - 2,receiveMsg);
			log("收到通用应答返回结果result="+result);
			log("收到通用应答this.curSocketOperate=" + curSocketOperate);
			// If curSocketOperate matches none of the four operations, no broadcast is sent, but
			// the value is still reset below.
			if(curSocketOperate==Constants.SocketOperate.GET_ORDER.getValue()){
				Intent intent2 = new Intent("socket_broadcast_common_reply");
				intent2.setPackage(service.getPackageName());
				Bundle b2 = new Bundle();
				b2.putInt("socketOperate", Constants.SocketOperate.GET_ORDER.getValue()); 
				b2.putString("result", result);
				intent2.putExtras(b2);
				service.sendBroadcast(intent2);
			}else if(curSocketOperate==Constants.SocketOperate.FINISH_ORDER.getValue()){
				Intent intent2 = new Intent("socket_broadcast_common_reply");
				intent2.setPackage(service.getPackageName());
				Bundle b2 = new Bundle();
				b2.putInt("socketOperate", Constants.SocketOperate.FINISH_ORDER.getValue()); 
				b2.putString("result", result);
				intent2.putExtras(b2);
				service.sendBroadcast(intent2);
			}else if(curSocketOperate==Constants.SocketOperate.CANCEL_ORDER.getValue()){
				Intent intent2 = new Intent("socket_broadcast_common_reply");
				intent2.setPackage(service.getPackageName());
				Bundle b2 = new Bundle();
				b2.putInt("socketOperate", Constants.SocketOperate.CANCEL_ORDER.getValue()); 
				b2.putString("result", result);
				intent2.putExtras(b2);
				service.sendBroadcast(intent2);
			}else if(curSocketOperate==Constants.SocketOperate.ON_OFF_DUTY.getValue()){
				Intent intent2 = new Intent("socket_broadcast_common_reply");
				intent2.setPackage(service.getPackageName());
				Bundle b2 = new Bundle();
				b2.putInt("socketOperate", Constants.SocketOperate.ON_OFF_DUTY.getValue()); 
				b2.putString("result", result);
				intent2.putExtras(b2);
				service.sendBroadcast(intent2);
			}
			// Resetting stops a later, unrelated common reply from being reported as the same
			// operation.
			curSocketOperate = 0;
		}  else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_NEW_ORDER_MSG_ID)) {
			// 中心下发新订单信息
			log("=====================新订单=====================");
			dealReceiveNewOrder(receiveMsg);
		}else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_GET_ORDER_RESULT_MSG_ID)) {
			// 中心下发抢单结果信息
			driverReceiveConfirmOrder(receiveMsg);
		} else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_CANCEL_ORDER_MSG_ID)) {
			// 中心下发乘客取消订单信息
			centerPushCancelOrderMsg(receiveMsg);
		}  else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_ORDER_PRICE_MSG_ID)) {
			// 中心下发订单费用信息
			centerPushOrderPriceMsg(receiveMsg);
		}  else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID)) {
			// 中心下发乘客完成订单消息
			centerPushPassengerFinishOrderMsg(receiveMsg);
		} else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID)) {
			// 中心下发系统参数配置信息
			centerPushSystemParameterInfoMsg(receiveMsg);
		}  else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID)) {
			// 中心下发司机强制下线信息
			centerPushDriverForceDownInfoMsg(receiveMsg);
		}else if (receiveMsgId
				.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID)) {
			// 中心下发乘客支付消息
			centerPushPassengerPayInfoMsg(receiveMsg);
		}
		
	}
	
	
	/**
	 * 抢单结果返回
	 * @param receiveMsg
	 */
	public void driverReceiveConfirmOrder(String receiveMsg) {
		log("收到抢单结果信息");
		String pasengerMobile = "";
		String description = "";
		// 消息ID
		String receiveMsgId = receiveMsg.substring(0, 4);
		// 消息体长度
		String msgBodyLength = receiveMsg.substring(4,
				8);
		// 终端手机号
		String isuSign = receiveMsg.substring(8,
				20);
		// 消息流水号
		String msgBodySequence = receiveMsg.substring(20,
				24);
		String operateId = receiveMsg.substring(24,
				32);
		// 如果没抢到单
		if (msgBodyLength.equals("0004")){
			OrderInfo order = new OrderInfo();
			order.setOrderId(operateId);
			order.setIsSuccess(false);
			Intent intent = new Intent("socket_broadcast_accpt_order_result");
			intent.setPackage(service.getPackageName());
			Bundle b = new Bundle();
			b.putSerializable("orderDetail", order); // 存入Bundle对象
			intent.putExtras(b); // 将Bundle对象存入intent
			service.sendBroadcast(intent);
			sendCommonReply(receiveMsgId,msgBodySequence);
		}else{
			// 如果抢到单
			Integer.parseInt(operateId,16);
			String operateType = receiveMsg.substring(32,
					34);
			String invalidTime = receiveMsg.substring(34,
					46);
			String passengerLongitude = receiveMsg.substring(46,
					54);
			String passengerlatitude = receiveMsg.substring(54,
					62);
			String goalLongitude = receiveMsg.substring(62,
					70);
			String goalLatitude = receiveMsg.substring(70,
					78);
			// Each coordinate is an 8-hex-char integer divided by 600000. For example, "044aa200"
			// is 72000000, which gives 120.0. Values above 7fffffff throw from parseInt.
			double passengerLongitudeDouble = (double)Integer.parseInt(passengerLongitude,16)/600000;
			double passengerlatitudeDouble = (double)Integer.parseInt(passengerlatitude,16)/600000;
			double goalLongitudeDouble = (double)Integer.parseInt(goalLongitude,16)/600000;
			double goalLatitudeDouble = (double)Integer.parseInt(goalLatitude,16)/600000;
			BigDecimal temp = new BigDecimal(passengerLongitudeDouble); 
			 // Rounds half-up to six decimals. new BigDecimal(double) takes the exact binary value
			 // before rounding.
			 passengerLongitudeDouble = temp.setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
			 
			BigDecimal temp1 = new BigDecimal(passengerlatitudeDouble); 
			 passengerlatitudeDouble = temp1.setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
			 
			BigDecimal temp2 = new BigDecimal(goalLongitudeDouble); 
			 goalLongitudeDouble = temp2.setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
			 
			BigDecimal temp3 = new BigDecimal(goalLatitudeDouble); 
			 goalLatitudeDouble = temp3.setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
			 
			// The variable part, from 78 up to the check code, is split by
			// ReverseConvertUtil.end00StringToArray. The first piece is GBK hex for the passenger
			// mobile and the second is the description; missing pieces leave "".
			List<String> strArray = ReverseConvertUtil.end00StringToArray(receiveMsg.substring(78,
					receiveMsg.length() - 2));
			int arraySize = strArray.size();
			if (arraySize > 0) {
				pasengerMobile = ReverseConvertUtil
						.hexToStringGBK(strArray.get(0));
			}
			if (arraySize > 1) {
				description = ReverseConvertUtil
						.hexToStringGBK(strArray.get(1));
			}
			log("msgBodyLength==" + msgBodyLength);
			log("isuSign==" + isuSign);
			log("msgBodySequence==" + msgBodySequence);
			log("operateId==" + operateId);
			log("operateIdInt==" + Integer.parseInt(operateId,16));
			log("operateType==" + operateType);
			log("invalidTime==" + invalidTime);
			log("passengerLongitude==" + passengerLongitude);
			log("passengerlatitude==" + passengerlatitude);
			log("goalLongitude==" + goalLongitude);
			log("goalLatitude==" + goalLatitude);
			log("convert passengerLongitude ==" + passengerLongitudeDouble );
			log("convert passengerlatitude ==" + passengerlatitudeDouble );
			log("convert passengerLongitude ==" + goalLongitudeDouble );
			log("convert goalLongitude ==" + goalLatitudeDouble );
			log("pasengerMobile==" + pasengerMobile);
			log("description==" + description);
			
			OrderInfo order = new OrderInfo();
			order.setIsSuccess(true);
			order.setMsgBodySequence(msgBodySequence);
			order.setDescription(description);
			order.setOrderId(operateId);
			order.setType(operateType);
			order.setInvalidTime(invalidTime);
			order.setPasengerMobile(pasengerMobile);
			order.setPassengerlatitudeDouble(passengerlatitudeDouble);
			order.setPassengerLongitudeDouble(passengerLongitudeDouble);
			order.setGoalLatitudeDouble(goalLatitudeDouble);
			order.setGoalLongitudeDouble(goalLongitudeDouble);
			
			Intent intent = new Intent("socket_broadcast_accpt_order_result");
			intent.setPackage(service.getPackageName());
			Bundle b = new Bundle();
			b.putSerializable("orderDetail", order); // 存入Bundle对象
			intent.putExtras(b); // 将Bundle对象存入intent
			service.sendBroadcast(intent);
			// Both branches broadcast first and then acknowledge the center's message with its own
			// id and serial.
			sendCommonReply(receiveMsgId,msgBodySequence);
		}
		
	}
	
	/**
	 * 发送通用应答
	 */
	public void sendCommonReply(String centerMsgId,String centerMsgBodySequence) {
		// Body is 5 bytes: the center's serial (4 hex chars), the center's message id (4) and the
		// result "00" (2), i.e. 10 hex chars.
		log("回复通用应答sendCommonReply");
		// 消息ID
		String msgID = Constants.SocketCmd.RECEIVE_CONFIRM_ORDER_REPLY_COMMMON_REPLY_MSG_ID;
		// 消息体长度
		String msgBodyLength = "0005";
		// 终端手机号
		String isuSign = "10"+prefs.getString("register_terminal", "");//终端手机号(id)
		// 消息流水号
		int serialInt = getOrderSerial();
		serialInt = serialInt + 1;
		setOrderSerial(serialInt);
		String msgBodySequence = getSerialNumber(serialInt);
		String cmd = msgID;
		cmd = cmd + msgBodyLength;
		cmd = cmd + isuSign;
		cmd = cmd + msgBodySequence;
		cmd = cmd + centerMsgBodySequence;
		cmd = cmd + centerMsgId;
		cmd = cmd + "00";
		// Check code, then 7E/7D replacement, then framing: every sender applies these three steps
		// in this order.
		cmd = ConvertUtil.addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = ConvertUtil.addInstruction(cmd);
		log("cmd:" + cmd);
		// Echoes the command to standard output in two-character groups, e.g. "7e0001" prints "7e
		// 00 01 ". It does not affect what is sent.
		int j = 0;
		char tempCar[] = cmd.toCharArray();
		int len = tempCar.length;
		for (int i = 0; i < len; i++) {
			System.out.print(tempCar[i]);
			j = j + 1;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		// Sends only when a socket exists. Write errors are printed and not retried, so with no
		// socket the reply is silently dropped while the serial has still advanced.
		if (socket != null) {
			OutputStream outputStream;
			try {
				outputStream = socket.getOutputStream();
				log(" ");
				outputStream.write(ConvertUtil.stringToByte(cmd));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private static void log(String msg){
		Log.e("ThreadManager", msg);
	}

	public void finishOrder(){
		log("finishOrder------------");
		// The body is just the 4-byte current order id, hence length "0004"; nothing is appended
		// after it before the check code.
		this.mode = 0;
		// 消息ID
		String msgID = Constants.SocketCmd.DRIVER_FINISH_ORDER_MSG_ID;
		// 消息体长度
		String msgBodyLength = "0004";
		// 终端手机号
		String isuSign = "10"+prefs.getString("register_terminal", "");//终端手机号(id)
		// 消息流水号
		int serialInt = getOrderSerial();
		serialInt = serialInt + 1;
		setOrderSerial(serialInt);
		String msgBodySequence = getSerialNumber(serialInt);
		// Sends currentOrderIdStr, so it refers to the last pushed new order, whatever order the
		// caller has in mind.
		String operateId = currentOrderIdStr;
		String cmd = msgID;
		cmd = cmd + msgBodyLength;
		cmd = cmd + isuSign;
		cmd = cmd + msgBodySequence;
		cmd = cmd + operateId;
		cmd = ConvertUtil.addCheckCode(cmd);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = ConvertUtil.addInstruction(cmd);
		log("cmd:" + cmd);
		int j = 0;
		char tempCar[] = cmd.toCharArray();
		int len = tempCar.length;
		for (int i = 0; i < len; i++) {
			System.out.print(tempCar[i]);
			j = j + 1;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		if (socket != null) {
			OutputStream outputStream;
			try {
				outputStream = socket.getOutputStream();
				log("提交订单完成："+cmd);
				outputStream.write(ConvertUtil.stringToByte(cmd));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void cancelOrder(){
		log("cancelOrder------------");
		this.mode = 0;
		// 消息ID
		String msgID = Constants.SocketCmd.DRIVER_CANCEL_ORDER_MSG_ID;
		// 消息体长度
		String msgBodyLength = "0005";
		// 终端手机号
		String isuSign = "10"+prefs.getString("register_terminal", "");//终端手机号(id)
		// 消息流水号
		int serialInt = getOrderSerial();
		serialInt = serialInt + 1;
		setOrderSerial(serialInt);
		String msgBodySequence = getSerialNumber(serialInt);
		String operateId = currentOrderIdStr;
		String reason = "01";
		String cmd = msgID;
		cmd = cmd + msgBodyLength;
		cmd = cmd + isuSign;
		cmd = cmd + msgBodySequence;
		cmd = cmd + operateId;
		// The reason is appended only inside this argument, yet it still ends up in the checked,
		// escaped and framed command.
		cmd = ConvertUtil.addCheckCode(cmd+reason);
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = ConvertUtil.addInstruction(cmd);
		log("cmd:" + cmd);
		int j = 0;
		char tempCar[] = cmd.toCharArray();
		int len = tempCar.length;
		for (int i = 0; i < len; i++) {
			System.out.print(tempCar[i]);
			j = j + 1;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		log(" ");
		if (socket != null) {
			OutputStream outputStream;
			try {
				outputStream = socket.getOutputStream();
				log("提交取消订单："+cmd);
				outputStream.write(ConvertUtil.stringToByte(cmd));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 乘客取消
	 * @param receiveMsg
	 */
	public void centerPushCancelOrderMsg(String receiveMsg) {
		log("centerPushCancelOrderMsg------------");
		// 消息ID
		String receiveMsgId = msgSubString(
				0, 4, receiveMsg);
		// 消息体长度
		msgSubString(
				4, 8, receiveMsg);
		// 终端手机号
		msgSubString(
				8, 20, receiveMsg);
		// 消息流水号
		String msgBodySequence = msgSubString(
				20, 24, receiveMsg);
		// Uses substring rather than msgSubString, so a message shorter than 32 characters throws
		// here.
		String operateId = receiveMsg.substring(24, 32);
		// 给中心发送通用回复信息
		sendCommonReply(receiveMsgId,msgBodySequence);
		
		log("cancel Order -->operateId:"+operateId);
		// 通知乘客取消订单
		Intent intent;
		intent = new Intent("socket_broadcast_passenger_cancel_order_notice");
		intent.setPackage(service.getPackageName());
		OrderInfo order = new OrderInfo();
		order.setOrderId(operateId);
		order.setMsgBodySequence(msgBodySequence);
		// The order is attached with the key "newOrder" even though this broadcast is a
		// cancellation; receivers must read that key.
		intent.putExtra("newOrder", order);
		service.sendBroadcast(intent);	
		
		// Database and alarm work runs off the polling thread so that reads resume at once.
		new Thread(){

			@Override
			public void run() {
				DatabaseHelper dbHelper = new DatabaseHelper(service);
				Order order = dbHelper.query(operateId);
				if(order != null) {
					//修改订单状态
					order.status = 5;
					dbHelper.update(order, order.id);
					// 取消该订单的提醒
					Intent intent = new Intent(AlarmReceiver.class.getName());
					intent.putExtra("alarm", true);
					intent.putExtra("appointment_order_id",order.id);
					// The cancelled alarm is matched by an intent with the AlarmReceiver action
					// and the order's id, which has to match how the alarm was set.
					Utils.cancelAlarm(service, intent, order.id);
				}
			}
			
		}.start();
	}
	
	/**
	 * 中心下发订单费用信息
	 * @param receiveMsg
	 */
	public void centerPushOrderPriceMsg(String receiveMsg) {
		log("centerPushOrderPriceMsg------------");
		// 消息ID
		String receiveMsgId = msgSubString(
				0, 4, receiveMsg);
		// 消息体长度
		msgSubString(
				4, 8, receiveMsg);
		// 终端手机号
		msgSubString(
				8, 20, receiveMsg);
		// 消息流水号
		String msgBodySequence = msgSubString(
				20, 24, receiveMsg);
		String operateId = receiveMsg.substring(24, 32);
		receiveMsg.substring(32, 36);
		// The six characters are used as they are, not hex-decoded, and a point goes before the
		// last digit: "000125" becomes "00012.5". The value is only logged.
		String km = receiveMsg.substring(36, 42);
		km = km.substring(0,km.length()-1) + "." + km.substring(km.length()-1,km.length());
		log("km:"+km);
		String receiveMsgTemp = msgSubString(
				42,receiveMsg.length()-2, receiveMsg);
		log("receiveMsgTemp:"+receiveMsgTemp);
		String price = null;
		if(receiveMsgTemp != null) {
			// "00" is appended so that the last field is terminated like the others; the first
			// piece is the encrypted price.
			List<String> array = ReverseConvertUtil.end00StringToArray(receiveMsgTemp + "00");
			if(array.size() > 0) {
				price = array.get(0);
				log("price:" + price);
			}
		}
		sendCommonReply(receiveMsgId,msgBodySequence);
		
		if(!TextUtils.isEmpty(price)) {
			// The price is decrypted with Utils.desDecrypt on a worker thread; the reply has
			// already been sent.
			final String finalPrice = price;
			//保存该订单费用信息
			new Thread() {
				@Override
				public void run() {
					String feeStr = Utils.desDecrypt(service, finalPrice);
					if(!TextUtils.isEmpty(feeStr)) {
						// -1.0 means the text did not parse, and in that case the stored fee is
						// left unchanged.
						double fee = -1.0;
						try {
							fee = Double.parseDouble(feeStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(fee != -1.0) {
							// 保存预估费用
							DatabaseHelper dbHelper = new DatabaseHelper(service);
							Order order = dbHelper.query(operateId);
							if(order != null) {
								order.fee = fee;
								dbHelper.update(order, order.id);
							}
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * 获取订单号
	 * @return
	 */
	public int getOrderSerial() {
		// Wraps only on read: any stored value above 9999 comes back as 0, so the next serial sent
		// is 1.
		int serial = prefs.getInt("orderSerial", 0);
		if (serial>9999){
			serial = 0;
		}
		return serial;
	}

	/**
	 * 设置订单号
	 * @param serial
	 */
	public void setOrderSerial(int serial) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("orderSerial",serial);
		// commit() writes synchronously, so the next getOrderSerial on any thread sees the new
		// value.
		edit.commit();
	}
	
	/**
	 * 将序列号左补0为4位字符串
	 * @param serialInt
	 * @return
	 */
	public static String getSerialNumber(int serialInt){
		// Left-pads to four characters: 7 gives "0007". Numbers with four or more digits are
		// returned unchanged because the loop does not run.
		String numStr = serialInt + "";
		log("serialInt:"+serialInt);
		char[] numCharArray = numStr.toCharArray();
		String zeroTemp = "";
		for(int i=0;i<4-numCharArray.length;i++){
			zeroTemp = zeroTemp+"0";
		}
		log("serialInt 补0:"+serialInt);
		return zeroTemp+numStr;
	}
	
	/**
	 * Returns null instead of throwing when end is past the string; start is not checked.
	 */
	public String msgSubString(int start,int end, String msg){
		int msgLen = msg.length();
		if(msgLen < end){
			return null;
		}else{
			return msg.substring(start,end);
		}
	}
	
	/**
	 * 中心下发乘客完成订单消息
	 * @param receiveMsg
	 */
	public void centerPushPassengerFinishOrderMsg(String receiveMsg) {
		log("centerPushPassengerFinishOrderMsg------------");
		// 消息ID
		String receiveMsgId = msgSubString(
				0, 4, receiveMsg);
		// 消息体长度
		msgSubString(
				4, 8, receiveMsg);
		// 终端手机号
		msgSubString(
				8, 20, receiveMsg);
		// 消息流水号
		String msgBodySequence = msgSubString(
				20, 24, receiveMsg);
		// Unlike the other handlers, the order id here is everything from 24 up to the check code
		// rather than a fixed 8 characters.
		String operateId = receiveMsg.substring(24, receiveMsg.length()-2);
		
		// 给中心发送通用回复信息
		sendCommonReply(receiveMsgId,msgBodySequence);

		// 通知乘客完成订单
		Intent intent;
		intent = new Intent("socket_broadcast_passenger_send_finish_order");
		intent.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putString("operateId", operateId); // 存入Bundle对象
		intent.putExtras(b); // 将Bundle对象存入intent
		service.sendBroadcast(intent);	
		
		// 更新订单状态
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dbHelper = new DatabaseHelper(service);
				Order order = dbHelper.query(operateId);
				if(order != null) {
					// Status 3 marks the order as finished by the passenger.
					order.status = 3;
					dbHelper.update(order, order.id);
				}
			}
		}.start();
	}
	
	/**
	 * 乘客支付信息消息
	 * @param receiveMsg
	 */
	public void centerPushPassengerPayInfoMsg(String receiveMsg) {
		log("centerPushPassengerPayInfoMsg------------");
		// 消息ID
		String receiveMsgId = msgSubString(
				0, 4, receiveMsg);
		// 消息体长度
		msgSubString(
				4, 8, receiveMsg);
		// 终端手机号
		msgSubString(
				8, 20, receiveMsg);
		// 消息流水号
		String msgBodySequence = msgSubString(
				20, 24, receiveMsg);
		String operateId = receiveMsg.substring(24, 32);
		// Only result "01" triggers the broadcast and fee update; any other value is just
		// acknowledged.
		String result = receiveMsg.substring(32,34);
		// The amount stops four characters before the end, unlike the two used elsewhere, and is
		// decrypted on the worker thread.
		final String moneyStr = receiveMsg.substring(34, receiveMsg.length()-4);
		// 给中心发送通用回复信息
		sendCommonReply(receiveMsgId,msgBodySequence);

		// 支付完成
		if(result.equals("01")) {
			new Thread() {

				@Override
				public void run() {
					// The broadcast goes out even if decryption returns null. A money value that
					// does not parse leaves the stored fee unchanged.
					String money = Utils.desDecrypt(service, moneyStr);
					// 通知乘客已支付
					Intent intent;
					intent = new Intent("socket_broadcast_passenger_pay_order");
					intent.setPackage(service.getPackageName());
					Bundle b = new Bundle();
					b.putString("operateId", operateId); // 存入Bundle对象
					b.putString("money", money);
					intent.putExtras(b); // 将Bundle对象存入intent
					service.sendBroadcast(intent);
					
					// 更新订单费用
					DatabaseHelper dbHelper = new DatabaseHelper(service);
					Order order = dbHelper.query(operateId);
					if(order != null) {
						try {
							order.fee = Double.parseDouble(money);
							dbHelper.update(order, order.id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			}.start();
			
		}
	}
	
	/**
	 * 中心下发系统参数配置信息（心跳间隔）
	 * @param receiveMsg
	 */
	public void centerPushSystemParameterInfoMsg(String receiveMsg) {
		log("centerPushSystemParameterInfoMsg------------");
		// 消息ID
		String receiveMsgId = msgSubString(
				0, 4, receiveMsg);
		// 消息体长度
		msgSubString(
				4, 8, receiveMsg);
		// 终端手机号
		msgSubString(
				8, 20, receiveMsg);
		// 消息流水号
		String msgBodySequence = msgSubString(
				20, 24, receiveMsg);
		msgSubString(
				24, 28, receiveMsg);
		// The value is 8 hex characters of seconds, e.g. "0000003c" becomes 60. A message shorter
		// than 36 characters gives null and leaves heart_time unchanged.
		String paramValue = msgSubString(
				28, 36, receiveMsg);
		
		if(paramValue != null && paramValue.length() > 0) {
			int heartTime = Integer.parseInt(paramValue,16);
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("heart_time", heartTime);
			edit.commit();
		}
		
		// 给中心发送通用回复信息
		sendCommonReply(receiveMsgId,msgBodySequence);

		
	}
	
	/**
	 * 司机强制下线
	 * @param receiveMsg
	 */
	public void centerPushDriverForceDownInfoMsg(String receiveMsg) {
		
		log("centerPushDriverForceDownInfoMsg------------");

		// 消息ID
		String receiveMsgId = msgSubString(
				0, 4, receiveMsg);
		// 消息体长度
		msgSubString(
				4, 8, receiveMsg);
		// 终端手机号
		msgSubString(
				8, 20, receiveMsg);
		// 消息流水号
		String msgBodySequence = msgSubString(
				20, 24, receiveMsg);
		// The reason runs from 24 to four characters before the end and is decoded from GBK hex.
		String msgBody = msgSubString(24, receiveMsg.length()-4, receiveMsg);
		final String reason = ReverseConvertUtil.hexToStringGBK(msgBody);
		
		// 给中心发送通用回复信息
		sendCommonReply(receiveMsgId,msgBodySequence);
		
		// 通知司机被强制下线
		Intent intent;
		intent = new Intent("socket_broadcast_driver_force_down");
		intent.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putString("forceDownReason", reason); // 存入Bundle对象
		intent.putExtras(b); // 将Bundle对象存入intent
		service.sendBroadcast(intent);	
		
	}
	/**
	 * 处理新订单
	 * @param receiveMsg
	 */
	public void dealReceiveNewOrder(String receiveMsg) {
		String receiveMsgId = receiveMsg.substring(0, 4);
		String distanceStr = "";
		String fromStr = "";
		String toStr = "";
		String descriptionCn = "";
		// 消息体长度
		String msgBodyLength = receiveMsg.substring(4,
				8);
		// 终端手机号
		String isuSign = receiveMsg.substring(8,
				20);
		// 消息流水号
		String msgBodySequence = receiveMsg.substring(20,
				24);
		String operateId = receiveMsg.substring(24,
				32);
		// Saved before any parsing, so even if a later step throws, finishOrder and cancelOrder
		// already target this order.
		currentOrderIdStr = operateId; 
		Integer.parseInt(operateId,16);
		String operateType = receiveMsg.substring(32,
				34);
		String useCarTime = receiveMsg.substring(34,
				46);
		// The 12 characters are read as yyMMddHHmmss by Utils.convertStrToCalendar, and its result
		// is stored as a string.
		useCarTime = Utils.convertStrToCalendar(useCarTime, "yyMMddHHmmss") + "";
		String description = receiveMsg.substring(46,
				receiveMsg.length() - 2);
		List<String> strArray = ReverseConvertUtil.end00StringToArray(description);
		int arraySize = strArray.size();
		log("description1==" + description);
		if (arraySize > 0) {
			description = strArray.get(0);
			log("description1==" + description);
			descriptionCn = ReverseConvertUtil
					.hexToStringGBK(description);
			// The first piece is split on the full-width comma. Item 0 is the distance; items 1
			// and 2 keep the text after a full-width colon, and when there is no colon, indexOf
			// gives -1 and the whole item is kept. For example, "X，起：Y，止：Z" gives "X", "Y" and
			// "Z".
			String[] item = descriptionCn.split("，");
			distanceStr = item[0];
			if (item.length > 1) {
				fromStr = item[1].substring(item[1].indexOf("：") + 1);
				log("fromStr==" + fromStr);
			}
			if (item.length > 2) {
				toStr = item[2].substring(item[2].indexOf("：") + 1);
				log("toStr==" + toStr);
			}
		}
		String voiceUrl = "";
		if (arraySize > 1) {
			voiceUrl = strArray.get(1);
			log("voiceUrl==" + voiceUrl);
			// The second piece is decoded only when it is non-blank; otherwise it stays as read.
			if(voiceUrl != null && voiceUrl.trim().length() > 0) {
				voiceUrl = ReverseConvertUtil.hexToStringGBK(voiceUrl);
			}
		}
		// Read at a fixed offset regardless of message length and only logged; a message shorter
		// than 70 characters throws here.
		String checkCode = receiveMsg.substring(
				68, 70);

		log("msgBodyLength==" + msgBodyLength);
		log("isuSign==" + isuSign);
		log("msgBodySequence==" + msgBodySequence);
		log("operateId==" + operateId);
		log("operateIdInt==" + Integer.parseInt(operateId,16));
		log("operateType==" + operateType);
		log("useCarTime==" + useCarTime);
		log("description==" + description);
		log("checkCode==" + checkCode);
		log("after convert descriptionCn ==" + descriptionCn);
		log("voiceUrl==" + voiceUrl);
		


		OrderInfo order = new OrderInfo();
		order.setDistanceStr(distanceStr);
		order.setFromStr(fromStr);
		order.setToStr(toStr);
		order.setDescription(descriptionCn);
		order.setOrderId(operateId);
		order.setType(operateType);
		order.setUseCarTime(useCarTime);
		order.setMsgBodySequence(msgBodySequence);
		order.setVoiceUrl(voiceUrl);

		// 给中心发送通用回复信息
		sendCommonReply(receiveMsgId,msgBodySequence);

		//首先启动activityMain
		log("首先启动ActivityMain");
		Intent intentActivity = new Intent(service,ActivityMain.class);
		// FLAG_ACTIVITY_NEW_TASK is required when a service, not an activity, starts an activity.
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intentActivity);
		// The new-order broadcast goes out a second after the launch request. This runs on the
		// polling thread, so no socket reads happen during the pause.
		SystemClock.sleep(1 * 1000); 

		log("再发送新订单广播");
		
		Intent intent = new Intent("socket_broadcast_new_order");
		intent.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putSerializable("newOrder", order); // 存入Bundle对象
		intent.putExtras(b); // 将Bundle对象存入intent
		service.sendBroadcast(intent);		
	}

}
