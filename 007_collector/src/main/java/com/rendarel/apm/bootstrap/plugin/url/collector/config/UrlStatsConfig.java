/*
 * Holds the served-URL plugin settings in static volatile fields, so request threads see the
 * latest value a setter wrote without taking a lock. Setters normalize their input: null arrays
 * become the shared empty array, null lists and maps become empty immutable ones, and given lists
 * and maps are copied before being stored. Arrays are stored as given, so later changes to the
 * caller's array show through. The route set is the exception: addUrl changes it in place and
 * setSpringUrlList swaps it, while addedUrls remembers each added URL so that a swap keeps them.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Settings of the served-URL plugins, set from the Url collector's parameters and by the plugins
 * that learn the application's routes. Getters never return null.
 */
public class UrlStatsConfig {

    /**
     * Zero-length, so sharing it between fields cannot let one field's content reach another.
     */
    private static final String[] NONE = new String[0];

    private static volatile boolean bodyDetail;

    /**
     * Also the value setBodyLength falls back to.
     */
    private static volatile int bodyLength = 1024;

    private static volatile String[] headerKeys = NONE;

    private static volatile String[] parameterKeys = NONE;

    private static volatile String[] cookieKeys = NONE;

    private static volatile List<UrlPattern> urlList = Collections.emptyList();

    private static volatile List<ExcludePattern> excludeUrlList = Collections.emptyList();

    /**
     * A concurrent skip-list set lets addUrl insert while other threads iterate, and keeps entries
     * sorted. It is volatile because setSpringUrlList replaces the whole set.
     */
    private static volatile Set<String> springUrlList = new ConcurrentSkipListSet<String>();

    /**
     * Only grows in this code; its content is copied into every set that setSpringUrlList
     * publishes.
     */
    private static final Set<String> addedUrls = new ConcurrentSkipListSet<String>();

    private static volatile Map<String, String> cf2Router = Collections.emptyMap();

    /**
     * Starts at 0, so business codes stay off until a positive length is set.
     */
    private static volatile int bizCodeLength;

    private static volatile String[] bizCodeFields = NONE;

    private static volatile String[] bizCodeRightValues = NONE;

    private static volatile boolean isGzip;

    public static boolean isBodyDetail() {
        return bodyDetail;
    }

    public static void setBodyDetail(Boolean bodyDetail) {
        UrlStatsConfig.bodyDetail = Boolean.TRUE.equals(bodyDetail);
    }

    public static int getBodyLength() {
        return bodyLength;
    }

    /**
     * Missing or non-positive lengths restore the default of 1024.
     */
    public static void setBodyLength(Integer bodyLength) {
        // For example, null, 0 and -5 all give 1024, while 300 is kept as 300.
        UrlStatsConfig.bodyLength = bodyLength != null && bodyLength > 0 ? bodyLength : 1024;
    }

    public static String[] getHeaderKeys() {
        return headerKeys;
    }

    public static void setHeaderKeys(String[] headerKeys) {
        UrlStatsConfig.headerKeys = headerKeys != null ? headerKeys : NONE;
    }

    public static String[] getParameterKeys() {
        return parameterKeys;
    }

    public static void setParameterKeys(String[] parameterKeys) {
        UrlStatsConfig.parameterKeys = parameterKeys != null ? parameterKeys : NONE;
    }

    public static String[] getCookieKeys() {
        return cookieKeys;
    }

    public static void setCookieKeys(String[] cookieKeys) {
        UrlStatsConfig.cookieKeys = cookieKeys != null ? cookieKeys : NONE;
    }

    public static List<UrlPattern> getUrlList() {
        return urlList;
    }

    public static void setUrlList(List<UrlPattern> urlList) {
        // Copying the list means later changes to the caller's list do not reach readers.
        UrlStatsConfig.urlList = urlList != null ? new ArrayList<UrlPattern>(urlList)
                : Collections.<UrlPattern>emptyList();
    }

    public static List<ExcludePattern> getExcludeUrlList() {
        return excludeUrlList;
    }

    public static void setExcludeUrlList(List<ExcludePattern> excludeUrlList) {
        UrlStatsConfig.excludeUrlList = excludeUrlList != null ? new ArrayList<ExcludePattern>(excludeUrlList)
                : Collections.<ExcludePattern>emptyList();
    }

    /**
     * Route patterns of the application (e.g. "/users/{id}"), reported instead of the real URLs
     * they match.
     */
    public static Set<String> getSpringUrlList() {
        return springUrlList;
    }

    /**
     * Replaces the set, keeping the URLs given to addUrl.
     */
    public static synchronized void setSpringUrlList(Set<String> springUrlList) {
        // The new set is filled completely before it is published, so readers never see it without
        // the added URLs.
        Set<String> urls = new ConcurrentSkipListSet<String>(addedUrls);
        if (springUrlList != null) {
            urls.addAll(springUrlList);
        }
        // Both this method and addUrl lock the class. Without that, an addUrl call running after
        // the copy above would reach only addedUrls and the old set, and the URL would be missing
        // from the new set.
        UrlStatsConfig.springUrlList = urls;
    }

    /**
     * An empty set of the kind setSpringUrlList takes.
     */
    public static ConcurrentSkipListSet<String> newUrlList() {
        return new ConcurrentSkipListSet<String>();
    }

    public static synchronized void addUrl(String url) {
        if (url != null) {
            // Recording the URL here first means later replacements of the set keep it.
            addedUrls.add(url);
            springUrlList.add(url);
        }
    }

    /**
     * Route of the requests to each host, for hosts whose routes have no path of their own.
     */
    public static Map<String, String> getCf2Router() {
        return cf2Router;
    }

    public static void setCf2Router(Map<String, String> cf2Router) {
        UrlStatsConfig.cf2Router = cf2Router != null ? new HashMap<String, String>(cf2Router)
                : Collections.<String, String>emptyMap();
    }

    /**
     * Longest business code kept from a response; 0 turns business codes off.
     */
    public static int getBizCodeLength() {
        return bizCodeLength;
    }

    public static void setBizCodeLength(Integer bizCodeLength) {
        // Null and negative values both become 0, which turns business codes off.
        UrlStatsConfig.bizCodeLength = bizCodeLength != null && bizCodeLength > 0 ? bizCodeLength : 0;
    }

    public static String[] getBizCodeFields() {
        return bizCodeFields;
    }

    public static void setBizCodeFields(String[] bizCodeFields) {
        UrlStatsConfig.bizCodeFields = bizCodeFields != null ? bizCodeFields : NONE;
    }

    public static String[] getBizCodeRightValues() {
        return bizCodeRightValues;
    }

    public static void setBizCodeRightValues(String[] bizCodeRightValues) {
        UrlStatsConfig.bizCodeRightValues = bizCodeRightValues != null ? bizCodeRightValues : NONE;
    }

    public static void setIsGzip(Boolean isGzip) {
        UrlStatsConfig.isGzip = Boolean.TRUE.equals(isGzip);
    }
}
