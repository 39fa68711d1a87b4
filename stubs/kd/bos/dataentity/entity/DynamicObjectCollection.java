/*
 * Stand-in for the platform, which can't be had here: the rows of an entry.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /**
     * 新增空行
     *
     * @return 新增的行
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject();
        add(row);
        return row;
    }

    /**
     * @return 行数
     */
    public int getRowCount() {
        return size();
    }
}
