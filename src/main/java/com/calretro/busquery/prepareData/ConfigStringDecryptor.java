package com.calretro.busquery.prepareData;

// Settings kept scrambled in the code: "EN" and then every other character of the text
public class ConfigStringDecryptor {
	public static String decrypt(String text) {
		StringBuilder plain = new StringBuilder();
		for (int i = 2; i < text.length(); i += 2)
			plain.append(text.charAt(i));
		return plain.toString();
	}
}
