/*
 * Holds the fully qualified names of the inventory tables, each built as schema, dot, table, e.g.
 * client.hardware.
 */
package ru.melrano.postgresql;

public class PostgreConstants {
	/**
	 * Changing this one value moves every name below to another schema.
	 */
	private static final String SCHEME = "client";
	
	public final static String CLIENTS_TABLE = SCHEME + "." + "client";
	public final static String HARDWARE_TABLE = SCHEME + "." + "hardware";
	public final static String IPADDRESSES_TABLE = SCHEME + "." + "ipaddresses";
	public final static String OS_TABLE = SCHEME + "." + "os";
	public final static String OS_NAMES = SCHEME + "." + "osnames";
	public final static String OS_VERSIONS = SCHEME + "." + "osversions";
	public final static String SOFTWARE_TABLE = SCHEME + "." + "software";
	public final static String SOFTWARE_NAMES = SCHEME + "." + "softwarenames";
	public final static String SOFTWARE_VERSIONS = SCHEME + "." + "softwareversions";
}
