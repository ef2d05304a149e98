// Stand-in for the console framework's router cache of the same name (not obtainable): keeps the
// routers it is given; queryBySilvan returns those cached.
package com.huawei.console.service.context.cache;

import com.huawei.console.service.context.entity.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouterCacheService {

    private final List<Router> routers = new CopyOnWriteArrayList<Router>();

    public void put(Router router) {
        routers.add(router);
    }

    public List<Router> queryBySilvan() {
        return new ArrayList<Router>(routers);
    }
}
