/*
 * Emptiness checks: null, or an empty collection, map, string or array, is empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /**
     * 判断对象是否为空
     *
     * @param obj 对象
     * @return null、空集合、空Map、空字符串或空数组为true
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 判断对象是否非空
     *
     * @param obj 对象
     * @return isEmpty的反
     */
    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
