// Stand-in support (not an SDK class): the small invented place list that the Baidu geocoder,
// suggestion search and route search stand-ins answer from, plus their shared helpers.
package stubmap;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {

	public static final String PROVINCE = "广东省";

	public static final class Place {
		public final String name;
		public final String city;
		public final String cityCode;
		public final String district;
		public final String street;
		public final double latitude;
		public final double longitude;

		Place(String name, String city, String cityCode, String district, String street,
				double latitude, double longitude) {
			this.name = name;
			this.city = city;
			this.cityCode = cityCode;
			this.district = district;
			this.street = street;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/** District and street, e.g. "香洲区凤凰北路88号". */
		public String address() {
			return district + street;
		}

		/** Province, city, district and street. */
		public String fullAddress() {
			return PROVINCE + city + district + street;
		}
	}

	/** Invented places in three cities (name, city, city code, district, street, lat, lng). */
	public static final List<Place> ALL = Collections.unmodifiableList(java.util.Arrays.asList(
			new Place("香洲市民广场", "珠海市", "140", "香洲区", "凤凰北路88号", 22.2710, 113.5670),
			new Place("吉大海滨公园", "珠海市", "140", "香洲区", "情侣中路21号", 22.2580, 113.5900),
			new Place("拱北客运中心", "珠海市", "140", "香洲区", "友谊路6号", 22.2180, 113.5510),
			new Place("前山中心医院", "珠海市", "140", "香洲区", "前山路120号", 22.2430, 113.5260),
			new Place("唐家湾科技园", "珠海市", "140", "香洲区", "唐家湾大道9号", 22.3580, 113.5850),
			new Place("斗门文化中心", "珠海市", "140", "斗门区", "白蕉路32号", 22.2090, 113.2960),
			new Place("金湾航空新城", "珠海市", "140", "金湾区", "机场北路1号", 22.0080, 113.3760),
			new Place("天河城市广场", "广州市", "257", "天河区", "体育西路15号", 23.1370, 113.3270),
			new Place("越秀文化公园", "广州市", "257", "越秀区", "解放北路40号", 23.1400, 113.2700),
			new Place("海珠湖滨花园", "广州市", "257", "海珠区", "新港中路260号", 23.1000, 113.3200),
			new Place("白云新城客运站", "广州市", "257", "白云区", "机场路310号", 23.1900, 113.2600),
			new Place("番禺大学城南站", "广州市", "257", "番禺区", "中环西路8号", 23.0500, 113.3900),
			new Place("福田中心书城", "深圳市", "340", "福田区", "福中一路2号", 22.5430, 114.0580),
			new Place("南山科技园北站", "深圳市", "340", "南山区", "科苑路19号", 22.5480, 113.9530),
			new Place("罗湖口岸广场", "深圳市", "340", "罗湖区", "人民南路1号", 22.5330, 114.1180),
			new Place("宝安海滨公园", "深圳市", "340", "宝安区", "新湖路66号", 22.5560, 113.8830)));

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private Places() {
	}

	/** Runs r later on the main thread, as the SDK delivers its results. */
	public static void post(Runnable r) {
		MAIN.post(r);
	}

	/** Distance in metres between two points (haversine). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The count places nearest to the point, nearest first. */
	public static List<Place> nearest(final double lat, final double lng, int count) {
		List<Place> list = new ArrayList<Place>(ALL);
		Collections.sort(list, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(lat, lng, a.latitude, a.longitude),
						distance(lat, lng, b.latitude, b.longitude));
			}
		});
		return list.subList(0, Math.min(count, list.size()));
	}

	/** True when the place is in the city; "珠海" and "珠海市" both name 珠海市; null or "" any. */
	public static boolean inCity(Place p, String city) {
		if (city == null || city.trim().length() == 0)
			return true;
		String c = city.trim();
		if (c.endsWith("市"))
			c = c.substring(0, c.length() - 1);
		return p.city.startsWith(c);
	}

	/** Places of the city whose name or address contains the keyword. */
	public static List<Place> search(String city, String keyword) {
		List<Place> list = new ArrayList<Place>();
		if (keyword == null || keyword.trim().length() == 0)
			return list;
		String k = keyword.trim();
		for (Place p : ALL) {
			if (inCity(p, city) && (p.name.contains(k) || p.address().contains(k)))
				list.add(p);
		}
		return list;
	}

	/** The place of the city that the address text names, or null. */
	public static Place find(String city, String address) {
		if (address == null || address.trim().length() == 0)
			return null;
		String a = address.trim();
		// Matching is only substring containment against this fixed list: first a place whose name
		// or street appears in the address text, then the first hit of search. An address that
		// names none of these sixteen places gives null, whereas Baidu's geocoder looks the
		// address up in its own map data.
		for (Place p : ALL) {
			if (inCity(p, city) && (a.contains(p.name) || a.contains(p.street)))
				return p;
		}
		List<Place> list = search(city, a);
		return list.isEmpty() ? null : list.get(0);
	}
}
