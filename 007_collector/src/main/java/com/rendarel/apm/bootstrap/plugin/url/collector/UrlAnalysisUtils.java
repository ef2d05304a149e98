/*
 * Maps a request's raw URL to the name it is reported under, using the lists held in
 * UrlStatsConfig. getTargetUrl first checks exclude patterns and returns null to drop the request.
 * It then tries the configured URL patterns. Unless auto-normalize is on, it next tries
 * Spring-style ant patterns and a host lookup. Finally it falls back to the raw URL or the path
 * info.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.plugin.url.collector.config.ExcludePattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlPattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

import java.util.List;
import java.util.Set;

public class UrlAnalysisUtils {

	private static AntPathMatcher matcher = new AntPathMatcher();

	/**
	 * Same as the four-argument form with a null host, so the host lookup is skipped.
	 */
	public static String getTargetUrl(String realUrl, String pathInfo, String contextPath) {
		return getTargetUrl(realUrl, pathInfo, contextPath, null);
	}

	public static String getTargetUrl(String realUrl, String pathInfo, String contextPath, String host) {
		String result = null;
		List<ExcludePattern> excludeUrlList = UrlStatsConfig.getExcludeUrlList();
		for (ExcludePattern excludePattern : excludeUrlList) {
			if (excludePattern.isExcludeUrl(realUrl)) {
				return null;
			}
		}
		List<UrlPattern> urlPatternList = UrlStatsConfig.getUrlList();
		for (UrlPattern urlPattern : urlPatternList) {
			result = urlPattern.getTargetUrl(realUrl);
			if (result != null) {
				return result;
			}
		}
		// With auto-normalize on, the raw URL is returned unchanged, even if it is null, and
		// Spring and host matching are skipped.
		if (UrlStatsCollector.getAutoNormalize())
			return realUrl;
		Set<String> springUrlList = UrlStatsConfig.getSpringUrlList();
		if (springUrlList != null && springUrlList.size() > 0) {
			result = matchSpringUrl(springUrlList, realUrl, pathInfo, contextPath);
			// The host lookup runs only when Spring patterns are configured and none of them
			// matched.
			if (result == null && host != null) {
				result = UrlStatsConfig.getCf2Router().get(host);
			}
		}
		// Fallback order is the raw URL, then the path info, and the result is null only when both
		// are null.
		if (result == null) {
			if (realUrl != null) {
				result = realUrl;
			} else if (pathInfo != null) {
				result = pathInfo;
			}
		}
		return result;
	}

	/**
	 * Returns the matching Spring pattern, else null. Because the patterns come from a Set, which
	 * pattern wins when several match depends on the set's iteration order. Example: uri
	 * "/app/users/7/" with contextPath "/app" and a null pathInfo gives urlPath "/users/7/" and
	 * pathInfo "/users/7". Each pattern is tested against both forms.
	 */
	private static String matchSpringUrl(Set<String> springUrlList, String uri, String pathInfo, String contextPath) {
		String urlPath = null;
		if (uri != null) {
			if (contextPath != null && uri.startsWith(contextPath)) {
				uri = uri.substring(contextPath.length());
			}
			urlPath = uri;
			if (pathInfo == null) {
				pathInfo = urlPath;
			}
			// Drops one trailing slash but keeps a lone "/", so the root path is not emptied.
			if (pathInfo.endsWith("/") && pathInfo.length() > 1) {
				pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
			}
			for (String springurl : springUrlList) {
				if (matcher.match(springurl, pathInfo) || matcher.match(springurl, urlPath)) {
					return springurl;
				}
			}
			// spring路径不匹配
			return null;
		}
		return null;
	}
}
