// Stands in for the app's back-end database: the members, contacts, call groups, service items,
// orders with their notices, score and gold-coin ledgers and news, kept in memory, and the JSON
// shapes the app's entity constructors read (keys left out rather than null).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
	public static final int PAGE_SIZE = 10;

	public static class Line {
		public final int value;
		public final String type;
		public final String time = now();

		Line(int value, String type) {
			this.value = value;
			this.type = type;
		}
	}

	public static class Member {
		public int id;
		public String mobile, nickname, photoPath, cityCode;
		public String status = "0";
		public Double lati, longi;
		public int goodNum, starNum, commentNum;
		public Member activatedBy;
		public final Set<Integer> serviceItems = new HashSet<Integer>();
		public final Set<Integer> blockedCallers = new HashSet<Integer>();
		public final List<Line> scoreLines = new ArrayList<Line>();
		public final List<Line> coinLines = new ArrayList<Line>();

		public int score() {
			return sum(scoreLines);
		}

		public int glodCoin() {
			return sum(coinLines);
		}
	}

	public static class Contactor {
		public int id, ownerId;
		public String type, mobile;
	}

	public static class CallGroup {
		public int id, ownerId;
		public String name, password;
		// member id -> receives calls from this group; the owner is a member too
		public final Map<Integer, Boolean> members = new LinkedHashMap<Integer, Boolean>();
	}

	public static class ServiceItem {
		public final int id;
		public final String name, type;

		ServiceItem(int id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}
	}

	public static class Order {
		public int id;
		public Member creator;
		public String serviceType, serviceItemName, startAddr, latitude, longitude, requestType, requestMsg, voiceName;
		// "0" waiting, "1" confirmed, "2" cancelled by the caller
		public String status = "0";
		public final String createTime = now();
		public final List<Notice> notices = new ArrayList<Notice>();
	}

	// one row per (order, notified member); status as NoticeOrderStatusEnum
	public static class Notice {
		public int id;
		public Order order;
		public Member member;
		public String status = "3";
		public String responseTime, commentTime, commentContent, complainTime, complainContent;
		public final List<String> pics = new ArrayList<String>();
	}

	public static class News {
		public final int id;
		public final String title, content;
		public final String createTime = now();

		News(int id, String title, String content) {
			this.id = id;
			this.title = title;
			this.content = content;
		}
	}

	public final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	public final List<Contactor> contactors = new ArrayList<Contactor>();
	public final List<CallGroup> groups = new ArrayList<CallGroup>();
	public final List<ServiceItem> serviceItems = new ArrayList<ServiceItem>();
	public final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	public final List<News> news = new ArrayList<News>();
	private int nextId = 1;

	Store() {
		String[][] items = { { "1", "开锁" }, { "1", "修水管" }, { "1", "搬家" }, { "1", "家政保洁" }, { "2", "打球" },
				{ "2", "打牌" }, { "2", "看电影" }, { "3", "代驾" }, { "3", "跑腿" }, { "3", "陪诊" } };
		for (String[] item : items) {
			serviceItems.add(new ServiceItem(id(), item[1], item[0]));
		}
		news.add(new News(id(), "邻里互助上线", "遇到困难时，一键呼叫家人、邻居、朋友和附近的热心人。"));
	}

	int id() {
		return nextId++;
	}

	public Member member(String mobile) {
		for (Member m : members.values()) {
			if (m.mobile.equals(mobile)) {
				return m;
			}
		}
		return null;
	}

	Member addMember(String mobile) {
		Member m = new Member();
		m.id = id();
		m.mobile = mobile;
		// the app caps nicknames at 8 characters
		m.nickname = "会员" + mobile.substring(mobile.length() - 4);
		m.scoreLines.add(new Line(10, "qiandao"));
		members.put(m.id, m);
		return m;
	}

	CallGroup group(int id) {
		for (CallGroup g : groups) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	ServiceItem serviceItem(int id) {
		for (ServiceItem item : serviceItems) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	Notice notice(int id) {
		for (Order o : orders.values()) {
			for (Notice n : o.notices) {
				if (n.id == id) {
					return n;
				}
			}
		}
		return null;
	}

	// ---- JSON shapes, keys in the order the app's constructors read them ----

	static Map<String, Object> json(Member m) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("id", m.id);
		j.put("mobile", m.mobile);
		put(j, "nickname", m.nickname);
		j.put("status", m.status);
		j.put("score", m.score());
		j.put("glodCoin", m.glodCoin());
		if (m.lati != null) {
			j.put("lastGpsLati", m.lati.toString());
			j.put("lastGpsLongTi", m.longi.toString());
		}
		put(j, "photoPath", m.photoPath);
		j.put("goodNum", m.goodNum);
		j.put("starNum", m.starNum);
		j.put("commentNum", m.commentNum);
		j.put("activateScore", m.activatedBy != null);
		if (m.activatedBy != null) {
			Map<String, Object> by = new LinkedHashMap<String, Object>();
			by.put("id", m.activatedBy.id);
			by.put("mobile", m.activatedBy.mobile);
			j.put("activateScoreMember", by);
		}
		return j;
	}

	static Map<String, Object> json(Order o) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("id", o.id);
		j.put("status", o.status);
		j.put("requestType", o.requestType);
		put(j, "requestMsg", o.requestMsg);
		j.put("latitude", o.latitude);
		j.put("longitude", o.longitude);
		put(j, "startAddr", o.startAddr);
		j.put("serviceItemName", o.serviceItemName);
		j.put("createTimeStr", o.createTime);
		j.put("creator", o.creator.nickname);
		j.put("creatorId", o.creator.id);
		int responses = 0;
		for (Notice n : o.notices) {
			if (n.status.equals("0") || n.status.equals("4")) {
				responses++;
			}
		}
		j.put("responseNum", responses);
		j.put("creatorMobile", o.creator.mobile);
		j.put("serviceType", o.serviceType);
		put(j, "creatorMemberPhotoPath", o.creator.photoPath);
		put(j, "voiceUrl", o.voiceName);
		Map<String, Object> creator = json(o.creator);
		// map screens draw the creator: without a GPS fix of its own it stands at the call's place
		if (!creator.containsKey("lastGpsLati")) {
			creator.put("lastGpsLati", o.latitude);
			creator.put("lastGpsLongTi", o.longitude);
		}
		j.put("member", creator);
		return j;
	}

	static Map<String, Object> json(Notice n) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("id", n.id);
		j.put("status", n.status);
		put(j, "responseTimeStr", n.responseTime);
		put(j, "commentTimeStr", n.commentTime);
		put(j, "commentContent", n.commentContent);
		put(j, "complainTimeStr", n.complainTime);
		put(j, "complainContent", n.complainContent);
		if (!n.pics.isEmpty()) {
			StringBuilder pics = new StringBuilder();
			for (String pic : n.pics) {
				pics.append(pics.length() == 0 ? "" : ",").append(pic);
			}
			j.put("picsPath", pics.toString());
		}
		j.put("member", json(n.member));
		j.put("order", json(n.order));
		return j;
	}

	static Map<String, Object> json(Contactor c, Store s) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("id", c.id);
		j.put("contactorMobile", c.mobile);
		j.put("registerMember", s.member(c.mobile) != null);
		return j;
	}

	static Map<String, Object> json(CallGroup g, int memberId) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("id", g.id);
		j.put("groupName", g.name);
		j.put("receiveCall", g.members.get(memberId));
		return j;
	}

	static Map<String, Object> json(ServiceItem item, Member m) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("id", item.id);
		j.put("name", item.name);
		j.put("type", item.type);
		j.put("select", m.serviceItems.contains(item.id));
		return j;
	}

	static List<Object> json(List<Line> lines, String typeKey) {
		List<Object> list = new ArrayList<Object>();
		for (int i = lines.size() - 1; i >= 0; i--) {
			Map<String, Object> j = new LinkedHashMap<String, Object>();
			j.put("value", lines.get(i).value);
			j.put(typeKey, lines.get(i).type);
			j.put("createTimeStr", lines.get(i).time);
			list.add(j);
		}
		return list;
	}

	// one page (curPage 1-based) of a list
	static <T> List<T> page(List<T> all, int curPage) {
		int from = Math.max(0, (curPage - 1) * PAGE_SIZE);
		return new ArrayList<T>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size())));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static void put(Map<String, Object> j, String key, Object value) {
		if (value != null) {
			j.put(key, value);
		}
	}

	private static int sum(List<Line> lines) {
		int total = 0;
		for (Line line : lines) {
			total += line.value;
		}
		return total;
	}

	// JSON text of maps, lists, strings, numbers and booleans
	static String toJson(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(first ? "" : ",");
				first = false;
				write(out, e.getKey().toString());
				out.append(':');
				write(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				out.append(first ? "" : ",");
				first = false;
				write(out, item);
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value == null) {
			out.append("null");
		} else {
			out.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		}
	}
}
