/*
 * Each setter just stores its id in a static field; later calls overwrite.
 */
package macromedia.jdbc;

/**
 * Stand-in for the outside JDBC driver's OEM hooks: it keeps the OEM id of each database kind.
 */
public class MacromediaDriver {

    static String sybaseID, oracleID, informixID, db2ID, sqlServerID, sequeLinkID, mySQLID;

    public static void setSybaseID(String id) {
        sybaseID = id;
    }

    public static void setOracleID(String id) {
        oracleID = id;
    }

    public static void setInformixID(String id) {
        informixID = id;
    }

    public static void setDB2ID(String id) {
        db2ID = id;
    }

    public static void setSQLServerID(String id) {
        sqlServerID = id;
    }

    public static void setSequeLinkID(String id) {
        sequeLinkID = id;
    }

    public static void setMySQLID(String id) {
        mySQLID = id;
    }
}
