/*
 * Collects the static helpers the screens call. Network calls run doHttpGet, doHttpPost,
 * doHttpsGet, doHttpGetString or doHttpDownload, then open, then request. open rewrites the URL
 * with serverUrl and percent-encodes it, and toJson turns the body into a JSONObject or a
 * {"Result":...} error object. serverUrl keeps the server address from the last call that had a
 * Context in a static field. So some call with a Context must come before any call without one.
 * The rest are separate helpers for toasts, files, pictures, intents, formatting, DES and alarms.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnemex.android.beauty.R;

/**
 * Static helpers shared by the screens: toasts from any thread, the HTTP calls to the back end,
 * file and picture helpers, formatting, DES and alarms.
 */
public class Utils {

	private static final String TAG = "Utils";

	/** The hosts written in the code; serverUrl puts R.string.server_address in their place. */
	private static final String[] CODE_HOSTS = { "203.0.113.10:8880", "203.0.113.1:8880" };

	/**
	 * Milliseconds, set on every connection open makes: 10 s to connect and 30 s of silence
	 * allowed between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/** Key of desEncrypt/desDecrypt (DES/ECB/PKCS5Padding, cipher text as hex). */
	private static final String DES_KEY = "solnemex";

	/** R.string.server_address, kept from the last call that had a Context. */
	private static volatile String serverAddress;

	/**
	 * The one place where a URL the app requests is pointed at its server. Every doHttp* call,
	 * the image loader, the file downloader and StreamUtil go through here.
	 * <ul>
	 * <li>"https://http://HOST..." (the odd doHttpsGet form) loses its "https://".</li>
	 * <li>The host and port "203.0.113.10:8880" or "203.0.113.1:8880" after "//" become
	 * R.string.server_address (127.0.0.1:8880).</li>
	 * <li>When the port is followed directly by '&amp;' (the doHttpsGet form
	 * "HOST:8880&amp;module=M&amp;action=A&amp;..."), that '&amp;' becomes "/?", giving
	 * "http://SERVER/?module=M&amp;action=A&amp;...".</li>
	 * </ul>
	 * Any other URL (e.g. the chat server's :9090 page) is left as it is. With a null Context the
	 * address of an earlier call is used; if there was none, an IllegalStateException is thrown
	 * rather than calling the code's hosts.
	 */
	public static String serverUrl(Context ctx, String url) {
		// A null URL passes straight through as null.
		if (url == null) {
			return null;
		}
		if (ctx != null) {
			// Every call with a Context refreshes the stored address, so later Context-less calls,
			// such as StreamUtil's, can use it.
			serverAddress = ctx.getString(R.string.server_address);
		}
		String result = url.trim();
		if (result.startsWith("https://http://")) {
			result = result.substring("https://".length());
		}
		for (String host : CODE_HOSTS) {
			String hostPart = "//" + host;
			// The hosts are tried in order, and only the first one found after a "//" is replaced
			// before the loop stops.
			int index = result.indexOf(hostPart);
			if (index < 0) {
				continue;
			}
			String rest = result.substring(index + hostPart.length());
			if (rest.length() > 0 && rest.charAt(0) != '/' && rest.charAt(0) != '?' && rest.charAt(0) != '&') {
				// e.g. "203.0.113.1:88801", a different port
				continue;
			}
			// This check comes only after a host matched, so URLs to other servers work before any
			// address is known.
			if (serverAddress == null) {
				throw new IllegalStateException("server address not known yet: " + url);
			}
			if (rest.startsWith("&")) {
				rest = "/?" + rest.substring(1);
			}
			// Anything before the "//", such as the scheme, is kept. Only this one occurrence of
			// the host is replaced.
			result = result.substring(0, index) + "//" + serverAddress + rest;
			break;
		}
		return result;
	}

	/**
	 * A null ctx shows nothing, and a null text shows an empty toast.
	 */
	public static void toast(final Context ctx, final String text, final int duration) {
		if (ctx == null) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// Uses the application context when there is one and falls back to ctx otherwise.
				Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
				Toast.makeText(appCtx, text == null ? "" : text, duration).show();
			}
		};
		// Toasts are made on the main thread. From any other thread the work is posted to the main
		// looper, so toast returns before the message appears.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void toastServerError(Context ctx) {
		toast(ctx, "服务器出错，请稍后再试！", Toast.LENGTH_SHORT);
	}

	public static void toastNetworkError(Context ctx) {
		toast(ctx, "网络出错，请检查网络连接！", Toast.LENGTH_SHORT);
	}

	public static boolean isNetworkAvailable(Context ctx) {
		// Needs a non-null ctx; the doHttp* methods check for null before calling here, except
		// doHttpDownload.
		ConnectivityManager manager = (ConnectivityManager) ctx.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A missing service or no active network both count as offline.
		return info != null && info.isConnected();
	}

	public static JSONObject getNetworkErrorJson() {
		return resultJson("network_error");
	}

	private static JSONObject resultJson(String result) {
		JSONObject json = new JSONObject();
		try {
			// The only key is "Result", the field callers read for the error strings.
			json.put("Result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * GET. Returns the server's JSON object; {"Result":"network_error"} when the device has no
	 * network; {"Result":"server_error"} when the request fails (refused, timeout, HTTP status
	 * other than 200) or the answer is not a JSON object. Never null.
	 */
	public static JSONObject doHttpGet(Context ctx, String url) {
		// A null Context skips the network check and goes straight to the request, where serverUrl
		// must fall back to the stored address.
		if (ctx != null && !isNetworkAvailable(ctx)) {
			return getNetworkErrorJson();
		}
		return toJson(request(ctx, url, null));
	}

	/**
	 * POST of params as an application/x-www-form-urlencoded UTF-8 form; same answers as
	 * doHttpGet.
	 */
	public static JSONObject doHttpPost(Context ctx, String url, List<NameValuePair> params) {
		if (ctx != null && !isNetworkAvailable(ctx)) {
			return getNetworkErrorJson();
		}
		StringBuilder form = new StringBuilder();
		try {
			if (params != null) {
				// Pairs are joined with '&' in list order, and a null value gives "name=" with
				// nothing after it.
				for (NameValuePair pair : params) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
					if (pair.getValue() != null) {
						form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The form string is never null, even when empty, so request always sends a POST from
		// here.
		return toJson(request(ctx, url, form.toString()));
	}

	/**
	 * The "https://http://HOST:8880&amp;module=..." calls. serverUrl turns them into a plain
	 * "http://SERVER/?module=..." GET; same answers as doHttpGet.
	 */
	public static JSONObject doHttpsGet(Context ctx, String url) {
		// Delegates unchanged: serverUrl, called inside open, does the rewriting that makes this a
		// plain HTTP GET.
		return doHttpGet(ctx, url);
	}

	/** GET of a text page; "" when offline or on any failure. */
	public static String doHttpGetString(Context ctx, String url) {
		if (ctx != null && !isNetworkAvailable(ctx)) {
			return "";
		}
		String body = request(ctx, url, null);
		// request gives null on any failure, and that becomes "".
		return body == null ? "" : body;
	}

	/** Saves the answer as the app-private file fileName (openFileInput reads it back). */
	public static boolean doHttpDownload(Context ctx, String url, String fileName) {
		// Unlike the other calls, ctx is required here: it is used for the network check and for
		// the output file.
		if (!isNetworkAvailable(ctx)) {
			return false;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			// The URL goes through open, so it is rewritten and encoded like every other call.
			conn = open(ctx, url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "doHttpDownload " + url + " status " + conn.getResponseCode());
				return false;
			}
			in = conn.getInputStream();
			// The file is opened only after a 200 status.
			out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			ok = true;
		} catch (Exception e) {
			Log.e(TAG, "doHttpDownload " + url + ": " + e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
			// Any failure deletes fileName, including an early return on a bad status. So a
			// half-written file is never left behind, and an older file of that name is removed
			// too.
			if (!ok) {
				ctx.deleteFile(fileName);
			}
		}
		return ok;
	}

	private static HttpURLConnection open(Context ctx, String url) throws IOException {
		// Order matters: serverUrl rewrites the host first, then encodeUrl escapes the result. A
		// null url makes encodeUrl throw NullPointerException, which request and doHttpDownload
		// catch.
		String realUrl = encodeUrl(serverUrl(ctx, url));
		Log.i(TAG, "request " + realUrl);
		HttpURLConnection conn = (HttpURLConnection) new URL(realUrl).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/** The body of a GET (form == null) or form POST, or null on any failure. */
	private static String request(Context ctx, String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = open(ctx, url);
			// A null form means GET, the connection's default method. Any form, even an empty one,
			// switches to POST.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				byte[] data = form.getBytes("UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// For a GET, getResponseCode is the call that actually sends the request.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "request " + url + " status " + status);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// The body is always decoded as UTF-8, whatever charset the answer declares.
				return new String(StreamUtil.read(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "request " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static JSONObject toJson(String body) {
		if (body == null) {
			return resultJson("server_error");
		}
		try {
			// A JSON array or plain text fails this parse, is logged, and then reported as
			// server_error, like a failed request.
			return new JSONObject(body);
		} catch (JSONException e) {
			Log.e(TAG, "not a JSON object: " + body);
			return resultJson("server_error");
		}
	}

	/** Percent-encodes (UTF-8) the spaces and non-ASCII characters that callers leave in URLs. */
	private static String encodeUrl(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Spaces, control characters, DEL and everything above it are escaped. Other ASCII,
			// including '%', '?' and '&', is copied as it is, so parts already encoded are not
			// encoded twice. For example '中' becomes "%E4%B8%AD".
			if (c <= ' ' || c >= 0x7f) {
				int end = i + 1;
				// A high surrogate takes the next char with it, so the pair is encoded as one
				// 4-byte sequence; U+1F600 becomes "%F0%9F%98%80".
				if (Character.isHighSurrogate(c) && end < url.length()) {
					end++;
				}
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
				// i is left on the last char consumed, and the loop's i++ then moves past it.
				i = end - 1;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/** text with a foreground colour on [start, end); an empty or out-of-range span is skipped. */
	public static CharSequence colorString(int start, int end, String text, int color) {
		SpannableString span = new SpannableString(text == null ? "" : text);
		// Indices are checked against the span's own text, so a null text, read as "", never gets
		// a span.
		if (start >= 0 && start < end && end <= span.length()) {
			span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	public static String formatMoney(double money) {
		// Locale.US keeps the decimal point a '.' whatever the device locale; 3.456 gives "3.46".
		return String.format(Locale.US, "%.2f", money);
	}

	/** "0.00" for empty or non-numeric text. */
	public static String formatMoney(String money) {
		try {
			// A null string also ends in the catch, as a NullPointerException from trim, giving
			// "0.00".
			return formatMoney(Double.parseDouble(money.trim()));
		} catch (Exception e) {
			return "0.00";
		}
	}

	/** The device's own number without "+86", or "" when the SIM does not give it. */
	public static String getPhoneNum(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String num = tm == null ? null : tm.getLine1Number();
			if (TextUtils.isEmpty(num)) {
				return "";
			}
			// Only a "+86" prefix is stripped; numbers with other country codes are returned
			// whole.
			return num.startsWith("+86") ? num.substring(3) : num;
		} catch (Exception e) {
			Log.e(TAG, "getPhoneNum: " + e);
			return "";
		}
	}

	/**
	 * Directory, ending in a separator, of the voice files that are downloaded and played (the
	 * app's external files directory, or its internal one when there is no external storage).
	 */
	public static String getExternalPathPrefix(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		if (dir == null) {
			dir = ctx.getFilesDir();
		}
		// Makes sure the directory exists before callers write into it; the result of mkdirs is
		// not checked.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getSdcardDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Base64 (no line breaks) of the file at absolutePath; "" if it cannot be read. */
	public static String File2StrByBase64(Context ctx, String absolutePath) {
		try {
			// base64 closes the stream. A missing file throws FileNotFoundException, an
			// IOException, so the result is "".
			return base64(new FileInputStream(absolutePath));
		} catch (IOException e) {
			Log.e(TAG, "File2StrByBase64 " + absolutePath + ": " + e);
			return "";
		}
	}

	/** Base64 (no line breaks) of the app-private file fileName; "" if it cannot be read. */
	public static String File2StrByBase64AfterEncoded(Context ctx, String fileName) {
		try {
			return base64(ctx.openFileInput(fileName));
		} catch (IOException e) {
			Log.e(TAG, "File2StrByBase64AfterEncoded " + fileName + ": " + e);
			return "";
		}
	}

	private static String base64(InputStream in) throws IOException {
		try {
			// NO_WRAP leaves out the line breaks that Base64.DEFAULT adds every 76 characters.
			return Base64.encodeToString(StreamUtil.read(in), Base64.NO_WRAP);
		} finally {
			in.close();
		}
	}

	/** The app-private image fileName, or null when it is missing, empty or not an image. */
	public static Bitmap getBitmap(Context ctx, String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}
		File file = ctx.getFileStreamPath(fileName);
		// Missing and zero-length files are filtered out before decoding, and decodeFile still
		// returns null for a file that is not an image.
		if (!file.exists() || file.length() == 0) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception e) {
			Log.e(TAG, "getPackageInfo: " + e);
			// On failure the result is a PackageInfo holding only the package name and an empty
			// versionName, so callers never get null.
			PackageInfo info = new PackageInfo();
			info.packageName = ctx.getPackageName();
			info.versionName = "";
			return info;
		}
	}

	public static void showInstall(Context ctx, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/** Opens the dialler with tel filled in. */
	public static void call(Context ctx, String tel) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		// A non-Activity context has no task to start into, so NEW_TASK is added only in that
		// case.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/** Camera; the small picture comes back as the Bitmap extra "data" (no EXTRA_OUTPUT). */
	public static void takePhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Gallery pick with a square crop; the cropped Bitmap comes back as the extra "data". */
	public static void chooseFromGallery(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// These extras are read by gallery apps that support cropping. A 1:1 aspect and a 300 x
		// 300 output give the square picture.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Gallery pick without crop; the picture comes back as a content Uri (getData()). */
	public static void chooseFromGalleryNoCrop(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	/** QR code of text, 300 x 300 pixels, black on white; null if it cannot be encoded. */
	public static Bitmap create2DCode(String text) {
		// size is both the width and the height of the matrix and of the bitmap, so pixels holds
		// size * size entries.
		int size = 300;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// matrix.get takes (x, y), column first, while pixels is filled row by row at
					// y * size + x.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// A stride of size means each run of size ints fills exactly one bitmap row.
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			return bitmap;
		} catch (WriterException e) {
			Log.e(TAG, "create2DCode: " + e);
			return null;
		}
	}

	/**
	 * Display text of an address stored by ViewEditTextSuggestion. The stored form (the view's
	 * tag) is the JSON object text {"city":..,"district":..,"key":..} made from Addr(city,
	 * district, key); the text shown is key. Text that is not such an object is shown as it is;
	 * "" gives "".
	 */
	public static String formatString2Addr(String stored) {
		if (TextUtils.isEmpty(stored)) {
			return "";
		}
		try {
			JSONObject json = new JSONObject(stored);
			// A JSON object without "key" gives "" rather than the raw text; {"city":"A"} gives
			// "".
			return json.has("key") ? json.getString("key") : "";
		} catch (JSONException e) {
			return stored;
		}
	}

	/** DES of text (UTF-8) as upper-case hex; "" on failure. */
	public static String desEncrypt(Context ctx, String text) {
		try {
			byte[] data = desCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two upper-case hex digits. With PKCS5 padding to 8-byte blocks,
			// "abc" (3 bytes) becomes one block, giving 16 hex characters.
			for (byte b : data) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "desEncrypt: " + e);
			return "";
		}
	}

	/** Plain text of a DES cipher text given as hex (as desEncrypt makes it); "" on failure. */
	public static String desDecrypt(Context ctx, String hex) {
		try {
			hex = hex.trim();
			// Two hex digits make one byte, and an odd trailing digit is dropped. A null input, a
			// non-hex pair or bad padding all end in the catch and give "".
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(desCipher(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "desDecrypt: " + e);
			return "";
		}
	}

	private static Cipher desCipher(int mode) throws Exception {
		// A new Cipher is built on every call, so desEncrypt and desDecrypt share no cipher state
		// across threads. DESKeySpec uses the first 8 bytes of the key.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, factory.generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))));
		return cipher;
	}

	/** Milliseconds of time text read with pattern (e.g. "yyMMddHHmmss"); -1 if it does not parse. */
	public static long convertStrToCalendar(String text, String pattern) {
		try {
			// A new SimpleDateFormat on every call, since that class is not thread-safe; the text
			// is read in the device's default time zone.
			return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
		} catch (ParseException e) {
			Log.e(TAG, "convertStrToCalendar " + text + ": " + e);
			return -1;
		}
	}

	/** Cancels the alarm set with PendingIntent.getBroadcast(ctx, requestCode, intent, ...). */
	public static void cancelAlarm(Context ctx, Intent intent, int requestCode) {
		// FLAG_NO_CREATE returns the existing PendingIntent or null. The intent must match the
		// scheduled one in action, data, type, class and categories; extras do not count.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup no longer
			// finds it.
			pi.cancel();
		}
	}
}
