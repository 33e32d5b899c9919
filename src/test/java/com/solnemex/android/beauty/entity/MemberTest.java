/*
 * Builds a Member from a login-style JSON object and checks each getter. Numbers come back as
 * Integer, the latitude and longitude strings become doubles, and the nested activateScoreMember
 * object yields its mobile.
 */
package com.solnemex.android.beauty.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The member object that login and the member reload read (user/Login, ActivityMain.loadMemberData). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MemberTest {

	@Test
	public void parsesLoginMember() throws Exception {
		JSONObject json = new JSONObject("{\"id\":7,\"mobile\":\"13800000001\",\"nickname\":\"张三\","
				+ "\"score\":120,\"glodCoin\":5,\"lastGpsLati\":\"31.2\",\"lastGpsLongTi\":\"121.4\","
				+ "\"activateScore\":true,\"activateScoreMember\":{\"mobile\":\"13800000002\"}}");
		// The keys used here, spellings such as glodCoin and lastGpsLongTi included, are the ones
		// the constructor has to read for each getter to match.
		Member member = new Member(json);
		assertEquals(Integer.valueOf(7), member.getId());
		assertEquals("13800000001", member.getMobile());
		assertEquals("张三", member.getNickname());
		assertEquals(Integer.valueOf(120), member.getScore());
		assertEquals(Integer.valueOf(5), member.getGlodCoin());
		assertEquals(31.2, member.getLati(), 1e-9);
		assertEquals(121.4, member.getLongi(), 1e-9);
		assertTrue(member.isActivateScore());
		assertEquals("13800000002", member.getActivateScoreMemberMobile());
	}
}
