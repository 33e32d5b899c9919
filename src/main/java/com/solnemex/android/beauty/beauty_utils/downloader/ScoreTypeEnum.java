/*
 * Defines score kinds, each pairing a Chinese label, an English key and an integer value (0, -1, 1
 * or 100); convertEnum maps an English key back to its constant.
 */
package com.solnemex.android.beauty.beauty_utils.downloader;

/** 
 * 积分类型 
 * <p/> 
 */
public class ScoreTypeEnum
{  
	public static enum ScoreType
	{  
		QIANDAO("签到", "qiandao",0),  
		COMPLAIN("被投诉积分", "complain",-1),
		CALL("呼叫积分", "call",-1),
		GOOD("支持积分", "good",1),
		STAR("送星积分", "star",1),
		COMMENT("评论积分", "comment",1),
		ACTIVATE_SCORE("输入积分激活码获赠100积分", "activateScore",100);
		
		private String cnName;
		private String enName;  
		private Integer vauleInt;
		public String getEnName() {
			return enName;
		}
		/**
		 * Setters change the one shared constant, so every user of it sees the new value,
		 * convertEnum included.
		 */
		public void setEnName(String enName) {
			this.enName = enName;
		}
		private ScoreType(String cnName, String enName,Integer vauleInt) {  
	        this.cnName = cnName;  
	        this.enName = enName;  
	        this.vauleInt=vauleInt;
	    }  

		/**
		 * Scans values() in declaration order with a case-sensitive equals on enName; "call"
		 * returns CALL, while "Call" or null returns null.
		 */
		public static ScoreType convertEnum(String enName){
			for(ScoreType status:values()){
				if(status.getEnName().equals(enName)){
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
