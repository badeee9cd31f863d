/*
 * Converts a train timetable CSV into MySQL rows and a station list file. importTrainData reads
 * the file and writes one timeinfo row per stop. It also collects one TrainRouteInfo per train and
 * one name per station id in two maps. It then writes one traininfo row per train and finally the
 * station list. All database writes depend on the static writeToDb flag; main turns it off, so
 * running main only regenerates the station list, though it still opens a connection first.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Setting;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;

public class TrainDbImporter
{
  public static final String UTF8_BOM = "\ufeff";
  public static boolean enabledFlag = false;
  public static boolean writeToDb = true;

  private static final String userAgent = "Mozilla/5.0";
  public static String[] serviceTypes = { "普通", "直達" };
  public static String[] ticketTypes = { "單程票", "來回票/IC卡", "電子票證", "回數票", "定期票(30天期)", "定期票(60天期)" };
  public static String[] passengerTypes = { "成人", "學生", "孩童", "敬老", "愛心", "愛心孩童", "愛心優待", "團體" };

  /**
   * Connection settings come from Setting with these fallbacks and are read once, when the class
   * is initialised, so later changes to the settings are not picked up.
   */
  private static String dbUser = Setting.get("DB_USER", "transit_train2");
  private static String dbPassword = Setting.get("DB_PASSWORD", "DB_PASSWORD");
  private static String dbPort = Setting.get("DB_PORT", "3306");
  private static String dbHost = Setting.get("DB_HOST", "127.0.0.1");

  private static String dbName = "transit_ind";
  public static String timeInfoTable = "timeinfo";

  /**
   * Returns null, after printing the stack trace, if the driver class cannot be loaded or the
   * connection fails; callers must check for that.
   */
  private static Connection openConnection()
  {
    Connection c = null;
    try {
      // Loading the driver class by name registers it with DriverManager before the connection URL
      // is resolved.
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      c = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + 
        dbName + "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8", dbUser, dbPassword);
      c.setAutoCommit(true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return c;
  }

  /**
   * Needs a connection even when writeToDb is false: createStatement runs first, so a null
   * connection throws there, the catch prints it, and no station file is written.
   */
  public static void importTrainData(Connection c)
  {
    try
    {
      String FILEPATH = "IndiaTrain/Train_details_22122017.csv";
      // The CSV is decoded as Big5; if it cannot be read, allLine is null and the length check in
      // the loop throws into the catch below.
      String allLine[] = FileUtil.readBig5String(FILEPATH);

      HashMap<String, TrainRouteInfo> dataMap = new HashMap<String, TrainRouteInfo>();
      HashMap<String, String> stationMap = new HashMap<String, String>();
      Statement stmt = c.createStatement();

      // Both tables are emptied before any insert, so a run replaces all earlier rows rather than
      // merging with them.
      if (writeToDb) {
        stmt.executeUpdate("delete from traininfo");
        stmt.executeUpdate("delete from timeinfo");
      }

      for (int i = 0; i < allLine.length; i++) {
        String str = allLine[i];

        // first line is the header
        if (i == 0) {
        }
        else {
          String[] token = str.split(",");
          // split does not honour quotes, so a field containing a comma yields more than 12 tokens
          // and the row is skipped without notice, as is the header.
          if (token.length != 12) {
          }
          else
          {
            // tf walks the columns in file order: train number, class, sequence, station id,
            // station name, arrival, departure, duration, from, stop count, to, days.
            int tf = 0;
            String trainNo = token[tf++];
            String carClass = token[tf++];
            String seq = token[tf++];
            String stationId = token[tf++];
            String stationName = token[tf++].replace(",", " ");
            String arrTime = token[tf++];
            String depTime = token[tf++];
            String duration = token[tf++];
            String fromStation = token[tf++];
            String stopNum = token[tf++];
            String toStation = token[tf++];
            String daysOfJourney = token[tf++];

            if (writeToDb) {
              // Each stop gets its own row with a fixed date literal; sequence, arrival and
              // departure are stored as the raw CSV text.
              String timeInfoCmd = 
                "insert into timeinfo (trainno,date,station,seq,deptime,arrtime) values(?,'0123456',?,?,?,?)";
              PreparedStatement timeInfoStmt = c.prepareStatement(timeInfoCmd);
              timeInfoStmt.setString(1, trainNo);
              timeInfoStmt.setString(2, stationId);
              timeInfoStmt.setString(3, seq);
              timeInfoStmt.setString(4, depTime);
              timeInfoStmt.setString(5, arrTime);
              timeInfoStmt.executeUpdate();
              timeInfoStmt.close();
            }
            // Only the first row seen for a train creates its route entry, so from, to and class
            // come from that row and later rows for the same train do not change them.
            TrainRouteInfo routeInfo = dataMap.get(trainNo);
            if (routeInfo == null) {
              routeInfo = new TrainRouteInfo(trainNo, fromStation, toStation, carClass);
              dataMap.put(trainNo, routeInfo);
            }
            // A station id seen again overwrites the stored name, so the last row wins.
            stationMap.put(stationId, stationName);
          }
        }
      }
      String colStr = "trainno,date,type,dir,line,carclass,start,end,note,noteend";

      for (String trainNo : dataMap.keySet()) {
        TrainRouteInfo routeInfo = dataMap.get(trainNo);

        if (writeToDb)
        {
          // Type, dir, line and both note columns are constants; only the train number, class and
          // end stations vary per train.
          String traininfoCmd = 
            "insert into traininfo (" + colStr + ") values(?,'0123456','0','0','0',?,?,?,'','')";
          PreparedStatement traininfoStmt = c.prepareStatement(traininfoCmd);
          traininfoStmt.setString(1, trainNo);
          traininfoStmt.setString(2, routeInfo.carClass);
          traininfoStmt.setString(3, routeInfo.fromStation);
          traininfoStmt.setString(4, routeInfo.toStation);
          traininfoStmt.executeUpdate();
          traininfoStmt.close();
        }
      }
      stmt.close();

      StringBuilder sb = new StringBuilder();
      // HashMap iteration order is unspecified, so station lines come out in no fixed order.
      // Example: entries A→x and B→y give "A,x\nB,y" or the reverse, with no trailing newline.
      for (String stationId : stationMap.keySet()) {
        String stationName = stationMap.get(stationId);
        if (!sb.toString().isEmpty())
          sb.append("\n");
        sb.append(stationId + "," + stationName);
      }
      String outputfile = "IndiaTrain/indiatrainstationlist.csv";
      // writeFile encodes the list as UTF-8, unlike the Big5 input.
      FileUtil.writeFile(outputfile, sb.toString());
      System.out.println("StationList file is written to " + outputfile);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void main(String[] args)
  {
    Connection c = openConnection();

    // With writeToDb off the tables are neither cleared nor filled; only the station list file is
    // produced.
    writeToDb = false;

    importTrainData(c);

    // openConnection turns autocommit on, so the commit branch runs only if something has switched
    // it off since.
    if (c != null)
      try {
        if (!c.getAutoCommit()) {
          c.commit();
        }
        c.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
  }
}
