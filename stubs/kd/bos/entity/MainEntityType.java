/*
 * Stand-in for the platform, which can't be had here: an entity's metadata, its properties by name.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();

    /**
     * 登记属性
     *
     * @param name     属性名
     * @param property 属性类型
     */
    public void addProperty(String name, IDataEntityProperty property) {
        properties.put(name, property);
    }

    /**
     * @return 属性，没有则为null
     */
    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }
}
