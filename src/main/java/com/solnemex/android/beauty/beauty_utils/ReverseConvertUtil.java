/*
 * Builds and reads hex strings for a framed message: convert turns a field into hex by type,
 * replace7E7d escapes marker bytes and addInstruction adds the 7E markers. convertOld,
 * hexToStringGBK, asciiToString and end00StringToArray take received hex apart again. The helpers
 * share no state, and all text is two hex characters per byte.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 反转义解释类
 */
public class ReverseConvertUtil {

	public static final int ASCII_TYPE = 1;
	public static final int BCD_TYPE = 2;
	public static final int UINT32_TYPE = 3;
	public static final int STRING_TYPE = 4;
	
	private static final String IDENTIFICATION = "7E";
	
	/**
	 * 数据格式转换,经度纬度为字符串类型
	 *@param value
	 *@param length
	 *@param typeInt
	 *@param add0x00ToFront
	 *@return
	 */
	public static String convert(String value,int length, int typeInt, boolean... add0x00ToFront){
		// Here length counts hex characters, not bytes; empty input with a positive length gives
		// that many zeros.
		switch (typeInt) {
		case BCD_TYPE:
			if(value == null 
				||value.length() == 0){
				String bcdString = "";
				if(length > 0){
					for (int i = 0; i < length; i++) {
						bcdString = bcdString + "0";
					}
					return bcdString;
				}
			}else{
				byte[] bcdStr = str2Bcd(value);
				return ReverseConvertUtil.bytesToHexString(bcdStr);
			}
			// 空值且长度不大于0时继续按UINT32处理
		case UINT32_TYPE:
			if(value == null
				||value.length() == 0){
				String uInt32Str = "";
				if(length > 0){
					for (int i = 0; i < length; i++) {
						uInt32Str = uInt32Str + "0";
					}
					return uInt32Str;
				}
				value = "0";
			}
			// Scales by 600000 and truncates to int, then writes four big-endian bytes: "12.5"
			// gives 7500000, hex "007270e0".
			int longiInt = (int) (Double.parseDouble(value)*600000);
			return ReverseConvertUtil.bytesToHexString(ReverseConvertUtil.intToByte4(longiInt));
		case STRING_TYPE:
			String tmpStr = "";
			if(value == null||value.length()==0){
				if(length>0){
					for (int i = 0; i < length; i++) {
						tmpStr = tmpStr +"0";
					}
				}else{
					tmpStr = "00";
					return tmpStr;
				}
				
				return tmpStr;
			}
			try {
				// GBK bytes become lowercase hex. With length above zero, zeros pad to that width
				// in front or behind by add0x00ToFront[0], which must then be passed, and longer
				// hex is not cut. Otherwise a "00" terminator is appended.
				byte[] tempByte = value.getBytes("gbk");
				tmpStr = bytesToHexString(tempByte);
				String zeroTemp = "";
				if(length > 0){
					for (int i = 0; i < length-tmpStr.length(); i++) {
						zeroTemp = zeroTemp +"0";
					}
					if(add0x00ToFront[0]){
						return zeroTemp+tmpStr;
					}else{
						return tmpStr+zeroTemp;
					}
						
				}else{
					return tmpStr+"00";
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			break;
		case ASCII_TYPE:
			String latiString;
			// value must be non-null and add0x00ToFront must hold an element; "ab" becomes "AB",
			// then "6566", zero-padded to length.
			String asciiStr = stringToAscii(value.toUpperCase());
			String zeroTemp = "";
			for (int i = 0; i < length-asciiStr.length(); i++) {
				zeroTemp = zeroTemp+"0";
			}
			if(add0x00ToFront[0]){
				latiString = zeroTemp+asciiStr;
			}else{
				latiString = asciiStr+zeroTemp;
			}
			return latiString;

		default:
			break;
		}
		return null;
	}

	/**
	 * Keeps the low 8 bits as two lowercase hex digits: 5 gives "05", 0x1F5 gives "f5".
	 */
	public static String encodeHex(int b) {
	    int integer = b;
	    StringBuffer buf = new StringBuffer(2);
	    if ((integer & 0xff) < 0x10)
	      buf.append("0");

	    buf.append(Long.toString(integer & 0xff, 16));
	    return buf.toString();
	}
	
	/**
	 * XOR校验
	 */
	public static byte Xor(byte[] bt) {
		// bt needs at least one byte; {0x01,0x03} gives 0x02.
		byte crc = bt[0];// 第一位与第二位校验
		for (int i = 1; i < bt.length; i++) {
			crc ^= bt[i]; // 异或校验
		}
		return crc;
	}
	
	/** 
     * 字符串转换成ASCII码字符串
     */   
    public static String stringToAscii(String value) {   
        // Decimal codes are joined without separators, so "A1" becomes "6549" and asciiToString
        // must infer the split.
        StringBuffer sbu = new StringBuffer();   
        char[] chars = value.toCharArray();   
        for (int i = 0; i < chars.length; i++) {   
        	if(i != chars.length - 1){   
        		sbu.append((int)chars[i]);  
        	}else {  
        		sbu.append((int)chars[i]);  
        	}  
        }   
        return sbu.toString();   
    }
    
    /** 
     * 字符串转换成bytes数组
     */  
	public static byte[] stringToByte(String s) {
		// 每2个字符对应一个字节
		byte[] baKeyword = new byte[s.length() / 2];
		// A trailing odd character is ignored; an unparsable pair prints a trace and leaves that
		// byte 0.
		for (int i = 0; i < baKeyword.length; i++) {
			// 十六进制字符转换为字节
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(
						s.substring(i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return baKeyword;
	}
	
	/**
	 * 字符串转bcd码 奇数的话左边补零
	 * 
	 * @param asc
	 * @return
	 */
	public static byte[] str2Bcd(String asc) {
		// Odd length gets a leading "0", then each pair packs into high and low nibble: "123"
		// gives {0x01,0x23}. Letters count from 10, and other non-digits use the uppercase offset.
		int len = asc.length();
		int mod = len % 2;
		if (mod != 0) {
			asc = "0" + asc;
			len = asc.length();
		}
		byte abt[] = new byte[len];
		if (len >= 2) {
			len = len / 2;
		}
		byte bbt[] = new byte[len];
		abt = asc.getBytes();
		int j, k;
		for (int p = 0; p < asc.length() / 2; p++) {
			if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
				j = abt[2 * p] - '0';
			} else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
				j = abt[2 * p] - 'a' + 0x0a;
			} else {
				j = abt[2 * p] - 'A' + 0x0a;
			}
			if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
				k = abt[2 * p + 1] - '0';
			} else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
				k = abt[2 * p + 1] - 'a' + 0x0a;
			} else {
				k = abt[2 * p + 1] - 'A' + 0x0a;
			}
			int a = (j << 4) + k;
			byte b = (byte) a;
			bbt[p] = b;
		}
		return bbt;
	}
	
	/**
	 * 将bytes数组转换成字符串
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input returns null, not ""; each byte becomes two lowercase hex digits.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int value = src[i] & 0xFF;
			String hv = Integer.toHexString(value);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	
	public static byte[] intToByte4(int i) {
		// Big-endian: 0x01020304 gives {1,2,3,4}.
		byte[] targets = new byte[4];
		targets[3] = (byte) (i & 0xFF);
		targets[2] = (byte) (i >> 8 & 0xFF);
		targets[1] = (byte) (i >> 16 & 0xFF);
		targets[0] = (byte) (i >> 24 & 0xFF);
		return targets;
	}
	/**
	 * 发送命令7e7d转义传替换
	 */
	public static String replace7E7d(String str) {
		char[] tempCar = str.toCharArray();
		int j = 0;
		String tempStr="";
		System.out.println("7e7d转义前："+str);
		// Pairs characters with a trailing space so replacements only hit whole bytes: "a7e1"
		// stays as it is. The result is lowercase with spaces removed.
		for (char c : tempCar) {
			tempStr = tempStr+c;
			if(++j == 2){
				j = 0;
				tempStr = tempStr+" ";
			}
		}
		
		tempStr = tempStr.toLowerCase().replaceAll("7e ", "7d 02 ").replaceAll("7d ", "7d 01 ");
		tempStr = tempStr.replaceAll(" ","");
		System.out.println("7e7d转义后："+str);
		return tempStr;
	}
	
	public static String addInstruction(String str){
		// Wraps the body in the uppercase "7E" marker at both ends.
		return IDENTIFICATION+str+IDENTIFICATION;
	}
	
	public static String hexToStringGBK(String s) {  
	      // An unparsable pair or a decoding failure returns ""; a trailing odd character is
	      // dropped.
	      byte[] baKeyword = new byte[s.length() / 2];  
	     for (int i = 0; i < baKeyword.length; i++) {  
	           // 十六进制字符转换为字节  
	           try {  
	                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(  
	                     i * 2, i * 2 + 2), 16));  
	          } catch (Exception e) {  
	               e.printStackTrace();  
	               return "";  
	          }  
	       }  
	       try {  
	          // 如果本身是GBK编码
	          s = new String(baKeyword, "GBK");  
	     } catch (Exception e1) {  
	           e1.printStackTrace();  
	           return "";  
	       }  
	      
	    return s;  
	 }
	
	public static String convertOld(String msg) {
		// Works on raw hex text without the byte pairing of replace7E7d, and restores 7d01 before
		// 7d02.
		msg = msg.replaceAll("7d01","7d");
		msg = msg.replaceAll("7d02","7e");
		return msg;
	}
	
	/**   
	* ASCII码字符串转换为字符串   
	* Ascii 和正常的文本消息长度不一样  
	*/    
	public static String asciiToString(String text) {   
		StringBuilder builder = new StringBuilder();
		int code;
		// A character up to '2' starts a three-digit code when three characters remain, otherwise
		// two are read: "10065" gives "dA", "6549" gives "A1".
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) <= '2' && i <= text.length() - 3) {
				code = Integer.parseInt(text.substring(i, i + 3));
				builder.append((char) code);
				i = i + 2;
			} else {
				code = Integer.parseInt(text.substring(i, i + 2));
				builder.append((char) code);
				i = i + 1;
			}
		}
		return builder.toString();
	}   
	
	/**
	 * 去掉字符串前的0X00
	 * @param text
	 * @return
	 */
	public static String StringTrimFrontZore(String text){
		// Strips every leading '0' character, not whole bytes: "000a31" becomes "a31".
		return text.replaceFirst("^0*", "");
	}
	
	/**
	 * 去掉字符串后的0X00
	 * @param text
	 * @return
	 */
	public static String StringTrimZoreEnd(String text){
		// Removes just one trailing "00": "410000" becomes "4100".
		return text.replaceAll("00$", "");
	}
	
	/**
	 * 把文本用00来切割
	 * @param str
	 * @return
	 */
    public static List<String> end00StringToArray(String str) {
    	String s,temp = "";
    	List<String> strArray = new ArrayList<String>();

    	// Byte-aligned pairs; each "00" closes a segment, so "4142004344004546" gives
    	// ["4142","4344"] and the bytes after the last "00" are dropped.
    	for(int i=0; i<str.length()/2; i++){
    		s = str.substring(i*2,i*2+2);
    		if(s.equals("00")){
    			strArray.add(temp);
    			temp = "";
    		}else
    			temp = temp + s;
    	}
    	for (String string : strArray) {
			System.out.println(string);
		}
		return strArray;
	}
	
}
