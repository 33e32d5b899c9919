// Stands in for the back end's call side: who gets a call, orders with one notice per notified
// member, the XMPP pushes of each step, history, comments, complaints, blacklist, voice uploads.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Refusal;
import stubserver.StubServer.Request;
import stubserver.Store.CallGroup;
import stubserver.Store.Contactor;
import stubserver.Store.Line;
import stubserver.Store.Member;
import stubserver.Store.Notice;
import stubserver.Store.Order;
import stubserver.Store.ServiceItem;

class Calls {
	static final double NEAR_METRES = 5000;
	static final String[] TYPE_NAMES = { null, "周边服务", "交友娱乐", "同城服务", "紧急呼叫", "群呼叫" };

	static void register(final StubServer s) {
		final Store store = s.store;
		final Map<String, StubServer.Endpoint> e = s.endpoints;

		e.put("/app/online_drivers_list_android", r -> {
			Member caller = s.member(r, "memberId");
			List<Object> list = new ArrayList<Object>();
			for (Member m : targets(s, r, caller)) {
				list.add(Store.json(m));
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("serverSupportList", list);
			return answer;
		});
		e.put("/app/newOrder", r -> {
			Member caller = s.member(r, "memberId");
			Order o = new Order();
			o.serviceType = r.get("serviceType").trim();
			if (!o.serviceType.matches("[1-5]")) {
				throw new Refusal("呼叫类型有误");
			}
			if (!o.serviceType.equals("4") && caller.score() <= 0) {
				throw new Refusal("您已没有积分，不能呼叫！");
			}
			ServiceItem item = r.opt("serviceItemId") == null ? null : store.serviceItem(r.getInt("serviceItemId"));
			CallGroup group = r.opt("callGroupId") == null ? null : store.group(r.getInt("callGroupId"));
			o.serviceItemName = item != null ? item.name : group != null ? group.name
					: TYPE_NAMES[Integer.parseInt(o.serviceType)];
			o.id = store.id();
			o.creator = caller;
			o.startAddr = r.opt("startAddr");
			o.latitude = r.get("latitude");
			o.longitude = r.get("longitude");
			o.requestType = r.get("requestType");
			o.requestMsg = r.opt("msg");
			o.voiceName = o.requestType.equals("1") ? r.opt("amrName") : null;
			String supporters = r.opt("pushSuportors");
			for (String supporter : supporters == null ? new String[0] : supporters.split("#")) {
				String id = supporter.replaceAll("_.*", "").trim();
				Member m = id.matches("\\d+") ? store.members.get(Integer.valueOf(id)) : null;
				if (m != null && m != caller && !m.blockedCallers.contains(caller.id) && notice(o, m) == null) {
					Notice n = new Notice();
					n.id = store.id();
					n.order = o;
					n.member = m;
					o.notices.add(n);
				}
			}
			store.orders.put(o.id, o);
			caller.scoreLines.add(new Line(-1, "call"));
			for (Notice n : o.notices) {
				Map<String, Object> value = new java.util.LinkedHashMap<String, Object>();
				value.put("newOrder", Store.json(o));
				s.push(n.member, "newOrder", value);
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("orderId", o.id);
			return answer;
		});
		e.put("/app/uploadVoice", r -> {
			s.member(r, "memberId");
			Map<String, Object> answer = StubServer.ok();
			answer.put("amrName", s.save("voiceFile", "voice" + store.id() + ".amr", r.file("strbase64")));
			return answer;
		});
		e.put("/app/cancelOrder", r -> {
			Member caller = s.member(r, "memberId");
			Order o = order(s, r);
			if (o.creator != caller) {
				throw new Refusal("只能取消自己的呼叫");
			}
			if (!o.status.equals("0")) {
				throw new Refusal("该呼叫已结束");
			}
			o.status = "2";
			for (Notice n : o.notices) {
				if (n.status.equals("0") || n.status.equals("3")) {
					n.status = "2";
				}
				s.push(n.member, "creator_cancel_order", Store.json(o));
			}
			return StubServer.ok();
		});
		e.put("/app/loadOrderNoticeMember", r -> {
			Map<String, Object> answer = StubServer.ok();
			answer.put("orderNoticeMember", Store.json(notice(s, r, "responsMemberId")));
			return answer;
		});
		e.put("/app/creatorConfirmOrder", r -> {
			Notice chosen = notice(s, r, "memberId");
			Order o = chosen.order;
			if (!o.status.equals("0") || !chosen.status.equals("0")) {
				throw new Refusal("该呼叫已关闭");
			}
			chosen.status = "4";
			o.status = "1";
			for (Notice n : o.notices) {
				if (n.status.equals("0") || n.status.equals("4")) {
					Map<String, Object> value = Store.json(o);
					value.put("confirmMember", Store.json(chosen.member));
					s.push(n.member, "confirm_order", value);
				}
			}
			return StubServer.ok();
		});
		e.put("/app/acceptOrder", r -> {
			Notice n = notice(s, r, "memberId");
			if (!n.order.status.equals("0") || n.status.equals("2")) {
				throw new Refusal("该呼叫已关闭");
			}
			if (n.status.equals("0")) {
				throw new Refusal("您已应答过该呼叫");
			}
			n.status = "0";
			n.responseTime = Store.now();
			Map<String, Object> value = Store.json(n.order);
			value.put("acceptOrderMember", Store.json(n.member));
			s.push(n.order.creator, "accept_order", value);
			return StubServer.ok();
		});
		e.put("/app/cancelAcceptOrder", r -> {
			Notice n = notice(s, r, "memberId");
			if (!n.status.equals("0")) {
				throw new Refusal("您没有应答该呼叫");
			}
			n.status = "2";
			Map<String, Object> value = Store.json(n.order);
			value.put("cancelAcceptOrderMember", Store.json(n.member));
			s.push(n.order.creator, "cancel_accept_order", value);
			return StubServer.ok();
		});

		// history
		e.put("/app/myCallList", r -> {
			Member m = s.member(r, "memberId");
			List<Object> list = new ArrayList<Object>();
			for (Order o : store.orders.values()) {
				if (o.creator == m) {
					list.add(0, Store.json(o));
				}
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("myCallList", Store.page(list, r.page()));
			return answer;
		});
		e.put("/app/orderResponseMemberList", r -> {
			Order o = order(s, r);
			if (o.creator != s.member(r, "memberId")) {
				throw new Refusal("呼叫不存在");
			}
			List<Object> list = new ArrayList<Object>();
			for (Notice n : o.notices) {
				if (n.status.equals("0") || n.status.equals("4")) {
					list.add(Store.json(n));
				}
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("orderResponseMemberList", Store.page(list, r.page()));
			return answer;
		});
		e.put("/app/myResponseRecordList", r -> {
			Member m = s.member(r, "memberId");
			List<Object> list = new ArrayList<Object>();
			for (Order o : store.orders.values()) {
				Notice n = notice(o, m);
				if (n != null && n.responseTime != null) {
					list.add(0, Store.json(n));
				}
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("myResponseRecordList", Store.page(list, r.page()));
			return answer;
		});
		// the caller rates a responder: the responder's count goes up, the caller earns a point
		e.put("/app/commentResponsMember", r -> {
			Notice n = rowOf(s, r, true);
			if (n.commentTime != null) {
				throw new Refusal("已经评价过了");
			}
			n.commentTime = Store.now();
			n.commentContent = r.opt("commentContent");
			String type = n.order.serviceType;
			String scoreType = type.equals("1") || type.equals("2") ? "good" : type.equals("4") ? "star" : "comment";
			if (scoreType.equals("good")) {
				n.member.goodNum++;
			} else if (scoreType.equals("star")) {
				n.member.starNum++;
			} else {
				n.member.commentNum++;
			}
			n.order.creator.scoreLines.add(new Line(1, scoreType));
			Map<String, Object> answer = StubServer.ok();
			answer.put("orderNoticeMember", Store.json(n));
			return answer;
		});
		e.put("/app/uploadResponseMemberPic", r -> {
			Notice n = rowOf(s, r, false);
			String name = s.save("orderResponsePics", "pic" + store.id() + ".jpg", r.file("strbase64"));
			n.pics.add(name);
			Map<String, Object> answer = StubServer.ok();
			answer.put("Msg", name);
			return answer;
		});
		// the responder complains about the caller, who loses a point
		e.put("/app/complain", r -> {
			Notice n = rowOf(s, r, false);
			n.complainContent = r.get("content");
			n.complainTime = Store.now();
			n.order.creator.scoreLines.add(new Line(-1, "complain"));
			Map<String, Object> answer = StubServer.ok();
			answer.put("orderNoticeMember", Store.json(n));
			return answer;
		});
		e.put("/app/getBlackList", r -> {
			Member me = s.member(r, "creator");
			Map<String, Object> answer = StubServer.ok();
			answer.put("exist", me.blockedCallers.contains(s.member(r, "blackMemberId").id) ? "yes" : "no");
			return answer;
		});
		e.put("/app/blackReceiveMemberOrder", r -> {
			Member me = s.member(r, "creator");
			int caller = s.member(r, "blackMemberId").id;
			if (!me.blockedCallers.remove(caller)) {
				me.blockedCallers.add(caller);
			}
			return StubServer.ok();
		});

		// chat support
		e.put("/app/uploadChatVoice", r -> {
			String name = Accounts.phone(r.get("memberId")) + "_" + store.id();
			s.save("audio", name + ".amr", r.file("voice_value"));
			return "ok@" + name;
		});
		e.put("/app/updateMsgReceiveSuccess", r -> {
			int id = r.getInt("msgId");
			if (id < 1 || id > s.pushes.size()) {
				throw new Refusal("消息不存在");
			}
			s.pushes.get(id - 1).delivered = true;
			return StubServer.ok();
		});
	}

	// who a call reaches; members without a GPS fix are never online, so never reached
	static List<Member> targets(StubServer s, Request r, Member caller) {
		Store store = s.store;
		String type = r.opt("serviceType") == null ? "1" : r.get("serviceType").trim();
		double lat = Double.parseDouble(r.get("latitude"));
		double lng = Double.parseDouble(r.get("longitude"));
		int item = r.opt("serviceItemId") == null ? -1 : r.getInt("serviceItemId");
		CallGroup group = r.opt("callGroupId") == null ? null : Accounts.myGroup(s, r);
		List<Member> targets = new ArrayList<Member>();
		for (Member m : store.members.values()) {
			if (m == caller || m.lati == null || m.blockedCallers.contains(caller.id)) {
				continue;
			}
			boolean reached;
			if (type.equals("1") || type.equals("2")) {
				reached = m.serviceItems.contains(item) && metres(lat, lng, m.lati, m.longi) <= NEAR_METRES;
			} else if (type.equals("3")) {
				reached = m.serviceItems.contains(item) && m.cityCode != null && m.cityCode.equals(r.opt("cityCode"));
			} else if (type.equals("4")) {
				reached = false;
				for (Contactor c : store.contactors) {
					reached |= c.ownerId == caller.id && c.mobile.equals(m.mobile);
				}
			} else {
				reached = group != null && Boolean.TRUE.equals(group.members.get(m.id));
			}
			if (reached) {
				targets.add(m);
			}
		}
		return targets;
	}

	static Order order(StubServer s, Request r) {
		Order o = s.store.orders.get(r.getInt("orderId"));
		if (o == null) {
			throw new Refusal("呼叫不存在");
		}
		return o;
	}

	static Notice notice(Order o, Member m) {
		for (Notice n : o.notices) {
			if (n.member == m) {
				return n;
			}
		}
		return null;
	}

	// the row of (orderId, the member named by memberParam)
	static Notice notice(StubServer s, Request r, String memberParam) {
		Notice n = notice(order(s, r), s.member(r, memberParam));
		if (n == null) {
			throw new Refusal("您没有收到该呼叫");
		}
		return n;
	}

	// the row orderNoticeMemberId, seen by its caller (byCaller) or by its responder
	static Notice rowOf(StubServer s, Request r, boolean byCaller) {
		Notice n = s.store.notice(r.getInt("orderNoticeMemberId"));
		Member me = s.member(r, "memberId");
		if (n == null || (byCaller ? n.order.creator : n.member) != me) {
			throw new Refusal("应答记录不存在");
		}
		return n;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
