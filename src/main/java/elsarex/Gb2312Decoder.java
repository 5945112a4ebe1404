/*
 * Turns bytes into text: bytesToChars reads two-byte little-endian code units, and decodeGb2312
 * passes ASCII through, drops '\r', and looks up each GB2312 pair in a table loaded on first use
 * from a class path resource. Both return null for null or empty input.
 */
package elsarex;

import java.io.InputStream;

public final class Gb2312Decoder
{
	// 双字节字符映射表
	private static byte[] mapData = null;
	
	
	
	/**
	 * 从数组开头将byte数组转换为unicode字符，并指定长度
	 */
	public static char[] bytesToChars(byte[] input, int start, int len)
	{
		if(input == null || input.length <= 0)
			return null;
		if(len > input.length)
			len = input.length;
		// Pairs are read from index 0, low byte first; an odd final byte is dropped. Example:
		// 0x41, 0x00 gives 'A'.
		int charCount = len / 2;
		char[] chars = new char[charCount];		
		for(int i = 0; i < charCount; i++)
		{
			chars[i] = (char) ((input[i * 2] & 0xFF) +
			                   ((input[i * 2 + 1] & 0xFF) << 8));
		}
		
		return chars;
	}
	
	
	/**
	 * 解码GB2312编码而来的String，并指定起始字符和长度
	 */
	public static String decodeGb2312(byte[] input, int start, int len)
	{
		if(input == null || input.length <= 0)
			return null;
		
		// Each byte yields at most one char, so the input length is enough room.
		char[] chArray = new char[input.length];
		int j = 0;
		
		try
		{
			for(int i = start; i < start + len && i < input.length; i++)
			{
				if(input[i] < 0)
				{
					// 后面还有一个字节
					if(i + 1 < start + len)
					{
						// 中文字符
						if(input[i] >= -0x5F && input[i] <= -0x9 &&
						        input[i + 1] >= -0x5F && input[i + 1] <= -0x2)
						{
							// 根据gb2312编码映射表获取Unicode编码
							int pos1 = (input[i] + 256) - 161;
							// Example: 0xB0 0xA1 gives pos1 15, shifted to 9, and pos2 0, so pos =
							// 2 + (9 * 94) * 2 = 1694.
							int pos2 = (input[i + 1] + 256) - 161;
	
							// 第1个字节在A9区之后时需向前调整6个区
							if(pos1 > 8)
								pos1 -= 6;
	
							// 映射数据从第2个字节开始
							int pos = 2 + (pos1 * 94 + pos2) * 2;
	
							if(mapData == null)
								loadMap();
	
							// 映射表无效时使用开头的2个字节
							if(mapData.length <= 2)
								pos = 0;
							chArray[j++] = (char) ((mapData[pos] & 0xFF) +
							                       ((mapData[pos + 1] & 0xFF) << 8));
						}
						else
						{
							// 特殊字符，不予显示
							chArray[j++] = ' ';
						}
	
						i++;
					}
					else
					{
						// 特殊字符，不予显示
						chArray[j++] = ' ';
						// A lead byte with no partner in range becomes a space, and stepping past
						// it ends the loop.
						i++;
					}
				}
				else
				{
					// 回车符特殊处理
					if((char) input[i] != '\r')
						chArray[j++] = (char) input[i];
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		// If a lookup throws, the chars decoded before it are still returned.
		return String.valueOf(chArray, 0, j);
	}
	
	
	/**
	 * 读取字符映射表
	 */
	private static void loadMap()
	{
		try
		{
			InputStream in = "AAA".getClass().getResourceAsStream("/data/GB2312_A1A1_F7FE.map");
			
			if(in != null)
			{
				int total = in.available();
				mapData = new byte[total];
				int offset = 0;
				while(offset < total)
				{
					int read = (offset + 10240 < total) ? 10240 : total - offset;
					offset += in.read(mapData, offset, read);
				}
				in.close();
			}
			else
			{
				mapData = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			mapData = null;
		}
		if(mapData == null)
		{
			mapData = new byte[2]; // 2个字节表示映射表无效
		}
	}
	
}
