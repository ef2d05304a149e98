/*
 * Instruments the job framework's method-based handler by routing the execute method of
 * MethodJobHandler to JobHandlerExecuteInterceptor. It lists the fields target and method in the
 * order the interceptor reads them by index. addTag registers the shared job name with the
 * collector manager.
 */
package com.rendarel.apm.plugin.xxljob.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.xxljob.XxlJobCollectorNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XxlJobHandlerListener extends NamedListener {
  @Override
  public Set<String> getClasses() {
    Set<String> set = new HashSet<String>();
    set.add("com/xxl/job/core/handler/impl/MethodJobHandler");
    return set;
  }

  @Override
  public List<TransformerMethod> getTransformerMethod() {
    List<TransformerMethod> list = new ArrayList<TransformerMethod>();
    list.add(new TransformerMethod("execute",
                                   null,
                                   "com.rendarel.apm.plugin.xxljob.interceptor.JobHandlerExecuteInterceptor"));
    return list;
  }

  @Override
  public void addTag() {
    CollectorManager.addTag(XxlJobCollectorNames.XXLJOB_JOB);
  }

  @Override
  public List<String> getFields() {
    // Order matters here, since the interceptor reads index 0 as the target and index 1 as the
    // Method.
    return Arrays.asList("target", "method");
  }
}
