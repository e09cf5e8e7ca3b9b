/*
 * Encodes text as ALPHABET characters: each byte becomes hex digits, and each digit is shifted by
 * an offset that cycles through 0, 15, 30 and 45 by position. decode undoes the shift and rebuilds
 * the bytes through hexToBytes and joinNibbles.
 */
package net.talrolor.utils;

public class TextCodec {

	public static String ALPHABET = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	public static String encode(String text)
	{		
		byte[] bytes = text.getBytes();
		String result = "";
		
		int i = 0;

		for (byte b : bytes)
		{
			String hexString = Integer.toHexString(0xFF & b);

			for (char c : hexString.toCharArray())
			{
				// For example, byte 0x4A at position 0 gives digit 4, which maps to 'e'; then
				// digit a at position 1 gives 10 + 15 = 25, which maps to 'z'.
				result += ALPHABET.charAt(Byte.parseByte(c + "", 16) + ((i % 4) * 15));
				i++;
			}
		}

		return result;
	}
	
	public static String decode(String enctypedText)
	{
		String decodedText = "";                    

		char[] encypredArray = enctypedText.toCharArray();

		for(int i = 0; i < encypredArray.length; i++)
		{
			decodedText += Integer.toHexString(ALPHABET.indexOf(encypredArray[i]) - (i % 4) * 15);
		}

		return new String(hexToBytes(decodedText, decodedText.length() / 2));
	}
	
	public static byte[] hexToBytes(String data, int bytesCount)
	{
		byte[] result = new byte[bytesCount];
		
		byte[] input = data.getBytes();
		
		for(int i = 0; i < result.length; i++)
		{
			result[i] = joinNibbles(input[i * 2], input[(i * 2) + 1]);
		}
		
		return result;
	}
	
	public static byte joinNibbles(byte n1, byte n2)
	{
		// The high nibble is shifted left four bits, and the low nibble is XORed into the empty
		// low bits.
		byte result = (byte)(Byte.decode("0x" + new String(new byte[] {n1})) << 4);
		result ^= Byte.decode("0x" + new String(new byte[] {n2}));
	
		return result;
	}
}
