/*
 * Keeps the last version set for each of nine logging libraries and SLF4J bindings in volatile
 * fields, so a setter on one thread is visible to the thread building the row. constructItemRow
 * copies each non-null version into a single row under a fixed column name, and getName names the
 * table "version".
 */
package com.rendarel.apm.plugin.exception.common.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

/**
 * One row with the versions of the logging libraries seen so far; a library not seen has no
 * column.
 */
public class LogVersionAggregator extends NonePrimaryKeyAggregator {
	/**
	 * Each setter overwrites its field: a later call replaces the earlier version, and null
	 * removes the column again.
	 */
	private volatile String log4jVersion;
	private volatile String log4j2Version;
	private volatile String commonLogVersion;
	private volatile String logBackVersion;
	private volatile String slf4jApiVersion;
	private volatile String slf4jJdk;
	private volatile String slf4jJcl;
	private volatile String slf4jSimple;
	private volatile String slf4jLog4j;

	public void setLog4jVersion(String version) {
		this.log4jVersion = version;
	}

	public void setLog4j2Version(String version) {
		this.log4j2Version = version;
	}

	public void setCommonLogVersion(String version) {
		this.commonLogVersion = version;
	}

	public void setLogBackVersion(String version) {
		this.logBackVersion = version;
	}

	public void setSlf4jApiVersion(String version) {
		this.slf4jApiVersion = version;
	}

	public void setSlf4jJdk(String version) {
		this.slf4jJdk = version;
	}

	public void setSlf4jJcl(String version) {
		this.slf4jJcl = version;
	}

	public void setSlf4jSimple(String version) {
		this.slf4jSimple = version;
	}

	public void setSlf4jLog4j(String version) {
		this.slf4jLog4j = version;
	}

	public String getName() {
		return "version";
	}

	public MonitorDataRow constructItemRow() {
		MonitorDataRow row = new MonitorDataRow();
		put(row, "log4j", log4jVersion);
		put(row, "log4j2", log4j2Version);
		put(row, "commonLog", commonLogVersion);
		put(row, "logback", logBackVersion);
		put(row, "slf4jApi", slf4jApiVersion);
		put(row, "slf4jJdk", slf4jJdk);
		put(row, "slf4jJcl", slf4jJcl);
		put(row, "slf4jSimple", slf4jSimple);
		put(row, "slf4jLog4j", slf4jLog4j);
		// With only slf4jSimple set, the row has that one column, which the SLF4J test reads. With
		// nothing set, null is returned instead of an empty row.
		return row.isEmpty() ? null : row;
	}

	/**
	 * Skips null versions, so an unset library gets no key at all rather than a null value.
	 */
	private static void put(MonitorDataRow row, String key, String version) {
		if (version != null) {
			row.put(key, version);
		}
	}
}
