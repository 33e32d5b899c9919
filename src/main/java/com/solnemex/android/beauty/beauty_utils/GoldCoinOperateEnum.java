/*
 * Maps coin operation kinds to a label, a code string and an integer, and convertEnum turns a code
 * string back into its constant. The setters change the shared constant for every caller, so a
 * later lookup matches the changed code.
 */
package com.solnemex.android.beauty.beauty_utils;

public class GoldCoinOperateEnum {

	/**
	 * 星币兑换类型
	 */
	public enum CoinOperateType {
		INVITE("成功邀请","invite",0),CHANGE("兑换","change",0),ACTIVATE_SCORE("激活码","acvtivate_first_get",2),
		ACTIVATE_SCORE_SECOND("激活码二级获取","acvtivate_second_get",1);

		private String cnName;
		private String enName;
		private Integer vauleInt;
		
		
		
		public String getEnName() {
			return enName;
		}

		public void setEnName(String enName) {
			this.enName = enName;
		}

		private CoinOperateType(String cnName,String enName,Integer vauleInt) {
			this.cnName = cnName;
			this.enName = enName;
			this.vauleInt = vauleInt;
		}

		/**
		 * Scans values() comparing enName in declaration order; an unknown or null code gives
		 * null, so callers must check the result.
		 */
		public static CoinOperateType convertEnum(String eStatus) {
			CoinOperateType[] types = CoinOperateType.values();
			for (CoinOperateType status : types) {
				if (status.getEnName().equals(eStatus)) {
					return status;
				}
			}
			return null;
		}

		public String getCnName() {
			return cnName;
		}

		public void setCnName(String cnName) {
			this.cnName = cnName;
		}

		public Integer getVauleInt() {
			return vauleInt;
		}

		public void setVauleInt(Integer vauleInt) {
			this.vauleInt = vauleInt;
		}
		
	}

}
