package com.calretro.busquery.apiai;

// The api.ai intent ids of the voice assistant ship with the program, so a city DB folder has nothing of
// its own to load: prepareApiAiId reports the ids ready for every folder.
public class ApiAiId {
	public static boolean prepareApiAiId(String dbFolder) {
		return true;
	}
}
