/*
 * Stand-in for the platform, which can't be had here: a row of named values. A dotted name such as
 * "bank.bank_cate.id" walks through the referenced rows; absent values read as null, false or 0.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * 设置属性值
     *
     * @param name  属性名
     * @param value 属性值
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * 获取属性值，点号分隔的属性名逐级取引用行的值
     *
     * @param name 属性名
     * @return 属性值，没有则为null
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    /**
     * @return 主键值，即id
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * @return 字符串值，数值为其十进制文本
     */
    public String getString(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * @return 布尔值，没有则为false
     */
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    /**
     * @return 长整数值，没有则为0
     */
    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    /**
     * @return 数值，没有则为null
     */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * @return 日期值
     */
    public Date getDate(String name) {
        return (Date) get(name);
    }

    /**
     * @return 引用的行
     */
    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * @return 分录或多选基础资料的行集合
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
