/*
 * Stand-in for the platform, which can't be had here: a condition on one property ("=" or "in"),
 * with and-parts. A property whose value is a row compares by that row's id; numbers by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equals(cp)) {
            throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * 追加并且条件
     *
     * @return 本条件
     */
    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    /**
     * @return 只含本条件的数组
     */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 判断行是否满足本条件及其所有并且条件
     *
     * @param row 数据行
     * @return 是否满足
     */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        Collection<?> expected = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        return expected.stream().anyMatch(v -> same(actual, v)) && ands.stream().allMatch(f -> f.test(row));
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return Objects.equals(actual, expected);
    }
}
