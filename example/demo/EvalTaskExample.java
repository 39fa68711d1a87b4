/*
 * Runs every job of the evaluation-task helpers as the product's bill plug-ins would: it does the
 * platform's part (saves the data into the stand-in DataStore and registers a bill's metadata),
 * declares the two plug-ins that whoever configures a scheme would write, then builds a task bill,
 * generates its rows by bank category and country, scores it and prints each row.
 */
package demo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationAutoScoreService;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.AutoScoreReq;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.AutoScoreConditionExpEnum;
import kd.tmc.tmbrm.common.enums.AutoScoreValueSourceEnum;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;
import kd.tmc.tmbrm.common.helper.EvalTaskAutoScoreHelper;
import kd.tmc.tmbrm.common.helper.EvalTaskHelper;

public class EvalTaskExample {

    /**
     * Reference quota "deposit": the balance that the organization and its sub-organizations keep
     * at the financial organizations of each bank category, per country.
     */
    public static class DepositRefData implements IEvaluationRefData {
        /**
         * Builds one item per requested id, here a bank category. It fills only countryData, one
         * entry per requested country, and leaves data unset. Each value sums the balances of all
         * accounts whose company is in allOrgIds and whose bank is one of the category's financial
         * organizations in that country. A country with no such account gives "0", because the sum
         * starts from zero.
         */
        @Override
        @SuppressWarnings("unchecked")
        public List<RefDataItem> getDataItemValue(RefDataRequest request) {
            List<Long> orgIds = (List<Long>) request.getExtMap().get("allOrgIds");
            Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) request.getExtMap().get("finOrgIdMap");
            List<RefDataItem> items = new ArrayList<>();
            for (Long cateId : request.getFinOrgIds()) {
                RefDataItem item = new RefDataItem();
                item.setFinOrg(cateId);
                item.setKey(request.getKey());
                item.setCountryData(new HashMap<>());
                for (Long countryId : request.getCountrys()) {
                    // With both organizations in allOrgIds, Bank A in Singapore reads 500 + 700 =
                    // 1200, Bank A in China 8000 and Bank B in Singapore 900.
                    BigDecimal balance = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id,balance", new QFilter[]{
                            new QFilter("company", "in", orgIds),
                            new QFilter("bank", "in", finOrgIdMap.get(cateId)),
                            new QFilter("bank.country", "=", countryId)}).values().stream()
                            .map(t -> t.getBigDecimal("balance")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // toPlainString keeps the text free of exponent notation, which matters
                    // because the condition rows compare it as a number.
                    item.getCountryData().put(countryId, balance.toPlainString());
                }
                items.add(item);
            }
            return items;
        }
    }

    /**
     * Scoring plug-in "relationship": 40 for each account that the organization holds at a bank
     * of the category, at most 100.
     */
    public static class RelationshipScore implements IEvaluationAutoScoreService {
        /**
         * Counts only accounts whose company is the request's organization itself, not its
         * sub-organizations, at any financial organization of the row's category. For the head
         * office, Bank A has accounts 111 and 112, so 2 × 40 = 80, and Bank B has 121, so 40. A
         * third account would give 120, which the min cuts to 100.
         */
        @Override
        public BigDecimal autoScore(AutoScoreReq req) {
            int accounts = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id", new QFilter[]{
                    TmcAccountHelper.getAccountBankFilterByOrg(req.getOrgId()),
                    new QFilter("bank.bank_cate", "=", req.getFinOrgId())}).size();
            return BigDecimal.valueOf(Math.min(100, 40 * accounts));
        }
    }

    /**
     * Saves master data first, then the schemes, items and proposal, and builds the task last,
     * because the schedule refers to the proposal only by id and row generation and scoring read
     * these rows back from the DataStore.
     */
    public static void main(String[] args) {
        DynamicObject org = save("bos_org", "id", 1L, "name", "Head office");
        // The branch's parent is the head office; EvalRefDataHelper.getAllSubOrgIds follows
        // bos_org.parent, and this link is what makes the branch a sub-organization.
        save("bos_org", "id", 2L, "name", "Branch", "parent", org);
        DynamicObject cateA = save("bd_bankcgsetting", "id", 10L, "name", "Bank A");
        DynamicObject cateB = save("bd_bankcgsetting", "id", 20L, "name", "Bank B");
        // Countries are built without being saved; they are reached only through the financial
        // organizations that hold them.
        DynamicObject china = row("id", 1L, "name", "China");
        DynamicObject singapore = row("id", 2L, "name", "Singapore");
        // The schedule's fintype points at this row by id 5.
        save("bd_finorgtype", "id", 5L, "type", "bank");
        // financial organization, its category and country, and the account that an organization holds there
        Object[][] banks = {{11L, cateA, china, 1L, "8000"}, {12L, cateA, singapore, 1L, "500"},
                {13L, cateA, singapore, 2L, "700"}, {21L, cateB, china, 1L, "6000"}, {22L, cateB, singapore, 2L, "900"}};
        // Account ids are 100 plus the financial organization's id, so 111 to 122, with one
        // account per financial organization; company holds the organization id rather than its
        // row.
        for (Object[] bank : banks) {
            DynamicObject finOrg = save("bd_finorginfo", "id", bank[0], "bank_cate", bank[1], "country", bank[2]);
            save("bd_accountbanks", "id", 100L + (Long) bank[0], "company", bank[3], "finorgtype", "bank",
                    "bank", finOrg, "balance", new BigDecimal((String) bank[4]));
        }
        // Declares rating as a combo property so the bill scheme reads it as a combo value and
        // compares it with each condition row's conditionvalue; the helper test shows that a field
        // of a type not read scores zero.
        MainEntityType rating = new MainEntityType();
        rating.addProperty("rating", new ComboProp());
        EntityMetadataCache.register("demo_bankrating", rating);
        // One audited rating bill per category, linked by finorg; scheme 41 turns AA into 100 for
        // Bank A rows and A into 80 for Bank B rows.
        save("demo_bankrating", "id", 31L, "finorg", cateA, "billstatus", BillStatusEnum.AUDIT.getValue(), "rating", "AA");
        save("demo_bankrating", "id", 32L, "finorg", cateB, "billstatus", BillStatusEnum.AUDIT.getValue(), "rating", "A");

        String condition = ScoreWayEnum.CONDITION.getValue();
        // Scheme 41 takes its value from the bill entity named by valuebill's number, the one
        // registered above, and from its field valuefield.
        save("tmbrm_autoscore_proposal", "id", 41L, "scoreway", condition,
                "valuesource", AutoScoreValueSourceEnum.BILL.getValue(), "valuebill", row("number", "demo_bankrating"),
                "valuefield", "rating", "conditionentry", rows(row("conditionvalue", "AA", "score", 100),
                        row("conditionvalue", "A", "score", 80)));
        // Scheme 42 asks DepositRefData for the quota deposit. Its conditions give 100 from 5000
        // up, 80 in [1000, 5000) and 50 otherwise, so 8000 scores 100, 1200 scores 80 and 900
        // scores 50.
        save("tmbrm_autoscore_proposal", "id", 42L, "scoreway", condition,
                "valuesource", AutoScoreValueSourceEnum.QUOTA.getValue(),
                "quota", row("number", "deposit", "refplugin", DepositRefData.class.getName()), "conditionentry", rows(
                        row("conditionexp", AutoScoreConditionExpEnum.LARGE_EQUALS.getValue(), "numvalue1", 5000, "score", 100),
                        row("conditionexp", AutoScoreConditionExpEnum.LARGE_EQUALS_LESS.getValue(),
                                "numvalue1", 1000, "numvalue2", 5000, "score", 80),
                        row("conditionexp", AutoScoreConditionExpEnum.OTHERS.getValue(), "score", 50)));
        // Any scoreway other than condition scores by the class named in plugin.
        save("tmbrm_autoscore_proposal", "id", 43L, "scoreway", "plugin", "plugin", RelationshipScore.class.getName());
        String auto = EvalMethodEnum.AUTO.getValue();
        // Items 51 to 54 fill the row columns item0 to item3 in this entry order. Item 54 is
        // manual and a deduct item, so it has no scheme, and its score, set by hand below, counts
        // against the total.
        save("tmbrm_evaluateproposal", "id", 50L, "entryentity", rows(
                row("weight", 40, "item", save("tmbrm_evaluationitem", "id", 51L, "evamethod", auto, "autoscorescheme", row("id", 41L))),
                row("weight", 30, "item", save("tmbrm_evaluationitem", "id", 52L, "evamethod", auto, "autoscorescheme", row("id", 42L))),
                row("weight", 30, "item", save("tmbrm_evaluationitem", "id", 53L, "evamethod", auto, "autoscorescheme", row("id", 43L))),
                row("weight", 10, "item", save("tmbrm_evaluationitem", "id", 54L, "evamethod", "manual", "isdeduct", true))));

        // Rows are generated only because specify is true. With evalbycountry true and no
        // evalcountry, each category gets one row per country of the organization's account banks.
        // The period, from the epoch to now, reaches the plug-ins as fromDate and toDate.
        DynamicObject schedule = row("specify", true, "evalbycountry", true, "fintype", row("id", 5L),
                "evaltarget", rows(row("fbasedataid", cateA), row("fbasedataid", cateB)),
                "evalproposal", row("id", 50L), "fromdate", new Date(0L), "todate", new Date());
        // finorgtype makes this a bank-category task, so targets are categories, each expanded to
        // its financial organizations. Rows are generated only if the status is not terminated and
        // the entry starts empty.
        DynamicObject task = row("org", org, "schedule", schedule, "finorgtype", "bd_bankcgsetting",
                "evaluatestatus", "open", "entryentity", new DynamicObjectCollection());

        // Going by the helper tests, which count only accounts of the task's own organization,
        // this yields Bank A with China and Singapore and Bank B with China, with seq numbered
        // from 1.
        EvalTaskHelper.setFinOrgAndCountryEntry(task, "bd_bankcgsetting");
        // the deduct item is scored by hand: one complaint against Bank B
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            // Runs before autoScore, which reads item3 into the total; Bank B's rows get 20 and
            // the others 0.
            entry.set("item3", entry.getDynamicObject("finorg") == cateB ? new BigDecimal("20") : BigDecimal.ZERO);
        }
        // Fills item0 to item2, totalscore and detailscore_tag on every row; an exception thrown
        // by a plug-in ends the run as a KDBizException.
        EvalTaskAutoScoreHelper.autoScore(task);

        // item0 to item3 follow the proposal's entry order: rating, deposit, relationship and
        // deduct.
        System.out.println("seq\tfinorg\tcountry\trating\tdeposit\trelation\tdeduct\ttotalscore\tdetailscore_tag");
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            System.out.println(String.join("\t", Arrays.asList(entry.getString("seq"), entry.getString("finorg.name"),
                    entry.getString("country.name"), entry.getString("item0"), entry.getString("item1"),
                    entry.getString("item2"), entry.getString("item3"), entry.getString("totalscore"),
                    entry.getString("detailscore_tag"))));
        }
    }

    /**
     * Reads names and values in pairs, so an odd count fails at the missing value, and every name
     * must be a String.
     */
    private static DynamicObject row(Object... namesAndValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /**
     * Returns the saved row so other rows can hold it as a reference, as the branch holds the head
     * office.
     */
    private static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject row = row(namesAndValues);
        DataStore.save(entity, row);
        return row;
    }
}
