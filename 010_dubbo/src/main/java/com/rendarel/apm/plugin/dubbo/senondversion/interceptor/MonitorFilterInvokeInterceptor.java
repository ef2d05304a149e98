/*
 * Instruments a Dubbo filter's invoke call whose first two arguments are the Invoker and the
 * Invocation, handling both consumer and provider sides according to the URL's side parameter.
 * onStart builds the service key and method, opens a trace span and stores a FutureStatsAccessor
 * on the invocation through TransformAccess. Consumer spans write propagation headers into the
 * attachments, and provider spans read them back. onError and onFinally fetch that accessor and
 * report errors through doError, whose isSuccess flag lets only the first error per call be
 * recorded. They then pass response statistics to the consumer or provider collector and close the
 * trace.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.interceptor;

import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.FutureStatsAccessor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.dubbo.collector.common.TransformAccessRequest;
import com.rendarel.apm.plugin.dubbo.collector.constant.DubboTags;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.filter.DubboProviderSampleFilter;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;
import com.rendarel.apm.plugin.dubbo.senondversion.utils.InterceptorAssist;

import java.util.Arrays;

public class MonitorFilterInvokeInterceptor implements Interceptor {


    public static final String CONSUMER_TAG = "DUBBO_CONSUMER";
    public static final String PROVIDER_TAG = "DUBBO_PROVIDER";

    @Override
    public Object[] onStart(Object object, Object[] args, String className,
                            String methodName) {

        // Arguments are cast without checks, so the intercepted method must take the Invoker first
        // and the Invocation second.
        Invoker invoker = (Invoker) args[0];
        Invocation invocation = (Invocation) args[1];
        if (InterceptorAssist.isEnable(invoker)) {
            String side = invoker.getUrl().getParameter("side");
            String interfaceName = invoker.getInterface().getName();
            String group = invoker.getUrl().getParameter("group");
            String version = invoker.getUrl().getParameter("version");
            String serviceUniqueName = DubboCollectorUtil.buildServiceKey(interfaceName, group, version);
            String method = RpcUtils.getMethodName(invocation);

            String protocol = invoker.getUrl().getProtocol();
            String application = invoker.getUrl().getParameter("application");
            // Any side value other than "consumer", including a missing one, is treated as
            // provider here and in the branch below.
            String apmServiceType = "consumer".equals(invoker.getUrl().getParameter("side")) ? CONSUMER_TAG : PROVIDER_TAG;

            String source = DubboCollectorUtil.buildSourceKey(serviceUniqueName, method);
            SpanEvent apmSpanEvent;
            if ("consumer".equals(invoker.getUrl().getParameter("side"))) {
                apmSpanEvent = processConsumer(className, methodName, invocation, serviceUniqueName,
                        method, apmServiceType, source);
            } else {
                apmSpanEvent = processProvider(className, methodName, invocation, serviceUniqueName,
                        method, apmServiceType, source);
            }

            // The accessor is attached even when no span was started, so onFinally still finds the
            // service name, method and start time.
            transformAccess(invoker, invocation, new TransformAccessRequest(side, serviceUniqueName, method, protocol, application, apmSpanEvent));

        }

        return null;
    }


    @Override
    public void onError(Object object, Object[] args, Throwable e, String className,
                        String methodName) {

        Invoker invoker = (Invoker) args[0];
        Invocation invocation = (Invocation) args[1];

        // Only invocations that carry the accessor through TransformAccess are handled. doError
        // marks the accessor failed, so any report made from it afterwards carries isSuccess
        // false.
        if (InterceptorAssist.isEnable(invoker)
                && invocation instanceof TransformAccess) {

            TransformAccess transformAccess = (TransformAccess) invocation;

            FutureStatsAccessor futureStatsAccessor = (FutureStatsAccessor) transformAccess.getLopsAttribute();

            doError(futureStatsAccessor, invoker, invocation, e);
        }
    }


    @Override
    public void onFinally(Object object, Object[] args, Object invokeResult, String className,
                          String methodName) {

        Result result = (Result) invokeResult;

        Invoker invoker = (Invoker) args[0];
        Invocation invocation = (Invocation) args[1];

        if (InterceptorAssist.isEnable(invoker)
                && invocation instanceof TransformAccess) {

            TransformAccess transformAccess = (TransformAccess) invocation;

            FutureStatsAccessor futureStatsAccessor = (FutureStatsAccessor) transformAccess.getLopsAttribute();
            // No accessor means onStart attached none for this invocation, so nothing is reported
            // and no trace is closed.
            if (futureStatsAccessor == null) {
                return;
            }

            SpanEvent spanEvent = futureStatsAccessor.getSpanEvent();

            String apmTraceId = null;
            if (spanEvent != null) {
                apmTraceId = spanEvent.getTraceId();
                if (spanEvent.isAsync()) {
                    spanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(System.currentTimeMillis() - spanEvent.getStartTime()));
                }
                // Code 200 is set first; doError below overwrites it with 500 when the Result
                // carries an exception.
                if (!spanEvent.getHasError()) {
                    spanEvent.setCode(200);
                }
            }


            // doError must run before the collector calls below. It clears the accessor's success
            // flag, so onResponse receives isSuccess false and no "success" result code is
            // recorded for a Result that holds an exception.
            if (result != null && result.hasException()) {
                doError(futureStatsAccessor, invoker, invocation, result.getException());
            }

            // On the consumer side the remote env id comes from the invoker URL's parameters. On
            // the provider side it is the ENV_ID attachment that processConsumer puts on outgoing
            // calls. DubboConsumerCollector receives it as its clusterId.
            String apmRemoteEnvId = "consumer".equals(invoker.getUrl().getParameter("side")) ? invoker.getUrl().getParameter(Headers.ENV_ID.getValue()) : invocation.getAttachment(Headers.ENV_ID.getValue());

            String serviceName = futureStatsAccessor.getServiceName();
            String method = futureStatsAccessor.getMethod();

            if ("consumer".equals(invoker.getUrl().getParameter("side"))) {
                // This exclusion check mirrors the one in processConsumer: an excluded call opened
                // no consumer trace there, so returning here also skips TraceCollector.onFinally.
                if (!DubboConsumerCollector.checkCollectStatus(serviceName, method))
                    return;

                DubboConsumerCollector.onResponse(futureStatsAccessor.getStartTime(), apmTraceId, serviceName,
                        method, apmRemoteEnvId, futureStatsAccessor.isSuccess());

                TraceCollector.onFinally();

            } else {
                DubboProviderCollector.onResponse(futureStatsAccessor.getStartTime(), apmTraceId, serviceName,
                        method, apmRemoteEnvId, futureStatsAccessor.isSuccess());


                // The provider result is rendered with String.valueOf and tagged only when it is
                // non-empty, with the collector's invocation length setting passed along.
                String apmResult = result == null || result.getValue() == null ? null : String.valueOf(result.getValue());
                if (spanEvent != null && apmResult != null && apmResult.length() > 0) {
                    spanEvent.addTag("result", apmResult, DubboProviderCollector.INSTANCE.getInvocationLength());
                }

                // The provider trace closes with 500 when the call threw (no Result) or the Result
                // carries an exception, otherwise with 200.
                TraceCollector.onFinally(result == null || result.hasException() ? 500 : 200, result == null || result.hasException());


            }
        }

    }


    private void transformAccess(Invoker invoker, Invocation invocation, TransformAccessRequest transformAccessRequest) {
        TransformAccess transformAccess = (TransformAccess) invocation;
        // A fresh accessor carries the per-call state that onError, onFinally and doError read
        // back from the invocation.
        FutureStatsAccessor futureStatsAccessor = new FutureStatsAccessor();
        transformAccess.setLopsAttribute(futureStatsAccessor);
        futureStatsAccessor.setServiceName(transformAccessRequest.getServiceUniqueName());
        futureStatsAccessor.setMethod(transformAccessRequest.getMethod());
        // startTime is a System.nanoTime reading, which has no wall-clock meaning and is
        // comparable only with other nanoTime values.
        futureStatsAccessor.setStartTime(System.nanoTime());
        // Starts as success. doError flips it to false once, and that flag both limits doError to
        // a single report and feeds isSuccess to the collectors.
        futureStatsAccessor.setIsSuccess(true);
        if (transformAccessRequest.getApmSpanEvent() != null) {
            transformAccessRequest.getApmSpanEvent().addTag("serviceUniqueName", transformAccessRequest.getServiceUniqueName());
            transformAccessRequest.getApmSpanEvent().addTag("method", transformAccessRequest.getMethod());
            transformAccessRequest.getApmSpanEvent().addTag("side", transformAccessRequest.getSide());
            transformAccessRequest.getApmSpanEvent().addTag("protocol", transformAccessRequest.getProtocol());
            transformAccessRequest.getApmSpanEvent().addTag("application", transformAccessRequest.getApplication());

            // The async flag decides later whether onFinally tags asyncTimeUsed.
            if(RpcUtils.isAsync(invoker.getUrl(), invocation)) {
                transformAccessRequest.getApmSpanEvent().setAsync(true);
            } else {
                transformAccessRequest.getApmSpanEvent().setAsync(false);
            }

            // 单向
            if(RpcUtils.isOneway(invoker.getUrl(), invocation)) {
                transformAccessRequest.getApmSpanEvent().addTag("oneway", "true");
            } else {
                transformAccessRequest.getApmSpanEvent().addTag("oneway", "false");
            }

            futureStatsAccessor.setSpanEvent(transformAccessRequest.getApmSpanEvent());
        }
    }


    private SpanEvent processProvider(String className, String methodName, Invocation invocation, String serviceUniqueName,
                                      String method, String apmServiceType, String source) {

        String apmDomainId = invocation.getAttachment(Headers.DOMAIN_ID.getValue());
        String apmDomainType = invocation.getAttachment(Headers.DOMAIN_TYPE.getValue());
        String apmTraceId = invocation.getAttachment(Headers.TRACE_ID.getValue());
        String apmSpanId = invocation.getAttachment(Headers.SPAN_ID.getValue());
        String apmEnvId = invocation.getAttachment(Headers.ENV_ID.getValue());
        String apmGTraceId = null;
        // The global trace id attachment is read only when no trace id arrived; when one did,
        // apmGTraceId stays null.
        if (StringUtils.isBlank(apmTraceId)) {
            apmGTraceId = invocation.getAttachment(Headers.GTRACE_ID.getValue());
        }
        String userFlag = invocation.getAttachment(Headers.USER_FLAG.getValue());
        String policyId = invocation.getAttachment(Headers.POLICY_ID.getValue());
        String otelHeader = invocation.getAttachment(Headers.OTEL_HEADER.getValue());

        // Provider statistics start before the trace. Unlike processConsumer there is no exclusion
        // check here, so TraceCollector.onStart runs for every enabled provider call.
        DubboProviderCollector.onStart(serviceUniqueName, method);

        // The incoming trace and span ids, written by processConsumer on the calling side, are
        // handed to the new trace request.
        StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, apmTraceId, apmSpanId, apmGTraceId);
        startTraceRequest.setKind(apmServiceType);
        startTraceRequest.setSource(source);
        startTraceRequest.setRealSource(source);
        startTraceRequest.setSourceEventId(apmEnvId);
        startTraceRequest.setDomainId(apmDomainId);
        startTraceRequest.setDomainType(apmDomainType);
        startTraceRequest.setPolicyId(policyId);
        startTraceRequest.setSampleFilter(new DubboProviderSampleFilter());
        startTraceRequest.setOtelTraceParent(otelHeader);
        SpanEvent apmSpanEvent = TraceCollector.onStart(startTraceRequest);

        // set is called even when the attachment is absent, passing null.
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);

        if (apmSpanEvent != null) {
            apmSpanEvent.addTag("url", source);
            apmSpanEvent.addTag(Headers.ENV_ID.getValue(), apmEnvId);

            // 参数明细
            if (DubboProviderCollector.getInstance().isInvocationDetail()) {
                // Arguments and attachments are tagged only when the provider collector enables
                // their detail, each with its own length setting.
                String apmArguments = Arrays.toString(invocation.getArguments());
                if (apmArguments != null && apmArguments.length() > 0) {
                    apmSpanEvent.addTag(DubboTags.arguments.name(), apmArguments, DubboProviderCollector.getInstance().getInvocationLength());
                }
            }

            // attachment明细
            if (DubboProviderCollector.getInstance().isAttachmentDetail()) {
                String apmAttachments = String.valueOf(invocation.getAttachments());
                if (apmAttachments != null && apmAttachments.length() > 0) {
                    apmSpanEvent.addTag(DubboTags.attachments.name(), apmAttachments, DubboProviderCollector.getInstance().getAttachmentLength());
                }
            }
        }
        // 未生成span但带有policyId时，将policyId记入线程上下文
        if (apmSpanEvent == null && policyId != null) {
            TraceCollector.POLICY_ID_THREAD_LOCAL.set(policyId);
        }

        return apmSpanEvent;

    }

    private SpanEvent processConsumer(String className, String methodName, Invocation invocation, String serviceUniqueName,
                                      String method, String apmServiceType, String source) {

        // The Dubbo version is written on every consumer call. The start is counted before the
        // exclusion check below, though DubboConsumerCollector.onStart itself skips excluded
        // methods.
        DubboConsumerCollector.INSTANCE.setVersion(Version.getVersion());
        DubboConsumerCollector.onStart(serviceUniqueName, method);


        // Returning null means no span and no trace headers. transformAccess still attaches an
        // accessor, and the matching check in onFinally skips the report.
        if (!DubboConsumerCollector.checkCollectStatus(serviceUniqueName, method))
            return null;

        SpanEvent apmSpanEvent = TraceCollector.onStart(className, methodName, apmServiceType);

        // Env, domain id and domain type attachments are sent whenever collection is on, even if
        // TraceCollector.onStart returned no span. processProvider reads them back, and ENV_ID
        // also serves as its remote env id.
        invocation.getAttachments().put(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
        invocation.getAttachments().put(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
        invocation.getAttachments().put(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));

        if (apmSpanEvent != null) {
            apmSpanEvent.addTag("url", source);
            invocation.getAttachments().put(Headers.TRACE_ID.getValue(), apmSpanEvent.getTraceId());
            // generateNextSpanId supplies the span id for the remote side, which processProvider
            // reads from SPAN_ID and passes into its StartTraceRequest.
            invocation.getAttachments().put(Headers.SPAN_ID.getValue(), apmSpanEvent.generateNextSpanId());
            if (apmSpanEvent.hasSamplingPolicy()) {
                invocation.getAttachments().put(Headers.POLICY_ID.getValue(), apmSpanEvent.getPolicyId());
            }

            String w3CHeader = TraceCollector.getW3CHeader(apmSpanEvent.getOtelSpan());
            if (w3CHeader != null) {
                invocation.getAttachments().put(Headers.OTEL_HEADER.getValue(), w3CHeader);
            }
        }

        // The virtual trace id and user flag are propagated whether or not a span exists;
        // processProvider reads the former only when no trace id arrived.
        String apmVTraceId = TraceCollector.getVirtualTraceId();
        if (apmVTraceId != null) {
            invocation.getAttachments().put(Headers.GTRACE_ID.getValue(), apmVTraceId);
        }

        String userFlag = TraceCollector.getUserFlag();
        if (userFlag != null) {
            invocation.getAttachments().put(Headers.USER_FLAG.getValue(), userFlag);
        }
        return apmSpanEvent;
    }

    /**
     * 异常处理
     *
     * @param futureStatsAccessor
     * @param invoker
     * @param invocation
     * @param throwable
     */
    private void doError(FutureStatsAccessor futureStatsAccessor, Invoker invoker, Invocation invocation, Throwable throwable) {

        // Skipped when no accessor exists, since onError can pass a null attribute.
        if (futureStatsAccessor == null) {
            return;
        }

        // 只对一次性调用的异常做监控
        if (!futureStatsAccessor.isSuccess())
            return;

        // The call is marked failed before reporting, so a second error for the same call, such as
        // one from onError and another from an exceptional Result, is ignored.
        futureStatsAccessor.setIsSuccess(false);

        SpanEvent spanEvent = futureStatsAccessor.getSpanEvent();
        String apmTraceId = null;
        if (spanEvent != null) {
            spanEvent.setHasError(Boolean.TRUE);
            // The error flag set here also stops onFinally from resetting the code to 200.
            spanEvent.setCode(500);
            apmTraceId = spanEvent.getTraceId();
        }

        String apmRemoteEnvId = "consumer".equals(invoker.getUrl().getParameter("side")) ? invoker.getUrl().getParameter(Headers.ENV_ID.getValue()) : invocation.getAttachment(Headers.ENV_ID.getValue());

        String serviceName = futureStatsAccessor.getServiceName();
        String method = futureStatsAccessor.getMethod();

        if ("consumer".equals(invoker.getUrl().getParameter("side"))) {
            // Excluded consumer methods record no error, matching the skip in processConsumer and
            // onFinally.
            if (!DubboConsumerCollector.checkCollectStatus(serviceName, method))
                return;


            DubboConsumerCollector.onError(throwable, futureStatsAccessor.getStartTime(), apmTraceId,
                    serviceName, method, apmRemoteEnvId);
        } else {

            DubboProviderCollector.onError(throwable, futureStatsAccessor.getStartTime(), apmTraceId,
                    serviceName, method, apmRemoteEnvId);
        }
    }

}
