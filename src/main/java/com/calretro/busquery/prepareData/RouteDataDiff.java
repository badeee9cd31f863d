/*
 * Builds line-level diffs between an old and a new directory of comma-separated route data files,
 * then replays them onto the old files to produce merged copies. generateDiff writes one diff file
 * per new-directory file plus diffversion, difffile and a valid flag of "0", and returns a
 * readable summary. applyDiffs checks each deletion against a CRC32 of the target line and writes
 * name_merge files, and generateAndMarkValid stores its outcome in the valid flag that isValidDir
 * reads. Stop-file lines that change only in their first two columns can travel as sequence
 * updates, governed by the static useSeqDiff flag and a duplicate-stop check.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RouteDataDiff {

	/**
	 * Returns the deleted summary, "@@@", then the added summary, with stop lines shown without
	 * their first two columns. Each diff file holds added and "$" lines first, then "-" deletions
	 * as old index plus "^^" plus CRC, and ends with a deleted-index line such as "-3-7-". Files
	 * present only in oldDir get no diff file.
	 */
	public static String generateDiff(String oldDir, String newDir, String diffDir) {
		StringBuilder all_deleted = new StringBuilder();
		StringBuilder all_added = new StringBuilder();
		String routeTag = "";
		try {
			routeTag = FileUtil.read(oldDir+"/routeTag","UTF-8");
		} catch (Exception e) {
			//The route tag may be missing
		}
		// A null tag gets a default that sorts after the cutoff, so sequence diffs stay enabled.
		if(routeTag == null) {
			routeTag = "20230101-000000";
		}
		// Tags compare as plain strings, so this relies on a fixed-width, most-significant-first
		// layout. useSeqDiff is static and never set back to true here, so once cleared it stays
		// off for later calls in the same JVM.
		if(routeTag.compareTo("20220904-000000")<0) {
			//If the route tag is before 20220904-000000 we don't use the sequence diff feature.
			System.err.println("RouteTag: "+ routeTag+"<20220904-000000, set stopDiffFileUseSeq=false");
			useSeqDiff=false;
		}
		String[] folderParts = newDir.split("/");
		String folderName = folderParts[folderParts.length-1];
		all_deleted.append(">>>> Folder: " +folderName+"\n\n");
		all_added.append(">>>> Folder: " +folderName+"\n\n");
		HashMap newFileLines = readRouteFiles(newDir);
		HashMap oldFileLines = readRouteFiles(oldDir);
		// Only files directly inside diffDir are removed, so diffs from an earlier run cannot be
		// listed or merged again.
		File dirToCreate = new File(diffDir);
		if(dirToCreate.exists()) {
			String[] children = dirToCreate.list();
			//delete all files in the dir
			for(String child: children) {
				File file = new File(dirToCreate.getPath() , child);
				file.delete();
			}
		}
		dirToCreate = new File(diffDir);
		if (! dirToCreate.exists()){
			dirToCreate.mkdirs();
		}
		StringBuilder fileList = new StringBuilder();
		String diffVersion = "";
		for(Object objFileName: newFileLines.keySet()) {
			String fileName = (String)objFileName;
			all_deleted.append(">>>> File: " +fileName+"\n");
			all_added.append(">>>> File: " +fileName+"\n");
			// For stationstopid the first line is always emitted as added, even when unchanged, so
			// applyDiffs writes it ahead of the kept old lines.
			boolean append1thCol = false;
			if(fileName.equals("stationstopid")) {
				append1thCol = true;
			}
			ArrayList newLines = (ArrayList) newFileLines.get(fileName);
			ArrayList oldLines = (ArrayList) oldFileLines.get(fileName);
			ArrayList added = new ArrayList();
			ArrayList deleted = new ArrayList();
			HashSet addedStopIds = new HashSet();
			HashSet dropedStopIds = new HashSet();
			// Sequence diffs apply only to the stop file, and only while useSeqDiff is on and no
			// route in oldDir lists a stop twice.
			boolean bStopFile = fileName.equals("stop");
			if(!useSeqDiff) {
				bStopFile = false; //sequence diff disabled
			}
			if(bStopFile) { //check for duplicated StopId
				if(anyRouteHasDuplicateStop(oldDir)) {
					System.err.println(oldDir +":HasDuplicate StopId of a route, dont use seq diff");
					bStopFile = false;
				}
			}
			ArrayList newInfos = stopKeys(fileName,newLines);
			ArrayList oldInfos = stopKeys(fileName,oldLines);
			HashMap newRoutes = new HashMap(); //used only for the StopFile
			String infos = "";
			// A stop line missing from the old list but whose stripped key exists there differs
			// only in its first two columns, so it is parked in newRoutes by key instead of being
			// added; a later line with the same key overwrites an earlier one.
			for(int i=0;i<newLines.size();i++) {
				String newLine = (String) newLines.get(i);
				if(bStopFile) {
					infos = stripRouteFields(fileName,newLine);
				}
				//the line is new or changed
				if((i==0 && append1thCol) || (oldLines == null)  || !oldLines.contains(newLine)) {
					//check if only the route fields differ
					if(bStopFile && oldInfos.contains(infos)){
						newRoutes.put(infos,newLine);
					}else{
						added.add(newLine);
						all_added.append(stripRouteFields(fileName,newLine)+"\n");
					}
				}
			}
			StringBuilder deletedList = new StringBuilder("-");
			if(oldLines != null){
				// An old line absent from the new list is deleted, unless it is a stop line whose
				// key still exists, in which case it is kept and a "$" line rewrites only its
				// second column.
				for(int i=0;i<oldLines.size();i++) {
					String oldLine = (String) oldLines.get(i);
					if(bStopFile) {
						infos = stripRouteFields(fileName,oldLine);
					}
					if(newLines == null || !newLines.contains(oldLine)){
						//Line that is no longer present should be deleted.
						if(bStopFile && newInfos.contains(infos)){
							String newLine = (String)newRoutes.get(infos);
							// When the key matched an unchanged new line rather than a parked one,
							// nothing is emitted and the old line stays as it is.
							if( newLine == null) {
								System.err.println("ERROR for finding newStopLine Info:"+infos);
								continue;
							}
							// Example: new line "R1,5,S9,Name" with key "S9,Name" gives iPos 5,
							// then 4 after stepping back over the comma, prefix "R1,5" and column
							// "5"; at old index 3 the entry is "$0000035". applyDiffs reads
							// exactly six digits, so this holds for old indexes below 1000000.
							int iPos = newLine.indexOf(infos);
							if(iPos>=0) {
								iPos = iPos-1;//(,)
								String[] stopLineList = newLine.substring(0,iPos).split(",");
								String seqStr = "$"+String.format("%06d",i)+stopLineList[1];
								added.add(seqStr);
								all_added.append(stripRouteFields(fileName,oldLine)+"\n");
							}else {
								System.err.println("ERROR for finding index of stopLinSeq Info:"+infos);
								continue;
							}
							continue;
						}
						// The index counts oldLines, the order applyDiffs reads the target file
						// in; the CRC lets it refuse a target whose line differs from the one
						// diffed.
						deleted.add(i+checksumMarker+toCrc(oldLine,true));
						deletedList.append(i+"-");
						all_deleted.append(stripRouteFields(fileName,oldLine)+"\n");
					}
					
				}
			}
			//Add the lines of stops whose stopId is in addedStopIds
			if(addedStopIds.size()>0) {
				for(int i=0;i<newLines.size();i++) {
					String newLine = (String) newLines.get(i);
					String tmp[] = newLine.split(",");
					String stopId = tmp[2];
					if(addedStopIds.contains(stopId)){
						added.add(newLine);
						all_added.append(stripRouteFields(fileName,newLine)+"\n");
					}
				}
			}
			
			//Delete the lines of stops whose stopId is in dropedStopIds
			if(dropedStopIds.size()>0) {
				for(int i=0;i<oldLines.size();i++) {
					String oldLine = (String) oldLines.get(i);
					String tmp[] = oldLine.split(",");
					String stopId = tmp[2];
					if(dropedStopIds.contains(stopId)){
						String checksum = checksumMarker+toCrc(oldLine,true);
						deleted.add(i+checksum);
						deletedList.append(i+"-");
						all_deleted.append(stripRouteFields(fileName,oldLine)+"\n");
					}
				}
			}
			
			String fileFullName = diffDir+"/"+fileName;
			//Delete the old diff file if it exists.
			try {
				File oldFile = new File(fileFullName);
				if(oldFile.exists()) {
					oldFile.delete();
				}
			} catch (Exception e) {
				
			}
			// One slot per added and deleted entry, plus the trailing deleted-index line.
			String[] allLines = new String[added.size()+deleted.size()+1];
			int i=0;
			for(Object obj: added) {
				allLines[i] = (String)obj;
				i++;
			}
			for(Object obj: deleted) {
				String line = (String)obj;
				allLines[i] = "-"+line;
				i++;
			}
			allLines[i] = deletedList.toString();
			FileUtil.writeLine2(fileFullName, allLines);
			System.out.println(fileName+ " added: "+added.size()+" deleted: "+deleted.size());
			
			// Accumulates counts per file: 3 added and 1 deleted, then 0 and 2, give "3-1-0-2-";
			// applyDiffs only rejects the value "badversion".
			diffVersion = diffVersion + added.size() + "-" + deleted.size() + "-";
			if(!fileList.toString().isEmpty()) {
				fileList.append("\n");
			}
			fileList.append(fileName);
			
		}

		//Write some meta file to record the diff version, and file list.
		FileUtil.writeFile(diffDir+"/diffversion", diffVersion);
		// difffile names one file per line, the order applyDiffs merges them in; the valid flag
		// stays "0" until generateAndMarkValid succeeds.
		FileUtil.writeFile(diffDir+"/difffile", fileList.toString());
		
		//mark the diff as not yet valid
		FileUtil.writeFile(diffDir+"/valid", "0");
		
		return all_deleted.toString()+"@@@"+all_added.toString();
	}
	
		/**
		 * Returns the decimal CRC32 of the string's bytes in the platform default charset, or the
		 * string itself when isCRC is false or hashing throws; both sides must share that charset
		 * for non-ASCII lines to match.
		 */
		public static String toCrc(String str, boolean isCRC) {
			if(isCRC == false) {
				return str;
			}
			try {
				byte[] rawData = str.getBytes();
				Checksum crc = new CRC32();
				crc.update(rawData, 0, rawData.length);
				return crc.getValue()+"";
			} catch (Exception e) {
				return str;
			}

		}
	public static ArrayList stopKeys(String fileName, ArrayList lines) {
		ArrayList keys = new ArrayList();
		if(!fileName.equals("stop") || lines == null){
			return keys;
		}
		for(int i=0;i<lines.size();i++) {
			String line = (String) lines.get(i);
			keys.add(stripRouteFields(fileName,line));
		}
		return keys;
	}
	
	/**
	 * Entries using "^!" carry the raw old line instead of a CRC. Both markers are two characters
	 * long, which applyDiffs relies on when cutting out the stored value.
	 */
	static private String legacyChecksumMarker = "^!";
	static private String checksumMarker = "^^";
	/**
	 * Maps each file name to an ArrayList of its lines, skipping paths containing routeTag; the
	 * directory must exist, since listFiles otherwise returns null and the loop throws.
	 */
	public static HashMap readRouteFiles(String routeDbDir)  {
		HashMap lineMap = new HashMap();
		File testDir = new File(routeDbDir);
		File[] files = testDir.listFiles();
		for(int i=0; i<files.length;i++) {
			if(files[i].getPath().contains("routeTag"))
				continue;
			String[] lines = FileUtil.readLine(files[i].getPath());
			ArrayList line = new ArrayList();
			line.addAll(Arrays.asList(lines));
			lineMap.put(files[i].getName(), line);
		}
		return lineMap;
	}
	
	static public boolean useSeqDiff = true;
	/**
	 * Polls every 100 ms until ReadBusInfoDB reports initialized, then prints each route that
	 * lists a stop more than once.
	 */
	public static void printRouteNames() {
		ArrayList cityDbList = new ArrayList();
		for(int i=0;i<CityDbList.enabledCityIndexes.length;i++){
			cityDbList.add("citydb/"+CityDbList.cityDbNames[CityDbList.enabledCityIndexes[i]]);
		}
		ReadBusInfoDB.initialize(cityDbList,"Zh_tw");
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				
			}
		}
		Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
		while(it.hasNext()) {
			String routeId = (String) it.next();
			if(hasDuplicateStop(routeId)) {
				RouteInfo info = ReadBusInfoDB.getRouteInfo(routeId);
				System.out.println(info.name+" "+info.routeId);
			}
		}
	}
	public static boolean verbose;
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		RouteDataDiff.generateDiff("citydb/busdb","citydbToday/busdb",   "citydb_diff/busdb");
		verbose = true;
		boolean state = RouteDataDiff.generateAndMarkValid("citydb/busdb", "citydb_diff/busdb");
		System.out.println(state);
		long end= System.currentTimeMillis();
		System.out.println((end-start)+" ms");
		printRouteNames();
	}

	/**
	 * Returns false at the first unreadable file, unmarked "-" entry or checksum mismatch, and on
	 * any exception; merge files already written stay behind.
	 */
	public static boolean applyDiffs(String targetDir, String diffDir) {
		try {
			/**
			 * Algorithm
			 * Read diff file list 
			 * for each diff file
			 * 	read the diff data
			 * 	open the target file (data)
			 * 	apply the sequence changes ($ lines)
			 * 	check and collect the deleted lines (- lines)
			 * 	collect the added lines
			 * 	write added lines and the remaining target lines to diff/filename_merge
			 **/
			String diffVersion = FileUtil.read(diffDir+"/diffversion", "UTF-8");
			if(diffVersion != null && diffVersion.equals("badversion")) {
				return false;
			}
			String[] diffFileList = FileUtil.readLine(diffDir+"/difffile");
			if(diffFileList == null) {
				return false;
			}
			for(int i=0;i<diffFileList.length;i++) {
				String fileName = diffFileList[i];
				String[] targetLines = FileUtil.readLine(targetDir+"/"+fileName);
				if(targetLines == null) {
					return false;
				}
				String[] diffLines = FileUtil.readLine(diffDir+"/"+fileName);
				if(diffLines == null) {
					return false;
				}
				// A diff holding only the deleted-index line means no change, so no merge file is
				// written.
				if(diffLines.length == 1)
					continue;
				StringBuilder lines2write = new StringBuilder();
				String deletedList ="-";
				int iWriteCount = 0;
				// The trailing deleted-index line also starts with "-", so it is excluded and the
				// list is rebuilt from verified entries.
				for(int j=0; j<diffLines.length-1; j++) { //the last Line of diff file is the deleted List
					//Added sequenceNo list
					if(diffLines[j].startsWith("$")){
						//$ seqno seqNoStr
						int lineNo = Integer.parseInt(diffLines[j].substring(1, 7));
						String seqStr = diffLines[j].substring(7);
						String targetLine = targetLines[lineNo];
						String[] strList = targetLine.split(",");
						//Replace the second column with seqStr
						StringBuilder sb = new StringBuilder();
						sb.append(strList[0]+","+seqStr);
						for(int k=2;k<strList.length;k++) {
							sb.append(","+strList[k]);
						}
						targetLines[lineNo] = sb.toString();
					}else if(diffLines[j].startsWith("-")){ //Deleted List
						{ //compatible with checkSum & CRC
							int iCheckSum = diffLines[j].indexOf(checksumMarker);
							boolean useCrc = true;
							if(iCheckSum<0) {
								iCheckSum = diffLines[j].indexOf(legacyChecksumMarker);
								useCrc = false; //legacy marker stores the raw line
								if(iCheckSum<0) {
									return false;
								}
							}
							
							int lineNo = Integer.parseInt(diffLines[j].substring(1, iCheckSum));
							String checkSum = diffLines[j].substring(iCheckSum+checksumMarker.length());
							String crcCheckSum = RouteDataDiff.toCrc(targetLines[lineNo],useCrc);
							if(!checkSum.equals(crcCheckSum)) {
								return false;
							}
							// The "-k-" wrapping lets the later lookup match index 1 without also
							// matching 13.
							deletedList = deletedList + lineNo+"-";
						}
					}else { //Added List
						lines2write.append(diffLines[j]+"\n");
						iWriteCount++;
					}
				}
				//write target lines except the deleted items, after all added items
				String mergedFileName = diffDir+"/"+fileName+"_merge";
				try {
					// Kept target lines follow every added line, so the merged file's order
					// differs from the new directory's file.
					for(int k=0;k<targetLines.length;k++) {
						//Remove the deleted line from the origFile
						if(!deletedList.contains("-"+k+"-")){
							lines2write.append(targetLines[k]+"\n");
							iWriteCount++;
						}
					}
				} catch (Exception e) {
					
				}
				FileUtil.writeFile(mergedFileName, lines2write.toString());
				if(verbose) {
					System.out.println(mergedFileName+" Line: old:"+targetLines.length+ " New:"+iWriteCount);
				}
			}
			return true;
		} catch (Exception e) {
			//May NullPointerException, ArrayIndexOutOfBound
			return false;
		}
		
	}
	/**
	 * True only when the valid file reads exactly "1"; a missing file or read error gives false.
	 */
	public static boolean isValidDir(String dir) {
		try {
			String state = FileUtil.read(dir+"/valid", "UTF-8");
			if(state != null && state.equals("1")) {
				return true;
			}
		} catch (Exception e) {
			
		}
		return false;
	}
	/**
	 * Overwrites the valid flag with the merge result; call after generateDiff, which leaves it at
	 * "0".
	 */
	public static boolean generateAndMarkValid(String targetDir, String diffDir) {
		try {
			boolean isValid = applyDiffs(targetDir, diffDir);
			//mark the diff valid only if all merges succeeded
			FileUtil.writeFile(diffDir+"/valid", isValid?"1":"0");
			return isValid;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * For the stop file drops the first two columns, so "R1,5,S9,Name" becomes "S9,Name"; split
	 * also drops trailing empty columns. Other files pass unchanged.
	 */
	public static String stripRouteFields(String fileName, String lineStr) {
		if(!fileName.equals("stop")) {
			return lineStr;
		}
		//Drop the first two columns
		String[] cols = lineStr.split(",");
		String newLine = "";
		for(int i=2;i<cols.length;i++) {
			if(!newLine.isEmpty()) {
				newLine = newLine+",";
			}
			newLine = newLine+cols[i];
		}
		return newLine;
	}
	public static void deleteValidFlag(String diffDir) {
		try {
			File oldValid = new File(diffDir+"/valid");
			if(oldValid.exists()) {
				oldValid.delete();
			}
		} catch (Exception e) {
			
		}
		
	}
	
	public static boolean hasDuplicateStop(String routeId) {
		ArrayList stops= ReadStopInfo.getStopInfoByRouteId(routeId);
		for(int j=0;j<stops.size();j++){
			StopInfo tmp = (StopInfo) stops.get(j);
			for(int k=j+1;k<stops.size();k++){
				StopInfo comp = (StopInfo) stops.get(k);
				if(tmp.stopId .equals(comp.stopId)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Replaces the ReadBusInfoDB and ReadStopInfo data with dir's, so later callers see it, then
	 * returns at the first route with a repeated stopId.
	 */
	public static boolean anyRouteHasDuplicateStop(String dir) {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(dir,"Zh_tw");

		Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
		while(it.hasNext()) {
			String routeId = (String) it.next();
			if(hasDuplicateStop(routeId)) {
				return true;
			}
		}
		return false;
	}
}
