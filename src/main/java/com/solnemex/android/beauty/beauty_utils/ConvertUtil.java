/*
 * Converts values to and from hex strings and assembles framed instructions from them. The convert
 * dispatcher turns text, decimal numbers or digit strings into hex fields of a requested width,
 * using the byte helpers below. For a finished instruction body, callers can append a one-byte XOR
 * check code (addCheckCode), escape 7e and 7d bytes (replace7E7d) and wrap the result in 7E
 * markers (addInstruction). Every hex string here carries two characters per byte.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.io.UnsupportedEncodingException;

public class ConvertUtil
{
	private final static String IDENTIFICATION = "7E";// 标识符
	public final static int BCD_TYPE = 2;// BCD
	public final static int ASCII_TYPE = 1;// ASCII转换

	public final static int STRING_TYPE = 4;// string to Byte[]
	public final static int BYTE = 5;
	public final static int UINT32_TYPE = 3;

	
	/**
	 * Returns a hex field for one value; neededLen counts hex characters, not bytes. STRING_TYPE,
	 * ASCII_TYPE and BYTE read flag[0] to choose left padding (true) or right padding (false). For
	 * STRING_TYPE that happens only when neededLen > 0; ASCII_TYPE and BYTE always read it. An
	 * unknown toType returns null.
	 */
	public static String convert(String input, int neededLen, int toType,
			boolean... flag)
	{
		String tmpStr = "";
		switch (toType)
		{
		// Example: "A" becomes GBK byte 0x41, so "41". With neededLen 6 and flag[0] false the
		// result is "410000". With neededLen 0 it is "4100".
		case STRING_TYPE:
			if (input == null || input.length() == 0)
			{
				tmpStr = "";
				int i = 0;
				if (neededLen > 0)
				{
					for (i = 0; i < neededLen; i++)
					{
						tmpStr += "0";
					}
					return tmpStr;
				}
				// Empty input with no width gives one zero byte.
				return "00";
			}

			byte[] temp = null;

			try
			{
				temp = input.getBytes("gbk");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return null;
			}
			input = bytesToHexString(temp);

			String zeroTemp = "";

			if (neededLen > 0)
			{
				// If the hex text is already neededLen or longer, the loop does not run and
				// nothing is cut off.
				for (int i = 0; i < neededLen - input.length(); i++)
				{
					zeroTemp += "0";
				}

				if (flag[0])
				{
					tmpStr = zeroTemp + input;
					return tmpStr;
				}
				else
				{
					tmpStr = input + zeroTemp;
					return tmpStr;
				}

			}
			else
			{
				tmpStr = input + "00";

			}
			return tmpStr;

		case UINT32_TYPE:
			if (input == null || input.length() == 0)
			{
				tmpStr = "";
				int i = 0;
				if (neededLen > 0)
				{
					for (i = 0; i < neededLen; i++)
					{
						tmpStr += "0";
					}
					return tmpStr;
				}
				input = "0";
			}
			// Example: "1.5" * 600000 = 900000, which is 0x000DBBA0, so the field is "000dbba0".
			// The cast drops any fraction. The field is always 8 characters, and neededLen is
			// ignored unless the input is empty.
			int toUint32Int = (int) (Double.parseDouble(input) * 600000);

			tmpStr = bytesToHexString(intToByte4(toUint32Int));
			break;

		case ASCII_TYPE:
			// Each character becomes its char code in hex with no leading zero, so the width comes
			// out even only for codes from 0x10 to 0xff.
			input = input.toUpperCase();// 转换为大写
			input = stringToAscii(input);

			zeroTemp = "";

			for (int i = 0; i < neededLen - input.length(); i++)
			{
				zeroTemp += "0";
			}

			if (flag[0])
			{
				tmpStr = zeroTemp + input;
			}
			else
			{
				tmpStr = input + zeroTemp;
			}
			break;
		case BYTE:
			input = input.toLowerCase();// 转换为小写
			input = stringToAscii(input);
			System.out.println("asciiStrTemp.length:" + input.length());
			zeroTemp = "";
			System.out
					.println("length-asciiStrTemp==" + (neededLen - input.length()));
			for (int i = 0; i < neededLen - input.length(); i++)
			{
				zeroTemp += "0";
			}

			if (flag[0])
			{
				tmpStr = zeroTemp + input;

			}
			else
			{
				tmpStr = input + zeroTemp;
			}
			break;
		case BCD_TYPE:
			if (input == null || input.length() == 0)
			{
				tmpStr = "";
				int i = 0;
				if (neededLen > 0)
				{
					for (i = 0; i < neededLen; i++)
					{
						tmpStr += "0";
					}
					return tmpStr;
				}
				// 空输入且未指定长度时与UINT32_TYPE相同处理
				input = "0";
				tmpStr = bytesToHexString(intToByte4((int) (Double
						.parseDouble(input) * 600000)));
				break;
			}

			// Example: "123" is padded to "0123" and packed into bytes 0x01 0x23, giving "0123".
			byte[] inputArr = str2Bcd(input);
			tmpStr = bytesToHexString(inputArr);
			break;
		default:
			return null;
		}
		return tmpStr;
	}

	/**
	 * 数字转换成十六进制
	 * 
	 * @param integer
	 *            int 要转换的数
	 * @return String
	 */
	public static String encodeHex(int integer)
	{
		StringBuffer buf = new StringBuffer(2);
		// 不足两位时在前面补0
		if ((integer & 0xff) < 0x10)
			buf.append("0");

		buf.append(Long.toString(integer & 0xff, 16));
		return buf.toString();
	}

	// 异或校验
	public static byte Xor(byte[] bt)
	{
		byte CRCRet = bt[0];
		for (int i = 1; i < bt.length; i++)
		{
			CRCRet = (byte) (bt[i] ^ CRCRet);
		}
		return CRCRet;
	}

	/**
	 * 字符串转换为Ascii
	 * 
	 * @param value
	 * @return
	 */
	public static String stringToAscii(String value)
	{
		StringBuffer sbu = new StringBuffer();
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			if (i != chars.length - 1)
			{
				int code = (int) chars[i];
				String hex = Integer.toString(code, 16);// 转为16进制
				sbu.append(hex);
			}
			else
			{
				int code = (int) chars[i];
				String hex = Integer.toString(code, 16);// 转为16进制
				sbu.append(hex);

			}
		}
		return sbu.toString();
	}

	/**
	 * 
	 * @param s
	 *            //要转成字节的字符串
	 * @return byte[] 方法描述 字符转换成字符数组
	 */

	public static byte[] stringToByte(String s)
	{

		byte[] baKeyword = new byte[s.length() / 2];

		for (int i = 0; i < baKeyword.length; i++)
		{
			int startIntex = i * 2;
			int endIntex = i * 2 + 2;

			try
			{
				baKeyword[i] = (byte) (0xff & Integer.parseInt(
						s.substring(startIntex, endIntex), 16));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return baKeyword;
	}

	/**
	 * 字符到BCD的转换方法
	 * 
	 * @param asc
	 *            ：String asc
	 * @return byte[]
	 */
	public static byte[] str2Bcd(String asc)
	{
		int len = asc.length();
		int mod = len % 2;

		if (mod != 0)
		{
			asc = "0" + asc;
			len = asc.length();
		}

		// This array is only a placeholder; it is replaced by asc.getBytes() before use.
		byte abt[] = new byte[len];
		if (len >= 2)
		{
			len = len / 2;
		}

		byte bbt[] = new byte[len];
		abt = asc.getBytes();
		int j, k;

		for (int p = 0; p < asc.length() / 2; p++)
		{
			if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9'))
			{
				j = abt[2 * p] - '0';
			}
			else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z'))
			{
				j = abt[2 * p] - 'a' + 10;
			}
			else
			{
				j = abt[2 * p] - 'A' + 10;
			}

			if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9'))
			{
				k = abt[2 * p + 1] - '0';
			}
			else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z'))
			{
				k = abt[2 * p + 1] - 'a' + 10;
			}
			else
			{
				k = abt[2 * p + 1] - 'A' + 10;
			}

			int a = (j << 4) + k;
			byte b = (byte) a;
			bbt[p] = b;
		}

		return bbt;
	}

	/**
	 * 字节转换成16进制，获取指令中产品号和类型码<br>
	 */
	public static String bytesToHexString(byte[] src)
	{
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0)
		{
			return null;
		}
		for (int i = 0; i < src.length; i++)
		{
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2)
			{
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();

	}

	/**
	 * Big-endian: the most significant byte goes first. For example, 900000 gives 00 0d bb a0.
	 */
	public static byte[] intToByte4(int i)
	{
		byte[] targets = new byte[4];
		targets[3] = (byte) (i & 0xFF);
		targets[2] = (byte) (i >> 8 & 0xFF);
		targets[1] = (byte) (i >> 16 & 0xFF);
		targets[0] = (byte) (i >> 24 & 0xFF);
		return targets;
	}

	/**
	 * 每隔两位添加空格后做7e和7d转义，返回去掉空格的转义结果
	 * 
	 * @param str
	 * @return instruction
	 */
	public static String replace7E7d(String str)
	{

		char[] tempCar = str.toCharArray();
		int j = 0;
		String tempStr = "";
		System.out.println("7e7d转义前：" + str);
		for (char ch : tempCar)
		{
			tempStr += ch;

			j++;
			if (j == 2)
			{
				j = 0;
				tempStr += " ";
			}
		}

		tempStr = tempStr.toLowerCase().replaceAll("7e ", "7d 02 ")
				.replaceAll("7d ", "7d 01 ");
		tempStr = tempStr.replaceAll(" ", "");

		System.out.println("7e7d转义后：" + str);
		return tempStr;
	}

	/**
	 * 在每条指令的前后添加标识符7E
	 * 
	 * @param str
	 *            instruments
	 * @return instruction
	 */
	public static String addInstruction(String str)
	{
		str = IDENTIFICATION + str + IDENTIFICATION;
		return str;
	}

	/**
	 * 在指令末尾添加Xor校验码
	 * 
	 * @param str
	 * @return instruction
	 */
	public static String addCheckCode(String str)
	{
		byte[] baKeyword = stringToByte(str);
		String checkCode = ConvertUtil.encodeHex(Xor(baKeyword));
		str += checkCode;
		return str;
	}

	/**
	 * Prints hex text with a space after every pair of characters.
	 */
	public static void print4Byte(String str)
	{
		char[] tempCar = str.toCharArray();
		int j = 0;
		for (char ch : tempCar)
		{
			System.out.print(ch);
			j++;
			if (j == 2)
			{
				j = 0;
				System.out.print(" ");
			}
		}
		System.out.println();
	}
}
