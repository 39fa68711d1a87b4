/*
 * Stand-in for the platform, which can't be had here: the metadata that the host registers.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /**
     * 登记实体元数据
     *
     * @param entity 实体标识
     * @param type   元数据
     */
    public static void register(String entity, MainEntityType type) {
        TYPES.put(entity, type);
    }

    /**
     * @param entity 实体标识
     * @return 元数据
     */
    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.get(entity);
    }
}
