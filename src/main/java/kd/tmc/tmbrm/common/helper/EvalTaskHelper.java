/*
 * Builds the data an evaluation task works on: it loads a proposal's item entries and the full
 * items they reference from cache, and fills an empty task entry with one row per evaluated
 * financial organization, optionally split by country. When the schedule evaluates by country but
 * names no countries, countries are derived from the organization's account banks, keyed by
 * organization id and country id, and only matching pairs become rows.
 */
package kd.tmc.tmbrm.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;

public class EvalTaskHelper {
    private static final Log logger = LogFactory.getLog(EvalTaskHelper.class);

    /**
     * 获取评价方案的评价指标分录
     *
     * @param proposalId 评价方案id
     * @return 评价指标分录
     */
    public static DynamicObjectCollection getProposalItemEntry(Long proposalId) {
        // The proposal comes from cache; its entryentity order defines the item indexes used when
        // scoring.
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(proposalId, "tmbrm_evaluateproposal");
        return proposal.getDynamicObjectCollection("entryentity");
    }

    /**
     * 批量获取评价指标内容，按分录中的评价指标重新加载
     *
     * @param itemList 评价方案浅层评价指标集合
     * @return key:评价指标id -> value:评价项内容实体
     */
    public static Map<Object, DynamicObject> getEvalItemsByIds(DynamicObjectCollection itemList) {
        // Primary keys are collected in entry order; the returned map is keyed by primary key, so
        // a repeated item appears once.
        Object[] itemIds = itemList.stream().map(t -> t.getDynamicObject("item").getPkValue()).toArray();
        return TmcDataServiceHelper.loadFromCache(itemIds, "tmbrm_evaluationitem");
    }

    /**
     * Rows are generated only when no row has a financial organization and the task is not
     * terminated; otherwise the entry is left as it is.
     */
    public static void setFinOrgAndCountryEntry(DynamicObject evaluteTask, String finOrgType) {
        DynamicObjectCollection entryEntity = evaluteTask.getDynamicObjectCollection("entryentity");

        DynamicObject schedule = evaluteTask.getDynamicObject("schedule");
        String evaluateStatus = evaluteTask.getString("evaluatestatus");
        boolean specify = schedule.getBoolean("specify");
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        // Bank-type tasks read targets from evaltarget, other types from evaltargetfin; each
        // target's fbasedataid is the organization.
        String targetField = "bd_bankcgsetting".equals(finOrgType) ? "evaltarget" : "evaltargetfin";
        DynamicObjectCollection targets = schedule.getDynamicObjectCollection(targetField); // 被评金融组织

        DynamicObjectCollection countrysDC = schedule.getDynamicObjectCollection("evalcountry");
        Map<String, DynamicObject> countrys = new HashMap<>();
        // Countries are derived only when targets are specified, the schedule evaluates by country
        // and lists no countries of its own.
        if (specify && evalByCountry && EmptyUtil.isEmpty(countrysDC)) {
            countrys = getCountrys(targets, null, finOrgType, evaluteTask);
        }

        // 金融组织分录
        List<DynamicObject> finOrgs = entryEntity.stream()
                .map(t -> t.getDynamicObject("finorg"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(finOrgs) && !EvaluationTaskStatusEnum.TERMINATED.getValue().equals(evaluateStatus)) {
            // 非指定被评金融组织，新增空行
            if (!specify && entryEntity.size() < 1) {
                // Without specified targets an empty entry gets one blank row; an entry that
                // already has rows falls through to generation from targets.
                entryEntity.addNew();
                return;
            }
            // 按被评金融组织生成分录
            if (EmptyUtil.isEmpty(targets)) {
                return;
            }
            for (DynamicObject target : targets) {
                // Explicit schedule countries give the cross product: two targets and three
                // countries yield six rows.
                if (EmptyUtil.isNoEmpty(countrysDC)) {
                    for (DynamicObject country : countrysDC) {
                        DynamicObject row = entryEntity.addNew();
                        int rowCount = entryEntity.getRowCount();
                        // seq is the row count after adding, so rows are numbered from 1 in
                        // creation order.
                        row.set("seq", rowCount);
                        row.set("finorg", target.getDynamicObject("fbasedataid"));
                        row.set("country", country.getDynamicObject("fbasedataid"));
                    }
                } else if (EmptyUtil.isNoEmpty(countrys)) {
                    for (Map.Entry<String, DynamicObject> entry : countrys.entrySet()) {
                        String key = entry.getKey();
                        // Keys are "organizationId#countryId"; only entries whose id part equals
                        // the target's id create rows, one per distinct country.
                        long bankId = Long.parseLong(key.split("#")[0]);
                        if (target.getDynamicObject("fbasedataid").getLong("id") == bankId) {
                            DynamicObject row = entryEntity.addNew();
                            int rowCount = entryEntity.getRowCount();
                            row.set("seq", rowCount);
                            row.set("finorg", target.getDynamicObject("fbasedataid"));
                            row.set("country", entry.getValue());
                        }
                    }
                } else {
                    // Without country information each target gets one row with the country left
                    // empty.
                    DynamicObject row = entryEntity.addNew();
                    int rowCount = entryEntity.getRowCount();
                    row.set("seq", rowCount);
                    row.set("finorg", target.getDynamicObject("fbasedataid"));
                }

            }
        }
    }

    /**
     * 根据银行账户获取被评金融组织对应的国家
     *
     * @param targets     被评金融组织
     * @param bankIds     bankIds
     * @param finOrgType  金融组织类型
     * @param evaluteTask 评价任务单
     * @return key: 金融组织id#国家id, value: 国家
     */
    public static Map<String, DynamicObject> getCountrys(DynamicObjectCollection targets, Set<Long> bankIds, String finOrgType, DynamicObject evaluteTask) {
        // Account banks are filtered by the task organization's account-bank filter, by the
        // schedule's financial organization type, and by bankIds when non-empty, otherwise by the
        // targets' ids.
        DynamicObject org = evaluteTask.getDynamicObject("org");
        QFilter baseDataFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        DynamicObject schedule = evaluteTask.getDynamicObject("schedule");
        DynamicObject fintype = schedule.getDynamicObject("fintype");
        // The type is reloaded from cache so its type field can be read for the filter.
        fintype = TmcDataServiceHelper.loadSingleFromCache(fintype.getPkValue(), "bd_finorgtype");
        QFilter bankFilter = new QFilter("finorgtype", "=", fintype.getString("type"));
        Map<String, DynamicObject> result = new HashMap<>();
        // 根据帐户，获取金融组织
        if ("bd_bankcgsetting".equals(finOrgType)) {
            // key: bank_cate.id + "#" + country
            // value: country
            Set<Long> bankCateId = EmptyUtil.isNoEmpty(bankIds) ? bankIds : targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // Bank-type tasks match ids against bank.bank_cate.id, other types against bank.id.
            Map<Object, DynamicObject> accountBanks = TmcDataServiceHelper.loadFromCache(
                    "bd_accountbanks",
                    "id,bank.bank_cate.id,bank.country",
                    new QFilter[]{baseDataFilter, bankFilter, new QFilter("bank.bank_cate.id", "in", bankCateId)});
            for (DynamicObject accountBank : accountBanks.values()) {
                // Banks without a country get key suffix "0" and a null value; several accounts
                // sharing organization and country collapse into one entry, e.g. "1001#7".
                String key = accountBank.getLong("bank.bank_cate.id") + "#" + (null == accountBank.getDynamicObject("bank.country") ? "0" : accountBank.getDynamicObject("bank.country").getLong("id"));
                result.put(key, accountBank.getDynamicObject("bank.country"));
            }
        } else {
            // key: bank.id + "#" + country
            // value: country
            Set<Long> finOrgIds = EmptyUtil.isNoEmpty(bankIds) ? bankIds : targets.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            Map<Object, DynamicObject> accountBanks = TmcDataServiceHelper.loadFromCache(
                    "bd_accountbanks",
                    "id,bank.id,bank.country country",
                    new QFilter[]{baseDataFilter, bankFilter, new QFilter("bank.id", "in", finOrgIds)});
            for (DynamicObject accountBank : accountBanks.values()) {
                String key = accountBank.getLong("bank.id") + "#" + (null == accountBank.getDynamicObject("bank.country") ? "0" : accountBank.getDynamicObject("bank.country").getLong("id"));
                result.put(key, accountBank.getDynamicObject("bank.country"));
            }
        }
        logger.info("getCountrys result: {}", result);
        return result;
    }
}
