/*
 * Builds the app's traffic data bundle. It downloads camera, parking, low-floor bus, bike and city
 * data into a freshly emptied work directory, then reports line-count differences against the
 * existing res raw files and launches two external commands. After console confirmations it copies
 * the data into res raw and uploads it. The directory fields are relative paths, and
 * prepareAllTrafficData runs the steps in this order because the report and the copies read what
 * the fetch wrote.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.MotcAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class TrafficDataPreparer {
	static String cityDbDir = "citydb";
	static String trafficDataDir = "tmpTrafficData";
	static String resRawDir = "../BusQueryApp/res/raw";
	static String androidResRawDir = "../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw";
	static String nearbyCsvDir = "nearbycsv";
	

	
	/**
	 * Reads the whole file through FileUtil.readLine to count its lines. A missing file or a read
	 * error gives 0, so a file new to res raw shows its full count as the difference.
	 */
	public static int countLines(String fileName) {
		int lines = 0;
		try {
			String[] vdata = FileUtil.readLine(fileName);
			if(vdata==null) {
				System.out.println("Can't find "+fileName);
				return 0;
			}
			lines = vdata.length;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return lines;
	}
	
	/**
	 * Copies one file into newDir under its own name, creating the directory if needed and
	 * overwriting any file with that name. Errors are printed and the copy stops.
	 */
	public static void copyFileToDir(String filePath, String newDir) {
		InputStream is = null;
        OutputStream os = null;
        try {
        	File dirObj = new File(newDir);
        	if(!dirObj.exists()) {
        		dirObj.mkdirs();
        	}
        	
        	File fileObj = new File(filePath);
            is = new FileInputStream(fileObj);
            String newFilePath = newDir + "/" +fileObj.getName();
            File fileObj2 = new File(newFilePath);
            os = new FileOutputStream(fileObj2);
            
            // 1024個位元組為單位讀寫檔案
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // bytes actually read.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length); // 寫入檔案
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * The work directory is wiped and recreated before any writer runs, so the report below
	 * compares only freshly fetched files against res raw.
	 */
	public static void prepareAllTrafficData(String[] args) {
        MotcAuth.reset();
        BusDataClient.setRole("owner");
        BusDataLoader2.loadLowFloorBus("tmp", "lowfloorbus.txt");
		
		File workDir = new File(trafficDataDir);
		if( workDir.exists() ) {
			FileUtil.delete(trafficDataDir, true);
		}
		workDir.mkdirs();
		
		File resDir = new File(resRawDir);
		if(!resDir.exists()) {
			resDir.mkdirs();
		}
		
        BusDataLoader2.prepareCityData(cityDbDir, trafficDataDir);
		new CityBusReader().writeOperatorInfo(trafficDataDir+"/operatorinfo.txt");
		new BikeDataParser().writeTaiwanTrip(trafficDataDir+"/taiwantrip.txt");
		
		fetchAllTrafficImages(trafficDataDir, resRawDir);
		String fileDiff = buildDiffReport(trafficDataDir, resRawDir);
		System.out.println("TrafficImage Files\n"+fileDiff);

        try {
            List<String> command = new ArrayList<String>();
            // The program to run comes from ConfigStringDecryptor, with "/r", the work directory
            // and the Android res raw directory as arguments. start() does not wait, so the
            // process may still be running during the prompts below.
            command.add(ConfigStringDecryptor.decrypt("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
            command.add("/r");
            command.add(trafficDataDir);
            command.add(androidResRawDir);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        }catch(Exception ce) {
            ce.printStackTrace();
		}


        try {
            List<String> command = new ArrayList<String>();
            // Runs the same command with the nearby CSV directory as the target; if one launch
            // fails, it is printed and the other still runs.
            command.add(ConfigStringDecryptor.decrypt("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
            command.add("/r");
            command.add(trafficDataDir);
            command.add(nearbyCsvDir);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        }catch(Exception ce) {
            ce.printStackTrace();
        }



		System.out.println("記得上傳 call GetTpeNtpTrafficImageData.uploadTrafficData()");
		// Only an answer starting with a lowercase "y" copies the work directory into res raw; any
		// other answer leaves res raw unchanged.
		Scanner sc = new Scanner(System.in);
		System.out.println("Is the traffic data okay?(y/n)");
		String response = sc.nextLine();
		if(response.startsWith("y")) {
			copyDirectory( trafficDataDir, resRawDir);
			System.out.println("New traffic data are copied to "+resRawDir);
        }else {
        	System.out.println("traffic data is not updated");
        }

		// A second Scanner on the same console reads the upload answer under the same "y" rule.
		Scanner sc2 = new Scanner(System.in);
		System.out.println("upload traffic data to server?(y/n)");
		String response2 = sc2.nextLine();
		if(response2.startsWith("y")) {
            GetTpeNtpTrafficImageData.uploadTrafficData();
            System.out.println("New traffic data are uploaded");
		}else {
        	System.out.println("traffic data is not upload");
		}
	}


    /**
     * Recursively mirrors sourcePath into newPath, creating directories as needed and copying
     * files with copyFileToDir. Any exception ends the copy silently, including the one raised
     * when a missing source makes listFiles return null.
     */
    public static void copyDirectory(String sourcePath, String newPath) {
        try {
            File filepath = new File(sourcePath);
            File dirObj = new File(newPath);

            if(!dirObj.exists()) {
                dirObj.mkdirs();
            }

            File[] file = filepath.listFiles();
            for (int i = 0; i < file.length; i++) {
                if (file[i].isDirectory()) {
                    copyDirectory(sourcePath + "/" + file[i].getName(), newPath + "/" + file[i].getName());
                }
                else if (file[i].isFile()) {
                    copyFileToDir(sourcePath + "/" + file[i].getName(), newPath);
                }
            }
        } catch (Exception e) {

        }
    }


	/**
	 * Builds a tab-separated table with one row per file in cacheDir: index and path, new line
	 * count, line count of the same name in resDir, and new minus old. For example, 120 new and
	 * 100 old lines gives 20.
	 */
	public static String buildDiffReport(String cacheDir, String resDir) {
		StringBuilder sb = new StringBuilder();
		sb.append("File\tNew\tOld\tDiff\n");
		
		File dir = new File(cacheDir);
		File[] files = dir.listFiles();
		for(int i=0; i<files.length; i++) {
			int n1 = countLines(files[i].getAbsolutePath());
			int n2 = countLines(resDir+"/"+files[i].getName());
			sb.append(i+":"+files[i] + "\t"+n1+"\t"+n2+"\t"+(n1-n2)+"\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Creates dir1 if needed and writes into it the traffic images, the parking lot CSV, the
	 * low-floor bus list, hktrafficimage.csv, sydneytrafficimage.csv and motcbike.csv.
	 */
	public static void fetchTrafficImages(String dir1, String dir2) {
		File work = new File(dir1);
		if(!work.exists()) {
			work.mkdirs();
		}
		GetTpeNtpTrafficImageData.getAllTrafficImage(dir1);
		new GetParkingLot().getTpeParkingLot("tmp", dir1+"/parkinglottpe.csv");
		// load lowfloor bus
		BusDataLoader2.forceDownload = true;
		BusDataLoader2.loadLowFloorBus(dir1, "lowfloorbus.txt");
		BusDataPreparer preparer = new BusDataPreparer();
		String cameraFile = dir1+"/hktrafficimage.csv";
		preparer.downloadTrafficCameras( cameraFile );
		String sydFile = dir1+"/sydneytrafficimage.csv";
		SydKeyStore sydney = new SydKeyStore();
		sydney.writeTrafficImages(sydFile);
		
		BikeDataParser bdp = new BikeDataParser();
		String bikeFile = dir1+"/motcbike.csv";
		bdp.writeMotcBike(bikeFile);

	}

    /**
     * Does what fetchTrafficImages does, but first resets MotcAuth and also writes
     * speedcamerahk.csv and ctabike.csv; prepareAllTrafficData uses this version.
     */
    public static void fetchAllTrafficImages(String dir1, String dir2) {
        File work = new File(dir1);
        if(!work.exists()) {
            work.mkdirs();
        }

        MotcAuth.reset();
        GetTpeNtpTrafficImageData.getAllTrafficImage(dir1);
        new GetParkingLot().getTpeParkingLot("tmp", dir1+"/parkinglottpe.csv");
        // load lowfloor bus
        BusDataLoader2.forceDownload = true;
        BusDataLoader2.loadLowFloorBus(dir1, "lowfloorbus.txt");
        BusDataPreparer preparer = new BusDataPreparer();
        String cameraFile = dir1+"/hktrafficimage.csv";
        preparer.downloadTrafficCameras( cameraFile );
        String speedCamFile = dir1+"/speedcamerahk.csv";
        preparer.downloadRlcJunctions( speedCamFile );
        String sydFile = dir1+"/sydneytrafficimage.csv";
        SydKeyStore sydney = new SydKeyStore();
        sydney.writeTrafficImages(sydFile);

        BikeDataParser bdp = new BikeDataParser();
        String bikeFile = dir1+"/motcbike.csv";
        bdp.writeMotcBike(bikeFile);

        String ctaBikeFile = dir1+"/ctabike.csv";
        CtaBusDataBuilder.writeBikeStations(ctaBikeFile);

    }
}
