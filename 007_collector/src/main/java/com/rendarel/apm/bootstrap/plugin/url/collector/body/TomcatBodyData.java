package com.rendarel.apm.bootstrap.plugin.url.collector.body;

import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The response text a served request writes, kept per thread: put on the request's span as
 * "responseBody" (body detail) and searched for a business code (biz code fields).
 */
public class TomcatBodyData {

    /**
     * Text kept beyond bodyLength, so a business code further in is still found.
     */
    private static final int MIN_CAPTURE = 8192;

    private static final ThreadLocal<StringBuilder> BODY = new ThreadLocal<StringBuilder>();

    /**
     * A request starts: forget what an earlier request on this thread wrote.
     */
    public static void start() {
        BODY.set(new StringBuilder());
    }

    public static void addResponseWriteBody(String body) {
        if (body == null) {
            return;
        }
        StringBuilder sb = BODY.get();
        if (sb == null) {
            sb = new StringBuilder();
            BODY.set(sb);
        }
        int room = Math.max(UrlStatsConfig.getBodyLength(), MIN_CAPTURE) - sb.length();
        if (room > 0) {
            sb.append(body, 0, Math.min(room, body.length()));
        }
    }

    /**
     * Tags the current span with the response text, cut to bodyLength. The text was captured as
     * characters, so the encodings need no decoding step here.
     */
    public static void end(String reqEncoding, String respCharset, String contentEncoding) {
        StringBuilder sb = BODY.get();
        if (sb != null && sb.length() > 0) {
            TraceCollector.addTag("responseBody", sb.toString(), UrlStatsConfig.getBodyLength());
        }
        if (UrlStatsConfig.getBizCodeLength() <= 0) {
            BODY.remove();
        }
    }

    /**
     * Looks for the first configured business-code field in the response (JSON text) and tags
     * the span with its value, cut to bizCodeLength. A value outside the configured right values
     * marks the request failed.
     */
    public static void parseBizError(String charset, String contentEncoding) {
        StringBuilder sb = BODY.get();
        BODY.remove();
        SpanEvent span = TraceCollector.getSpanEvent();
        if (sb == null || span == null) {
            return;
        }
        for (String field : UrlStatsConfig.getBizCodeFields()) {
            Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(sb);
            if (!m.find()) {
                continue;
            }
            String code = m.group(1);
            if (code.length() > UrlStatsConfig.getBizCodeLength()) {
                code = code.substring(0, UrlStatsConfig.getBizCodeLength());
            }
            span.addTag("bizCode", code);
            String[] rightValues = UrlStatsConfig.getBizCodeRightValues();
            boolean right = rightValues.length == 0;
            for (String value : rightValues) {
                right |= value.equals(code);
            }
            if (!right) {
                span.setHasError(true);
            }
            return;
        }
    }
}
