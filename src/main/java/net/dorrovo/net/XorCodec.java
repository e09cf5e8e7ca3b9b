package net.dorrovo.net;

import java.io.UnsupportedEncodingException;

/**
 * XORs byte i with a running key, base = (base + i) % 8, which runs 0, 1, 3, 6, 2, 7, …. Doing
 * this twice restores ASCII input, which is why xorDecode reuses it.
 */
public class XorCodec {
	
	public static String xorEncode(String s) {
		byte[] bytes=s.getBytes();
		for(int i=0,base=0;i<bytes.length;i++){
			base=(base+i)%8;
			bytes[i]=(byte)(bytes[i]^base);
		}
		String result="";
		try {
			result=new String(bytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String xorDecode(String s){
		return xorEncode(s);
	}
}
