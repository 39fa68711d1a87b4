/*
 * The platform's part for the tests: one organization with a sub-organization, bank categories 10
 * and 20 with their financial organizations in countries 7 and 8, the organization's account banks,
 * and a proposal of three AUTO items (bill, quota, plug-in) and one deduct item scored by hand.
 */
package kd.tmc.tmbrm.common.helper;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.DataStore;
import kd.tmc.tmbrm.common.enums.AutoScoreConditionExpEnum;

/**
 * Fills the in-memory DataStore once, when the class is first loaded, with organizations, bank
 * categories, financial organizations, account banks, archive rows with registered metadata,
 * scoring schemes and a proposal, and gives tests small row builders. Java runs static
 * initializers in textual order, so ORG, CATE10 and CATE20 are set before the static block uses
 * them. save stores a row under its id and returns it, so one call both registers a row and yields
 * the reference other rows hold; task builds an unsaved task pointing at proposal 300.
 */
final class TestData {
    static final DynamicObject ORG = save("bos_org", "id", 1L);
    static final DynamicObject CATE10 = save("bd_bankcgsetting", "id", 10L);
    static final DynamicObject CATE20 = save("bd_bankcgsetting", "id", 20L);
    /**
     * The countries are built with row and never saved, so they exist only as references inside
     * financial organizations, compared by id 7 or 8.
     */
    static final DynamicObject COUNTRY7 = row("id", 7L);
    static final DynamicObject COUNTRY8 = row("id", 8L);

    static {
        // Organization 2 holds ORG itself under "parent", so a dotted name such as "parent.id"
        // walks to 1.
        save("bos_org", "id", 2L, "parent", ORG);
        save("bd_finorgtype", "id", 5L, "type", "bank");
        Object[][] finOrgs = {{101L, CATE10, COUNTRY7}, {102L, CATE10, COUNTRY8}, {103L, CATE10, COUNTRY7},
                {201L, CATE20, COUNTRY7}, {202L, CATE20, COUNTRY8}};
        for (Object[] finOrg : finOrgs) {
            // Each account bank gets id 1000 plus its organization's id, e.g. 101 gives 1101; only
            // 103's is typed "finance", so category 10 has two bank-typed accounts.
            DynamicObject bank = save("bd_finorginfo", "id", finOrg[0], "bank_cate", finOrg[1], "country", finOrg[2]);
            // 202's account belongs to the sub-organization, not to the task's organization
            save("bd_accountbanks", "id", 1000L + (Long) finOrg[0], "company", (Long) finOrg[0] == 202L ? 2L : 1L,
                    "finorgtype", (Long) finOrg[0] == 103L ? "finance" : "bank", "bank", bank);
        }
        // Code that asks EntityMetadataCache for "test_archive" finds level as a combo, listed as
        // a boolean, bank as basedata and remark as a plain property.
        MainEntityType archive = new MainEntityType();
        archive.addProperty("level", new ComboProp());
        archive.addProperty("listed", new BooleanProp());
        archive.addProperty("bank", new BasedataProp());
        archive.addProperty("remark", new IDataEntityProperty() { });
        EntityMetadataCache.register("test_archive", archive);
        // 20's audited bill says B, its saved one A.
        save("test_archive", "id", 501L, "finorg", CATE10, "billstatus", "C", "level", "A");
        save("test_archive", "id", 502L, "finorg", CATE20, "billstatus", "A", "level", "A");
        save("test_archive", "id", 503L, "finorg", CATE20, "billstatus", "C", "level", "B");
        // Scheme 41 reads the "level" field of test_archive rows and maps A to 90 and B to 60.
        save("tmbrm_autoscore_proposal", "id", 41L, "scoreway", "condition", "valuesource", "bill",
                "valuebill", row("number", "test_archive"), "valuefield", "level", "conditionentry",
                rows(row("conditionvalue", "A", "score", 90), row("conditionvalue", "B", "score", 60)));
        // Scheme 42 takes its value from quota Q1; its three range rows score 20, 40 and 80.
        save("tmbrm_autoscore_proposal", "id", 42L, "scoreway", "condition", "valuesource", "quota",
                "quota", row("number", "Q1", "refplugin", " " + EvalTaskAutoScoreHelperTest.FinOrgCountRefData.class.getName()),
                "conditionentry", rows(range(0, 30, 20), range(30, 50, 40), range(50, 100, 80)));
        save("tmbrm_autoscore_proposal", "id", 43L, "scoreway", "plugin",
                "plugin", EvalTaskAutoScoreHelperTest.AccountCountScore.class.getName());
        // The weights 40, 30, 20 and 10 sum to 100; item 34 is manual and deducting, so it has no
        // scheme.
        save("tmbrm_evaluateproposal", "id", 300L, "entryentity", rows(
                row("item", autoItem(31L, 41L), "weight", 40), row("item", autoItem(32L, 42L), "weight", 30),
                row("item", autoItem(33L, 43L), "weight", 20),
                row("item", save("tmbrm_evaluationitem", "id", 34L, "evamethod", "manual", "isdeduct", true), "weight", 10)));
    }

    private TestData() {
    }

    /**
     * Arguments alternate name and value; an odd count reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    static DynamicObject row(Object... namesAndValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject row = row(namesAndValues);
        DataStore.save(entity, row);
        return row;
    }

    /**
     * Returns an unsaved condition row, e.g. range(30, 50, 40) gives numvalue1 30, numvalue2 50
     * and score 40.
     */
    static DynamicObject range(int from, int to, int score) {
        return row("conditionexp", AutoScoreConditionExpEnum.LARGE_EQUALS_LESS.getValue(), "numvalue1", from,
                "numvalue2", to, "score", score);
    }

    /**
     * A bank-category task of organization 1 on categories 10 and 20, with an empty entry.
     */
    static DynamicObject task(boolean evalByCountry) {
        // The period runs from the epoch to the moment of the call; fintype 5 is the bank type
        // saved above.
        DynamicObject schedule = row("specify", true, "evalbycountry", evalByCountry, "fintype", row("id", 5L),
                "evaltarget", rows(row("fbasedataid", CATE10), row("fbasedataid", CATE20)),
                "evalproposal", row("id", 300L), "fromdate", new Date(0L), "todate", new Date());
        // Each call makes a new entry collection, so rows one test adds don't reach another.
        return row("org", ORG, "schedule", schedule, "finorgtype", "bd_bankcgsetting",
                "evaluatestatus", "open", "entryentity", new DynamicObjectCollection());
    }

    private static DynamicObject autoItem(long id, long schemeId) {
        // The scheme is referenced by an id-only row, not by the saved scheme row.
        return save("tmbrm_evaluationitem", "id", id, "evamethod", "auto", "autoscorescheme", row("id", schemeId));
    }
}
