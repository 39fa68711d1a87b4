/*
 * Computes automatic scores on an evaluation task bill: for every proposal item whose evaluation
 * method is AUTO, each task row gets a score written into the column "item" plus the item's
 * position, after which the row's weighted total and comma-joined detail string are rebuilt. The
 * item's auto-score scheme picks one of three score sources: a field on an audited bill of the
 * row's financial organization matched against condition rows, a reference quota value fetched
 * once per item through a plugin and matched against numeric ranges, or a scoring plugin called
 * per row. Plugin failures are logged and rethrown as KDBizException.
 */
package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationAutoScoreService;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.AutoScoreReq;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.AutoScoreConditionExpEnum;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;

import org.apache.commons.lang3.StringUtils;

public class EvalTaskAutoScoreHelper {
    private static final Log logger = LogFactory.getLog(EvalTaskAutoScoreHelper.class);
    /**
     * Fallback score of 0.0 returned when no condition matches; getQuotaValue also uses it as the
     * threshold above which a matched score ends the scan.
     */
    private static final BigDecimal DEFAULT_SCORE = new BigDecimal("0.0");

    /**
     * 扫描自动评分的评价指标，并计算值
     *
     * @param taskBill 评价任务单
     */
    public static void autoScore(DynamicObject taskBill) {
        DynamicObject schedule = taskBill.getDynamicObject("schedule");
        DynamicObject proposal = schedule.getDynamicObject("evalproposal");
        // The position of each proposal entry is the item index i, so entry 0 scores into row
        // column "item0", entry 1 into "item1", and so on; calculateScore and setRowDetailScore
        // rely on the same ordering.
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposal.getLong("id"));
        // The full item is read from this map by primary key, and its evamethod and
        // autoscorescheme decide how the item is scored.
        Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);
        int len = itemList.size();
        DynamicObjectCollection entryEntity = taskBill.getDynamicObjectCollection("entryentity");
        // Only rows with a financial organization contribute ids; the list is sent as one batch to
        // the reference-quota plugin.
        List<Long> finOrgs = entryEntity.stream()
                .map(t -> t.getDynamicObject("finorg"))
                .filter(t -> !EmptyUtil.isEmpty(t))
                .map(t -> t.getLong("id"))
                .collect(Collectors.toList());
        boolean evalByCountry = schedule.getBoolean("evalbycountry");
        Map<String, String> finorgCountryMap = new HashMap<>();
        // Stays empty unless the schedule evaluates by country; while it is empty, getQuotaValue
        // keys every value with country 0.
        List<Long> countrys = new ArrayList<>(10);
        if (evalByCountry) {
            countrys = entryEntity.stream()
                    .map(t -> t.getDynamicObject("country"))
                    .filter(t -> !EmptyUtil.isEmpty(t))
                    .map(t -> t.getLong("id"))
                    .collect(Collectors.toList());

            for (DynamicObject entry : entryEntity) {
                DynamicObject finOrg = entry.getDynamicObject("finorg");
                DynamicObject country = entry.getDynamicObject("country");
                if (EmptyUtil.isNoEmpty(finOrg) && EmptyUtil.isNoEmpty(country)) {
                    // Key is financial organization id and country id joined by '#', e.g.
                    // "1001#7", mapped to the country id.
                    String key = finOrg.getString("id") + "#" + country.getString("id");
                    finorgCountryMap.put(key, country.getString("id"));
                }
            }
        }
        String finOrgType = taskBill.getString("finorgtype");
        Long orgId = taskBill.getDynamicObject("org").getLong("id");
        for (int i = 0; i < len; i++) {
            DynamicObject item = itemList.get(i).getDynamicObject("item");
            // 获取评分内容，再做自动评分
            item = itemMap.get(item.getPkValue());
            String evaMethod = item.getString("evamethod");
            if (EvalMethodEnum.AUTO.getValue().equals(evaMethod)) {
                // AUTO items are expected to carry an auto-score scheme, loaded from cache by its
                // id.
                DynamicObject autoScoreScheme = getAutoScoreScheme(item.getDynamicObject("autoscorescheme").getLong("id"));
                String scoreWay = autoScoreScheme.getString("scoreway");
                // 取指标场景，针对所有的参考指标先取值(key = number#finOrgId#countryId, value = 值)
                Map<String, BigDecimal> quotaValueMap = new HashMap<>();
                // For condition scoring with the QUOTA source, values for all rows are fetched
                // once per item before the row loop rather than once per row.
                if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {
                    String valueSource = autoScoreScheme.getString("valuesource");
                    if (AutoScoreValueSourceEnum.QUOTA.getValue().equals(valueSource)) {
                        DynamicObject quota = autoScoreScheme.getDynamicObject("quota");
                        quotaValueMap = getQuotaValue(quota, finOrgs, countrys, finorgCountryMap, finOrgType, orgId, schedule);
                    }
                }
                // 自动评分实现
                int idx = 0;
                // 遍历所有评分行
                for (DynamicObject entry : entryEntity) {
                    DynamicObject finOrg = entry.getDynamicObject("finorg");
                    // Rows without a financial organization keep this 0.0 score instead of being
                    // skipped, so their column and total are still written.
                    BigDecimal score = DEFAULT_SCORE;
                    // 判断finOrg是否有值，没有则置默认值
                    if (EmptyUtil.isNoEmpty(finOrg)) {
                        // 非插件取值
                        if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {
                            String valueSource = autoScoreScheme.getString("valuesource");
                            // 单据取值
                            if (AutoScoreValueSourceEnum.BILL.getValue().equals(valueSource)) {
                                // 获取取值单据
                                DynamicObject valueBill = autoScoreScheme.getDynamicObject("valuebill");
                                String entityKey = valueBill.getString("number");
                                // valuefield names the field on the bill whose value is compared
                                // with the condition rows.
                                String prop = autoScoreScheme.getString("valuefield");
                                // 获取档案单据，用于取属性值
                                DynamicObject archivesBill = getAutoScoreBill(entityKey, finOrg.getLong("id"), prop);
                                // When no audited bill exists for the organization the score stays
                                // 0.0.
                                if (EmptyUtil.isNoEmpty(archivesBill)) {
                                    // 获取单据值之后，匹配条件设置的值，确定返回的评分
                                    DynamicObjectCollection conditionEntry = autoScoreScheme.getDynamicObjectCollection("conditionentry");
                                    score = getConditionValue(entityKey, prop, conditionEntry, archivesBill);
                                }
                            } else {
                                // 参考指标取值：根据指标设置，从资源中取值得到score
                                DynamicObject quota = autoScoreScheme.getDynamicObject("quota");
                                long finOrgId = finOrg.getLong("id");
                                // Rows without a country, or of a schedule not evaluated by
                                // country, use 0, which matches the "#0" keys built when no
                                // country ids were sent to the plugin.
                                long countryId = 0;
                                DynamicObject country = entry.getDynamicObject("country");
                                if (evalByCountry && EmptyUtil.isNoEmpty(country)) {
                                    countryId = country.getLong("id");
                                }
                                String quotaNumber = quota.getString("number");
                                // For quota number "Q1", organization 1001 and no country the key
                                // is "Q1#1001#0"; a missing key yields null, which getQuotaValue
                                // scores as zero.
                                String key = quotaNumber + "#" + finOrgId + "#" + countryId;
                                BigDecimal value = quotaValueMap.get(key);
                                DynamicObjectCollection conditionEntry = autoScoreScheme.getDynamicObjectCollection("conditionentry");
                                score = getQuotaValue(value, conditionEntry);
                            }
                        } else { // 插件取值
                            String autoScorePlugin = autoScoreScheme.getString("plugin");
                            // Called once per row, so the plugin class is instantiated for every
                            // row of every plugin-scored item.
                            score = getAutoScoreByPlugin(autoScorePlugin, finOrg.getLong("id"), taskBill.getDynamicObject("org").getLong("id"), schedule, taskBill.getString("finorgtype"));
                        }
                    }
                    // Only AUTO item columns are overwritten; columns of other items keep the
                    // value the row already has and still count in the total.
                    entry.set("item" + i, score);
                    // 本条目计算完计算总分，计算并赋值totalscore
                    calculateScore(taskBill, idx, itemList);
                    // 明细评分tag值, 以','作为分割
                    setRowDetailScore(taskBill, idx, itemList);
                    // idx follows the row's position in entryentity, which calculateScore and
                    // setRowDetailScore use to fetch the same row again.
                    idx += 1;
                }
            }
        }
    }


    /**
     * 插件方式取值
     *
     * @param plugin 插件
     * @param finOrgId 金融组织
     * @param orgId 企业组织
     * @param schedule 评价计划
     * @param finOrgType 金融组织类型
     * @return 插件取值
     */
    public static BigDecimal getAutoScoreByPlugin(String plugin, Long finOrgId, Long orgId, DynamicObject schedule, String finOrgType) {
        // 反射获取插件实现
        Class<?> pluginClass = TypesContainer.getOrRegister(plugin.trim());
        // Any failure here, including a class that cannot be instantiated, one not implementing
        // IEvaluationAutoScoreService, or an error thrown by the plugin, is logged and rethrown as
        // KDBizException with the original message, ending the whole scoring run.
        try {
            IEvaluationAutoScoreService autoScoreService = (IEvaluationAutoScoreService) pluginClass.newInstance();
            AutoScoreReq req = createAutoScoreReq(finOrgId, orgId, schedule, finOrgType);
            return autoScoreService.autoScore(req);
        } catch (Exception e) {
            logger.error("自动评分插件取值错误：", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 自动评分完成后计算总分，并赋值totalscore字段
     * @param taskBill 评价任务单单据
     * @param idx 行索引
     * @param itemList 评价指标分录
     */
    private static void calculateScore(DynamicObject taskBill, int idx, DynamicObjectCollection itemList) {
        // The row is fetched by position, so idx must follow entryentity order.
        DynamicObject row = taskBill.getDynamicObjectCollection("entryentity").get(idx);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject item = itemList.get(i); // 分录信息
            boolean isdeduct = item.getDynamicObject("item").getBoolean("isdeduct"); // 是否负向评分
            //计算分数 分值为负时处理
            BigDecimal sign = isdeduct ? BigDecimal.valueOf(-1) : BigDecimal.ONE; // 符号
            // Each term is sign × score × weight / 100, rounded to two decimals half-up before
            // summing; a null score counts as zero. Example: score 80 with weight 30 gives 24.00,
            // and a deduct item with score 5 and weight 10 gives -0.50, for a total of 23.50.
            total = total.add(sign.multiply(row.getBigDecimal("item"+i) == null ? BigDecimal.ZERO : row.getBigDecimal("item"+i)).multiply(item.getBigDecimal("weight")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        }
        // Rewritten after every AUTO item, so the last call reflects all columns.
        row.set("totalscore", total);
    }

    /**
     * Stores the row's item scores in item order joined by commas, writing the literal "null" for
     * empty columns, e.g. "80.0,null,5".
     */
    private static void setRowDetailScore(DynamicObject taskBill, int idx, DynamicObjectCollection itemList) {
        DynamicObject row = taskBill.getDynamicObjectCollection("entryentity").get(idx);
        int itemSize = itemList.size();
        List<String> scoreList = new ArrayList<>(itemSize);
        for (int i = 0; i < itemSize; i++) {
            BigDecimal score = row.getBigDecimal("item" + i);
            scoreList.add(score == null ? "null" : score.toString());
        }
        row.set("detailscore_tag", StringUtils.join(scoreList, ","));
    }

    /**
     * 获取自动评分方案
     *
     * @param autoSchemeId 自动评分方案ID
     * @return 自动评分方案
     */
    public static DynamicObject getAutoScoreScheme(long autoSchemeId) {
        return TmcDataServiceHelper.loadSingleFromCache(autoSchemeId, "tmbrm_autoscore_proposal");
    }

    /**
     * 获取自动评分的单据
     *
     * @param entity   实体标识
     * @param archiveId 档案ID
     * @param prop     取值字段
     * @return 单据
     */
    public static DynamicObject getAutoScoreBill(String entity, long archiveId, String prop) {
        // Only audited bills whose finorg equals the row's organization qualify; prop is passed as
        // the field list to load.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("finorg", "=", archiveId);
        return TmcDataServiceHelper.loadSingle(entity, prop, filter.toArray());
    }

    /**
     * 获取自动评分条件值
     *
     * @param entityKey     取值单据实体标识
     * @param prop          取值字段
     * @param conditionEntry 条件
     * @param archiveBill 档案单据，用于判断评分
     * @return 评分
     */
    public static BigDecimal getConditionValue(String entityKey, String prop, DynamicObjectCollection conditionEntry, DynamicObject archiveBill) {
        // The property type in the bill's metadata decides the comparison: combo values as their
        // stored string, booleans as "1" or "0", base data by its id; any other type, a field not
        // found, or an empty base data field scores 0.0.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
        IDataEntityProperty property = entityType.findProperty(prop);
        if (property instanceof ComboProp) {
            String srcBillPropValue = archiveBill.getString(prop);
            return getConditionStringValue(conditionEntry, srcBillPropValue);
        } else if (property instanceof BooleanProp) {
            boolean booleanValue = archiveBill.getBoolean(prop);
            String srcBillPropValue = booleanValue? "1" : "0";
            return getConditionStringValue(conditionEntry, srcBillPropValue);
        } else if (property instanceof BasedataProp) {
            DynamicObject baseDataValue = archiveBill.getDynamicObject(prop);
            return null == baseDataValue ? DEFAULT_SCORE : getConditionBaseDataValue(conditionEntry, baseDataValue.getLong("id"));
        }
        return DEFAULT_SCORE;
    }

    /**
     * 获取自动评分条件值
     *
     * @param value          校验值
     * @param conditionEntry 条件
     * @return 评分
     */
    public static BigDecimal getQuotaValue(BigDecimal value, DynamicObjectCollection conditionEntry) {
        // An absent quota value is scored as zero rather than skipped.
        if (null == value) {
            value = BigDecimal.ZERO;
        }
        BigDecimal result = DEFAULT_SCORE;
        // Conditions are checked in entry order; a match only replaces result, and the first
        // result above 0.0 is returned at once.
        for (DynamicObject condition : conditionEntry) {
            String conditionExp = condition.getString("conditionexp");
            BigDecimal numValue1 = condition.getBigDecimal("numvalue1");
            BigDecimal numValue2 = condition.getBigDecimal("numvalue2");
            BigDecimal score = condition.getBigDecimal("score");
            AutoScoreConditionExpEnum conditionExpEnum = AutoScoreConditionExpEnum.getEnumByValue(conditionExp);
            switch (conditionExpEnum) {
                case LARGE: {
                    if (value.compareTo(numValue1) > 0) {
                        result = score;
                    }
                    break;
                }
                case LARGE_EQUALS: {
                    if (value.compareTo(numValue1) >= 0) {
                        result = score;
                    }
                    break;
                }
                case EQUALS: {
                    if (value.compareTo(numValue1) == 0) {
                        result = score;
                    }
                    break;
                }
                case LESS: {
                    if (value.compareTo(numValue1) < 0) {
                        result = score;
                    }
                    break;
                }
                case LESS_EQUALS: {
                    if (value.compareTo(numValue1) <= 0) {
                        result = score;
                    }
                    break;
                }
                case LARGE_EQUALS_LESS: {
                    // The range includes its lower bound and excludes its upper: with numvalue1 60
                    // and numvalue2 80, value 60 matches and 80 does not.
                    if (value.compareTo(numValue1) >= 0 && value.compareTo(numValue2) < 0) {
                        result = score;
                    }
                    break;
                }
                default:
                    break;
            }
            // A matched score of zero or less does not stop the scan, so a later match or an
            // OTHERS row can still replace it.
            if (result.compareTo(DEFAULT_SCORE) > 0) {
                return result;
            }
        }
        // 走到这里说明判定不成立，取其他
        DynamicObject otherCondition = conditionEntry.stream()
                .filter(v -> AutoScoreConditionExpEnum.OTHERS.getValue().equals(v.getString("conditionexp")))
                .findAny()
                .orElse(null);
        // Reached when no score above 0.0 was found; an OTHERS row's score then replaces any
        // result so far, e.g. value 95 matching no range returns the OTHERS score.
        if (EmptyUtil.isNoEmpty(otherCondition)) {
            return otherCondition.getBigDecimal("score");
        }
        return result;
    }

    /**
     * 获取参考指标取值
     *
     * @param countryIds  国家ID
     * @return key = number#finOrgId#countryId, value = 指标值
     */
    public static Map<String, BigDecimal> getQuotaValue(DynamicObject quota, List<Long> finOrgs, List<Long> countryIds,
                                                        Map<String, String> finorgCountryMap, String finOrgType, Long orgId, DynamicObject schedule) {
        // Sub-organization ids of the task organization and the map from
        // EvalRefDataHelper.getAllFinOrgIds travel to the plugin through the ext map, not through
        // request fields.
        List<Long> allOrgIds = EvalRefDataHelper.getAllSubOrgIds(orgId);
        // This flag is passed to getAllFinOrgIds to tell bank-type tasks from other financial
        // organization types.
        boolean isBank = "bd_bankcgsetting".equals(finOrgType);
        // 获取所有金融组织
        Map<Long, Set<Long>> finOrgIdMap = EvalRefDataHelper.getAllFinOrgIds(finOrgs, isBank);
        //参数集合
        Map<String, Object> extMap = new HashMap<>(16);
        extMap.put("allOrgIds", allOrgIds);
        extMap.put("finOrgIdMap", finOrgIdMap);
        Map<String, BigDecimal> itemMap = new HashMap<>(16);
        RefDataRequest request = new RefDataRequest();
        request.setOrgId(orgId); //组织ID
        request.setFinOrgType(finOrgType); //银行/财务组织
        request.setFinOrgIds(finOrgs); //金融组织IDs
        request.setCountrys(countryIds); //国家IDs
        // The quota number is sent as the key; the plugin's returned item keys become the map
        // keys, so they must equal this number for autoScore's lookups to hit.
        request.setKey(quota.getString("number")); //指标标识
        request.setFromDate(schedule.getDate("fromdate")); //起始日期
        request.setToDate(schedule.getDate("todate")); //结束日期
        request.setExtMap(extMap);
        try {
            // The refplugin class must implement IEvaluationRefData and have a no-arg constructor;
            // any failure, including data strings that are not numbers, is logged and rethrown as
            // KDBizException.
            String refPlugin = quota.getString("refplugin").trim();
            Class<?> pluginClass = TypesContainer.getOrRegister(refPlugin);
            IEvaluationRefData evaluationRefData = (IEvaluationRefData) pluginClass.newInstance();
            List<RefDataItem> itemResults = evaluationRefData.getDataItemValue(request);
            if (!EmptyUtil.isEmpty(itemResults)) {
                for (RefDataItem refDataItem : itemResults) {
                    Long finOrg = refDataItem.getFinOrg();
                    String key = refDataItem.getKey();
                    // With no country ids each organization gets one value under country 0;
                    // otherwise one value per entry in the item's country data.
                    if (EmptyUtil.isEmpty(countryIds)) {
                        String mapKey = key + "#" + finOrg + "#0";
                        // Data strings are parsed with new BigDecimal, so "12.5" becomes 12.5; a
                        // later item with the same key replaces an earlier one.
                        itemMap.put(mapKey, new BigDecimal(refDataItem.getData()));
                    } else {
                        Map<Long, String> countryData = refDataItem.getCountryData();
                        for (Map.Entry<Long, String> entry : countryData.entrySet()) {
                            Long countryId = entry.getKey();
                            String mapKey = key + "#" + finOrg + "#" + countryId;
                            itemMap.put(mapKey, new BigDecimal(entry.getValue()));
                        }
                    }

                }
            }
        } catch (Exception e) {
            logger.error("参考指标插件取值错误：", e);
            throw new KDBizException(e.getMessage());
        }
        return itemMap;
    }

    /**
     * Returns the score of the first condition whose conditionvalue equals the bill's value, else
     * 0.0.
     */
    private static BigDecimal getConditionStringValue(DynamicObjectCollection conditionEntry, String srcBillPropValue) {
        for (DynamicObject entry : conditionEntry) {
            String entryValue = entry.getString("conditionvalue");
            if (entryValue.equals(srcBillPropValue)) {
                return entry.getBigDecimal("score");
            }
        }
        // 没有找到传入默认分数
        return DEFAULT_SCORE;
    }

    /**
     * Same first-match rule, comparing conditionbdid with the base data id written as a decimal
     * string.
     */
    private static BigDecimal getConditionBaseDataValue(DynamicObjectCollection conditionEntry, Long baseDataId) {
        for (DynamicObject entry : conditionEntry) {
            String entryValue = entry.getString("conditionbdid");
            if (entryValue.equals(String.valueOf(baseDataId))) {
                return entry.getBigDecimal("score");
            }
        }
        // 没有找到传入默认分数
        return DEFAULT_SCORE;
    }

    /**
     * Copies the organization ids, type and the schedule's fromdate/todate period into the request
     * handed to the scoring plugin.
     */
    public static AutoScoreReq createAutoScoreReq(Long finOrgId, Long orgId, DynamicObject schdule, String finOrgType) {
        AutoScoreReq req = new AutoScoreReq();
        req.setOrgId(orgId);
        req.setFinOrgId(finOrgId);
        req.setFinOrgType(finOrgType);
        req.setFromDate(schdule.getDate("fromdate"));
        req.setToDate(schdule.getDate("todate"));
        return req;
    }
}
