/*
 * Keeps one XMPP connection per running location service, logs it in with stored credentials, and
 * turns incoming chat messages into order events or saved chat messages. connection() builds a
 * fresh XMPPConnection on a background thread and calls loginOpenfire(), which attaches a
 * TaxiConnectionListener and then setChatListener(); after an unplanned close the listener
 * schedules reConnection(). Each incoming message is first acknowledged over HTTP by its msg_id,
 * then handled by the first matching property: responder cancel, creator cancel, accept, confirm,
 * new order, and otherwise plain text or voice chat. Order events become a stored background order
 * plus a notification when the screen is off or the app is in the background, and a broadcast
 * carrying the Serializable order when the app is in front. The static connection and the
 * isManualDisconnect flag are shared by the connect, logout and reconnect paths.
 */
package com.solnemex.android.beauty;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.CountDownResponseForNewOrderTask;
import com.solnemex.android.beauty.beauty_utils.DatabaseHelper;
import com.solnemex.android.beauty.beauty_utils.OperateType;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.entity.OrderInfo;
import com.solnemex.android.beauty.im.ActivityFormClient;
import com.solnemex.android.beauty.im.Msg;
import com.solnemex.android.beauty.im.TimeRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback only so that the handler field can be built with this instance as
 * its callback.
 */
public class OpenFireManager implements Handler.Callback {

	/**
	 * Public and static, so other classes read the current connection directly; every connection()
	 * call replaces it, and disConnection() sets it to null, so readers must check for null.
	 */
	public static XMPPConnection openFireConnection;
	private Context context;
	private DriverApp myApp;
	private ChatManager cm;
	private ServiceLocation service;
	/**
	 * Lazily created by the one-argument getInstance; it holds the first service passed in for the
	 * process lifetime.
	 */
	private static OpenFireManager uniqueInstance = null;
	/**
	 * Every order branch in the chat listener passes this id to sendNotification, while chat
	 * notifications pass NOTIFICATION_SERVICE_MSG.
	 */
	private final int NOTIFICATION_NEW_ORDER = 0x1;// 新订单
	private final int NOTIFICATION_CANCEL_ORDER = 0x2;// 乘客取消订单
	private final int NOTIFICATION_GET_ON = 0x3;// 司机接到乘客 ，乘客上车
	private final int NOTIFICATION_SERVICE_MSG = 0x4;// 新消息
	private boolean isOpenNotice = false;

	/**
	 * The service doubles as the Context; its getApplication() must return a DriverApp, otherwise
	 * the cast throws ClassCastException.
	 */
	private OpenFireManager(ServiceLocation notificationService) {
		super();
		this.context = notificationService;
		this.service = notificationService;
		myApp = (DriverApp) ((ServiceLocation) context).getApplication();
	}

	private void log(String msg) {
		Log.e(this.getClass().getSimpleName(), msg);
	}

	/**
	 * Returns the existing instance whenever there is one, ignoring the argument, so only the
	 * first caller's service is bound.
	 */
	public static OpenFireManager getInstance(ServiceLocation locationService) {
		if (uniqueInstance == null) {
			uniqueInstance = new OpenFireManager(locationService);
		}
		return uniqueInstance;
	}

	/**
	 * Returns null until the one-argument overload has run at least once.
	 */
	public static OpenFireManager getInstance() {
		return uniqueInstance;
	}

	/**
	 * True only while reConnection() is on the stack; since connection() returns as soon as its
	 * thread starts, the flag is set only for that short span.
	 */
	public boolean isReConnection = false;
	/**
	 * Set by disConnection() and logoutOpenfire() so that TaxiConnectionListener.connectionClosed
	 * skips the timed reconnect; cleared again by connection().
	 */
	private boolean isManualDisconnect = false;

	/**
	 * Only an exception thrown synchronously by connection(), such as failing to start the thread,
	 * reaches the catch; network and login errors are caught inside the worker thread and never
	 * arrive here.
	 */
	public void reConnection() {
		isReConnection = true;

		try {
			connection();
		} catch (Exception e) {
			this.reConnection();
		} finally {
			isReConnection = false;
		}
	}

	/**
	 * Host and port come from the openfire_url and openfire_port string resources; the port string
	 * must be a decimal integer for Integer.parseInt.
	 */
	public void connection() {
		isManualDisconnect = false;

		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("xmpp ip===="
						+ myApp.getResources().getString(R.string.openfire_url)
						+ " port:"
						+ myApp.getResources().getString(R.string.openfire_port));
				ConnectionConfiguration connConfigOpen = new ConnectionConfiguration(
						myApp.getResources().getString(R.string.openfire_url),
						Integer.parseInt(myApp.getResources().getString(
								R.string.openfire_port)));
				// A new connection object is built on every call, so listeners and the ChatManager
				// from an earlier connection stay attached to the old object only.
				openFireConnection = new XMPPConnection(connConfigOpen);

				try {
					if (!openFireConnection.isConnected()) {
						// connect() has to finish before loginOpenfire(), because login needs an
						// open stream.
						openFireConnection.connect();
						loginOpenfire();
					} else {

						loginOpenfire();
					}

					log("XMPP openFireConnection successfully");

				} catch (XMPPException e) {
					log("XMPP openFireConnection failed11");
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Raises the flag before disconnecting so the connectionClosed callback fired by disconnect()
	 * sees a manual close and does not reconnect; requires a non-null openFireConnection.
	 */
	public void disConnection() {
		isManualDisconnect = true;
		openFireConnection.disconnect();
		openFireConnection = null;
	}

	// 登陆openfire
	public void loginOpenfire() {
		try {
			log("myApp.isLogin(): " + myApp.isLogin());
			if (myApp.isLogin()) {
				String phoneNum = (myApp.getPrefs()).getString(
						"register_phone_num", null);
				String passwd = (myApp.getPrefs()).getString(
						"register_phone_num", null);
				log("开始连接openfire Logged in as " + phoneNum);
				// If either stored value is missing, nothing happens and no error is logged,
				// leaving the connection open but unauthenticated.
				if (phoneNum != null && passwd != null) {
					openFireConnection.login(phoneNum, passwd);
					// The listener is added after login succeeds, so a connection whose login
					// failed gets no automatic reconnect.
					TaxiConnectionListener connectionListener = new TaxiConnectionListener();
					openFireConnection.addConnectionListener(connectionListener);
					Presence presence = new Presence(Presence.Type.available);
					openFireConnection.sendPacket(presence);
					// cm has to be assigned before setChatListener(), which dereferences it
					// immediately.
					cm = openFireConnection.getChatManager();
					log("Logged in as " + openFireConnection.getUser());
					setChatListener();
				}
			}

		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 登出openfire
	public void logoutOpenfire() {
		try {
			if (openFireConnection != null) {
				Presence presence = new Presence(Presence.Type.unavailable);
				openFireConnection.sendPacket(presence);
				log("Logged out as " + openFireConnection.getUser());
				isManualDisconnect = true;
				openFireConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every chat, whether created locally or by the server, gets a message listener; the listener
	 * is called on Smack's own thread, not the Android main thread, so it changes myApp state and
	 * sends broadcasts from there.
	 */
	public void setChatListener() {
		cm.addChatListener(new ChatManagerListener() {

			@Override
			public void chatCreated(final Chat chat, boolean createdLocally) {
				chat.addMessageListener(new MessageListener() {

					@Override
					public void processMessage(Chat chat, Message message) {
						// The most recent incoming message is kept in the public tempMessage
						// field, overwritten on each arrival.
						tempMessage = message;
						System.err.println("have new Message from:"
								+ message.getFrom() + ",body:"
								+ message.getBody() + ";" + message.getXmlns());

						System.out.println("have new Message from:"
								+ message);

						Time curTime = new Time();
						curTime.setToNow();
						System.out.println("------------文本：收到--------------");
						System.out.println("message.getFrom():"
								+ message.getFrom());
						System.out.println("message.getBody():"
								+ message.getBody());

						// Takes the first 11 characters of the sender JID as the user name, e.g.
						// "12345678901@server/res" gives "12345678901"; a From shorter than 11
						// characters throws StringIndexOutOfBoundsException.
						final String userName = message.getFrom().substring(0,
								11);
						final String userType = "";

						// All order properties are read up front, but the else-if chain below
						// handles only the first one present, in this order: cancel_accept_order,
						// creator_cancel_order, accept_order, confirm_order, newOrder.
						Object newOrderValue = message
								.getProperty("newOrder"); // 新订单
						Object payOrderValue = message
								.getProperty("passenger_pay_finish_orderorder");
						Object crowdOrderValue = message
								.getProperty("crowd_order"); // 众包订单
						Object appointOrderValue = message
								.getProperty("appoint_order"); // 预约订单
						message.getProperty("passenger_confirm_get_on");
						Object acceptOrderValue = message
								.getProperty("accept_order"); // 成员应答订单
						Object cancelOrderValue = message
								.getProperty("creator_cancel_order"); // 创建者取消订单
						Object cancelAcceptOrderValue = message
								.getProperty("cancel_accept_order"); // 成员取消应答订单
						Object confirmOrder = message
								.getProperty("confirm_order");

						// The receipt is acknowledged before any branch runs, so it is sent even
						// when the payload later fails to parse.
						Object idVal = message.getProperty("msg_id");
						if (idVal != null) {
							updateReceiveOk(idVal.toString());
						}
						/**
						 * 应答者取消订单
						 */
						if (cancelAcceptOrderValue != null) {
							System.out.println("应答者取消订单");
							JSONObject jsonObj;
							try {
								System.out
										.println("######responseMemberCancelOrder json==="
												+ cancelAcceptOrderValue);
								// Here the property value itself is the order JSON, unlike the
								// newOrder branch, which expects the order nested under a
								// "newOrder" key.
								jsonObj = new JSONObject(cancelAcceptOrderValue
										.toString());
								System.out.println("responseMemberCancelOrder json==="
										+ jsonObj);
								Order order = new Order(jsonObj);
								System.out.println("  response cancelOrder ==="
										+ order);
								if (order != null) {
									// Screen off: wake the screen, store the order and its operate
									// type, and notify. Screen on but app in background: store and
									// notify without waking. App in front: broadcast the order so
									// the visible screen can update; the other order branches
									// follow the same three-way split.
									if (myApp.getScreeanStatus().equals(
											Intent.ACTION_SCREEN_OFF)) {

										/**
										 * 锁屏后只需要把订单保存到本地，并发送通知。无需发送广播
										 */
										myApp.lightScreen();
										// 设置要进入后台的订单
										myApp.setBackgroudOrder(order);
										// 记录订单的操作类型
										myApp.setOperateType(OperateType.cancel_order
												.getEName());
										// 发送通知
										myApp.sendNotification("有应答者已请求已取消应答",
												"请查看", ActivityMain.class
														.getName(), this
														.getClass()
														.getSimpleName(),
												NOTIFICATION_NEW_ORDER);
									} else {

										if (myApp.isBackground()) {
											// 设置要进入后台的订单
											myApp.setBackgroudOrder(order);
											// 记录订单的操作类型
											myApp.setOperateType(OperateType.cancel_order
													.getEName());
											myApp.sendNotification(
													"有应答者已请求已取消应答",
													"请查看", ActivityMain.class
															.getName(), this
															.getClass()
															.getSimpleName(),
													NOTIFICATION_NEW_ORDER);
										} else {
											log("发送取消应答广播");
											Intent intent = new Intent(
													"broadcast_response_cancel_order");
											Bundle b = new Bundle();
											b.putSerializable(
													"responderCancelOrder",
													order);
											intent.putExtras(b);
											service.sendBroadcast(intent);
										}
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						/**
						 * 创建者取消订单
						 */
						else if (cancelOrderValue != null) {

							JSONObject jsonObj;
							try {
								System.out.println("######creatorCancelOrder json==="
										+ cancelOrderValue);
								jsonObj = new JSONObject(cancelOrderValue
										.toString());
								System.out.println("creatorCancelOrder json==="
										+ jsonObj);
								Order order = new Order(jsonObj);
								System.out.println("cancelOrder===" + order);
								if (order != null) {
									// Requires myApp.getCurOrder() to be non-null; when the
									// cancelled order is the current one it is only flagged, while
									// the copy in the list is removed just below.
									if (order.getId().equals(
											myApp.getCurOrder().getId())) {
										myApp.getCurOrder().setCreateCancel(
												true);
									}
									// 把取消的订单从列表中删除
									myApp.removeOrderFromList(order);

									if (myApp.getScreeanStatus().equals(
											Intent.ACTION_SCREEN_OFF)) {
										// 唤醒屏幕
										myApp.lightScreen();
										// 设置要进入后台的订单
										myApp.setBackgroudOrder(order);
										// 记录订单的操作类型
										myApp.setOperateType(OperateType.cancel_order
												.getEName());
										// 发送通知
										myApp.sendNotification("有请求已取消",
												"请查看", ActivityMain.class
														.getName(), this
														.getClass()
														.getSimpleName(),
												NOTIFICATION_NEW_ORDER);
									} else {

										if (myApp.isBackground()) {
											// 设置要进入后台的订单
											myApp.setBackgroudOrder(order);
											// 记录订单的操作类型
											myApp.setOperateType(OperateType.cancel_order
													.getEName());
											myApp.sendNotification("有请求已取消",
													"请查看", ActivityMain.class
															.getName(), this
															.getClass()
															.getSimpleName(),
													NOTIFICATION_NEW_ORDER);
										} else {
											log("发送订单已取消广播");
											Intent intent = new Intent(
													"broadcast_creator_cancel_order");
											Bundle b = new Bundle();
											b.putSerializable(
													"creatorCancelOrder",
													order);
											intent.putExtras(b);
											service.sendBroadcast(intent);
										}
									}

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						/**
						 * 成员接受订单
						 */
						else if (acceptOrderValue != null) {

							JSONObject jsonObj;
							try {
								System.out
										.println("######memberAcceptOrderValue json==="
												+ acceptOrderValue);
								jsonObj = new JSONObject(acceptOrderValue
										.toString());
								System.out
										.println("memberAcceptOrderValue json==="
												+ jsonObj);
								Order order = new Order(jsonObj);

								// When the accepted order is the current one, the current order is
								// replaced by the server's copy before the UI is told.
								if (order.getId().equals(
										myApp.getCurOrder().getId())) {
									myApp.setCurOrder(order);
								}

								System.out.println("acceptOrder===" + order);
								if (order != null) {

									if (myApp.getScreeanStatus().equals(
											Intent.ACTION_SCREEN_OFF)) {
										myApp.lightScreen();
										// 设置要进入后台的订单
										myApp.setBackgroudOrder(order);
										// 记录订单的操作类型
										myApp.setOperateType(OperateType.member_accept_order
												.getEName());
										// 发送通知
										myApp.sendNotification("有人应答",
												"请查看详情", ActivityMain.class
														.getName(), this
														.getClass()
														.getSimpleName(),
												NOTIFICATION_NEW_ORDER);
									} else {
										if (myApp.isBackground()) {
											// 设置要进入后台的订单
											myApp.setBackgroudOrder(order);
											// 记录订单的操作类型
											myApp.setOperateType(OperateType.member_accept_order
													.getEName());
											// 发送通知
											myApp.sendNotification("有人应答",
													"请查看详情", ActivityMain.class
															.getName(), this
															.getClass()
															.getSimpleName(),
													NOTIFICATION_NEW_ORDER);
										} else {

											log("发送有人响应订单广播");
											Intent intent = new Intent(
													"broadcast_member_accept_order");
											Bundle b = new Bundle();
											b.putSerializable("acceptOrder",
													order);
											intent.putExtras(b);
											service.sendBroadcast(intent);
										}

									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (confirmOrder != null) {

							JSONObject jsonObj;
							try {
								System.out.println("######confirmOrder json==="
										+ confirmOrder);
								jsonObj = new JSONObject(confirmOrder
										.toString());
								System.out.println("confirmOrder json==="
										+ jsonObj);
								Order order = new Order(jsonObj);
								System.out.println("confirmOrder===" + order);
								if (order != null) {
									// 把已确认的订单从列表中删除
									myApp.removeOrderFromList(order);
									// Confirmations for orders other than the current one only
									// remove them from the list, with no sound, notification or
									// broadcast.
									if (myApp.getCurOrder() != null
											&& myApp.getCurOrder().getId()
													.equals(order.getId())) {
										// Equal mobiles mean the current member is the one
										// confirmed, which plays the confirm sound and reuses the
										// member_accept_order path; any other member means the
										// order was finished by someone else.
										if (order
												.getConfirmMember()
												.getMobile()
												.equals(myApp.getCurMember()
														.getMobile())) {
											myApp.playConfrim();
											if (myApp
													.getScreeanStatus()
													.equals(Intent.ACTION_SCREEN_OFF)) {
												myApp.lightScreen();
												// 设置要进入后台的订单
												myApp.setBackgroudOrder(order);
												// 记录订单的操作类型
												myApp.setOperateType(OperateType.member_accept_order
														.getEName());
												// 发送通知
												myApp.sendNotification(
														"有人应答",
														"请查看详情",
														ActivityMain.class
																.getName(),
														this.getClass()
																.getSimpleName(),
														NOTIFICATION_NEW_ORDER);
											} else {

												if (myApp.isBackground()) {
													// 设置要进入后台的订单
													myApp.setBackgroudOrder(order);
													// 记录订单的操作类型
													myApp.setOperateType(OperateType.member_accept_order
															.getEName());
													// 发送通知
													myApp.sendNotification(
															"有人应答",
															"请查看详情",
															ActivityMain.class
																	.getName(),
															this.getClass()
																	.getSimpleName(),
															NOTIFICATION_NEW_ORDER);
												} else {

													log("发送广播");
													Intent intent = new Intent(
															"broadcast_member_confirm_order");
													Bundle b = new Bundle();
													b.putSerializable(
															"confirmOrder",
															order);
													intent.putExtras(b);
													service.sendBroadcast(intent);
												}

											}

										} else {
											myApp.playOrderFinish();
											if (myApp
													.getScreeanStatus()
													.equals(Intent.ACTION_SCREEN_OFF)) {
												// In this screen-off case the finish event is
												// broadcast right away instead of being stored as a
												// background order with a notification.
												myApp.lightScreen();

												Intent intent = new Intent(
														"broadcast_finish_call_order");
												Bundle b = new Bundle();
												b.putSerializable(
														"finishCallOrder",
														order);
												intent.putExtras(b);
												service.sendBroadcast(intent);
											} else {
												// With the screen on, the finished order is stored
												// for ActivityMain, which is brought forward before
												// the same broadcast is sent.
												myApp.setBackgroudOrder(order);
												myApp.setOperateType(OperateType.finish_call_order
														.getEName());
												Intent intent = new Intent(
														service,
														ActivityMain.class);
												// FLAG_ACTIVITY_NEW_TASK is required because the
												// activity is started from a Service context, not
												// from an Activity.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												service.startActivity(intent);

												Intent intent2 = new Intent(
														"broadcast_finish_call_order");
												Bundle b = new Bundle();
												b.putSerializable(
														"finishCallOrder",
														order);
												intent2.putExtras(b);
												service.sendBroadcast(intent2);
											}

										}
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}/**
						 * 新订单
						 */
						else if (newOrderValue != null) {
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(
										newOrderValue.toString());
								// getOrder expects the payload shaped as {"newOrder":{...}} and
								// returns null when that key is missing, which skips the rest of
								// the branch.
								Order order = getOrder(jsonObj, "newOrder");

								if (order != null) {
									// 添加到列表中
									myApp.orders.add(order);
									CountDownResponseForNewOrderTask countDown = CountDownResponseForNewOrderTask
											.getInstance();
									countDown.countDown(myApp.orders);
									log("myApp.isBackground()===="
											+ myApp.isBackground());
									log("myApp.screeanStatus===="
											+ myApp.getScreeanStatus());

									log("myApp.isBackground2()===="
											+ myApp.isBackground());
									if (myApp.getScreeanStatus().equals(
											Intent.ACTION_SCREEN_OFF)) {
										log("锁屏下发送订单广播");
										// 唤醒屏幕
										myApp.lightScreen();
										// 设置要进入后台的订单
										myApp.setBackgroudOrder(order);
										// 记录订单的操作类型
										myApp.setOperateType(OperateType.new_order
												.getEName());

										// 用通知提醒有新订单
										myApp.sendNotification("有新订单",
												"请查看详情", ActivityMain.class
														.getName(), this
														.getClass()
														.getSimpleName(),
												NOTIFICATION_NEW_ORDER);

										// Besides the notification, ActivityMain is started
										// directly so the new order is shown even though the
										// screen was locked.
										Intent intent = new Intent(service,
												ActivityMain.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										service.startActivity(intent);

									} else {
										if (myApp.isBackground()) {
											// 设置要进入后台的订单
											myApp.setBackgroudOrder(order);
											// 记录订单的操作类型
											myApp.setOperateType(OperateType.new_order
													.getEName());
											// 用通知提醒有新订单
											myApp.sendNotification("有新订单",
													"请查看详情", ActivityMain.class
															.getName(), this
															.getClass()
															.getSimpleName(),
													NOTIFICATION_NEW_ORDER);

											Intent intent = new Intent(service,
													ActivityMain.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											service.startActivity(intent);

										} else {

											log("发送短途订单广播");
											Intent intent = new Intent(
													"socket_broadcast_new_order");// 短途订单
											Bundle b = new Bundle();
											b.putSerializable("newOrder", order);
											intent.putExtras(b);
											service.sendBroadcast(intent);
										}

									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// 普通聊天消息：不是支付、众包或预约订单
						else if (payOrderValue == null
								&& crowdOrderValue == null
								&& appointOrderValue == null) {
							// 判断消息是否是语音
							if (message.getBody().startsWith("--*")) {
								new Thread(new TaskDownloadVoice(myApp,
										curTime, message, userName)).start();
							}
							// 判断消息是是否是当前窗口
							else {
								// The sender counts as the open conversation when
								// userNameCurrentTalkingTo is non-empty and appears anywhere in
								// the From JID.
								if (myApp.userNameCurrentTalkingTo != null
										&& !myApp.userNameCurrentTalkingTo
												.equals("")
										&& message.getFrom().contains(
												myApp.userNameCurrentTalkingTo)) {
									// 是当前聊天窗口：保存信息并刷新窗口
									myApp.listMsg.add(new Msg(0, userName,
											message.getBody(), TimeRender
													.getDate(curTime), "IN",
											false, false, curTime
													.toMillis(false) + ""));
									// Apart from the unRead value, "2" here and "1" in the branch
									// below, both branches save the same row with the text body as
									// content and the local receive time in milliseconds.
									saveMessage("1", userName, userType, "1",
											message.getBody(), "2",
											curTime.toMillis(false));
									sendNewMessageBroadcast();
									myApp.NotificationAlert();
								} else {
									// 不是当前窗口：保存信息并提示新消息
									saveMessage("1", userName, userType, "1",
											message.getBody(), "1",
											curTime.toMillis(false));
									// Requires currentActivity to be non-null; when the chat
									// screen class is in front, only an alert plays, otherwise a
									// system notification carries the sender's user name.
									if (myApp.currentActivity
											.equals(ActivityFormClient.class
													.getName())) {
										myApp.NotificationAlert();
									} else {
										myApp.sendNewMessageNotification(
												context.getResources()
														.getString(
																R.string.app_name)
														+ " 新消息提示",
												message.getBody(),
												ActivityFormClient.class
														.getName(),
												OpenFireManager.class.getName(),
												NOTIFICATION_SERVICE_MSG,
												userName);
									}

								}

							}

						}
					}
				});
			}
		});

	}

	/*
	 * 解析订单信息
	 */
	public OrderInfo getOrderInfo(JSONObject jsonObj, String name) {
		// A missing required field (addr, destination, id) throws JSONException, which is caught
		// below: the first branch then returns an empty OrderInfo and the crowd branch returns
		// null.
		OrderInfo order = null;
		try {
			if (jsonObj.has(name)) {
				log("----订单信息order info ");
				JSONObject json = jsonObj.getJSONObject(name);

				log("newOrder json==" + json);
				order = new OrderInfo();
				String fromStr = json.getString("addr");
				String toStr = json.getString("destination");
				String orderId = json.getString("id");
				if (json.has("createTimeStr")) {
					String useCarTime = json.getString("createTimeStr");
					order.setUseCarTime(useCarTime);
				}

				order = new OrderInfo();

				if (json.has("distanceKm")) {
					int distanceInt = json.getInt("distanceKm");
					// For example, distanceKm 12 gives "行程12公里".
					String distanceStr = "行程" + distanceInt + "公里";
					order.setDistanceStr(distanceStr);
				}

				if (json.has("clientMsg")) {
					String descriptionCn = json.getString("clientMsg");
					order.setDescription(descriptionCn);
				}
				
				// Coordinates arrive as strings and are parsed with Double.parseDouble; a
				// non-numeric value throws NumberFormatException, which the JSONException handler
				// does not catch, so it reaches the caller.
				if (json.has("lati")) {
					String lati = json.getString("lati");
					order.setPassengerlatitudeDouble(Double.parseDouble(lati));
				}
				if (json.has("longti")) {
					String longti = json.getString("longti");
					order.setPassengerLongitudeDouble(Double.parseDouble(longti));
				}

				if (json.has("distanceKm")) {
					int distanceInt = json.getInt("distanceKm");
					String distanceStr = "行程" + distanceInt + "公里";
					order.setDistanceStr(distanceStr);
				}
				if (json.has("endLati")) {
					String lati = json.getString("endLati");
					order.setGoalLatitudeDouble(Double.parseDouble(lati));
				}
				if (json.has("endLongti")) {
					String longti = json.getString("endLongti");
					order.setGoalLongitudeDouble(Double.parseDouble(longti));
				}
				
				if (json.has("bondId")) {
					Integer bondId = json.getInt("bondId");
					order.setBondId(bondId);
				}
				
				if (json.has("type")) {
					String type = json.getString("type");
					order.setType(type);
				}

				// When present, useTimeStr sets the use-car time on the object that is returned.
				if (json.has("useTimeStr")) {
					String useTimeStr = json.getString("useTimeStr");
					order.setUseCarTime(useTimeStr);
				}
				
				if (json.has("status")) {
					String status = json.getString("status");
					order.setStatus(status);
				}

				order.setFromStr(fromStr);
				order.setToStr(toStr);
				order.setOrderId(orderId);

			}
			// 众包
			else if (jsonObj.has("crowdOrder")) {
				// The crowd-order form uses its own field names (startAddr, endAddr,
				// startTimeStr), and all four fields read before the object is created are
				// required.
				log("----众包");
				JSONObject json = jsonObj.getJSONObject("crowdOrder");
				String fromStr = json.getString("startAddr");
				String toStr = json.getString("endAddr");
				String orderId = json.getString("id");
				String useCarTime = json.getString("startTimeStr");

				order = new OrderInfo();
				if (json.has("distanceKm")) {
					int distanceInt = json.getInt("distanceKm");
					String distanceStr = "行程" + distanceInt + "公里";
					order.setDistanceStr(distanceStr);
				}

				if (json.has("message")) {
					String descriptionCn = json.getString("message");
					order.setDescription(descriptionCn);
				}

				order.setFromStr(fromStr);
				order.setToStr(toStr);
				order.setOrderId(orderId);
				order.setUseCarTime(useCarTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}

	/**
	 * Returns null when the key is absent or its value is not a JSON object; the caller checks for
	 * null before using the order.
	 */
	public Order getOrder(JSONObject jsonObj, String name) {
		Order order = null;
		try {
			if (jsonObj.has(name)) {
				log("----订单信息order info ");
				JSONObject json = jsonObj.getJSONObject(name);
				log("newOrder json==" + json);
				order = new Order(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}

	@Override
	public boolean handleMessage(final android.os.Message msg) {
		int what = msg.what;
		return false;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Handler(Callback) binds to the Looper of the thread that creates this instance, so that
	 * thread must have one.
	 */
	public Handler handler = new Handler(this);
	int errorCount = 0;

	// 保存信息
	public long saveMessage(String sourceType, String userName,
			String userType, String msgType, String msgContent, String unRead,
			long time) {
		System.out.println("--------saveMessage(" + sourceType + "," + userName
				+ "," + userType + "," + msgType + "," + msgContent + ","
				+ unRead + "," + time + ")");
		DatabaseHelper myDbHelper = null;
		SQLiteDatabase db = null;
		long id = 0;
		try {
			myDbHelper = new DatabaseHelper(context, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
			db = myDbHelper.getWritableDatabase();

			Member taxiDriver = myApp.getCurMember();
			ContentValues cv = new ContentValues();
			cv.put(Constants.TABLE_COL.SOURCE_TYPE, sourceType);
			cv.put(Constants.TABLE_COL.USER_ID, userName);
			cv.put(Constants.TABLE_COL.MY_USER_ID, taxiDriver.getId() + "");
			cv.put(Constants.TABLE_COL.MSG_TYPE, msgType);
			cv.put(Constants.TABLE_COL.MSG_CONTENT, msgContent);
			cv.put(Constants.TABLE_COL.UNREAD, unRead);
			cv.put(Constants.TABLE_COL.TIME, time);
			id = db.insert("local_msg", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}

			if (myDbHelper != null) {
				myDbHelper.close();
			}
		}
		return id;
	}

	// 发送新消息广播
	public void sendNewMessageBroadcast() {
		// Receivers must register for exactly this action string; the intent carries no extras, so
		// receivers reload messages themselves.
		Intent it = new Intent(
				"com.suoxun.android.taxi.driver.action.receiver_new_message");
		context.sendBroadcast(it);
	}

	// 连接状态监听，连接关闭后重连
	public class TaxiConnectionListener implements ConnectionListener {
		private Timer tExit;
		private int logintime = 3000;

		@Override
		public void connectionClosed() {
			Log.i("TaxiConnectionListener", "连接关闭");
			// A close after disConnection() or logoutOpenfire() is skipped here, because those
			// methods set isManualDisconnect before disconnecting.
			if (!isManualDisconnect) {
				tExit = new Timer();
				tExit.schedule(new timetask(), logintime);
			}
		}

		@Override
		public void connectionClosedOnError(Exception arg0) {
			Log.i("TaxiConnectionListener", "连接关闭异常");
			// A "stream:error (conflict)" message means the same account signed in elsewhere, so
			// no reconnect is scheduled; this path does not check isManualDisconnect.
			boolean connectionStatus = "stream:error (conflict)".equals(
					arg0.getMessage());// 此处是如果别的地方登录就不在重连
			if (!connectionStatus) {
				tExit = new Timer();
				tExit.schedule(new timetask(), logintime);
			}
		}

		/**
		 * Runs on the Timer's thread and calls reConnection(), which itself starts another thread
		 * to connect.
		 */
		class timetask extends TimerTask {
			@Override
			public void run() {
				reConnection();
			}
		}

		/**
		 * These callbacks do nothing; reconnecting is done only through the timer above.
		 */
		@Override
		public void reconnectingIn(int arg0) {

		}

		@Override
		public void reconnectionFailed(Exception arg0) {

		}

		@Override
		public void reconnectionSuccessful() {

		}

	}

	public Message tempMessage;

	// 向服务器发送收到推送消息回应(成功)
	public void updateReceiveOk(final String msgIdStr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					String url = "http://203.0.113.10:8880/app/updateMsgReceiveSuccess.faces?msgId="
							+ msgIdStr;
					log("url==" + url);

					JSONObject jsonObject = Utils.doHttpGet(myApp, url);
					String resultCode = null;// 响应码

					try {
						resultCode = jsonObject.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					log("resultCode:==" + resultCode);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Downloads the audio file named in a voice message, stores it on external storage, saves a
	 * voice row, and updates or notifies the UI in the same way as text messages.
	 */
	public class TaskDownloadVoice implements Runnable {

		private Time curTime;
		private boolean isSDCardExit;
		String strUserId = "";
		private String userType = "";
		Context mContext;
		DriverApp myApp;
		String path;
		File dirFile1, dirFile2, dirFile3;
		private Message message;
		private String userType2 = "";
		String phoneNum;

		public TaskDownloadVoice(Context mContext, Time curTime,
				Message message, String phoneNum) {
			this.mContext = mContext;
			this.message = message;
			// The stored path is the body with every "--*" removed, e.g. "--*a/b.amr" gives
			// "a/b.amr".
			this.path = message.getBody().replace("--*", "");
			this.phoneNum = phoneNum;
			userType2 = "";
			this.curTime = curTime;
			myApp = (DriverApp) mContext.getApplicationContext();
			Log.d("", "Thread TaskDownloadVoice started...");
		}

		@Override
		public void run() {
			// The interrupt flag is checked once at the start; an interrupt during the download is
			// not observed.
			boolean isFinish = Thread.currentThread().isInterrupted();
			if (!isFinish) {
				try {
					isSDCardExit = Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED);
					if (isSDCardExit) {
						String path1 = File.separator + "mnt" + File.separator
								+ "sdcard" + File.separator
								+ myApp.getResources().getString(R.string.app_name) + File.separator;

						String path2 = path1 + "ChatLogs" + File.separator;
						// strUserId and userType2 are both empty, so path3 is path2 plus one more
						// separator, e.g. ".../ChatLogs//".
						String path3 = path2 + userType2 + strUserId
								+ File.separator;

						System.out.println("path1:" + path1);
						System.out.println("path2:" + path2);
						System.out.println("path3:" + path3);
						dirFile1 = new File(path1);
						dirFile2 = new File(path2);
						dirFile3 = new File(path3);

						// mkdir creates one level at a time, so the chain creates every level from
						// the first missing one downward, parent before child.
						if (!dirFile1.exists()) {
							dirFile1.mkdir();
							dirFile2.mkdir();
							dirFile3.mkdir();
						} else if (!dirFile2.exists()) {
							dirFile2.mkdir();
							dirFile3.mkdir();
						} else if (!dirFile3.exists()) {
							dirFile3.mkdir();
						}
					}

					// When external storage is not mounted, the directory fields are left unset by
					// this run.
					String filename = path;
					URL url = new URL(Utils.serverUrl(context, "http://203.0.113.10:8880/audio/"
							+ path));
					URLConnection conn = url.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					// 只取文件名，防止消息内容把文件写到目录之外
					File file = new File(dirFile3, userType
							+ new File(filename).getName());
					FileOutputStream fos = new FileOutputStream(file);
					int numread;
					byte buf[] = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while (true) {
						if ((numread = is.read(buf)) == (-1)) {
							break;
						}
						fos.write(buf, 0, numread);
					}

					// msgType "2" marks a voice row, and the stored content is the local file path
					// rather than the message body.
					long msgId = saveMessage("1", phoneNum, userType, "2",
							file.getPath(), "1", curTime.toMillis(false));
					if (myApp.userNameCurrentTalkingTo != null
							&& !myApp.userNameCurrentTalkingTo.equals("")
							&& message.getFrom().contains(
									myApp.userNameCurrentTalkingTo)) {
						// The row id from saveMessage is narrowed to int for Msg; a failed insert
						// gives -1 and an exception before the insert gives 0.
						myApp.listMsg.add(new Msg((int) msgId, phoneNum, file
								.getPath(), TimeRender.getDate(curTime), "IN",
								true, true, curTime.toMillis(false) + "", false));
						sendNewMessageBroadcast();
						myApp.NotificationAlert();
					} else {
						if (myApp.currentActivity
								.equals(ActivityFormClient.class
										.getName())) {
							myApp.NotificationAlert();
						} else {
							myApp.sendNotification(
									context.getResources().getString(
											R.string.app_name)
											+ " 新消息提示", "[语音消息]",
									ActivityFormClient.class.getName(),
									OpenFireManager.class.getName(),
									NOTIFICATION_SERVICE_MSG);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	Timer timer;
	String listKey;
	int index;
	List<HashMap<String, String>> list;
	ListView listView;
	HashMap<String, String> detailMap;
	String textKDXF;
	private LinearLayout linearLayout;
	private String tempJsonObj;
	String titleKDXF;
	String[] orderKDXF;
	
}
