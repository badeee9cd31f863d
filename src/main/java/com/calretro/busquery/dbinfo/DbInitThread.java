/*
 * Background thread that loads the database for each directory prefix through
 * ReadBusInfoDB.loadDatabase. When every load has returned, it logs and marks loading finished by
 * setting bInitialized and clearing mIsReadingDB.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class DbInitThread extends Thread {
	public ArrayList dirPrefixList;
	public String language;
	public ArrayList noServiceRouteIdStartWith;
	
	public DbInitThread(ArrayList inpDirPrefixList, String inpLanguage, ArrayList inpNoServiceRouteIdStartWith) {
		dirPrefixList = inpDirPrefixList;
		language = inpLanguage;
		noServiceRouteIdStartWith = inpNoServiceRouteIdStartWith;
	}
	
	@Override
	public void run() {

		// The loop starts at index 1, so the first prefix in the list is never loaded here.
		for (int i=1;i<this.dirPrefixList.size();i++) {
			ReadBusInfoDB.loadDatabase((String)this.dirPrefixList.get(i), this.language, this.noServiceRouteIdStartWith);
		}

	
		ReadBusInfoDB.log("ReadBusInfoDB initiail complete!!");
		
		ReadBusInfoDB.bInitialized = true;
		ReadBusInfoDB.mIsReadingDB = false;
	}
}
