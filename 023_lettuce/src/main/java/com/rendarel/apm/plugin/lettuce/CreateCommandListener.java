/*
 * Selects BaseRedisCommandBuilder and attaches CreateCommandInterceptor to its createCommand
 * method that takes a CommandType, a CommandOutput and CommandArgs, so command creation is routed
 * through that interceptor. It also adds the Lettuce and Redis tags.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ConditionOnVersion(versions = ">=5.x.x")
public class CreateCommandListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/protocol/BaseRedisCommandBuilder");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> paramList = new ArrayList<String>();
        // Parameter types are listed in the order createCommand declares them: the command type,
        // its output, then its arguments.
        paramList.add("io.lettuce.core.protocol.CommandType");
        paramList.add("io.lettuce.core.output.CommandOutput");
        paramList.add("io.lettuce.core.protocol.CommandArgs");
        // Only the overload with exactly these three parameter types is described by this entry.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("createCommand",
                paramList, "com.rendarel.apm.plugin.lettuce.interceptor.CreateCommandInterceptor", false);
        list.add(writeSingleCommandMethod);

        return list;
    }

    public void addTag() {
        // 设置标签
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
