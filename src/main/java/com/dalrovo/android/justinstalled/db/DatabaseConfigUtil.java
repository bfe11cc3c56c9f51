/*
 * Run as a plain Java main outside the app: OrmLiteConfigUtil's writeConfigFile scans the source
 * tree for annotated entity classes and writes their table definitions.
 */
package com.dalrovo.android.justinstalled.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Writes the ORMLite table configuration file "ormlite_config.txt".
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    public static void main(String[] args) throws IOException, SQLException {
        writeConfigFile("ormlite_config.txt");
    }
}
