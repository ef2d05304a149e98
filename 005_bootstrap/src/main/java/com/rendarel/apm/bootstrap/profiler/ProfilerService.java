package com.rendarel.apm.bootstrap.profiler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps, per thread, the tags that name what the thread is serving (for example the API of the
 * request being handled), so that stack samples taken on the thread can be attributed to it.
 */
public class ProfilerService {

    private static final ProfilerService INSTANCE = new ProfilerService();

    private final ThreadLocal<Map<ClassStackTagType, String>> callstackTags =
            new ThreadLocal<Map<ClassStackTagType, String>>();

    public static ProfilerService getInstance() {
        return INSTANCE;
    }

    /**
     * Tags the current thread with the API it serves, e.g. "GET /orders".
     */
    public void generateTxTag(String url, String method) {
        Map<ClassStackTagType, String> tags = callstackTags.get();
        if (tags == null) {
            tags = new EnumMap<ClassStackTagType, String>(ClassStackTagType.class);
            callstackTags.set(tags);
        }
        tags.put(ClassStackTagType.API, method + " " + url);
    }

    public void removeCallstackTag(ClassStackTagType type) {
        Map<ClassStackTagType, String> tags = callstackTags.get();
        if (tags != null) {
            tags.remove(type);
        }
    }

}
