/*
 * Turns one JSON inventory report into upserts on a single JDBC connection. PushData parses the
 * text with Gson, upserts the client row, feeds the returned id into the hardware upsert and
 * commits both together. Every upsert uses INSERT ... ON CONFLICT, so a repeated report for the
 * same key updates the row rather than duplicating it. The lookup-table and software helpers
 * follow the same prepare, bind, read-id pattern through PostgreCommon.getStatementID, and within
 * this class commit and rollback happen only in PushData.
 */
package ru.melrano.postgresql;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.melrano.meta.logging.MainLogger;

public class DoUpdatePostgre {
    private final String TAG = getClass().getSimpleName();
    /**
     * Supplied by the caller and never closed here; every method runs its statements on it.
     */
    private Connection conn = null;

    public DoUpdatePostgre(Connection conn) {
        this.conn = conn;
    }

    /**
     * Upserts by clientid: a new id inserts all four columns, an existing one overwrites name,
     * lastsynctime and clientversion, and either way RETURNING id yields the row id. A missing
     * JSON key makes get return null, so getAsString throws NullPointerException, which PushData
     * catches.
     */
    private int updateClient(JsonObject inventoryObj) throws SQLException {
    	String clientID = inventoryObj.get("clientID").getAsString();
        String name = inventoryObj.get("hostname").getAsString();
        String clientVersion = inventoryObj.get("versionClient").getAsString();
        Date date = new Date(new java.util.Date().getTime());
        
        String sql = "INSERT INTO " + PostgreConstants.CLIENTS_TABLE + " (clientid, name, lastsynctime, clientversion)"
                + "VALUES (?,?,?,?) "
                + "ON CONFLICT (clientid) DO UPDATE SET name = ?, lastsynctime=?, clientversion=? RETURNING id";

        try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
            // Types.OTHER sends the string untyped, letting the server convert it to the clientid
            // column's own type.
            pstmtIns.setObject(1, clientID, java.sql.Types.OTHER);
            pstmtIns.setString(2, name);
            pstmtIns.setDate(3, date);
            pstmtIns.setString(4, clientVersion);
            // Placeholders 5 to 7 belong to the DO UPDATE SET clause, so they repeat values 2 to
            // 4: hostname h goes to positions 2 and 5, and version v goes to 4 and 7.
            pstmtIns.setString(5, name);
            pstmtIns.setDate(6,date);
            pstmtIns.setString(7, clientVersion);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }

    /**
     * Reads hardware.numCores and upserts it keyed by clientid, e.g. {"hardware":{"numCores":8}}
     * puts 8 in both the insert slot and the update slot.
     */
    private int updateHardware(long clientid, JsonObject inventoryObj) throws SQLException {
        JsonObject hardwareObj = inventoryObj.get("hardware").getAsJsonObject();
        int numCores = hardwareObj.get("numCores").getAsInt();
        
        String sql = "INSERT INTO " + PostgreConstants.HARDWARE_TABLE + " (clientid, numCores)"
                + "VALUES (?,?) ON CONFLICT (clientid) DO UPDATE SET numCores = ? RETURNING id";

        try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
            pstmtIns.setLong(1, clientid);
            pstmtIns.setInt(2, numCores);
            pstmtIns.setInt(3, numCores);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }

    /**
     * Setting name to its own value on conflict turns a duplicate name into a no-op update instead
     * of a unique-key error.
     */
    private int updateSoftwareName(String name) throws SQLException {
        String sql = "INSERT INTO " + PostgreConstants.SOFTWARE_NAMES + " (name)VALUES (?) ON CONFLICT (name) DO UPDATE SET name = ?";

        try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
            pstmtIns.setString(1, name);
            pstmtIns.setString(2, name);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }
    
    private int updateSoftwareVersions(String version) throws SQLException {
        String sql = "INSERT INTO " + PostgreConstants.SOFTWARE_VERSIONS + " (version)VALUES (?) ON CONFLICT (version) DO UPDATE SET version = ?";

        try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
            pstmtIns.setString(1, version);
            pstmtIns.setString(2, version);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }
    
    private int updateOsName(String name) throws SQLException {
        String sql = "INSERT INTO " + PostgreConstants.OS_NAMES + " (name)VALUES (?) ON CONFLICT (name) DO UPDATE SET name = ?";

        try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
            pstmtIns.setString(1, name);
            pstmtIns.setString(2, name);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }
    
    private int updateOsVersion(String version) throws SQLException {
        String sql = "INSERT INTO " + PostgreConstants.OS_VERSIONS + " (version)VALUES (?) ON CONFLICT (version) DO UPDATE SET version = ?";

        try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
            pstmtIns.setString(1, version);
            pstmtIns.setString(2, version);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }
    
    /**
     * Each applications element must be an object whose first key is the program name and whose
     * value is the version, e.g. {"vim":"9.0"} gives name vim and version 9.0; an empty object
     * makes next() throw NoSuchElementException.
     */
    private void updateSoftware(long clientid, JsonObject inventoryObj) throws SQLException {        
        String sql = "INSERT INTO " + PostgreConstants.SOFTWARE_TABLE + " (nameid, versionid)"
                + "VALUES (?,?) ON CONFLICT (clientid) DO UPDATE SET nameid = ?, versionid = ?";
        JsonArray softwareObj = inventoryObj.get("applications").getAsJsonArray();
        
        for(JsonElement item : softwareObj) {
        	JsonObject obj = item.getAsJsonObject();
        	String name = obj.keySet().iterator().next();
        	String version = obj.get(name).getAsString();
        	
        	int osNameID = updateOsName(name);   
        	int osVersionID = updateOsVersion(version); 
        	
        	 // A new statement is prepared for each element, after both lookup ids for that
        	 // element are resolved.
        	 try (PreparedStatement pstmtIns = conn.prepareStatement(sql)) {
                 pstmtIns.setInt(1, osNameID);
                 pstmtIns.setInt(2, osVersionID);    
                 PostgreCommon.getStatementID(pstmtIns);
             }
        }
    }
    
    /**
     * Client and hardware are written in one transaction and committed together. On any exception
     * it logs the error and rolls back, so the next report starts a fresh transaction. The success
     * message is logged only when nothing threw.
     */
    public void PushData(String jsonData) {
        try {
            
            JsonObject inventoryObj = (new Gson()).fromJson(jsonData,JsonObject.class);
            // updateClient must run first, since the id it returns is the key of the hardware row.
            int clientid = updateClient(inventoryObj); // return client_id
            updateHardware(clientid,inventoryObj);
            // One commit covers both upserts, so a failure in updateHardware also leaves the
            // client row unwritten after the rollback.
            conn.commit();
        }
        catch (Exception e) {
            MainLogger.error(TAG, e);
            PostgreCommon.rollback(conn, TAG);
            return;
        }
        MainLogger.info(TAG, "Records created successfully" );
    }
}
