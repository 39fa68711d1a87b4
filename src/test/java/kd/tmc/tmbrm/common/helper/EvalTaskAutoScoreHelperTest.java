/*
 * Checks EvalTaskAutoScoreHelper against the TestData task fixtures: each test generates a task's
 * rows, sets the deduct column, scores the task and compares one column, or it calls the condition
 * helpers directly. Two plug-ins declared here supply a reference quota and a score. The quota
 * plug-in keeps its last request in a static field, so a test must read that field before it
 * scores another task. Columns are compared as sorted text keyed by financial organization and
 * country, so the result does not depend on row order.
 */
package kd.tmc.tmbrm.common.helper;

import static kd.tmc.tmbrm.common.helper.TestData.range;
import static kd.tmc.tmbrm.common.helper.TestData.row;
import static kd.tmc.tmbrm.common.helper.TestData.rows;
import static kd.tmc.tmbrm.common.helper.TestData.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationAutoScoreService;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.AutoScoreReq;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.AutoScoreConditionExpEnum;

class EvalTaskAutoScoreHelperTest {

    /** Reference quota: 20 for each financial organization of the category, in the country when asked. */
    public static class FinOrgCountRefData implements IEvaluationRefData {
        /**
         * Written on each call and never cleared, so it holds the request of the most recent
         * scoring run, whichever test made it.
         */
        static RefDataRequest lastRequest;

        @Override
        @SuppressWarnings("unchecked")
        public List<RefDataItem> getDataItemValue(RefDataRequest request) {
            lastRequest = request;
            // A missing period fails here; failingPluginsEndTheRunWithKDBizException expects the
            // helper to pass this message on inside a KDBizException.
            if (request.getFromDate() == null) {
                throw new IllegalStateException("no period");
            }
            Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) request.getExtMap().get("finOrgIdMap");
            List<RefDataItem> items = new ArrayList<>();
            for (Long finOrgId : request.getFinOrgIds()) {
                Set<Long> finOrgs = finOrgIdMap.get(finOrgId);
                Map<Long, String> countryData = new HashMap<>();
                for (Long countryId : request.getCountrys()) {
                    // Loads each financial organization of the category and counts those in the
                    // country, 20 per match, so each country costs one load per organization.
                    long count = finOrgs.stream().filter(id -> TmcDataServiceHelper.loadSingleFromCache(id, "bd_finorginfo")
                            .getLong("country.id") == countryId).count();
                    countryData.put(countryId, String.valueOf(20 * count));
                }
                RefDataItem item = new RefDataItem();
                item.setFinOrg(finOrgId);
                item.setKey(request.getKey());
                // data counts every financial organization of the category whatever its country;
                // rows not evaluated by country read this value.
                item.setData(String.valueOf(20 * finOrgs.size()));
                item.setCountryData(countryData);
                items.add(item);
            }
            return items;
        }
    }

    /** Scoring plug-in: 50 for each account that the organization holds at a bank of the category. */
    public static class AccountCountScore implements IEvaluationAutoScoreService {
        @Override
        public BigDecimal autoScore(AutoScoreReq req) {
            int accounts = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id", new QFilter[]{
                    TmcAccountHelper.getAccountBankFilterByOrg(req.getOrgId()),
                    new QFilter("bank.bank_cate", "=", req.getFinOrgId())}).size();
            // A row whose category holds no account of the organization fails the whole run rather
            // than scoring zero.
            if (accounts == 0) {
                throw new IllegalStateException("no account bank");
            }
            // The 150 and 50 expected for item2 mean three accounts in category 10 and one in
            // category 20.
            return BigDecimal.valueOf(50L * accounts);
        }
    }

    /**
     * Sets item3 after the rows exist and before scoring, since scoring reads the deduct column
     * into the total and the detail.
     */
    private static DynamicObject scoredTask(DynamicObject task) {
        EvalTaskHelper.setFinOrgAndCountryEntry(task, "bd_bankcgsetting");
        task.getDynamicObjectCollection("entryentity").forEach(t -> t.set("item3", new BigDecimal("5")));
        EvalTaskAutoScoreHelper.autoScore(task);
        return task;
    }

    /** The column of each row keyed finorg#country, the country 0 when empty. */
    private static String column(DynamicObject task, String name) {
        // TreeMap sorts the keys so the text is stable; toMap throws on a repeated key, so two
        // rows with the same organization and country make the test fail.
        return new TreeMap<>(task.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(
                t -> t.getLong("finorg.id") + "#" + t.getLong("country.id"), t -> t.getString(name)))).toString();
    }

    /**
     * Builds a single-bound condition row; range rows come from TestData.range.
     */
    private static DynamicObject condition(AutoScoreConditionExpEnum exp, int value, int score) {
        return row("conditionexp", exp.getValue(), "numvalue1", value, "score", score);
    }

    @Test
    void billItemScoresTheAuditedBillsComboValue() {
        assertEquals("{10#0=90, 20#0=60}", column(scoredTask(task(false)), "item0"));
    }

    @Test
    void quotaItemScoresThePluginsValuePerOrganizationAndCountry() {
        assertEquals("{10#0=80, 20#0=40}", column(scoredTask(task(false)), "item1"));
        // Read before the next scoredTask call, which replaces it.
        RefDataRequest request = FinOrgCountRefData.lastRequest;
        assertEquals("Q1", request.getKey());
        assertEquals(Arrays.asList(10L, 20L), request.getFinOrgIds());
        // allOrgIds holds the task's organization followed by its sub-organization.
        assertEquals(Arrays.asList(1L, 2L), request.getExtMap().get("allOrgIds"));
        assertEquals(new Date(0L), request.getFromDate());
        // Evaluated by country, each row reads its own country's entry in countryData.
        assertEquals("{10#7=40, 10#8=20, 20#7=20}", column(scoredTask(task(true)), "item1"));
        // Rows split by the schedule's countries read the organization's value when not evaluated by country.
        DynamicObject countryRows = task(false);
        countryRows.getDynamicObject("schedule").set("evalcountry", rows(row("fbasedataid", TestData.COUNTRY7)));
        assertEquals("{10#7=80, 20#7=40}", column(scoredTask(countryRows), "item1"));
    }

    @Test
    void pluginItemScoresEachRowByTheScoringPlugin() {
        assertEquals("{10#0=150, 20#0=50}", column(scoredTask(task(false)), "item2"));
    }

    @Test
    void totalAndDetailCountTheDeductItemNegatively() {
        DynamicObject task = scoredTask(task(false));
        assertEquals("{10#0=89.50, 20#0=45.50}", column(task, "totalscore"));
        assertEquals("{10#0=90,80,150,5, 20#0=60,40,50,5}", column(task, "detailscore_tag"));
    }

    @Test
    void quotaConditionsBoundsZeroScoresOthersAndMissingValue() {
        // The rows in order: below 1 scores 5, [60, 80) scores 70, exactly 90 scores 0, from 90 up
        // scores 95, and anything else scores 10.
        DynamicObjectCollection conditions = rows(condition(AutoScoreConditionExpEnum.LESS, 1, 5), range(60, 80, 70),
                condition(AutoScoreConditionExpEnum.EQUALS, 90, 0), condition(AutoScoreConditionExpEnum.LARGE_EQUALS, 90, 95),
                row("conditionexp", AutoScoreConditionExpEnum.OTHERS.getValue(), "score", 10));
        assertEquals(new BigDecimal("70"), EvalTaskAutoScoreHelper.getQuotaValue(new BigDecimal("60"), conditions));
        // 80 is the open upper end of the range and matches no other row, so OTHERS gives 10.
        assertEquals(new BigDecimal("10"), EvalTaskAutoScoreHelper.getQuotaValue(new BigDecimal("80"), conditions));
        // 90 matches the equals row scoring 0, yet the next row's 95 is expected, so a zero score
        // does not decide the result.
        assertEquals(new BigDecimal("95"), EvalTaskAutoScoreHelper.getQuotaValue(new BigDecimal("90"), conditions));
        // A missing value is expected to score as a value below 1 does.
        assertEquals(new BigDecimal("5"), EvalTaskAutoScoreHelper.getQuotaValue(null, conditions));
    }

    @Test
    void failingPluginsEndTheRunWithKDBizException() {
        DynamicObject noPeriod = task(false);
        noPeriod.getDynamicObject("schedule").set("fromdate", null);
        // The plug-in's own message is expected to survive the wrap.
        assertEquals("no period", assertThrows(KDBizException.class, () -> scoredTask(noPeriod)).getMessage());
        // The sub-organization holds no account in category 10.
        DynamicObject subOrgTask = task(false);
        subOrgTask.set("org", row("id", 2L));
        assertEquals("no account bank", assertThrows(KDBizException.class, () -> scoredTask(subOrgTask)).getMessage());
    }

    @Test
    void billFieldIsReadByItsTypeAndOtherTypesScoreZero() {
        DynamicObject bill = row("listed", true, "bank", row("id", 101L), "remark", "A");
        // A boolean true matches the row whose conditionvalue is "1", scoring 30.
        assertEquals(new BigDecimal("30"), EvalTaskAutoScoreHelper.getConditionValue("test_archive", "listed",
                rows(row("conditionvalue", "0", "score", 10), row("conditionvalue", "1", "score", 30)), bill));
        // A base-data reference matches conditionbdid by the referenced id, so 101 picks the
        // second row's 70.
        assertEquals(new BigDecimal("70"), EvalTaskAutoScoreHelper.getConditionValue("test_archive", "bank",
                rows(row("conditionbdid", "102", "score", 50), row("conditionbdid", "101", "score", 70)), bill));
        // A text field scores 0.0 even though a row names its value; the scale matters, since
        // BigDecimal equals treats 0.0 and 0 as different.
        assertEquals(new BigDecimal("0.0"), EvalTaskAutoScoreHelper.getConditionValue("test_archive", "remark",
                rows(row("conditionvalue", "A", "score", 90)), bill));
        // A bill without the bank reference also scores 0.0.
        assertEquals(new BigDecimal("0.0"), EvalTaskAutoScoreHelper.getConditionValue("test_archive", "bank",
                rows(row("conditionbdid", "101", "score", 70)), row("listed", false)));
    }
}
