/*
 * Stand-in for the platform, which can't be had here: its business data, kept in memory per entity
 * and keyed by each row's id. Loads return whole rows; select-field lists are not needed.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new HashMap<>();

    /**
     * 保存数据行，按id覆盖
     *
     * @param entity 实体标识
     * @param rows   数据行
     */
    public static void save(String entity, DynamicObject... rows) {
        Map<Object, DynamicObject> table = ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        for (DynamicObject row : rows) {
            table.put(row.getPkValue(), row);
        }
    }

    /**
     * @return 该id的行，没有则为null
     */
    public static DynamicObject load(Object pk, String entity) {
        return ENTITIES.getOrDefault(entity, Collections.emptyMap()).get(pk);
    }

    /**
     * @return key:id -> value:行，只含存在的id
     */
    public static Map<Object, DynamicObject> load(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = load(pk, entity);
            if (row != null) {
                result.put(pk, row);
            }
        }
        return result;
    }

    /**
     * @return key:id -> value:满足所有条件的行，按保存顺序
     */
    public static Map<Object, DynamicObject> load(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        ENTITIES.getOrDefault(entity, Collections.emptyMap()).forEach((pk, row) -> {
            if (Arrays.stream(filters).allMatch(f -> f.test(row))) {
                result.put(pk, row);
            }
        });
        return result;
    }
}
