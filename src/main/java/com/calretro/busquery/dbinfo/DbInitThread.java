package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class DbInitThread extends Thread {
	public ArrayList routeList;
	public String folder;
	public ArrayList outputList;
	
	public DbInitThread(ArrayList inp1, String inp2, ArrayList inp3) {
		routeList = (ArrayList) inp1;
		folder = inp2;
		outputList = inp3;
	}
	
	@Override
	public void run() {

		for (int i=1;i<this.routeList.size();i++) {
			ReadBusInfoDB.loadDatabase((String)this.routeList.get(i), this.folder, this.outputList);
		}

	
		ReadBusInfoDB.log("ReadBusInfoDB initiail complete!!");
		
		ReadBusInfoDB.bInitialized = true;
		ReadBusInfoDB.mIsReadingDB = false;
	}
}
