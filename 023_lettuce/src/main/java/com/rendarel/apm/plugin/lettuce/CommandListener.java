/*
 * Selects Lettuce's Command class without any method interceptors, reports through hasAttribute
 * that an attribute is needed, and adds the Lettuce and Redis tags.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.HashSet;
import java.util.Set;

/**
 * 文件名：CommandListener.java
 * 描述：记录命令的属性, 需要设置
 */
@ConditionOnVersion(versions = ">=5.x.x")
public class CommandListener extends NamedListener
{

    @Override
    public boolean hasAttribute()
    {
        // Returns true unconditionally, while the other listeners here leave this method as
        // inherited.
        return true;
    }

    @Override
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/protocol/Command");
        return set;
    }

    @Override
    public void addTag()
    {
        // 设置标签点
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
