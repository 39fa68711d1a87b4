/*
 * Stand-in for the platform, which can't be had here: loads a plug-in class by name.
 */
package kd.bos.dataentity;

public class TypesContainer {
    /**
     * @param className 类名
     * @return 类
     */
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
