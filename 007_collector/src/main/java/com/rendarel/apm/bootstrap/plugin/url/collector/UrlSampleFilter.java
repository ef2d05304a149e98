/*
 * Decides whether to sample a request. It takes the url aggregator from the collector, looks up
 * the per-source SampleConfig, falls back to the aggregator's default when that config is missing
 * or has no sample type, and passes the choice to the aggregator's sample method.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class UrlSampleFilter implements SampleFilter {
	public boolean sample(String source, String httpMethod) {
		UrlStatsAggregator urlStatsAggregator = (UrlStatsAggregator) UrlStatsCollector.INSTANCE.getModelAggregatorMap()
				.get(UrlAggregatorEnum.url.name());
		SampleConfig sampleConfig = urlStatsAggregator.getUrlSlowRequestThresholds().get(source);

		if (sampleConfig == null || sampleConfig.getSampleType() == null) {
			sampleConfig = urlStatsAggregator.getSampleConfig();
		}
		return urlStatsAggregator.sample(source, httpMethod, sampleConfig);
	}
}
