/*
 * Loads business data for the treasury helpers: single rows and rows by ids from cache, and rows
 * that match filters, each map keyed by primary key. All loads hand on to the platform's store.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class TmcDataServiceHelper {

    /**
     * 从缓存按主键加载单行
     *
     * @param pk         主键
     * @param entityName 实体标识
     * @return 数据行，没有则为null
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.load(pk, entityName);
    }

    /**
     * 从缓存按主键批量加载
     *
     * @param pks        主键
     * @param entityName 实体标识
     * @return key:主键 -> value:数据行
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return DataStore.load(pks, entityName);
    }

    /**
     * 从缓存按条件加载
     *
     * @param entityName   实体标识
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @return key:主键 -> value:数据行
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters);
    }

    /**
     * 按条件加载第一行
     *
     * @param entityName   实体标识
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @return 第一条满足条件的数据行，没有则为null
     */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters).values().stream().findFirst().orElse(null);
    }
}
