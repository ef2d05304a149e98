/*
 * Selects Lettuce's CommandHandler class, attaches WriteSingleCommandInterceptor to its
 * three-argument writeSingleCommand method, and adds the Lettuce and Redis tags through
 * CollectorManager. The target class is named in slash-separated internal form, while the
 * parameter types are given as dot-separated names.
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

/**
 * 文件名：CommandHandlerListener.java
 * 描述：CommandHandler插装点
 *
 */
@ConditionOnVersion(versions = ">=5.x.x")
public class CommandHandlerListener extends NamedListener
{

    @Override
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/protocol/CommandHandler");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod()
    {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> paramList;

        // CommandHandler.writeSingleCommand
        paramList = new ArrayList<String>();
        // These type names follow the parameter order of writeSingleCommand: the channel context,
        // the command, then the promise.
        paramList.add("io.netty.channel.ChannelHandlerContext");
        paramList.add("io.lettuce.core.protocol.RedisCommand");
        paramList.add("io.netty.channel.ChannelPromise");
        // The final false differs from the true that the client listeners pass for their
        // constructor entries.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("writeSingleCommand",
                paramList, "com.rendarel.apm.plugin.lettuce.interceptor.WriteSingleCommandInterceptor", false);
        list.add(writeSingleCommandMethod);


        return list;
    }

    @Override
    public void addTag()
    {
        // 设置标签
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
