package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.PerlFtpRunner;
import com.calretro.busquery.util.ZipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Mixes static publish and fetch helpers, which need no instance, with instance parse and fetch
 * methods that read DEBUG and share the bHttpDownloadOk flag.
 */
public class GetTpeNtpTrafficImageData {

    /**
     * Result flag that downloadBusInfo returns after joining the worker thread, which is given
     * this instance; this class itself only initializes it to false.
     */
    public boolean bHttpDownloadOk = false;

    /**
     * Gates console tracing in the download and parse methods; getAllTrafficImage switches it on
     * for its own instance.
     */
    public boolean DEBUG = false;
    /**
     * Zip names serve both directions: uploads build and send a zip under this name from the
     * working directory, and downloads ask for "DownloadBusDatazz*" plus this name and keep a
     * local "<name>.version" beside the unpacked CSVs.
     */
    public static String SPEEDCAMERAZIPFILE = "speedcamera.zip";
    public static String TRAFFICZIPFILE = "trafficimage.zip";
    public static String MOTCBIKEZIPFILE = "motcbikeimage.zip";
    public static String CTABIKEZIPFILE = "ctabikeimage.zip";
    public static String FONTZIPFILE = "font.zip";
    public static String SYDNEYTRAFFICZIPFILE = "sydneytrafficimage.zip";
    public static String HKTRAFFICZIPFILE = "hktrafficimage.zip";
    public static String HKSPEEDCAMERAZIPFILE = "speedcamerahk.zip";

    /**
     * These three zips are built from files under "nearbycsv" by the batch upload and always use
     * the built-in ZipUtil path.
     */
    public static String TOILETZIPFILE = "toilet.zip";
    public static String PARKINGLOTZIPFILE = "parkinglottpe.zip";
    public static String TAIWANOILZIPFILE = "taiwanoil.zip";
    /**
     * Sent as the User-Agent header on every HTTP request made by both download methods.
     */
    private static final String USER_AGENT = "Mozilla/5.0";
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Expects JSON shaped as {success, result:{records:[...]}} and returns rows "address,direction
     * and speed limit label,lat,lng". A false success flag gives an empty string, and any
     * exception ends parsing but keeps the rows already built.
     */
    private String parseSpeedCameraRecords(String rec)
    {
        StringBuilder sb = new StringBuilder();
        try {
            // Parse JSON String to JSON Object
            JSONObject json = new JSONObject(rec);
            // getBoolean throws when the key is missing or not a boolean, which lands in the outer
            // catch and returns an empty string.
            Boolean isSuccess = json.getBoolean("success");
            if (isSuccess != null && isSuccess == true) {
                json = json.getJSONObject("result");
                JSONArray records = json.getJSONArray("records");
                // The index starts at 1, so the record at position 0 is never emitted.
                for (int i = 1; i < records.length(); i++) {
                    JSONObject obj = records.getJSONObject(i);
                    String CityName = obj.getString("CityName");
                    String RegionName = obj.getString("RegionName");
                    String DeptNm = obj.getString("DeptNm");
                    String BranchNm = obj.getString("BranchNm");
                    String Address = obj.getString("Address");
                    String limit = obj.getString("limit");
                    String direct = obj.getString("direct");
                    // Coordinates default to 0.0 when a value is missing or not numeric, so the
                    // row is still written with a zero position.
                    double lat = 0.0;
                    double lng = 0.0;
                    try {
                        lat = Double.parseDouble(obj.getString("Latitude"));
                    } catch(Exception e) {}
                    try {
                        lng = Double.parseDouble(obj.getString("Longitude"));
                    } catch(Exception e) {}
                    // An empty direction is replaced with the fixed two-way label before the name
                    // is built.
                    if (direct.isEmpty()) {
                        direct = "雙向";
                    }
                    // The name always carries the literal speed-limit label, so it is never empty
                    // here and only an empty Address can skip a record.
                    String name = direct + " 速限:" + limit;

                    if (Address.isEmpty() || name.isEmpty()) {
                        continue;
                    }
                    // A newline goes only between rows, so the result has no trailing newline; an
                    // empty result means no record passed the checks.
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    // Commas and line breaks are stripped from both text fields because they would
                    // otherwise split the row or the field list when the CSV is read back.
                    Address = Address.replace(",", "").replace("\n", "").replace("\r", "");
                    name = name.replace(",", "").replace("\n", "").replace("\r", "");
                    sb.append(Address + "," + name + "," + lat + "," + lng );
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Tries up to nRetry times to GET fileURL, keeps the whole body in memory as a UTF-8 string,
     * and writes it to saveFile only after a successful attempt. Returns the body, or null when
     * every attempt fails; with nRetry of zero or less no request is made and null comes back.
     */
    private String downloadHttpsFile(String fileURL, String saveFile, int nRetry) {
        String str = null;
        while (nRetry > 0) {
            try
            {
                if (DEBUG)
                    System.out.println("[BUS] Downloading ...." + fileURL);
                URL url = new URL(fileURL);
                // The cast to HttpsURLConnection throws for a plain http URL; the generic catch
                // below turns that into a failed attempt that uses up a retry.
                HttpURLConnection httpConn = (HttpsURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");

                httpConn.setRequestProperty("User-Agent", USER_AGENT);
                int responseCode = httpConn.getResponseCode();

                // always check HTTP response code first
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = httpConn.getInputStream();

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int nRead;
                    // Reads in 8192-byte chunks until read returns 0 or -1, collecting everything
                    // in memory before decoding.
                    byte[] data = new byte[8192];

                    while ((nRead = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, nRead);
                    }
                    byte[] res = outputStream.toByteArray();

                    // Decoding as UTF-8 suits text bodies; bytes that are not valid UTF-8 become
                    // replacement characters, so binary downloads do not survive this path.
                    str = new String(res, "UTF-8");
                    outputStream.close();

                    inputStream.close();
                    if (DEBUG)
                        System.out.println("File downloaded to " + saveFile);
                } else {
                    if (DEBUG)
                        System.out
                                .println("No file to download. Server replied HTTP code: " + responseCode);
                }
                httpConn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A 200 with an empty body gives "", which is non-null and so counts as success and
            // ends the loop.
            if (str != null)
                break;
            nRetry--;
            if (DEBUG) {
                System.err.println("Retry downloading http, nTry=" + nRetry);
            }
        }
        // On total failure nothing is written, so any earlier copy of saveFile stays as it was.
        if (str == null)
            return str;
        FileUtil.writeFile(saveFile, str);

        return str;
    }

    /**
     * Runs cmd as an external process and copies its standard output line by line into outfile as
     * UTF-8 with CRLF endings. Standard error is not read and the exit code is not checked; any
     * exception is printed and swallowed.
     */
    private static void runCommandToFile(String cmd, String outfile) {
        try {
            // Execute command
            Process child = Runtime.getRuntime().exec(cmd);

            // Get the input stream and read from it
            BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()));
            String line;
            FileOutputStream fos = new FileOutputStream(new File(outfile));
            BufferedWriter out = new BufferedWriter( new OutputStreamWriter(fos, "UTF-8"));
            // Output is drained to the end before waitFor, so the process cannot stall on a full
            // output pipe while this thread waits for it.
            while((line = in.readLine()) != null) {
                out.write(line+"\r\n");
            }
            in.close();
            out.close();
            fos.close();
            child.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each downloadXxxFile wrapper here fetches one named zip through downloadTrafficZipFile and
     * returns the merged CSV text of saveDir, or null on failure.
     */
    public static String downloadCTABikeFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, CTABIKEZIPFILE);
    }

    public static String downloadFontFile(String saveDir) {
        // Passes ".ttf;.otf" as the extension filter for the unzip step; the merge step still
        // gathers only names containing ".csv", so the returned text holds only CSV files already
        // in saveDir.
        return downloadTrafficZipFile(saveDir, FONTZIPFILE, ".ttf;.otf");
    }

    public static String downloadHKSpeedCameraFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, HKSPEEDCAMERAZIPFILE);
    }

    public static String downloadHKTrafficFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, HKTRAFFICZIPFILE);
    }

    public static String downloadMOTCBikeFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, MOTCBIKEZIPFILE);
    }

    /**
     * csvFileName is given without an extension; for example "abc" requests "abc.zip" and keeps
     * "abc.zip.version".
     */
    public static String downloadNearbyAttractionFile(String saveDir, String csvFileName) {
        return downloadTrafficZipFile(saveDir, csvFileName+".zip");
    }
    public static String downloadSYDNEYTrafficFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, SYDNEYTRAFFICZIPFILE);
    }

    public static String downloadSpeedCameraFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, SPEEDCAMERAZIPFILE);
    }

    public static String downloadTrafficImageFile(String saveDir) {
        return downloadTrafficZipFile(saveDir, TRAFFICZIPFILE);
    }

    /**
     * Same as the three-argument form with no extension filter for the unzip step.
     */
    public static String downloadTrafficZipFile(String saveDir, String zipfileName) {
        return downloadTrafficZipFile(saveDir, zipfileName, null);
    }

    /**
     * Refreshes saveDir from the server only when the remote version text differs from the local
     * one, then returns every ".csv" file in saveDir joined by "\n". Returns null when the version
     * download fails, when the zip download fails, or on any exception. The call order matters:
     * read old version, fetch new version, compare, clear CSVs, fetch zip, merge.
     */
    public static String downloadTrafficZipFile(String saveDir, String zipfileName, String extFileFilter) {
        try {
            // Check folder status
            File folder = new File(saveDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // The version file is read before and after the remote fetch; the comparison relies on
            // the fetched version landing at this same path.
            String versionFilePath = saveDir + "/" + zipfileName + ".version";
            // Download version file
            String oldVersion = FileUtil.read(versionFilePath, "UTF-8");
            String remoteFileName = "DownloadBusDatazz*" + zipfileName + ".version";
            boolean bOk = BusDataClient.downloadRemoteFile(remoteFileName, saveDir, false);
            // A failed version fetch returns null at once and leaves the local CSVs untouched.
            if (!bOk)
                return null;

            String newVersion = FileUtil.read(versionFilePath, "UTF-8");
            boolean bDownloadZip = true;
            // Example: local "A" and remote "A" skip the zip and go straight to merging the CSVs
            // already in saveDir; local "A" and remote "B", or no local file, download the zip.
            if (oldVersion != null && oldVersion.equals(newVersion))
                bDownloadZip = false;
            if (bDownloadZip) {
                // Delete csv files before zip download
                File buildDir = new File(saveDir);
                // Every name containing ".csv" anywhere is deleted, not only those from this zip,
                // so saveDir should hold one data set. listFiles returns null when saveDir is not
                // a directory, and the resulting exception is caught and yields null.
                File files[] = buildDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    String fname = files[i].getName();
                    if (fname.contains(".csv")) {
                        files[i].delete();
                    }
                }

                // Download zip file
                remoteFileName = "DownloadBusDatazz*" + zipfileName;
                bOk = BusDataClient.downloadRemoteFile(remoteFileName, saveDir, true/*bNeedUnzip*/, extFileFilter, 10000);
                // Deleting the version file makes the next call read a null old version and
                // download the zip again instead of trusting the new version text.
                if (!bOk) {
                    // Delete version to allow re-download
                    try {
                        File f = new File(versionFilePath);
                        if (f.exists())
                            f.delete();
                    } catch (Exception e) {
                    }
                }
            }
            // Merge when nothing changed or the zip arrived; after a failed zip download the
            // method falls through and returns null.
            boolean needMergeFile = (!bDownloadZip || bOk);
            if (needMergeFile) {
                // Merge all csv files
                File buildDir = new File(saveDir);
                File files[] = buildDir.listFiles();
                StringBuilder sb = new StringBuilder();
                int nSubFile = 0;
                // Files are merged in listFiles order, which the File API does not fix, and each
                // file after the first is preceded by a single "\n".
                for (int i = 0; i < files.length; i++) {
                    String fname = files[i].getName();
                    if (fname.contains(".csv")) {
                        String txt = FileUtil.read(saveDir + "/" + fname, "UTF-8");

                        if (nSubFile > 0)
                            sb.append("\n");
                        sb.append(txt);
                        nSubFile++;
                    }
                }
                return sb.toString();
            }
        } catch (Exception ex) {
        }

        // Reached after a failed zip download or any caught exception.
        return null;
    }

    /**
     * Fetches "<cityCode>.zip", for example "ksn" requests "ksn.zip".
     */
    public static String downloadZipTrafficFile(String saveDir, String cityCode) {
        return downloadTrafficZipFile(saveDir, cityCode + ".zip");
    }

    /**
     * Runs the full refresh in a fixed order, writing each area's CSV into saveDir. Only saveDir
     * is created here; the "tmp" folder used by the Tainan, speed camera and oil fetches must
     * already exist for those downloads to write.
     */
    public static void getAllTrafficImage(String saveDir) {
        GetTpeNtpTrafficImageData imageData = new GetTpeNtpTrafficImageData();
        imageData.DEBUG = true;

        File folder = new File(saveDir);
        if (!folder.exists())
            folder.mkdirs();

        // Get Kaohsiung Traffic Image
        System.err.println("KS CCTV open data is out of date and use MOTC data only");
        // Kaohsiung rows come from TrafficCsvExporter, not from the local Kaohsiung parsers in
        // this class.
        TrafficCsvExporter.exportTrafficCsv("ksn", saveDir+"/kstrafficimage.csv");

        // Get Highway Traffic Image
        TrafficCsvExporter.exportTrafficCsv("Highway,Freeway", saveDir+"/highwaytrafficimage.csv");


        // Get Tainan Traffic Image
        imageData.getTainanTrafficImageData202405("tmp", saveDir+"/tainantrafficimage.csv");

        // Get Taipei and New Taipei Traffic Image
        TrafficCsvExporter.exportTrafficCsv("tpe,ntp", saveDir+"/tpentptrafficimage.csv");

        // Get Taoyuan, Pingtung, HsinChu and other cities Traffic Image
        TrafficCsvExporter.exportTrafficCsv("tao,pin,hsc,hsn,kee,yil,chc,yun,tai", saveDir + "/taopinhsctrafficimage.csv");

        // Get TaiChung Traffic Image
        TrafficCsvExporter.exportTrafficCsv("tch", saveDir + "/taichungtrafficimage.csv");

        // Get Speed Camera Data
        imageData.getSpeedCameraData(saveDir);

        // Export all csv files
        TrafficCsvExporter.exportAllCsv(saveDir);

        // Get oil station data
        imageData.getOilData("tmp", saveDir+"/taiwanoil.csv");
    }

    /**
     * Returns true when the server copy of zipfileName cannot be fetched, lacks a file with a
     * local file's base name, or holds different text for it. Returns false when every local file
     * matches, when the list is empty, or when an exception is thrown, so an error here leads to
     * no upload. Extra files in the server zip are ignored.
     */
    public static boolean isFileModified(String zipfileName, ArrayList<String> localCsvFiles) {
        try {
            //Check if local csv file is different from server zip file
            FileUtil.delete("tmpUpload", true);
            File folder = new File("tmpUpload");
            if (!folder.exists())
                folder.mkdirs();
            boolean bOk = BusDataClient.downloadRemoteFile("DownloadBusDatazz*" + zipfileName, "tmpUpload", true/*bNeedUnzip*/, null, 10000);
            if (!bOk)
                return true;
            File buildDir = new File("tmpUpload");
            File files[] = buildDir.listFiles();
            for (int i = 0; i < localCsvFiles.size(); i++) {
                String fpath = localCsvFiles.get(i);
                File f = new File(fpath);
                String fname = f.getName();
                // Find the downloaded file with the same name
                boolean isFound = false;
                for (int j = 0; j < files.length; j++) {
                    // Matching is by base name only, so local files in different folders with the
                    // same name compare against the same server file.
                    if (files[j].getName().equals(fname)) {
                        isFound = true;
                        break;
                    }
                }
                // New .csv file
                if (!isFound)
                    return true;
                // Check file content
                String localFileStr = FileUtil.read("tmpUpload/" + fname, "UTF-8");
                String localFileStr2 = FileUtil.read(fpath, "UTF-8");
                // The comparison is exact text equality, so changes to line endings or a byte
                // order mark alone count as a modification.
                if (!localFileStr.equals(localFileStr2)) {
                    return true;
                }
            }
        }catch (Exception ex){
        }
        return false;
    }

    /**
     * Publishes the traffic image zip and the MOTC bike zip from the Android project's raw
     * resource folder; the relative paths resolve against the working directory.
     */
    public static void main(String[] args) {

        String trafficImageCityCodes[]={
                "highwaytrafficimage.csv",
                "kstrafficimage.csv",
                "taichungtrafficimage.csv",
                "tainantrafficimage.csv",
                "tpentptrafficimage.csv",
                "taopinhsctrafficimage.csv",
        };
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < trafficImageCityCodes.length; i++)
            files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + trafficImageCityCodes[i]);
        // Passing true allows the external archiver path in zipAndUploadTrafficData when its
        // executable exists.
        zipAndUploadTrafficData(TRAFFICZIPFILE, files, true);


        String motc[]={
                "motcbike.csv",
        };
        files = new ArrayList<String>();
        for (int i = 0; i < motc.length; i++)
            files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + motc[i]);
        zipAndUploadTrafficData(MOTCBIKEZIPFILE, files, true);
    }

    /**
     * Concatenates two CSV files with a newline, sorts the lines and writes fnameOut; on any
     * exception nothing is written and the error is not reported.
     */
    public static void mergeCsv(String fname1, String fname2, String fnameOut) {
        try {
            String csv1 = FileUtil.read(fname1, "UTF-8");
            String csv2 = FileUtil.read(fname2, "UTF-8");
            csv1 = csv1 + "\n" + csv2;
            csv1 = sortCSV(csv1);
            FileUtil.writeFile(fnameOut, csv1);
        } catch (Exception ex) {
        }
    }

    /**
     * Splits on "\n", sorts the lines with StringComparator and joins them again with "\n".
     * Duplicates and any "\r" endings are kept, and an empty input returns "".
     */
    public static String sortCSV(String csvStr) {
        ArrayList<String> csvLines = new ArrayList<String>(Arrays.asList(csvStr.split("\n")));
        Collections.sort(csvLines, new StringComparator());
        StringBuilder sb = new StringBuilder();
        for (String s : csvLines) {
            // Empty lines that sort to the front add nothing, because a separator is added only
            // once sb holds text; for example sorted ["", "b"] becomes "b".
            if (!sb.toString().isEmpty())
                sb.append("\n");
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Rewrites each listed file with its lines sorted; the first failure stops the remaining files
     * and is not reported.
     */
    public static void sortExistCsvFile() {
        // Sort each csv file in place
        try {
            String fnames[] = {
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\tpentptrafficimage.csv",
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\highwaytrafficimage.csv",
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\taopinhsctrafficimage.csv",
                    "../../BusQuerySystemAndroidStudio/BusQueryApp\\BusQuerySystem\\src\\main\\res\\raw\\taichungtrafficimage.csv",
            };
            for (String fname : fnames) {
                String csv1 = FileUtil.read(fname, "UTF-8");
                csv1 = sortCSV(csv1);
                FileUtil.writeFile(fname, csv1);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Zips every file that FontFileFilter accepts in the "font" folder and publishes it as the
     * font zip. The folder must exist, because listFiles returns null otherwise and the loop would
     * throw.
     */
    public static void uploadFontFile() {
        File buildDir = new File("font");
        File files[] = buildDir.listFiles(new FontFileFilter());
        ArrayList<String> csvFileList = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            csvFileList.add("font/" + files[i].getName());
        }
        zipAndUploadTrafficData(FONTZIPFILE, csvFileList);
    }

    /**
     * Publishes zipfileName and a fresh version file to every host from
     * PerlFtpRunner.fetchHostList, trying each file up to four times per host. Returns one message
     * line per file that still failed, or "" when all uploads succeeded.
     */
    public static String uploadTrafficData(String zipfileName) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The version text is the current local time in the yyyyMMdd-HHmmss pattern, 15 characters
        // with a dash; a new value on every upload makes downloaders see a change and fetch the
        // zip again.
        String version = f.format(new Date());
        String versionFileName = zipfileName + ".version";
        FileUtil.writeFile(versionFileName, version);

        // Get FTP login info
        JSONArray serverArray = PerlFtpRunner.fetchHostList();
        System.out.println("Server count: " + serverArray.length());
        PerlFtpRunner.runFtpCommand("getlog");
        String domains[] = new String[serverArray.length()];
        for(int i=0; i < serverArray.length(); i++) {
            JSONObject server = serverArray.getJSONObject(i);
            // A "/" is appended to each domain; the array index of each domain matches the host
            // index later passed to setSvr.
            domains[i] = server.getString("domain")+"/";
        }
        ApiEndpoints.resetHosts(domains);
        String errMsg = "";
        for(int i=0; i < serverArray.length(); i++) {
            // Rotate the api
            ApiEndpoints.setSvr(i);
            JSONObject ftpServer = serverArray.getJSONObject(i);
            String server = ftpServer.getString("ftpserver");
            String user = ftpServer.getString("user");
            String password = ftpServer.getString("password");
            String ftpInfoStr = server + "," + user + "," + password;
            System.out.println("Upload to " + server + "," + user);
            ArrayList<String> csvFileList = new ArrayList<String>();

            csvFileList.add(zipfileName);
            csvFileList.add(versionFileName);
            // The zip is sent before the version file on each host, so a successful run puts the
            // new version text in place only after its zip; a zip that fails all retries is still
            // followed by the version upload.
            for (String fname : csvFileList) {
                int retry = 4;
                boolean bOk = false;
                while (retry > 0) {
                    System.out.println("Uploading " + fname);
                    String r = PerlFtpRunner.runFtpScript(ftpInfoStr, fname, "/public_html/DownloadBusData");
                    // Only the exact reply "1" counts as success; any other reply uses up one of
                    // the four attempts.
                    if (r.equals("1")) {
                        bOk = true;
                        break;
                    } else {
                        System.err.println("Upload " + fname + " to server " + i + " failed");
                        --retry;
                        System.out.println("Retry: " + retry);
                    }
                }
                if (!bOk){
                    String msg = "Still can not ftp " + fname + " to server " + i;
                    System.err.println(msg);
                    errMsg += msg + "\n";
                }
            }
        }
        return errMsg;
    }

    /**
     * Publishes every data set in turn; each zipAndUploadTrafficData call checks its own server
     * copy and skips the upload when nothing changed. The traffic image, MOTC bike and tourism
     * group zips pass true and may use the external archiver, while the others always use ZipUtil.
     */
    public static void uploadTrafficData() {

        // Upload traffic image zip file
        String trafficImageCityCodes[]={
                        "highwaytrafficimage.csv",
                        "kstrafficimage.csv",
                        "taichungtrafficimage.csv",
                        "tainantrafficimage.csv",
                        "tpentptrafficimage.csv",
                        "taopinhsctrafficimage.csv",
        };
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < trafficImageCityCodes.length; i++)
            files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + trafficImageCityCodes[i]);
        zipAndUploadTrafficData(TRAFFICZIPFILE, files, true);

        // MOTC bike data
        String motc[]={
                "motcbike.csv",
        };
        files = new ArrayList<String>();
        for (int i = 0; i < motc.length; i++)
            files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + motc[i]);
        zipAndUploadTrafficData(MOTCBIKEZIPFILE, files, true);

        // Speed Camera Data
        files = new ArrayList<String>();
        String csvFile = "speedcameratw.csv";
        files.add("nearbycsv/" + csvFile);
        zipAndUploadTrafficData(SPEEDCAMERAZIPFILE, files);


        // Nearby Attractions data
        for (int i = 0; i < NearbyAPI.nearbyTourismGroup.length; i++) {
            files = new ArrayList<String>();
            csvFile = NearbyAPI.getNearbyTourismCsv(NearbyAPI.nearbyTourismGroup[i]) + ".csv";
            files.add("nearbycsv/" + csvFile);
            zipAndUploadTrafficData(NearbyAPI.getNearbyTourismCsv(NearbyAPI.nearbyTourismGroup[i]) + ".zip", files, true);
        }

        // Toilet data
        files = new ArrayList<String>();
        csvFile = "toilet.csv";
        files.add("nearbycsv/" + csvFile);
        zipAndUploadTrafficData(TOILETZIPFILE, files);

        // Parking Lot data
        files = new ArrayList<String>();
        csvFile = "parkinglottpe.csv";
        files.add("nearbycsv/" + csvFile);
        zipAndUploadTrafficData(PARKINGLOTZIPFILE, files);

        // Taiwan Oil data
        files = new ArrayList<String>();
        csvFile = "taiwanoil.csv";
        files.add("nearbycsv/" + csvFile);
        zipAndUploadTrafficData(TAIWANOILZIPFILE, files);


        // HK Traffic Image Data
        files = new ArrayList<String>();
        csvFile = "hktrafficimage.csv";
        files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csvFile);
        zipAndUploadTrafficData(HKTRAFFICZIPFILE, files);


        // HK Speed Camera Data
        files = new ArrayList<String>();
        csvFile = "speedcamerahk.csv";
        files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csvFile);
        zipAndUploadTrafficData(HKSPEEDCAMERAZIPFILE, files);

        // Sydney Traffic Image Data
        files = new ArrayList<String>();
        csvFile = "sydneytrafficimage.csv";
        files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csvFile);
        zipAndUploadTrafficData(SYDNEYTRAFFICZIPFILE, files);

        // CTA Bike Image Data
        files = new ArrayList<String>();
        csvFile = "ctabike.csv";
        files.add("../../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/" + csvFile);
        zipAndUploadTrafficData(CTABIKEZIPFILE, files);
    }

    /**
     * Two-argument form: always builds the zip with ZipUtil.
     */
    public static void zipAndUploadTrafficData(String zipfileName, ArrayList<String> csvFileList) {
        zipAndUploadTrafficData(zipfileName, csvFileList, false);
    }

    /**
     * Builds zipfileName in the working directory from csvFileList and uploads it, unless
     * isFileModified finds the server copy identical. When bNeedUpdate is true and the decrypted
     * executable path exists, the zip is built by running that program; otherwise ZipUtil builds
     * it. The upload runs whether or not the zip step succeeded.
     */
    public static void zipAndUploadTrafficData(String zipfileName, ArrayList<String> csvFileList, boolean bNeedUpdate) {
        boolean useWinRar = bNeedUpdate;
        // The decrypted value names an executable path that matters only when bNeedUpdate is true.
        String WinRarApp = ConfigStringDecryptor.decrypt("ENCb:f/yPsrgoygdrgaqmn gFwidlnedsj/n7s-yZeiupa/i7zzj.aesxzea");

        if (useWinRar)
            if ( !(new File(WinRarApp)).exists() )
                useWinRar = false;

        // Any zip left in the working directory from an earlier run is removed before the new one
        // is built.
        File f = new File(zipfileName);
        if (f.exists()) {
            f.delete();
        }

        // Check with server zip first
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < csvFileList.size(); i++)
            files.add(csvFileList.get(i));
        // The check runs before zipping and downloads the server copy into "tmpUpload"; an
        // identical server copy ends the method with no zip built.
        boolean modified = isFileModified(zipfileName, files);
        if (!modified) {
            System.out.println("No upload for same as server file: " + zipfileName);
            return;
        }

        if (useWinRar) {
            // The inputs are copied into the working directory so the archive stores base names
            // only, which means inputs must have distinct base names. Example: "x/a.csv" and
            // "y/b.csv" give the argument string "\"a.csv\" \"b.csv\"".
            ArrayList<String> filesCopied = new ArrayList<String>();
            String sevenZipStrFilePath="";
            for (int i = 0; i < files.size(); i++) {
                String fname = files.get(i);
                File file = new File(fname);
                String fileBaseName = file.getName();
                filesCopied.add(fileBaseName);
                TrafficDataPreparer.copyFileToDir(fname, ".");
                if (!sevenZipStrFilePath.isEmpty())
                    sevenZipStrFilePath += " ";
                sevenZipStrFilePath += "\""+fileBaseName+"\"";
            }
            // Zip
            String zipCommand = "\"" + WinRarApp + "\" a " + zipfileName+" "+sevenZipStrFilePath;
            // The archiver's console output is kept in cmdOutput.txt and its exit status is not
            // checked.
            runCommandToFile(zipCommand, "cmdOutput.txt");

            // Delete copied local files
            for (String fpath : filesCopied) {
                // Deletes each copied file by base name from the working directory once the
                // archive command has returned.
                FileUtil.delete(fpath, false);
            }
        } else {
            ZipUtil.zipFiles(files, zipfileName);
        }
        // Uploads the zip and a new version file to every host.
        uploadTrafficData(zipfileName);
    }

    /**
     * Runs the download on a BusInfoDownloadThread and joins it at once, so the call is blocking;
     * the result is whatever the thread left in bHttpDownloadOk. An interrupt while waiting is
     * printed and the current flag is returned.
     */
    public boolean downloadBusInfo(String surl, String fileName) {
        Thread t = new BusInfoDownloadThread(this, surl, fileName);

        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bHttpDownloadOk;
    }

    /**
     * Saves surl to fileName and reports success. Any URL containing "https" goes to
     * downloadHttpsFile with a single attempt; other URLs use the manual loop below, which follows
     * 301 and 302 by reading the Location header and saves the body of each 200, 301, 302 or 303
     * response over fileName.
     */
    public boolean downloadBusInfoInside(String surl, String fileName) {
        // Fix url bug: replace "+" to "%20"
        String encodedUrl = surl.replace("+", "%20");
        if (encodedUrl.contains("https")) {
            return downloadHttpsFile(encodedUrl, fileName, 1) != null;
        }

        // Becomes true once a redirect response has been downloaded
        boolean redirected = false;
        // There is no limit on redirect hops; the loop ends only on a 200 or 303, a non-listed
        // status, or an exception.
        while (true) {
            try
            {
                if (DEBUG)
                    System.out.println("[BUS] Downloading ...." + encodedUrl);
                URL url = new URL(encodedUrl);
                // HttpURLConnection follows same-protocol redirects itself by default, so 301 and
                // 302 reach this check when that automatic step does not apply, such as when the
                // target changes protocol.
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");

                httpConn.setRequestProperty("User-Agent", USER_AGENT);
                int responseCode = httpConn.getResponseCode();

                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    // opens input stream from the HTTP connection
                    InputStream inputStream = httpConn.getInputStream();
                    // opens an output stream to save into file
                    FileOutputStream outputStream = new FileOutputStream(fileName);

                    int bytesRead;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.close();
                    inputStream.close();

                    if (DEBUG)
                        System.out.println("File downloaded to " + fileName);
                    // A 303 is saved and returns true without following its Location; only 301 and
                    // 302 loop again.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                        redirected = true;
                        // A missing Location header makes the next new URL throw
                        // MalformedURLException, which returns true because a redirect response
                        // was already saved.
                        encodedUrl = httpConn.getHeaderField("Location");
                        continue;
                    }
                    httpConn.disconnect();
                    return true;
                } else {
                    if (DEBUG)
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    httpConn.disconnect();
                    // Returns true here when an earlier hop was a redirect, so a failed final hop
                    // still reports success with the redirect body in fileName.
                    return redirected;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return redirected;
            } catch (IOException e) {
                e.printStackTrace();
                return redirected;
            }
        }
    }



    /**
     * Downloads the Chiayi camera list, whose content is XML despite the file extension, and
     * returns its rows from parseChiayiCCTVFile. The download result is not checked, so the parser
     * reads whatever file is at that path.
     */
    public String getChiayiTrafficImageData(String saveDir) {
        String notZipFile = saveDir+"/camerachiayi.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0) + "61.60.38.52/opendata/cctv/info/cctvlist.xml", notZipFile);
        return parseChiayiCCTVFile(notZipFile);
    }

    /**
     * Same pattern as the Chiayi fetch; the parser encodes URL commas as "@@" and drops entries
     * whose description contains "-99".
     */
    public String getCountryTrafficImageData(String saveDir) {
        String notZipFile = saveDir+"/cameracountry.json";
        downloadBusInfo(ApiEndpoints.getPrefix(1)+"thbapp.thb.gov.tw/opendata/cctv/info/cctvs.xml", notZipFile);
        return parseCountryTrafficCCTVFile(notZipFile);
    }

    /**
     * Joins two gzip feeds on camera id: the first gives id to image URL, the second gives
     * position and road section, and only ids present in both survive. The joined rows are then
     * followed by the country road rows, sorted and written to outFile; the method always returns
     * true.
     */
    public boolean getHighwayTrafficImageData(String saveDir, String outFile) {
        String notZipFile = saveDir+"/camerahighwayurl.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0)+"tisvcloud.freeway.gov.tw/cctv_value.xml.gz", notZipFile);

        // isSmallFile of 0 tells the parser the download is gzip and must be decompressed first.
        HashMap hmUrl = parseHighwayDynamicCCTVFile(notZipFile, 0);
        notZipFile = saveDir+"/camerahighway.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0)+"tisvcloud.freeway.gov.tw/cctv_info.xml.gz", notZipFile);
        String hwStr = parseHighwayStaticCCTVFile(hmUrl, notZipFile, 0);

        // Get other country road image
        String countryRoadStr = getCountryTrafficImageData(saveDir);

        // Merge hwStr & countryStr
        hwStr += "\n" + countryRoadStr;

        FileUtil.writeFile(outFile, sortCSV(hwStr));

        return true;
    }

    /**
     * Writes the sorted rows from parseKSCCTVFile; an empty string is written when parsing fails.
     */
    public boolean getKaoHsungTrafficImageData(String saveDir, String outFile) {
        String notZipFile = saveDir+"/cameraks.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0)+"xml11.kctmc.nat.gov.tw:8080/XML/cctv_info.xml", notZipFile);

        String r = parseKSCCTVFile(notZipFile);
        FileUtil.writeFile(outFile, r);
        return true;
    }

    /**
     * Fetches a static CSV of camera positions and a dynamic CSV of image URLs and joins them in
     * parseKSCCTVFile2.
     */
    public boolean getKaoHsungTrafficImageData2(String saveDir, String outFile) {
        String staticFile = saveDir+"/camerastaticks.json";
        String dynamicFile = saveDir+"/cameradynamicks.json";
        String staticFileUrl = ApiEndpoints.getPrefix(1) + "data.kcg.gov.tw/dataset/330df44e-ca1d-4f6c-b790-37507a71b04a/resource/69556954-9bd1-45d1-9ebd-86ee8eb1bc48/download/69556954-9bd1-45d1-9ebd-86ee8eb1bc48.csv";
        String dynamicFileUrl = ApiEndpoints.getPrefix(1) + "data.kcg.gov.tw/dataset/4d58704d-076f-43c3-a93c-3da068ed6c0e/resource/93d3be35-bf43-4b68-a044-1b3177fddc4e/download/1.1dynamic.csv";

        downloadBusInfo(staticFileUrl, staticFile);
        downloadBusInfo(dynamicFileUrl, dynamicFile);

        String r = parseKSCCTVFile2(staticFile, dynamicFile);

        FileUtil.writeFile(outFile, r);
        return true;
    }

    /**
     * Both old downloads are deleted first, so a failed download leaves no file for the parser
     * instead of a stale copy from an earlier run.
     */
    public boolean getKaoHsungTrafficImageOpenData(String saveDir, String outFile) {

        String dynamicFile = saveDir+"/cameraDyn.json";
        String staticFile = saveDir+"/cameraSta.json";
        File f = new File(dynamicFile);
        if (f.exists())
            f.delete();
        f = new File(staticFile);
        if (f.exists())
            f.delete();

        String opendataDynamicUrl = ApiEndpoints.getPrefix(1)+"data.kcg.gov.tw/dataset/4d58704d-076f-43c3-a93c-3da068ed6c0e/resource/93d3be35-bf43-4b68-a044-1b3177fddc4e/download/1.1dynamic.csv";
        String opendataStaticUrl = ApiEndpoints.getPrefix(1)+"data.kcg.gov.tw/dataset/330df44e-ca1d-4f6c-b790-37507a71b04a/resource/5b986ec0-4f5c-4b8c-9c62-0556caa29f12/download/1.1static.csv";

        downloadBusInfo(opendataDynamicUrl, dynamicFile);
        downloadBusInfo(opendataStaticUrl, staticFile);
        // The static file is passed first; the parser keys positions by oid and then walks the
        // dynamic file to attach URLs.
        String r = parseKSCCTVOpenData(staticFile, dynamicFile);

        FileUtil.writeFile(outFile, r);

        return true;
    }


    /**
     * The Keelung feed is KML; parseKeelungCCTVFile takes the link out of each placemark's
     * description HTML.
     */
    public boolean getKeelungTrafficImageData(String saveDir, String outFile) {
        String notZipFile = saveDir+"/camerakeelung.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0)+"117.56.45.196/exchange_data/kml/cctv.kml", notZipFile);

        String r = parseKeelungCCTVFile(notZipFile);
        FileUtil.writeFile(outFile, r);
        return true;
    }

    /**
     * Rows come back as "name,url,lat,lon,id", sorted.
     */
    public boolean getNearbyAttractionData(String saveDir, String outFile) {
        String notZipFile = saveDir+"/nearbyattraction.json";
        downloadBusInfo(ApiEndpoints.getPrefix(1)+"media.taiwan.net.tw/XMLReleaseALL_public/activity_C_f.json", notZipFile);

        String r = parseNearbyAttractionFile(notZipFile);
        FileUtil.writeFile(outFile, r);
        return true;
    }

    /**
     * Rows come back as "id,name,lat,lon,address,phone", sorted, with "-" for a missing address or
     * phone.
     */
    public boolean getOilData(String saveDir, String outFile) {
        String notZipFile = saveDir+"/oil.json";
        downloadBusInfo(ApiEndpoints.getPrefix(1)+"vipmbr.cpc.com.tw/CPCSTN/STNWebService.asmx/getStationInfo_XML", notZipFile);

        String r = parseOilFile(notZipFile);
        FileUtil.writeFile(outFile, r);
        return true;
    }

    /**
     * Unlike the other fetchers this calls downloadBusInfoInside directly on the calling thread
     * and checks its result, returning false and writing nothing when the download fails. The raw
     * file always goes to "tmp" while the parsed CSV goes to saveDir.
     */
    public boolean getSpeedCameraData(String saveDir) {
        String surl = ApiEndpoints.getPrefix(1)+"data.moi.gov.tw/MoiOD/System/DownloadFile.aspx?DATA=951BCEB2-CE49-4E5A-A2BC-AECC2084D340";
        String saveFile = "tmp/speedCameraTw.csv";
        if (!downloadBusInfoInside(surl, saveFile)) {
            System.out.println("Can't download "+surl);
            return false;
        }
        String csvContent = parseSpeedCameraFileNew(saveFile);
        String outSpeedCameraFile = saveDir+"/speedcameratw.csv";
        FileUtil.writeFile(outSpeedCameraFile, csvContent);
        return true;
    }

    public boolean getTaiChungTrafficImageData(String saveDir, String outFile) {
        // Shares the cameraks.json scratch name with the Kaohsiung and Tainan fetchers, so each
        // run overwrites the others' raw download.
        String notZipFile = saveDir+"/cameraks.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0)+"e-traffic.taichung.gov.tw/taichungexportxml/CCTV_Info.ashx", notZipFile);
        String r = parseTaiChungCCTVFile(notZipFile);
        FileUtil.writeFile(outFile, r);
        return true;
    }

    /**
     * Reads a Big5 CSV feed, appends the Chiayi rows when there are any, and writes the sorted
     * result.
     */
    public boolean getTainanTrafficImageData(String saveDir, String outFile) {
        String notZipFile = saveDir+"/cameraks.json";
        downloadBusInfo(ApiEndpoints.getPrefix(0)+"60.249.210.49/opendata/pub/csv/cctv/latest_info", notZipFile);

        String tainanStr = parseTainanCCTVFile(notZipFile);

        // Get ChiaYi Traffic Data
        String chiayiStr = getChiayiTrafficImageData(saveDir);
        if (!chiayiStr.isEmpty())
            tainanStr += "\n"+chiayiStr;

        FileUtil.writeFile(outFile, sortCSV(tainanStr));
        return true;
    }

    /**
     * Same merge as getTainanTrafficImageData but from the JSON feed parsed by
     * parseTainanCCTVFile202405.
     */
    public boolean getTainanTrafficImageData202405(String saveDir, String outFile) {
        String notZipFile = saveDir+"/cameraks.json";
        downloadBusInfo(ApiEndpoints.getPrefix(1)+"soa.tainan.gov.tw/Api/Service/Get/4cabeb5d-f234-4cdc-a724-0f5fac90b1de", notZipFile);

        String tainanStr = parseTainanCCTVFile202405(notZipFile);

        // Get ChiaYi Traffic Data
        String chiayiStr = getChiayiTrafficImageData(saveDir);
        if (!chiayiStr.isEmpty())
            tainanStr += "\n"+chiayiStr;

        FileUtil.writeFile(outFile, sortCSV(tainanStr));
        return true;
    }



    /**
     * Decompresses a gzip file to dstFileName in 1 KB chunks; an IOException is printed and the
     * destination may be left partly written or absent.
     */
    public void gunzipIt(String gzipFileName, String dstFileName) {
        byte[] buffer = new byte[1024];

        try{
            GZIPInputStream gzis =
                    new GZIPInputStream(new FileInputStream(gzipFileName));
            FileOutputStream out =
                    new FileOutputStream(dstFileName);

            int len;
            while ((len = gzis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            gzis.close();
            out.close();

            System.out.println("Done");

        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Converts the XML camera list with org.json's XML.toJSONObject and emits "road
     * name,url,lat,lon" rows in feed order. The file's lines are joined with no separator, so line
     * breaks in the source vanish. Repeated CCTV elements become a JSON array; a single element
     * becomes an object, which getJSONArray rejects, ending the parse in the catch.
     */
    public String parseChiayiCCTVFile(String outFile) {

        StringBuilder sb = new StringBuilder();
        try {
            String[] str = FileUtil.readLine(outFile);
            for (int i = 0; i < str.length; i++) {
                sb.append(str[i]);
            }

            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONObject cctvList  = xmlJSONObj.getJSONObject("CCTVList");
            JSONObject cctvs  = cctvList.getJSONObject("CCTVs");

            JSONArray records = cctvs.getJSONArray("CCTV");
            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("PositionLon");
                double lat = obj.getDouble("PositionLat");
                String name = obj.getString("RoadName");
                name = name.replace(",", "").replace("\n", "").replace("\r", "");
                // The URL is kept as is here, while the country and highway parsers encode its
                // commas as "@@".
                String imgUrl = obj.getString("VideoStreamURL");

                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Same XML layout as the Chiayi list but uses the surveillance description as the name and
     * encodes commas in the URL.
     */
    public String parseCountryTrafficCCTVFile(String outFile) {

        StringBuilder sb = new StringBuilder();
        try {
            String[] str = FileUtil.readLine(outFile);
            for (int i = 0; i < str.length; i++) {
                sb.append(str[i]);
            }

            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            JSONObject cctvList  = xmlJSONObj.getJSONObject("CCTVList");
            JSONObject cctvs  = cctvList.getJSONObject("CCTVs");

            JSONArray records = cctvs.getJSONArray("CCTV");
            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("PositionLon");
                double lat = obj.getDouble("PositionLat");
                String name = obj.getString("SurveillanceDescription");
                name = name.replace(",", "").replace("\n", "").replace("\r", "");
                String id = obj.getString("CCTVID");
                String imgUrl = obj.getString("VideoStreamURL");
                // "-99" in the description marks an entry the feed leaves without a usable name,
                // and such entries are skipped.
                if (name.contains("-99") || imgUrl==null)
                    continue;

                if (!sb.toString().isEmpty())
                    sb.append("\n");
                // Commas in the URL become "@@" so the URL stays one CSV field; parseHighwayImage
                // and parseTrafficImage turn them back. Example: "a,b" becomes "a@@b".
                imgUrl = imgUrl.replace(",", "@@");
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Builds a map from cctvid to image URL, skipping URLs equal to "-99"; a repeated id keeps its
     * last URL. With isSmallFile 0 the input is gunzipped first to the same name plus "un", for
     * example "x.json" to "x.jsonun", and that copy is parsed.
     */
    public HashMap parseHighwayDynamicCCTVFile(String outFile, int isSmallFile) {
        HashMap hm = new HashMap();
        StringBuilder sb = new StringBuilder();
        try {
            String smallFileName = outFile+"un";
            if (isSmallFile == 0) {
                gunzipIt(outFile, smallFileName);
                outFile = smallFileName;
            }
            String[] str = FileUtil.readLine(outFile);
            for (int i = 0; i < str.length; i++) {
                sb.append(str[i]);
            }

            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            JSONObject currentReportObj  = xmlJSONObj.getJSONObject("XML_Head");
            JSONObject infos  = currentReportObj.getJSONObject("Infos");

            JSONArray records = infos.getJSONArray("Info");
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                String id = obj.getString("cctvid");
                // get(...).toString() accepts a URL value that org.json parsed as a number as well
                // as a string.
                String imgUrl = obj.get("url").toString();
                if (imgUrl.equals("-99"))
                    continue;

                hm.put(id, imgUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hm;
    }



    /**
     * Turns "name,url,lat,lon" rows into NearbyInfo entries with ids "highwaycamera:1",
     * "highwaycamera:2" and so on by row position, so reordering the CSV renumbers them. "@@" in
     * the URL is restored to ",". One malformed row aborts the whole parse and null is returned.
     */
    public NearbyQueryInfo parseHighwayImage(String csv) {
        NearbyQueryInfo nq = null;
        ArrayList<NearbyInfo> locs = new ArrayList<NearbyInfo>();
        try {
            String[] lines = csv.split("\n");
            for (int j = 0; j < lines.length; j++) {
                String[] str = lines[j].split(",");
                String id = ""+(j + 1);
                double lat = Double.parseDouble(str[2]);
                double lon = Double.parseDouble(str[3]);
                String imgId = "highwaycamera:" + id;
                String imgUrl = str[1];
                imgUrl = imgUrl.replace("@@", ",");
                String address = str[0];
                NearbyInfo ni = new NearbyInfo(lat, lon, address, imgUrl, imgId, 0.0, "");
                locs.add(ni);
            }
            nq = new NearbyQueryInfo(null, locs);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return nq;
    }

    /**
     * Walks the static camera list and emits "road section,url,lat,lon" for each camera whose id
     * has a URL in hmUrl; px is longitude and py is latitude.
     */
    public String parseHighwayStaticCCTVFile(HashMap hmUrl, String outFile, int isSmallFile) {
        StringBuilder sb = new StringBuilder();
        try {
            String smallFileName = outFile+"un";
            if (isSmallFile == 0) {
                gunzipIt(outFile, smallFileName);
                outFile = smallFileName;
            }
            String[] str = FileUtil.readLine(outFile);
            for (int i = 0; i < str.length; i++) {
                sb.append(str[i]);
            }

            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            JSONObject currentReportObj  = xmlJSONObj.getJSONObject("XML_Head");
            JSONObject infos  = currentReportObj.getJSONObject("Infos");

            JSONArray records = infos.getJSONArray("Info");
            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("px");
                double lat = obj.getDouble("py");
                String name = obj.getString("roadsection");
                name = name.replace(",", "").replace("\n", "").replace("\r", "");
                String id = obj.getString("cctvid");
                String imgUrl = (String)hmUrl.get(id);
                // Cameras with a "-99" road section or with no URL from the dynamic feed are
                // dropped.
                if (name.contains("-99") || imgUrl==null)
                    continue;

                if (!sb.toString().isEmpty())
                    sb.append("\n");
                imgUrl = imgUrl.replace(",", "@@");
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Parses the Kaohsiung XML feed and builds each image URL from the camera id, returning sorted
     * "road section,url,lat,lon" rows, or "" on any error.
     */
    public String parseKSCCTVFile(String outFile) {
        String str = "";
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(outFile);
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONObject currentReportObj  = xmlJSONObj.getJSONObject("XML_Head");
            JSONObject infos  = currentReportObj.getJSONObject("Infos");

            JSONArray records = infos.getJSONArray("Info");
            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("px");
                double lat = obj.getDouble("py");
                String name = obj.getString("roadsection");
                name = name.replace(",", "").replace("\n", "").replace("\r", "");
                String id = obj.getString("cctvid");
                // The first five characters of the id are dropped; for example "xxxxx0042" becomes
                // "0042". An id shorter than five characters throws and the whole parse returns
                // "".
                id = id.substring(5);
                String imgUrl = ApiEndpoints.getPrefix(0)+"traffic.kctmc.nat.gov.tw/CCTV/cctv_view_atis.jsp?cctv_id="+id+"&w=340&h=260";

                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
            String r = sb.toString();
            r = sortCSV(r);
            return r;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Joins two CSV files on their first column, skipping the header line of each. The dynamic
     * file maps id to URL in column 1; a static row must have exactly seven fields and gives the
     * name in column 1, longitude in column 5 and latitude in column 6. Output rows are
     * "name,url,lat,lon", sorted; on any exception the rows built so far are returned unsorted.
     */
    public String parseKSCCTVFile2(String staticCsv, String dynamicCsv) {
        String str = "";
        try {
            HashMap<String, String> hmUrl = new HashMap<String, String>();

            String[] lines = FileUtil.readLine(dynamicCsv);
            // Ignore first line
            for (int i = 1; i < lines.length; i++) {
                String[] fields = lines[i].split(",");
                hmUrl.put(fields[0], fields[1]);
            }

            lines = FileUtil.readLine(staticCsv);
            // Ignore first line
            for (int i = 1; i < lines.length; i++) {
                String[] fields = lines[i].split(",");
                String url = hmUrl.get(fields[0]);
                // The URL lookup happens before the field count check, so a short static row with
                // an unknown id is reported as a missing URL rather than as an invalid line.
                if (url == null) {
                    System.err.println("cant find url: "+fields[0]);
                    continue;
                }
                if (fields.length != 7) {
                    System.err.println("Invalid line: "+i);
                    continue;
                }
                // name,url,lat,lon
                String line = fields[1] + "," + url + "," + fields[6] + "," + fields[5];
                if (!str.isEmpty())
                    str += "\n";
                str += line;
            }
            return sortCSV(str);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Loads the static file into a map from oid to "name@lat@lon", then walks the dynamic file and
     * emits "name,url,lat,lon" for every oid found in the map, sorted. Static rows need exactly
     * seven fields and dynamic rows exactly three; other rows are logged and skipped. Returns ""
     * on any exception.
     */
    public String parseKSCCTVOpenData(String staticFile, String dynamicFile) {
        try {
            String[] lines = FileUtil.readLine(staticFile);
            HashMap<String, String> stationHashMap = new HashMap<String, String>();
            // Ignore first line
            for (int i = 1; i < lines.length; i++) {
                String[] fields = lines[i].split(",");
                if (fields.length != 7) {
                    System.out.println("LineFormatError KS StaticCCTV: "+lines[i]);
                    continue;
                }
                // Use oid as key
                String oid = fields[0];
                String name = fields[1];
                String lon = fields[5];
                String lat = fields[6];

                stationHashMap.put(oid, name+"@"+lat+"@"+lon);
            }

            lines = FileUtil.readLine(dynamicFile);
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < lines.length; i++) {
                String fields[] = lines[i].split(",");
                if (fields.length != 3) {
                    System.out.println("LineFormatError KS DynamicCCTV: "+lines[i]);
                    continue;
                }
                String oid = fields[0];
                String url = fields[1];
                String stationInfo = stationHashMap.get(oid);
                if (stationInfo == null) {
                    System.out.println("Can't find staticInfo for KS dyanmicInfo: "+lines[i]);
                    continue;
                }
                String[] stationAttr = stationInfo.split("@");
                String name = stationAttr[0];
                String lat = stationAttr[1];
                String lon = stationAttr[2];

                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(name + "," + url + "," + lat + "," + lon);
            }
            String r = sb.toString();
            r = sortCSV(r);
            return r;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }


    /**
     * Reads a KML placemark list and emits "name,link,lat,lon" for each placemark whose
     * description contains an href link, sorted; returns "" on any exception.
     */
    public String parseKeelungCCTVFile(String outFile) {
        String str = "";
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(outFile);
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONObject currentReportObj  = xmlJSONObj.getJSONObject("kml");
            JSONObject doc = currentReportObj.getJSONObject("Document");
            currentReportObj  = doc.getJSONObject("Folder");
            JSONArray records = currentReportObj.getJSONArray("Placemark");
            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                String name = obj.getString("name");
                String imgUrl = obj.getString("description");
                String cordinate = obj.getJSONObject("Point").getString("coordinates");
                // KML coordinates are "lon,lat[,alt]", so "121.7,25.1,0" gives lat 25.1 and lon
                // 121.7; fewer than two parts leaves both at 0.0.
                String[] coordinateArray = cordinate.split(",");
                double lat = 0.0;
                double lon = 0.0;
                if (coordinateArray.length >= 2) {
                    lat = Double.parseDouble(coordinateArray[1]);
                    lon = Double.parseDouble(coordinateArray[0]);
                }

                // Extract the image link from the description
                Pattern pattern = Pattern.compile("href=\\\"(.*?)\\\"");
                Matcher matcher = pattern.matcher(imgUrl);
                if (matcher.find()) {
                    imgUrl = matcher.group(1);
                    imgUrl = imgUrl.replace(",", "@@");
                } else
                    continue;
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
            String r = sb.toString();
            r = sortCSV(r);
            return r;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return str;
    }

    /**
     * Expects rows "order,name,url,lat,lon" and builds NearbyInfo entries with ids "<id>:<order>",
     * restoring "@@" to "," in the URL. One malformed row aborts the parse and null is returned.
     */
    public NearbyQueryInfo parseNearbyAttraction(String id, String csv) {
        NearbyQueryInfo nq = null;
        ArrayList<NearbyInfo> locs = new ArrayList<NearbyInfo>();
        try {
            String[] lines = csv.split("\n");
            for (int j = 0; j < lines.length; j++) {
                String[] str = lines[j].split(",");
                String orderNo = str[0];
                double lat = Double.parseDouble(str[3]);
                double lon = Double.parseDouble(str[4]);
                String imgId = id + ":" + orderNo;
                String imgUrl = str[2];
                imgUrl = imgUrl.replace("@@", ",");
                String address = str[1];
                NearbyInfo ni = new NearbyInfo(lat, lon, address, imgUrl, imgId, 0.0, "");
                locs.add(ni);
            }
            nq = new NearbyQueryInfo(null, locs);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return nq;
    }


    /**
     * Reads the attraction JSON and emits sorted "name,website,lat,lon,id" rows, with an empty
     * website when the key is absent. Returns "" on any exception.
     */
    public String parseNearbyAttractionFile(String outFile) {
        String retStr = "";
        try {
            String jsonStr = FileUtil.read(outFile, "UTF-8");
            // Skip a leading byte order mark
            if (!jsonStr.startsWith("{"))
                jsonStr = jsonStr.substring(1);
            JSONObject infoObj = new JSONObject(jsonStr);
            infoObj = infoObj.getJSONObject("XML_Head");
            infoObj = infoObj.getJSONObject("Infos");
            JSONArray records = infoObj.getJSONArray("Info");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("Px");
                double lat = obj.getDouble("Py");
                String name = obj.getString("Name");
                // The CRLF pair is removed before lone "\n", so no "\r" from those pairs survives;
                // a lone "\r" elsewhere is kept.
                name = name.replace("\r\n", "").replace("\n", "").replace(",", "");
                String id = obj.getString("Id");
                String url = "";
                try {
                    url = obj.get("Website").toString();
                } catch(Exception e){}
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(name + "," +url+","+lat+","+lon+","+id);
            }

            retStr = sb.toString();
            retStr = sortCSV(retStr);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return retStr;
    }

    /**
     * Reads rows "id,name,lat,lon,address,phone" as written by parseOilFile and builds NearbyInfo
     * entries with ids "TAIWANOIL:<id>" and a two-line address and phone description. One
     * malformed row aborts the parse and null is returned.
     */
    public NearbyQueryInfo parseOilData(String csv) {
        NearbyQueryInfo nq = null;
        ArrayList<NearbyInfo> locs = new ArrayList<NearbyInfo>();
        try {
            String[] lines = csv.split("\n");
            for (int j = 0; j < lines.length; j++) {
                String[] str = lines[j].split(",");
                String orderNo = str[0];
                double lat = Double.parseDouble(str[2]);
                double lon = Double.parseDouble(str[3]);
                String imgId = "TAIWANOIL:" + orderNo;
                String desc = "地址:" + str[4] + "\n電話:" + str[5];
                String address = str[1];
                NearbyInfo ni = new NearbyInfo(lat, lon, address, "", imgId, 0.0, desc);
                locs.add(ni);
            }
            nq = new NearbyQueryInfo(null, locs);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return nq;
    }

    /**
     * Converts the station XML to JSON and emits sorted "id,name,lat,lon,address,phone" rows.
     * Missing address or phone values become "-"; any exception returns "".
     */
    public String parseOilFile(String outFile) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(outFile);
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONObject currentReportObj = xmlJSONObj.getJSONObject("Dataset");
            JSONArray records = currentReportObj.getJSONArray("Table");

            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("經度");
                double lat = obj.getDouble("緯度");
                String name = obj.getString("站名");
                name = name.replace(",", "");
                String id = obj.getString("站代號");
                String address = "-";
                // The full address is county, then town, then street; if a later key is missing
                // the try stops early, so a missing county leaves the street part alone. Commas in
                // each part become spaces to keep the field count fixed.
                try {
                    address = obj.getString("地址");
                    address = address.replace(",", " ");
                    String adCity = obj.getString("縣市");
                    adCity = adCity.replace(",", " ");
                    String adTown = obj.getString("鄉鎮區");
                    adTown = adTown.replace(",", " ");
                    address = adCity + adTown + address;
                } catch (Exception e) {
                }
                if (address.isEmpty())
                    address = "-";
                String phone = "-";
                try {
                    phone = obj.getString("電話");
                } catch (Exception e) {
                }
                if (phone.isEmpty())
                    phone = "-";
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(id + "," + name + "," + lat + "," + lon + "," + address + "," + phone);
            }
            String r = sb.toString();
            r = sortCSV(r);
            return r;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Joins the file's lines with no separator and hands the text to parseSpeedCameraRecords;
     * returns "" if reading throws.
     */
    public String parseSpeedCameraFile(String outFile) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(outFile);
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            String r = parseSpeedCameraRecords(sb.toString());
            return r;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a CSV whose first two lines are headers and keeps only rows of exactly nine fields:
     * column 2 address, 5 longitude, 6 latitude, 7 direction and 8 speed limit. Output rows are
     * "address,direction and limit label,lat,lon"; coordinates are copied as text. Exceptions end
     * the parse silently and return the rows built so far.
     */
    public String parseSpeedCameraFileNew(String outFile) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(outFile);
            for (int i = 2; i < lines.length; i++) {
                String[] str = lines[i].split(",");
                // A quoted field containing a comma changes the field count, so such a row is
                // skipped rather than misread.
                if (str.length != 9)
                    continue;
                String direct = str[7];
                String limit = str[8];
                String address = str[2];
                String lat = str[6];
                String lon = str[5];
                if (direct.isEmpty()) {
                    direct = "雙向";
                }
                String name = direct + " 速限:" + limit;

                if (address.isEmpty() || name.isEmpty()) {
                    continue;
                }
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                address = address.replace(",", "").replace("\n", "").replace("\r", "");
                name = name.replace(",", "").replace("\n", "").replace("\r", "");
                sb.append(address + "," + name + "," + lat + "," + lon);
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }

    /**
     * Expects rows with the order number in column 0, two name parts in columns 1 and 2, an
     * address in column 3 and coordinates in columns 4 and 5. The shown name puts column 2 before
     * column 1, and ids are "TWSUPERMART:<order>". One malformed row aborts the parse and null is
     * returned.
     */
    public NearbyQueryInfo parseSuperMarket(String csv) {
        NearbyQueryInfo nq = null;
        ArrayList<NearbyInfo> locs = new ArrayList<NearbyInfo>();
        try {
            String[] lines = csv.split("\n");
            for (int j = 0; j < lines.length; j++) {
                String[] str = lines[j].split(",");
                String orderNo = str[0];
                double lat = Double.parseDouble(str[4]);
                double lon = Double.parseDouble(str[5]);
                String imgId = "TWSUPERMART:" + orderNo;
                String desc = "地址:" + str[3];
                String address = str[2]+str[1];
                NearbyInfo ni = new NearbyInfo(lat, lon, address, "", imgId, 0.0, desc);
                locs.add(ni);
            }
            nq = new NearbyQueryInfo(null, locs);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return nq;
    }

    /**
     * Parses the Taichung XML feed the same way as the Kaohsiung one, building each image URL from
     * the id after its first five characters. Returns "" when there are no records or on any
     * exception.
     */
    public String parseTaiChungCCTVFile(String outFile) {
        String str = "";
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readLine(outFile);
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            JSONObject xmlJSONObj = XML.toJSONObject(sb.toString());
            if (DEBUG)
                System.out.println(xmlJSONObj);
            JSONObject currentReportObj  = xmlJSONObj.getJSONObject("XML_Head");
            JSONObject infos  = currentReportObj.getJSONObject("Infos");

            JSONArray records = infos.getJSONArray("Info");
            sb = new StringBuilder();
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                double lon = obj.getDouble("px");
                double lat = obj.getDouble("py");
                String name = obj.getString("roadsection");
                name = name.replace(",", "").replace("\n", "").replace("\r", "");
                String id = obj.getString("cctvid");
                id = id.substring(5);
                String imgUrl = ApiEndpoints.getPrefix(0)+"e-traffic.taichung.gov.tw/ATIS_TCC/Device/Showcctv?id="+id;
                if (!sb.toString().isEmpty())
                    sb.append("\n");
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
                // The whole list is re-sorted after every row; only the result after the last row
                // is returned.
                str = sortCSV(sb.toString());
            }
            return str;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Decodes the file as Big5, skips the header line, and keeps only rows of exactly four fields
     * "name,lon,lat,url", reordering them to "name,url,lat,lon". Example: "A,120.2,23.0,u" becomes
     * "A,u,23.0,120.2". The result is left unsorted for the caller to sort.
     */
    public String parseTainanCCTVFile(String outFile) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = FileUtil.readBig5String(outFile);
            sb = new StringBuilder();
            for (int i = 1; i < lines.length; i++) {
                String[] str = lines[i].split(",");
                if (str.length != 4) {
                    continue;
                }
                String lon = str[1];
                String lat = str[2];
                String name = str[0];
                String imgUrl= str[3];
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Reads the JSON "data" array and emits "name,url,lat,lon" rows; coordinates are copied as
     * text and only the name has its commas removed. Left unsorted, since
     * getTainanTrafficImageData202405 sorts after appending the Chiayi rows; an exception keeps
     * the rows built so far.
     */
    public String parseTainanCCTVFile202405(String jsonFileName) {
        StringBuilder sb = new StringBuilder();
        try {
            String jsonStr = FileUtil.read(jsonFileName, "UTF-8");
            // Parse JSON String to JSON Object
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray data = jsonObj.getJSONArray("data");
            sb = new StringBuilder();
            for (int i = 0; i < data.length(); i++) {
                JSONObject cctvRecord = data.getJSONObject(i);
                String lon = cctvRecord.getString("坐標經度");
                String lat = cctvRecord.getString("坐標緯度");
                String name = cctvRecord.getString("位置名稱").replace(",", "");
                String imgUrl= cctvRecord.getString("影像連結");
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                sb.append(name + "," + imgUrl + "," + lat + "," + lon);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Same row layout and "@@" handling as parseHighwayImage, but ids are "trafficcamera:<row
     * number>", counting from 1.
     */
    public NearbyQueryInfo parseTrafficImage(String csv) {
        NearbyQueryInfo nq = null;
        ArrayList<NearbyInfo> locs = new ArrayList<NearbyInfo>();
        try {
            String[] lines = csv.split("\n");
            for (int j = 0; j < lines.length; j++) {
                String[] str = lines[j].split(",");
                String id = ""+(j + 1);
                double lat = Double.parseDouble(str[2]);
                double lon = Double.parseDouble(str[3]);
                String imgId = "trafficcamera:" + id;
                String imgUrl = str[1];
                imgUrl = imgUrl.replace("@@", ",");
                String address = str[0];
                NearbyInfo ni = new NearbyInfo(lat, lon, address, imgUrl, imgId, 0.0, "");
                locs.add(ni);
            }
            nq = new NearbyQueryInfo(null, locs);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return nq;
    }


}
