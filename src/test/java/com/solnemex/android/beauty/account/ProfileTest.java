/*
 * Drives the profile screens of the logged-in app against the stub server. It covers the nickname
 * form and the avatar taken by camera, then the personal-data hub with its masked mobile, the
 * authentication page and the birthday picker. Each test logs in its own phone number, so the
 * server-side member it inspects belongs to that test alone. Assertions compare what the server
 * stored, what the screen shows, and what the app wrote to its preferences and private files.
 */
package com.solnemex.android.beauty.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.user.ActivityPictureChoice;
import com.solnemex.android.beauty.user_center.Authentication;
import com.solnemex.android.beauty.user_center.PerfectInformation;

import stubserver.StubServer;

/** Nickname and avatar, personal-data hub, identity authentication. */
public class ProfileTest extends AppTest {

	@Test
	public void editsNicknameAndUploadsAvatar() throws Exception {
		String phone = "13800000061";
		login(phone);
		click(R.id.profile_layout);
		assertEquals("个人信息", text(R.id.tv_title));
		// An empty nickname is refused on the client with a toast; only the non-empty retry
		// reaches the server.
		type(R.id.etNickname, "");
		click(R.id.btn_next);
		assertEquals("请输入昵称！", ShadowToast.getTextOfLatestToast());
		type(R.id.etNickname, "小明");
		click(R.id.btn_next);
		waitForToast("更新完成！");
		// The new nickname is checked both in the server's member record and in the side-menu
		// label, so saving must also refresh the menu.
		assertEquals("小明", server.member(phone).nickname);
		assertEquals("小明", text(R.id.menu_nickname));

		click(R.id.profileImageView);
		// Robolectric only records the started intent, so the test builds the picture-choice
		// activity itself from that same intent.
		Intent choice = shadowOf(activity).getNextStartedActivity();
		ActivityPictureChoice picker = Robolectric.buildActivity(ActivityPictureChoice.class, choice).setup().get();
		picker.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// A RESULT_OK carrying a 40x40 bitmap in the "data" extra stands for the camera's
		// thumbnail; the picker then finishes and the upload follows.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(picker.isFinishing());
		waitForToast("上传成功！");
		String path = server.member(phone).photoPath;
		assertNotNull(path);
		// The server's photo path must equal the URL pref, and the bytes saved locally under the
		// other pref must equal the bytes the stub server serves back.
		assertEquals(path, activity.prefs.getString("register_portrait_image_url", null));
		try (InputStream saved = activity.openFileInput(activity.prefs.getString("register_portrait_image", null));
				InputStream served = new URL("http://127.0.0.1:" + StubServer.PORT + "/profilePhoto/" + path).openStream()) {
			assertArrayEquals(readAll(saved), readAll(served));
		}
	}

	@Test
	public void capsLongNicknameFromServerAtEight() throws Exception {
		// The server holds a ten-character nickname, and the edit field shows only its first eight
		// characters.
		server.addMember("13800000063").nickname = "一二三四五六七八九十";
		login("13800000063");
		click(R.id.profile_layout);
		assertEquals("一二三四五六七八", text(R.id.etNickname));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The loop reads one byte at a time until read returns -1; the write sits in the update
		// clause, so the body stays empty.
		for (int b; (b = in.read()) != -1; out.write(b)) {
		}
		return out.toByteArray();
	}

	@Test
	public void hubShowsMaskedMobileAndSetsBirthDay() throws Exception {
		login("13800000062");
		click(R.id.wszl_layout);
		assertTrue(current() instanceof PerfectInformation);
		// The first three and last three digits are kept with four stars between them, so the
		// 11-digit 13800000062 shows as 138****062.
		assertEquals("138****062", text(R.id.mobile));
		click(R.id.authentication);
		assertTrue(current() instanceof Authentication);
		assertEquals("认证中心", text(R.id.tv_title));
		click(R.id.birth_layout);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 4 is May, and the label shows it one-based
		// and zero-padded as 05.
		picker.updateDate(1990, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted main-looper work run before the label is read.
		idle();
		assertEquals("1990-05-06", text(R.id.tv_birth_day));
	}
}
