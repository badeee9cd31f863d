package com.calretro.busquery.prepareData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class FareTableCounter {
	// the number of rows of the table, or "" when it can't be counted
	public static String countRows(Connection conn, String table) {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select count(*) from " + table)) {
			return rs.next() ? rs.getString(1) : "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
}
