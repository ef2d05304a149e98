/*
 * Aggregates request stats keyed by URL and method, and loads the URL collector settings.
 * parseParameters fills the thresholds, the sampling settings and UrlStatsConfig from a string
 * map. For each request on a thread, onStart pushes the stats object, the start time and the key
 * onto three thread-local stacks. onFinally pops all three together, so nested requests on one
 * thread finish last-in, first-out, and the stacks must stay the same depth. A key whose requests
 * have only ever returned 404 is removed from the stats.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlSlowRequestThreshold;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.ExcludePattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlPattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlStatsAggregator extends UrlAggregator<UrlStats> {
	static String tag_url = "url";
	static String tag_method = "method";
	static String tag_error = "error";

	/**
	 * These are three parallel per-thread stacks in which entries at the same depth belong to one
	 * request, so a push or pop on one must be matched on the other two.
	 */
	private ThreadLocal<Deque<UrlStats>> stats_threadLocal = new ThreadLocal<Deque<UrlStats>>();
	private ThreadLocal<Deque<Long>> time_threadLocal = new ThreadLocal<Deque<Long>>();
	private ThreadLocal<Deque<PrimaryKey>> pk_threadLocal = new ThreadLocal<Deque<PrimaryKey>>();
	
	private static final Logger LOGGER = LogFactory.getLogger();

	@Override
	public String getName() {
		return UrlAggregatorEnum.url.name();
	}

	@Override
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(tag_url, tag_method);
	}

	/**
	 * The key strings, with their exact spellings, must match the names of the incoming
	 * parameters.
	 */
	private void setStats(Map<String, String> parameters) {
		Integer slowRequestThreshold = ParameterParseUtil.getParameterValue(parameters,
				"slowRequestThreshold", Integer.class);
		this.setSlowRequestThreshold(slowRequestThreshold);
		
		Stats slowRequestTraceCountStats = ParameterParseUtil.getParameterValue(parameters,
				"slowRequestTraceCountStats", Stats.class);
		this.setSlowRequestTraceCountStats(slowRequestTraceCountStats);
		
		Stats errorRequestTraceCounStats = ParameterParseUtil.getParameterValue(parameters,
				"errorRequestTraceCounStats", Stats.class);
		this.setErrorRequestTraceCounStats(errorRequestTraceCounStats);
		
		Stats requestTranceCountStats = ParameterParseUtil.getParameterValue(parameters,
				"requestTranceCountStats", Stats.class);
		this.setRequestTranceCountStats(requestTranceCountStats);
	}

	/**
	 * Writes into the existing object returned by getSampleConfig, which UrlSampleFilter uses as
	 * its fallback.
	 */
	private void setSampleConfig(Map<String, String> parameters) {
		String sampType = ParameterParseUtil.getParameterValue(parameters, "sampleType", String.class);
		String percentage = ParameterParseUtil.getParameterValue(parameters, "percentage", String.class);
		String periodCount = ParameterParseUtil.getParameterValue(parameters, "periodCount",
				String.class);
		this.getSampleConfig().setPercentage(percentage);
		this.getSampleConfig().setPeriodCount(periodCount);
		this.getSampleConfig().setSampleType(sampType);
	}

	@Override
    public List<MonitorDataRow> harvest() {
    	List<MonitorDataRow> result = super.harvest();
    	// Auto-normalize keys stats by raw URL, so the map is replaced after each harvest and keys
    	// are not carried into the next period.
    	if (UrlStatsCollector.getAutoNormalize())
    		valueStats = new ConcurrentHashMap<PrimaryKey, UrlStats>(100);
    	return result;
    }
	@Override
	public void parseParameters(Map<String, String> parameters) {
		// A null map is replaced with an empty one, so every lookup below runs against a map.
		if (parameters == null)
			parameters = new HashMap<String, String>();
		setStats(parameters);
		this.setSampleConfig(parameters);
		
		Boolean bodyDetail = ParameterParseUtil.getParameterValue(parameters, "bodyDetail", Boolean.class);
		UrlStatsConfig.setBodyDetail(bodyDetail);
		Integer bodyLength = ParameterParseUtil.getParameterValue(parameters, "bodyLength", Integer.class);
		UrlStatsConfig.setBodyLength(bodyLength);
		String[] headerKeys = ParameterParseUtil.getParameterValue(parameters, "headerKeys", String[].class);
		UrlStatsConfig.setHeaderKeys(headerKeys);
		String[] parameterKeys = ParameterParseUtil.getParameterValue(parameters, "parameterKeys",
				String[].class);
		UrlStatsConfig.setParameterKeys(parameterKeys);
		String[] cookieKeys = ParameterParseUtil.getParameterValue(parameters, "cookieKeys", String[].class);
		UrlStatsConfig.setCookieKeys(cookieKeys);
		@SuppressWarnings("unchecked")
		List<UrlPattern> patternArray = (List<UrlPattern>) ParameterParseUtil.getParameterValue(parameters, "pattern",
				List.class, UrlPattern.class);
		UrlStatsConfig.setUrlList(patternArray);
		@SuppressWarnings("unchecked")
		List<ExcludePattern> excludeArray = (List<ExcludePattern>) ParameterParseUtil.getParameterValue(parameters,
				"exclude", List.class, ExcludePattern.class);
		UrlStatsConfig.setExcludeUrlList(excludeArray);

		@SuppressWarnings("unchecked")
		List<UrlSlowRequestThreshold> urlSlowRequestThresholds = (List<UrlSlowRequestThreshold>) ParameterParseUtil
				.getParameterValue(parameters, "urlslowRequestThreshold", List.class,
						UrlSlowRequestThreshold.class);
		this.setUrlSlowRequestThresholds(urlSlowRequestThresholds);
		Integer bizCodeLength = ParameterParseUtil.getParameterValue(parameters, "bizCodeLength", Integer.class);
		UrlStatsConfig.setBizCodeLength(bizCodeLength);
		
		String[] bizCodeFields = ParameterParseUtil.getParameterValue(parameters, "bizCodeFields",
				String[].class);
		UrlStatsConfig.setBizCodeFields(bizCodeFields);
		String[] bizCodeRightValues = ParameterParseUtil.getParameterValue(parameters, "bizCodeRightValues",
				String[].class);
		UrlStatsConfig.setBizCodeRightValues(bizCodeRightValues);
		Boolean isGzip = ParameterParseUtil.getParameterValue(parameters, "isGzip", Boolean.class);
		UrlStatsConfig.setIsGzip(isGzip);
		
		// Only a five-element urlRange is used; a missing value or any other length falls back to
		// the default ranges.
		int[] range = ParameterParseUtil.getParameterValue(parameters, "urlRange", int[].class);
		if (range != null && range.length == 5){
			setRanges(range);
		}else{
			setRanges(AbstractPrimaryKeyValueAggregator.getDefaultRanges());
		}
	}

	/**
	 * return useTime
	 */
	public long onFinally(int code, String nativeUrl, boolean hasError, Map<String, Object> map, boolean hasException) {
		if (!isEnable) {
			return 0l;
		}
		Deque<UrlStats> statsQueue = getStatsQueue();
		Deque<Long> timeQueue = getTimeQueue();
		Deque<PrimaryKey> pkQueue = getPkQueue();
		// An empty stack means onFinally arrived without a matching onStart, so the map is cleared
		// and nothing is recorded.
		if(statsQueue.isEmpty() || timeQueue.isEmpty() || pkQueue.isEmpty()){
			LOGGER.info("UrlStatsAggregator onFinally statsQueue.isEmpty(): " + statsQueue.isEmpty() + " timeQueue.isEmpty(): " + timeQueue.isEmpty() + " pkQueue.isEmpty():" + pkQueue.isEmpty());
			map.clear();
			return 0l;
		}
		UrlStats stat = statsQueue.pop();
		Long t = timeQueue.pop();
		PrimaryKey pk = pkQueue.pop();

		long useTime = stat.onFinally(t, nativeUrl, hasError, hasException);
		// A 404 removes the key unless the same stats object has already seen a non-404 code, so
		// URLs that only ever answer 404 are not kept. Any other code, 500 included, sets has200
		// to true.
		if (code == 404) {
			if (pk != null && null != stat && !stat.has200) {
				removeValue(pk);
			}
		} else {
			if (null != stat)
				stat.has200 = true;
		}
		// The context map is cleared only when the outermost request finishes, so nested requests
		// share it.
		if (statsQueue.isEmpty() ) {
			map.clear();
		}
		return useTime;
	}

	public void onStart(String url, String method, String envId) {
		if (!isEnable) {
			return;
		}
		PrimaryKey pk = new PrimaryKey(url, method);
		// The result is used without a null check, so getValue must return a stats object for
		// every key.
		UrlStats stats = getValue(pk);
		// Stores a quarter of this URL's slow-request threshold; for example, 2000 gives 500.
		stats.setThreshold(getSlowRequestThreshold(url) / 4);
		stats.setIsRoot(envId);

		// The three pushes happen together so the stacks stay aligned for onFinally.
		long start = stats.onStart();
		Deque<UrlStats> statsQueue = getStatsQueue();
		statsQueue.push(stats);
		Deque<Long> timeQueue = getTimeQueue();
		timeQueue.push(start);
		Deque<PrimaryKey> pkQueue = getPkQueue();
		pkQueue.push(pk);
	}

	/**
	 * Sets error=true in the context map only while a request is open on this thread; the
	 * throwable itself is not read.
	 */
	public void onThrowable(Throwable th) {
		if (!isEnable) {
			return;
		}
		Map<String, Object> map = getContextMap();
		if (!getStatsQueue().isEmpty())
			map.put(tag_error, true);
	}

	@Override
	public String getUrlKey() {
		return tag_url;
	}

	@Override
	protected Class<UrlStats> getValueType() {
		return UrlStats.class;
	}

	/**
	 * Creates and stores an empty deque on first use per thread, and getTimeQueue and getPkQueue
	 * do the same for their stacks.
	 */
	public Deque<UrlStats> getStatsQueue() {
		Deque<UrlStats> deque = stats_threadLocal.get();
		if (deque == null) {
			deque = new ArrayDeque<UrlStats>();
			stats_threadLocal.set(deque);
		}
		return deque;
	}

	public Deque<Long> getTimeQueue() {
		Deque<Long> deque = time_threadLocal.get();
		if (deque == null) {
			deque = new ArrayDeque<Long>();
			time_threadLocal.set(deque);
		}
		return deque;
	}

	public Deque<PrimaryKey> getPkQueue() {
		Deque<PrimaryKey> deque = pk_threadLocal.get();
		if (deque == null) {
			deque = new ArrayDeque<PrimaryKey>();
			pk_threadLocal.set(deque);
		}
		return deque;
	}

	/**
	 * Unlike getStatsQueue, the pop methods never create a deque; they return null when none
	 * exists or it is empty.
	 */
	public UrlStats popStatsQueue() {
		Deque<UrlStats> deque = stats_threadLocal.get();
		if (deque == null || deque.isEmpty()) {
			return null;
		}
		return deque.pop();
	}

	/**
	 * A null argument is ignored, so the stack depth does not change; the other push methods
	 * behave the same way.
	 */
	public void pushStatsQueue(UrlStats urlStats) {
		if (urlStats == null) {
			return;
		}
		Deque<UrlStats> deque = this.getStatsQueue();
		deque.push(urlStats);
	}

	/**
	 * Pops the start time pushed by onStart or pushTimeQueue, or returns null.
	 */
	public Long popTimeQueue() {
		Deque<Long> deque = time_threadLocal.get();
		if (deque == null || deque.isEmpty()) {
			return null;
		}
		return deque.pop();
	}

	public void pushTimeQueue(Long time) {
		if (time == null) {
			return;
		}
		Deque<Long> deque = this.getTimeQueue();
		deque.push(time);
	}

	/**
	 * Pops the key at the top of this thread's stack, or returns null.
	 */
	public PrimaryKey popPkQueue() {
		Deque<PrimaryKey> deque = pk_threadLocal.get();
		if (deque == null || deque.isEmpty()) {
			return null;
		}
		return deque.pop();
	}

	public void pushPkQueue(PrimaryKey primaryKey) {
		if (primaryKey == null) {
			return;
		}
		Deque<PrimaryKey> deque = this.getPkQueue();
		deque.push(primaryKey);
	}

}
