/*
 * Writes one parsed inventory report through database routines instead of direct SQL. doUpdate
 * sends the client fields to client."InsertClient", passes the returned client id and the nested
 * data object to the hardware, OS and software routines, and passes the hardware id to the IP
 * routine. The calls must run in that order because later ones need ids returned by earlier ones.
 * Nothing here commits or rolls back, so the caller owns the transaction on the shared connection.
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
import java.util.ArrayList;

public class UpdateOverFuncs {
	private Connection conn = null;

	public UpdateOverFuncs(Connection conn) {
		this.conn = conn;
	}
	/**
	 * Client fields come from the report root, while hardware, os and applications come from its
	 * data object; a missing data key makes get return null and the next call throw
	 * NullPointerException.
	 */
	public int doUpdate(String jsonData) throws SQLException {
    	JsonObject inventoryObj = (new Gson()).fromJson(jsonData,JsonObject.class);
    	
        int clientId = callClientInfo(inventoryObj);
        
        //data/hardware
        JsonObject dataObj = inventoryObj.get("data").getAsJsonObject();
        int hardwareId = callInsertHardware(clientId, dataObj);
        
        //data/hardware/ipaddress
        callInsertHardwareIP(hardwareId,dataObj);
        
        //data/os
        callInsertOS(clientId, dataObj);
        
        //data/applications
        callInsertSoftware(clientId, dataObj);
        return clientId;
	}
    /**
     * The bind order is hostname, clientID, version, matching the routine's parameter list rather
     * than the JSON order; Types.OTHER lets the server convert the id string to the parameter's
     * type.
     */
    private int callClientInfo(JsonObject inventoryObj) throws SQLException {
    	String clientID = inventoryObj.get("clientID").getAsString();
        String name = inventoryObj.get("hostname").getAsString();
        String clientVersion = inventoryObj.get("versionClient").getAsString();
        Date date = new Date(new java.util.Date().getTime());
        
        // The quoted name keeps the mixed-case identifier InsertClient; unquoted, PostgreSQL would
        // fold it to lower case.
        String Sql = "SELECT " + "client.\"InsertClient\"" + " (?, ?, ?)";

        try (PreparedStatement pstmtIns = conn.prepareStatement(Sql)) {
            pstmtIns.setString(1, name);
            pstmtIns.setObject(2, clientID, java.sql.Types.OTHER);
            pstmtIns.setString(3, clientVersion);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }
    /**
     * Receives the data object despite its parameter name, reads four integer sizes from
     * data.hardware and returns the hardware id that doUpdate then gives to the IP call.
     */
    private int callInsertHardware(int clientId, JsonObject inventoryObj) throws SQLException{
    	JsonObject hardwareObj = inventoryObj.get("hardware").getAsJsonObject();
        int numCores = hardwareObj.get("numCores").getAsInt();
        int ramSizeMb = hardwareObj.get("memorySizeMb").getAsInt();
        int hddSizeMb = hardwareObj.get("totalDiskSizeMb").getAsInt();
        int usedHddSizeMb = hardwareObj.get("usedDiskSizeMb").getAsInt();
        
        String Sql = "SELECT " + "inventory.\"InsertHardware\"" + " (?, ?, ?, ?, ?)";

        try (PreparedStatement pstmtIns = conn.prepareStatement(Sql)) {
            pstmtIns.setInt(1, clientId);
            pstmtIns.setInt(2, numCores);
            pstmtIns.setInt(3, ramSizeMb);
            pstmtIns.setInt(4, hddSizeMb);
            pstmtIns.setInt(5, usedHddSizeMb);
            return PostgreCommon.getStatementID(pstmtIns);
        }
    }
    private boolean callInsertOS(int clientId, JsonObject inventoryObj) throws SQLException{
    	JsonObject osObj = inventoryObj.get("os").getAsJsonObject();
        String name = osObj.get("name").getAsString();
        String version = osObj.get("version").getAsString();
        
        // CALL invokes a procedure, so no id is read; doUpdate ignores the boolean result.
        String Sql = "CALL " + "inventory.\"InsertOS\"" + " (?, ?, ?)";

        try (PreparedStatement pstmtIns = conn.prepareStatement(Sql)) {
            pstmtIns.setInt(1, clientId);
            pstmtIns.setString(2, name); 
            pstmtIns.setString(3, version); 
            return PostgreCommon.execStatement(pstmtIns);
        }
    }
    private boolean callInsertHardwareIP(int hardwareId, JsonObject inventoryObj) throws SQLException {
    	JsonObject hardwareObj = inventoryObj.get("hardware").getAsJsonObject();
    	JsonArray  ipsInfo = hardwareObj.get("ipaddress").getAsJsonArray();
    	
    	ArrayList<String> names = new ArrayList<String>();
    	ArrayList<String> ips = new ArrayList<String>();
    	for(JsonElement item : ipsInfo) {
        	JsonObject obj = item.getAsJsonObject();
        	String name = obj.keySet().iterator().next();
        	String ip = obj.get(name).getAsString();
        	names.add(name);
        	ips.add(ip);
        }
    	
    	//TODO проверить работу арраев
    	String Sql = "CALL " + "inventory.\"InsertIpaddresses\"" + " (?, ?, ?)";

        try (PreparedStatement pstmtIns = conn.prepareStatement(Sql)) {
            pstmtIns.setInt(1, hardwareId);
            pstmtIns.setArray(2, conn.createArrayOf("text", names.toArray()));  
            // The inet element type makes the server parse each address string; an empty ipaddress
            // array sends two empty arrays.
            pstmtIns.setArray(3, conn.createArrayOf("inet", ips.toArray()));  
            return PostgreCommon.execStatement(pstmtIns);
        }
    }
    private boolean callInsertSoftware(int clientId, JsonObject inventoryObj) throws SQLException{
    	
    	JsonArray softwareObj = inventoryObj.get("applications").getAsJsonArray();
    	ArrayList<String> names = new ArrayList<String>();
    	ArrayList<String> versions = new ArrayList<String>();
    	// Same one-key layout as the IP entries, e.g. {"vim":"9.0"} puts name vim and version 9.0
    	// at the same index.
    	for(JsonElement item : softwareObj) {
        	JsonObject obj = item.getAsJsonObject();
        	String name = obj.keySet().iterator().next();
        	String version = obj.get(name).getAsString();
        	names.add(name);
        	versions.add(version);
        }
    	
    	//TODO проверить работу арраев
        String Sql = "CALL " + "inventory.\"InsertSoftware\"" + " (?, ?, ?)";
        	
        try (PreparedStatement pstmtIns = conn.prepareStatement(Sql)) {
            // Software is keyed by the client id, not the hardware id.
            pstmtIns.setInt(1, clientId);
            pstmtIns.setArray(2, conn.createArrayOf("text", names.toArray()));  
            pstmtIns.setArray(3, conn.createArrayOf("text", versions.toArray()));  
            return PostgreCommon.execStatement(pstmtIns);
        }
    }
}
