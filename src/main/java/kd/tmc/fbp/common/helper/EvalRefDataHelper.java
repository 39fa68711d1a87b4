/*
 * Organization ids that the reference-quota plug-ins receive: an organization with all its
 * subordinates (bos_org.parent), and the financial organizations (bd_finorginfo) of each bank
 * category, or each financial organization by itself.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EvalRefDataHelper {

    /**
     * 获取组织及其所有下级组织
     *
     * @param orgId 组织id
     * @return 组织id及所有下级组织id
     */
    public static List<Long> getAllSubOrgIds(Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        for (int i = 0; i < orgIds.size(); i++) {
            Map<Object, DynamicObject> subOrgs = TmcDataServiceHelper.loadFromCache(
                    "bos_org", "id", new QFilter[]{new QFilter("parent", "=", orgIds.get(i))});
            for (DynamicObject subOrg : subOrgs.values()) {
                if (!orgIds.contains(subOrg.getLong("id"))) {
                    orgIds.add(subOrg.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * 获取被评金融组织对应的所有金融组织
     *
     * @param finOrgIds 被评金融组织id，银行类别任务为银行类别id
     * @param isBank    是否银行类别任务
     * @return key:被评金融组织id -> value:金融组织id集合
     */
    public static Map<Long, Set<Long>> getAllFinOrgIds(List<Long> finOrgIds, boolean isBank) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Long finOrgId : finOrgIds) {
            if (isBank) {
                Map<Object, DynamicObject> finOrgs = TmcDataServiceHelper.loadFromCache(
                        "bd_finorginfo", "id", new QFilter[]{new QFilter("bank_cate", "=", finOrgId)});
                result.put(finOrgId, finOrgs.values().stream().map(t -> t.getLong("id")).collect(Collectors.toSet()));
            } else {
                result.put(finOrgId, new HashSet<>(Collections.singleton(finOrgId)));
            }
        }
        return result;
    }
}
