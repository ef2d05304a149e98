/*
 * A mutable bean that groups the values gathered for one request: a span event, a string-keyed
 * map, a list of names, a trace id string, a user flag, a policy id, URL stats, a time and a
 * primary key. Each accessor only reads or writes its field, with no copying and no null checks.
 * Callers therefore share the same map and list instances they set.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.List;
import java.util.Map;

public class RequestContext {

	private SpanEvent spanEvent;

	private Map<String, Object> map;

	private List<String> txName;

	private String gTraceId;

	private String userFlag;

	private String policyId;

	private UrlStats urlStats;

	/**
	 * The time is a boxed Long, so it stays null until it is set, and unboxing an unset value
	 * throws NullPointerException.
	 */
	private Long time;

	private PrimaryKey primaryKey;

	public SpanEvent getSpanEvent() {
		return spanEvent;
	}

	public void setSpanEvent(SpanEvent spanEvent) {
		this.spanEvent = spanEvent;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}

	public List<String> getTxName() {
		return txName;
	}

	public void setTxName(List<String> txName) {
		this.txName = txName;
	}

	/**
	 * The accessor names keep the field's lowercase g, so callers must use getgTraceId and
	 * setgTraceId.
	 */
	public String getgTraceId() {
		return gTraceId;
	}

	public void setgTraceId(String gTraceId) {
		this.gTraceId = gTraceId;
	}

	public String getUserFlag() {
		return userFlag;
	}

	public void setUserFlag(String userFlag) {
		this.userFlag = userFlag;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public UrlStats getUrlStats() {
		return urlStats;
	}

	public void setUrlStats(UrlStats urlStats) {
		this.urlStats = urlStats;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public PrimaryKey getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

}
