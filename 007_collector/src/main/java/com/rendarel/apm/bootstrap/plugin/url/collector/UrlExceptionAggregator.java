/*
 * Counts exceptions per URL, HTTP method and exception type. onStart puts url and method into the
 * map from getContextMap. onFinally reads them back, adds the exception type to form a three-part
 * key, increments that key's count, and then clears the map. harvest delegates to the parent, and
 * when auto-normalize is on it replaces valueStats with a new map so that keys are not carried
 * into the next period.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlExceptionAggregator extends MultiPrimaryKeyAggregator<UrlExceptionStats> {

	private static final Logger LOGGER = LogFactory.getLogger();
	
	@Override
	public String getName() {
		return UrlAggregatorEnum.exception.name();
	}
	static String tag_url = "url";
	static String tag_method = "method";
	static String tag_exception = "exception";

	/**
	 * The length 3 matches the url, method and exception order used to build the key in onFinally.
	 */
	@Override
	protected int primaryKeyLength() {
		return 3;
	}

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(tag_url, tag_method, tag_exception);
	}

	@Override
	public List<MonitorDataRow> harvest() {
		List<MonitorDataRow> result = super.harvest();
		if (UrlStatsCollector.getAutoNormalize())
			valueStats = new ConcurrentHashMap<PrimaryKey, UrlExceptionStats>(100);
		return result;
	}

	public void onFinally(Boolean hasException, String exceptionType) {
		if (!isEnable) {
			return;
		}
		Map<String, Object> map = getContextMap();
		// With no exception, or no type to key on, the map is only cleared, so url and method are
		// not left behind for a later request.
		if (!hasException || exceptionType == null) {
			map.clear();
			return;
		}
		String url = (String) getContextValue(map, tag_url);
		String method = (String) getContextValue(map, tag_method);
		PrimaryKey pk = new PrimaryKey(url, method, exceptionType);
		UrlExceptionStats stat = getValue(pk);
		// If getValue returns null, the exception is not counted.
		if (stat != null) {
			stat.getExceptionCount().incrementAndGet();
		}
		map.clear();
	}

	public void onStart(String url, String method) {
		if (!isEnable) {
			return;
		}
		Map<String, Object> map = getContextMap();
		map.put(tag_url, url);
		map.put(tag_method, method);
	}

	@Override
	protected Class<UrlExceptionStats> getValueType() {
		return UrlExceptionStats.class;
	}

}
