// Stands in for the back end's member side: SMS codes, login and register, profile and photo,
// contacts, call groups, service items, score and gold-coin ledgers, invites, news, version, GPS.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.StubServer.Refusal;
import stubserver.StubServer.Request;
import stubserver.Store.CallGroup;
import stubserver.Store.Contactor;
import stubserver.Store.Line;
import stubserver.Store.Member;
import stubserver.Store.News;
import stubserver.Store.ServiceItem;

class Accounts {
	static final int CHANGE_COST = 10;
	private static final Random random = new Random();

	static void register(final StubServer s) {
		final Store store = s.store;
		final Map<String, StubServer.Endpoint> e = s.endpoints;

		e.put("/app/sendVerCode", r -> {
			String tel = phone(r.get("tel"));
			// No SMS is sent here. The four-digit code, 0000 to 9999, is only written to the
			// stub's log and kept in s.codes. It stays there until checkCode matches it and
			// removes it, so the code has to be read from the log rather than from a text message
			// on the phone.
			String code = String.format("%04d", random.nextInt(10000));
			s.codes.put(tel, code);
			StubServer.log("SMS to " + tel + ": verification code " + code);
			return StubServer.ok();
		});
		// an empty code passes for a known phone: the app sends none for the phone it remembers
		e.put("/app/login", r -> {
			String tel = phone(r.get("tel"));
			String code = r.opt("verCode");
			if (code != null || store.member(tel) == null) {
				checkCode(s, tel, code);
			}
			return loggedIn(s, tel);
		});
		e.put("/app/register", r -> {
			String tel = phone(r.get("tel"));
			checkCode(s, tel, r.opt("verCode"));
			return loggedIn(s, tel);
		});
		e.put("Public/IsUniquePhone", r -> {
			if (store.member(r.get("PhoneNo")) != null) {
				throw new Refusal("该手机号已注册");
			}
			return StubServer.ok();
		});

		e.put("/app/loadMemberByMobile", r -> {
			Member m = store.member(r.get("mobile"));
			if (m == null) {
				throw new Refusal("用户不存在");
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("member", Store.json(m));
			return answer;
		});
		e.put("/app/uploadPic", r -> {
			String name = s.save("profilePhoto", "photo" + store.id() + ".jpg", r.file("strbase64"));
			if (r.opt("memberId") != null) {
				s.member(r, "memberId").photoPath = name;
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("Msg", name);
			return answer;
		});
		e.put("/app/updateMemberProfileInfo", r -> {
			Member m = s.member(r, "memberId");
			if (r.opt("nickname") != null) {
				m.nickname = r.get("nickname").trim();
			}
			return StubServer.ok();
		});
		e.put("/app/uploadGps", r -> {
			Member m = s.member(r, "driverId");
			try {
				m.lati = Double.valueOf(r.get("lati"));
				m.longi = Double.valueOf(r.get("longti"));
			} catch (NumberFormatException x) {
				throw new Refusal("坐标有误");
			}
			m.cityCode = r.opt("cityCode");
			return StubServer.ok();
		});

		// contacts
		e.put("/app/contactorList", r -> {
			Member m = s.member(r, "memberId");
			String type = r.get("type");
			List<Object> list = new ArrayList<Object>();
			for (Contactor c : store.contactors) {
				if (c.ownerId == m.id && c.type.equals(type)) {
					list.add(Store.json(c, store));
				}
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("contactorList", Store.page(list, r.page()));
			return answer;
		});
		e.put("/app/addContactor", r -> {
			Member m = s.member(r, "memberId");
			String type = r.get("type");
			String mobile = phone(r.get("contactorPhoneNum"));
			if (mobile.equals(m.mobile)) {
				throw new Refusal("不能添加自己为联系人");
			}
			for (Contactor c : store.contactors) {
				if (c.ownerId == m.id && c.type.equals(type) && c.mobile.equals(mobile)) {
					throw new Refusal("该联系人已存在");
				}
			}
			Contactor c = new Contactor();
			c.id = store.id();
			c.ownerId = m.id;
			c.type = type;
			c.mobile = mobile;
			store.contactors.add(c);
			if (store.member(mobile) == null) {
				throw new Refusal("手机号尚未注册");
			}
			return StubServer.ok();
		});
		e.put("/app/delContactor", r -> {
			Member m = s.member(r, "memberId");
			int id = r.getInt("contactorId");
			for (Iterator<Contactor> i = store.contactors.iterator(); i.hasNext();) {
				Contactor c = i.next();
				if (c.id == id && c.ownerId == m.id) {
					i.remove();
					return StubServer.ok();
				}
			}
			throw new Refusal("联系人不存在");
		});
		e.put("/app/getSmsInviteContent", r -> {
			Map<String, Object> answer = StubServer.ok();
			answer.put("content", "邀请你加入邻里互助：安装后在“积分激活”里输入我的手机号，即可获赠100积分。");
			return answer;
		});

		// call groups
		e.put("/app/groupList", r -> {
			Member m = s.member(r, "memberId");
			List<Object> mine = new ArrayList<Object>();
			List<Object> joined = new ArrayList<Object>();
			for (CallGroup g : store.groups) {
				if (g.members.containsKey(m.id)) {
					(g.ownerId == m.id ? mine : joined).add(Store.json(g, m.id));
				}
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("myGroupList", mine);
			answer.put("addGroupList", joined);
			return answer;
		});
		e.put("/app/groupSaveOrUpdateOrJoin", r -> {
			Member m = s.member(r, "memberId");
			String name = r.get("groupName").trim();
			String password = r.get("password");
			String operation = r.get("groupOperatetype");
			CallGroup named = null;
			for (CallGroup g : store.groups) {
				if (g.name.equals(name)) {
					named = g;
				}
			}
			if (operation.equals("2")) {
				if (named == null || !named.password.equalsIgnoreCase(password)) {
					throw new Refusal("群名称或密码错误");
				}
				if (named.members.containsKey(m.id)) {
					throw new Refusal("您已在该群中");
				}
				named.members.put(m.id, true);
				return StubServer.ok();
			}
			if (name.isEmpty()) {
				throw new Refusal("请输入群名称");
			}
			CallGroup g = operation.equals("1") ? ownGroup(s, r) : new CallGroup();
			if (named != null && named != g) {
				throw new Refusal("群名称已存在");
			}
			if (operation.equals("0")) {
				g.id = store.id();
				g.ownerId = m.id;
				g.members.put(m.id, true);
				store.groups.add(g);
			}
			g.name = name;
			g.password = password;
			return StubServer.ok();
		});
		e.put("/app/groupMemberList", r -> {
			CallGroup g = myGroup(s, r);
			List<Object> list = new ArrayList<Object>();
			for (Integer id : g.members.keySet()) {
				list.add(Store.json(store.members.get(id)));
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("groupMemberList", list);
			return answer;
		});
		e.put("/app/delGroup", r -> {
			store.groups.remove(ownGroup(s, r));
			return StubServer.ok();
		});
		e.put("/app/logoutGroup", r -> {
			CallGroup g = myGroup(s, r);
			int id = s.member(r, "memberId").id;
			if (g.ownerId == id) {
				throw new Refusal("群主不能退出自己的群");
			}
			g.members.remove(id);
			return StubServer.ok();
		});
		e.put("/app/changeGroupReceiveCallStatus", r -> {
			CallGroup g = myGroup(s, r);
			int id = s.member(r, "memberId").id;
			g.members.put(id, !g.members.get(id));
			return StubServer.ok();
		});

		// service items
		e.put("/app/getServiceItemInfo", r -> {
			Member m = s.member(r, "memberId");
			String type = r.opt("type");
			List<Object> list = new ArrayList<Object>();
			for (ServiceItem item : store.serviceItems) {
				if (type == null || item.type.equals(type)) {
					list.add(Store.json(item, m));
				}
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("serviceItemList", list);
			return answer;
		});
		e.put("/app/setServiceItem", r -> {
			Member m = s.member(r, "memberId");
			int id = r.getInt("serviceItemId");
			if (store.serviceItem(id) == null) {
				throw new Refusal("服务项目不存在");
			}
			if (Boolean.parseBoolean(r.get("isCancel").trim())) {
				m.serviceItems.add(id);
			} else {
				m.serviceItems.remove(id);
			}
			return StubServer.ok();
		});

		// scores and gold coins
		e.put("/app/scoreDetailList", r -> {
			Member m = s.member(r, "memberId");
			Map<String, Object> answer = StubServer.ok();
			answer.put("scoreDetailList", Store.json(m.scoreLines, "scoreType"));
			answer.put("totalScore", m.score());
			return answer;
		});
		e.put("/app/memberGoldCoinDetailList", r -> {
			Member m = s.member(r, "memberId");
			Map<String, Object> answer = StubServer.ok();
			answer.put("goldCoinDetailList", Store.json(m.coinLines, "operateType"));
			answer.put("totalGoldCoin", m.glodCoin());
			return answer;
		});
		e.put("/app/getChangeRule", r -> {
			s.member(r, "memberId");
			Map<String, Object> answer = StubServer.ok();
			answer.put("channgeDescription", "每次兑换使用" + CHANGE_COST + "个金币，兑换一次话费充值。");
			answer.put("useGoldCoinNum", String.valueOf(CHANGE_COST));
			return answer;
		});
		e.put("/app/changeGoldCoin", r -> {
			Member m = s.member(r, "memberId");
			if (m.glodCoin() < CHANGE_COST) {
				throw new Refusal("金币不足");
			}
			m.coinLines.add(new Line(-CHANGE_COST, "change"));
			return StubServer.ok();
		});
		// the code is the inviter's phone: +100 score for me, 2 coins to the inviter, 1 to its inviter
		e.put("/app/activateScore", r -> {
			Member m = s.member(r, "memberId");
			String code = r.get("activateCode").trim();
			if (m.activatedBy != null) {
				throw new Refusal("积分已激活过");
			}
			if (code.equals(m.mobile)) {
				throw new Refusal("不能输入自己的手机号");
			}
			Member inviter = store.member(code);
			if (inviter == null) {
				throw new Refusal("手机号尚未注册");
			}
			m.activatedBy = inviter;
			m.scoreLines.add(new Line(100, "activateScore"));
			inviter.coinLines.add(new Line(2, "acvtivate_first_get"));
			if (inviter.activatedBy != null) {
				inviter.activatedBy.coinLines.add(new Line(1, "acvtivate_second_get"));
			}
			return StubServer.ok();
		});
		e.put("/app/inviteChangeGoldCoin", r -> {
			s.member(r, "memberId").coinLines.add(new Line(1, "invite"));
			return StubServer.ok();
		});

		// home and about
		e.put("/app/getHomeAppPicPath", r -> {
			Map<String, Object> answer = StubServer.ok();
			if (!store.news.isEmpty()) {
				answer.put("newsId", String.valueOf(store.news.get(store.news.size() - 1).id));
			}
			return answer;
		});
		// newest first, one page
		e.put("/app/newsList", r -> {
			s.member(r, "memberId");
			List<Object> list = new ArrayList<Object>();
			for (int i = store.news.size() - 1; i >= 0; i--) {
				News n = store.news.get(i);
				Map<String, Object> j = new java.util.LinkedHashMap<String, Object>();
				j.put("id", n.id);
				j.put("title", n.title);
				j.put("createTimeStr", n.createTime);
				list.add(j);
			}
			Map<String, Object> answer = StubServer.ok();
			answer.put("newsList", Store.page(list, r.page()));
			return answer;
		});
		e.put("/app/newsDetail", r -> {
			for (News n : store.news) {
				if (n.id == r.getInt("newsId")) {
					return "<html><body><h3>" + n.title + "</h3><p>" + n.content + "</p></body></html>";
				}
			}
			throw new Refusal("新闻不存在");
		});
		e.put("/app/getVesion", r -> {
			Map<String, Object> msg = new java.util.LinkedHashMap<String, Object>();
			msg.put("VersionNo", s.versionNo);
			msg.put("Introductions", "版本 " + s.versionNo);
			msg.put("DownloadHttp", "app/beauty.apk");
			msg.put("FileSize", s.apk != null && s.apk.isFile() ? (s.apk.length() / 1024) + "KB" : "0KB");
			Map<String, Object> answer = StubServer.ok();
			answer.put("Msg", msg);
			return answer;
		});
	}

	static String phone(String tel) {
		tel = tel.trim();
		if (!tel.matches("1\\d{10}")) {
			throw new Refusal("请输入正确的手机号码");
		}
		return tel;
	}

	static void checkCode(StubServer s, String tel, String code) {
		if (code == null || !code.trim().equals(s.codes.get(tel))) {
			throw new Refusal("验证码错误");
		}
		s.codes.remove(tel);
	}

	static Map<String, Object> loggedIn(StubServer s, String tel) {
		Member m = s.store.member(tel);
		if (m == null) {
			m = s.newMember(tel);
		}
		Map<String, Object> answer = StubServer.ok();
		answer.put("member", Store.json(m));
		return answer;
	}

	// a group the member belongs to
	static CallGroup myGroup(StubServer s, Request r) {
		CallGroup g = s.store.group(r.getInt("callGroupId"));
		if (g == null || !g.members.containsKey(s.member(r, "memberId").id)) {
			throw new Refusal("群不存在");
		}
		return g;
	}

	static CallGroup ownGroup(StubServer s, Request r) {
		CallGroup g = myGroup(s, r);
		if (g.ownerId != s.member(r, "memberId").id) {
			throw new Refusal("只有群主可以修改或删除群");
		}
		return g;
	}
}
