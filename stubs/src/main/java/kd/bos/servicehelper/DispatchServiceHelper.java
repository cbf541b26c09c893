// Stand-in for the host platform: calls into other apps' services (only ItemClassService.getItemByClass).
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if ("ItemClassService".equals(service) && "getItemByClass".equals(method)) {
            return getItemByClass((Set<?>) args[0]);
        }
        throw new KDBizException("Service not available: " + cloud + "." + app + "." + service + "." + method);
    }

    /** Ids of the stored items whose item class is one of classIds. */
    private static Set<Long> getItemByClass(Set<?> classIds) {
        Set<Long> ids = new HashSet<>();
        QFilter filter = new QFilter("itemclass", "in", classIds);
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filter.toArray(), null, Integer.MAX_VALUE)) {
            ids.add(((Number) pk).longValue());
        }
        return ids;
    }
}
