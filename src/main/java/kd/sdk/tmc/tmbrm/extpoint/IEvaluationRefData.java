/*
 * Extension point of a reference quota: the quota's refplugin names a class implementing it, which
 * gives the quota's values for all financial organizations of a task at once.
 */
package kd.sdk.tmc.tmbrm.extpoint;

import java.util.List;

import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;

public interface IEvaluationRefData {

    /**
     * 获取参考指标值
     *
     * @param request 取值请求
     * @return 每个金融组织的指标值
     */
    List<RefDataItem> getDataItemValue(RefDataRequest request);
}
