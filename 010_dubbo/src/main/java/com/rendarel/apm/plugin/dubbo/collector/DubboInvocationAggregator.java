package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.sample.SampleType;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.dubbo.collector.constant.DubboTags;
import com.rendarel.apm.plugin.dubbo.collector.sampling.DubboSampleStatsConfig;
import com.rendarel.apm.plugin.dubbo.collector.sampling.MethodConfig;
import com.rendarel.apm.plugin.dubbo.collector.sampling.MethodPattern;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collect dubbo as consumer and provider invocation monitor index
 */
public class DubboInvocationAggregator extends MultiPrimaryKeyAggregator<DubboInvocationStats> {

  /**
   * Both the key count and the key names must stay in step with the two-element arrays used to
   * build every PrimaryKey in this class.
   */
  private static final String MODEL_NAME_DETAIL = "invocation";
  private static final String AGGREGATE_KEY_TOTAL = "total";
  private static final String SOURCE_KEY = "source";

  private static final Logger LOGGER = LogFactory.getLogger();

  /**
   * Shared sample counter across all keys, reset in harvest(). Automatic mode treats it as a
   * global budget, and frequency and percentage modes fall back to it when a key has no stats.
   */
  private final AtomicInteger sampleCount = new AtomicInteger(0);

  /**
   * Counts every sample() call, including excluded methods. It is reset in harvest() and serves as
   * the percentage denominator when a key has no stats.
   */
  private final AtomicInteger invokeCount = new AtomicInteger(0);

  private final DubboSampleStatsConfig sampleStatsConfig = new DubboSampleStatsConfig();

  /**
   * Keys flagged in the last afterHarvest(). sample() reads them during the following period, and
   * afterHarvest() replaces the whole list instead of clearing it.
   */
  private List<PrimaryKey> slowMethod = new ArrayList<>();

  private List<PrimaryKey> errorMethod = new ArrayList<>();


  @Override
  protected int primaryKeyLength() {
    return 2;
  }

  @Override
  protected List<String> primaryKey() {
    return Arrays.asList(new String[] {DubboTags.serviceUniqueName.name(),
        DubboTags.method.name()});
  }

  @Override
  protected Class<DubboInvocationStats> getValueType() {
    return DubboInvocationStats.class;
  }

  @Override
  public String getName() {
    return MODEL_NAME_DETAIL;
  }

  /**
   * accumulate values
   *
   * @param serviceUniqueName service interface + version + group
   * @param method invoked method
   * @return  0 : means indicator is not stored , !0 : start time
   */
  public long onStart(String serviceUniqueName, String method) {
    // If indicator switch is off and not call the recorder
    if (!isEnable()) {
      // Returning 0 makes onError and onResponse skip recording, since both require startTime > 0.
      // A call started while disabled is therefore never recorded, even if collection is enabled
      // before it ends.
      return 0;
    }

    PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});
    DubboInvocationStats sectionStats = getValue(pk);

    long start = sectionStats.onStart();
    return start;
  }

  /**
   * Record an error of the invocation
   *
   * @return true : can contain error count indicator
   */
  public boolean onError(Throwable th, long startTime, String traceId, String serviceUniqueName, String method) {

    if (!isEnable()) {
      return false;
    }

    PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});
    DubboInvocationStats stat = getValue(pk);
    // A zero startTime means onStart did not record this call, so nothing is counted here.
    if (stat != null && startTime > 0) {
      stat.onError(th, traceId);
      return true;
    }

    return false;
  }

  public void onResponse(long startTime, String traceId, String serviceUniqueName, String method) {

    if (!isEnable()) {
      return;
    }

    PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});
    DubboInvocationStats stat = getValue(pk);
    if (stat != null && startTime > 0) {
      stat.onResponse(startTime, traceId);
    }
  }

  public boolean sample(String serviceUniqueName, String method) {

    // Number of requests plus one
    invokeCount.addAndGet(1);

    PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});
    String group = DubboCollectorUtil.parseGroup(serviceUniqueName);
    String service = DubboCollectorUtil.parseService(serviceUniqueName);
    String version = DubboCollectorUtil.parserVersion(serviceUniqueName);

    // if exclude method, ignore and directly return false
    if (sampleStatsConfig.isExclude(group, service, version, method)) {
      return false;
    }

    SampleConfig sampleConfig = sampleStatsConfig.getSampleConfig(group, service, version, method);
    String type = sampleConfig.getSampleType();

    // A missing sample type falls back to automatic mode.
    if (type == null) {
      type = SampleType.automatic.value();
    }

    if (SampleType.automatic.value().equals(type)) {
      // A key in the error list takes precedence over the slow list, although afterHarvest puts
      // each key in at most one of them.
      if (getErrorMethod().contains(pk)) {
        return resolveSampleStat(pk, sampleStatsConfig.errorRequestTraceCounStats);
      } else if (getSlowMethod().contains(pk)) {
        return resolveSampleStat(pk, sampleStatsConfig.slowRequestTraceCountStats);
      } else {
        return resolveSampleStat(pk, sampleStatsConfig.requestTraceCountStats);
      }

    } else if (SampleType.all.value().equals(type)) {            // sample type is all, direct return true
      return true;

    } else if (SampleType.frequency.value().equals(type)) {      // sample type is frequency
      return sampleFrequency(pk, sampleConfig);

    } else if (SampleType.percentage.value().equals(type)) {     // sample type is percentage
      return samplePercentage(pk, sampleConfig);

    } else {                                                     // configuration  item sampleType Does not support the acquisition type
      // An unrecognised sample type never samples.
      return false;
    }
  }

  /**
   * A sample is refused only when the global count exceeds the threshold and this key's count
   * exceeds minPerUrl. For example, with threshold 100 and minPerUrl 5, a key with only 3 samples
   * is still sampled after the global budget is spent. Both counters are incremented first and
   * rolled back on refusal, so concurrent callers see the reservation. Keys without stats are
   * never sampled.
   */
  private boolean resolveSampleStat(PrimaryKey pk, Stats stats) {
    int sampleCount;
    int perSampleCount;
    DubboInvocationStats invocationStats = obtainValue(pk);
    if (invocationStats == null) {
      return false;
    }
    sampleCount = this.sampleCount.addAndGet(1);
    perSampleCount = invocationStats.getSampleCount().addAndGet(1);
    if (sampleCount > stats.getThreshold() && perSampleCount > stats.getMinPerUrl()) {
      this.sampleCount.decrementAndGet();
      invocationStats.getSampleCount().decrementAndGet();

      return false;
    }
    return true;
  }

  /**
   * The comparison is strict, so at most periodCount - 1 samples are taken per period. For
   * example, periodCount 10 allows 9.
   */
  private boolean sampleFrequency(PrimaryKey pk, SampleConfig sampleConfig) {
    AtomicInteger sampleCount;
    DubboInvocationStats invocationStats = obtainValue(pk);
    if (invocationStats != null) {
      sampleCount = invocationStats.getSampleCount();
    } else {
      sampleCount = this.sampleCount;
    }
    int count = sampleCount.addAndGet(1);

    // After the increase in the number of judgments after the increase is less than the configuration of the call frequency
    if (count < sampleConfig.getPeriodCount()) {
      return true;
    } else {
      sampleCount.decrementAndGet();
      return false;
    }
  }

  /**
   * This uses integer division on the count after incrementing. For example, count 10 of 50 calls
   * gives 1000 / 50 = 20, which with percentage 20 is rejected because 20 < 20 is false.
   */
  private boolean samplePercentage(PrimaryKey pk, SampleConfig sampleConfig) {
    AtomicInteger sampleCount;
    long invokeCount;
    DubboInvocationStats invocationStats = obtainValue(pk);
    if (invocationStats != null) {
      sampleCount = invocationStats.getSampleCount();
      invokeCount = invocationStats.getInvokeCount();
    } else {
      sampleCount = this.sampleCount;
      invokeCount = this.invokeCount.get();
    }

    int count = sampleCount.addAndGet(1);
    // Judgment after adding a percentage is less than the configuration of the number of percentages
    if ((count * 100) / invokeCount < sampleConfig.getPercentage()) {
      return true;
    } else {
      sampleCount.decrementAndGet();
      return false;
    }
  }

  private List<PrimaryKey> getSlowMethod() {
    return slowMethod;
  }

  private void setSlowMethod(List<PrimaryKey> slowMethod) {
    this.slowMethod = slowMethod;
  }

  private List<PrimaryKey> getErrorMethod() {
    return errorMethod;
  }

  private void setErrorMethod(List<PrimaryKey> errorMethod) {
    this.errorMethod = errorMethod;
  }

  /**
   * Resolve configuration parameters
   *
   * @param parameters configuration parameters
   */
  public void parseParameters(Map<String, String> parameters) {

    // define slow request time
    Integer slowRequestThreshold = ParameterParseUtil
        .getParameterValue(parameters, "dubboSlowRequestThreshold", Integer.class);

    sampleStatsConfig.setSlowRequestThreshold(slowRequestThreshold);

    // slow call can trigger the number of links to store
    Stats slowTraceCountStats =
        ParameterParseUtil.getParameterValue(parameters, "slowTraceCountStats", Stats.class);

    sampleStatsConfig.setSlowRequestTraceCountStats(slowTraceCountStats);

    // error call can trigger the number of links to store
    Stats errorTraceCountStats =
        ParameterParseUtil.getParameterValue(parameters, "errorTraceCountStats", Stats.class);

    sampleStatsConfig.setErrorRequestTraceCounStats(errorTraceCountStats);

    //The number of links that can store the method
    Stats traceCountStats =
        ParameterParseUtil.getParameterValue(parameters, "traceCountStats", Stats.class);

    sampleStatsConfig.setRequestTraceCountStats(traceCountStats);

    // Method default sampling configuration
    MethodConfig methodConfig =
        ParameterParseUtil.getParameterValue(parameters, "DefaultSampleConfig", MethodConfig.class);

    sampleStatsConfig.setDefaultSampleConfig(methodConfig);

    // Method specific sampling configuration map
    @SuppressWarnings("unchecked")
    Map<String, MethodConfig> includeMap =
        ParameterParseUtil.getParameterValue(parameters, "specMethods", Map.class, null);

    // Method to specify the sampling configuration
    sampleStatsConfig.setIncludeList(includeMap);

    // Sampling exclusion method configuration
    @SuppressWarnings("unchecked")
    List<MethodPattern> excludeList =
        ParameterParseUtil.getParameterValue(parameters, "excludeMethods", List.class,
            MethodPattern.class);

    sampleStatsConfig.setExcludeList(excludeList);

    // Sample consumer excludes the configuration method
    @SuppressWarnings("unchecked")
    List<MethodPattern> excludeConsumerList =
        ParameterParseUtil.getParameterValue(parameters, "excludeConsumerMethods", List.class,
            MethodPattern.class);

    sampleStatsConfig.setConsumerExcludeList(excludeConsumerList);

    // Re-parse ranges on stats that already exist, so new range settings also apply to keys
    // tracked before this call.
    for (DubboInvocationStats stats : valueStats.values()) {
      stats.parseRange(parameters);
    }

  }

  @Override
  public List<MonitorDataRow> harvest() {
    // Clear sample and call count
    sampleCount.set(0);
    invokeCount.set(0);
    return super.harvest();
  }

  @Override
  public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
    Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>(1);
    if (collected == null || collected.isEmpty()) {
      // With no rows, the previous slow and error lists are kept unchanged for sampling.
      return result;
    }

    // Merge data points
    MonitorDataRow totalDataRow = new MonitorDataRow();
    for (MonitorDataRow row : collected) {
      // The source key is added to each row before the row is merged into the single total row.
      row.put(SOURCE_KEY, DubboCollectorUtil.buildSourceKey(
          (String) row.get(DubboTags.serviceUniqueName.name()),
          (String) row.get(DubboTags.method.name())));
      DubboInvocationStats.merge(row, totalDataRow);
    }

    List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
    totalRows.add(totalDataRow);

    result.put(AGGREGATE_KEY_TOTAL, totalRows);

    /* Increase the slow call anomaly call method
     * */
    List<PrimaryKey> slowMethod = new ArrayList<PrimaryKey>();
    List<PrimaryKey> errorMethod = new ArrayList<PrimaryKey>();

    for (MonitorDataRow monitorDataRow : collected) {
      String serviceUniqueName =
          (String) monitorDataRow.get(DubboTags.serviceUniqueName.name());
      String group = DubboCollectorUtil.parseGroup(serviceUniqueName);
      String service = DubboCollectorUtil.parseService(serviceUniqueName);
      String version = DubboCollectorUtil.parserVersion(serviceUniqueName);
      String method = (String) monitorDataRow.get(DubboTags.method.name());
      PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});

      // Each row must carry errorCount and maxTime as Long values. A missing value fails on
      // unboxing.
      long errorCount = (Long) monitorDataRow.get("errorCount");
      long maxTime = (Long) monitorDataRow.get("maxTime");
      int slowRequestThreshold =
          sampleStatsConfig.getSlowRequestThreshold(group, service, version, method);

      // A key with errors is never also marked slow.
      if (errorCount > 0) {
        // Having an error call is considered as the exception call of the requesting method
        errorMethod.add(pk);
      } else if (maxTime > slowRequestThreshold) {
        // Consider that the requesting method is slow to respond if the call time is greater than the configured slow request threshold
        slowMethod.add(pk);
      }

    }

    // Set the reservations of the two aforementioned methods in the Class to be used for a sampling decision during sampling.
    setSlowMethod(slowMethod);
    setErrorMethod(errorMethod);

    return result;
  }

  /**
   * Check whether statistics already exist for the consumer method.
   */
  public boolean checkConsumerStatus(String serviceUniqueName, String method) {

    PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});

    // This only checks for existing stats; it does not create an entry.
    DubboInvocationStats sectionStats = obtainValue(pk);
    return sectionStats != null;
  }

  public boolean isExcludeConsumerUri(String serviceUniqueName, String method) {

    String group = DubboCollectorUtil.parseGroup(serviceUniqueName);
    String service = DubboCollectorUtil.parseService(serviceUniqueName);
    String version = DubboCollectorUtil.parserVersion(serviceUniqueName);

    // As a side effect, the key's collected stats are dropped, so excluded consumer methods
    // disappear from the next harvest.
    if (sampleStatsConfig.isConsumerExclude(group, service, version, method)) {

      // Need exclusion method, directly delete historical data if there is already sampling data
      PrimaryKey pk = new PrimaryKey(new String[] {serviceUniqueName, method});
      // is exclude consumer
      removeValue(pk);
      return true;
    }
    return false;
  }
}
