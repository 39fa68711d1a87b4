/*
 * Checks two parts of EvalTaskHelper against the TestData fixtures: loading a proposal's items,
 * and generating task rows from the schedule. Rows are compared as finorg#country#seq keys in a
 * set, so row order is checked only through seq.
 */
package kd.tmc.tmbrm.common.helper;

import static kd.tmc.tmbrm.common.helper.TestData.COUNTRY7;
import static kd.tmc.tmbrm.common.helper.TestData.COUNTRY8;
import static kd.tmc.tmbrm.common.helper.TestData.row;
import static kd.tmc.tmbrm.common.helper.TestData.rows;
import static kd.tmc.tmbrm.common.helper.TestData.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;

class EvalTaskHelperTest {

    /** finorg#country#seq of each row, the country 0 when empty. */
    static Set<String> rowKeys(DynamicObject task) {
        return task.getDynamicObjectCollection("entryentity").stream()
                .map(t -> t.getLong("finorg.id") + "#" + t.getLong("country.id") + "#" + t.getLong("seq"))
                .collect(Collectors.toSet());
    }

    @Test
    void proposalItemsComeInEntryOrderAndFullById() {
        // Items come in the proposal's entry order; the map is keyed by item id and holds full
        // item rows, so an item's scheme reference can be read from it.
        DynamicObjectCollection entries = EvalTaskHelper.getProposalItemEntry(300L);
        assertEquals(Arrays.asList(31L, 32L, 33L, 34L),
                entries.stream().map(t -> t.getLong("item.id")).collect(Collectors.toList()));
        Map<Object, DynamicObject> items = EvalTaskHelper.getEvalItemsByIds(entries);
        assertEquals(new HashSet<>(Arrays.asList(31L, 32L, 33L, 34L)), items.keySet());
        assertEquals(42L, items.get(32L).getLong("autoscorescheme.id"));
    }

    @Test
    void rowsByTargetAndTheCountriesOfTheOrganizationsAccountBanks() {
        DynamicObject task = task(true);
        // No evalcountry is set, so countries come from the organization's account banks.
        EvalTaskHelper.setFinOrgAndCountryEntry(task, "bd_bankcgsetting");
        // 10#7 and 10#8 take rows 1 and 2 in the order of the derived countries
        Set<String> keys = rowKeys(task);
        // There are three rows, and seq 3 goes to category 20, so seq runs through the targets in
        // order.
        assertEquals(3, keys.size());
        assertTrue(keys.contains("20#7#3"), keys.toString());
        assertTrue(keys.containsAll(Arrays.asList("10#7#1", "10#8#2")) || keys.containsAll(Arrays.asList("10#8#1", "10#7#2")), keys.toString());
    }

    @Test
    void otherSchedulesAndTypesAndTasksLeftAsTheyAre() {
        DynamicObject unspecified = task(false);
        unspecified.getDynamicObject("schedule").set("specify", false);
        EvalTaskHelper.setFinOrgAndCountryEntry(unspecified, "bd_bankcgsetting");
        // With specify false the entry is expected to keep its single row.
        assertEquals(1, unspecified.getDynamicObjectCollection("entryentity").size());

        DynamicObject listed = task(true);
        listed.getDynamicObject("schedule").set("evalcountry", rows(row("fbasedataid", COUNTRY7), row("fbasedataid", COUNTRY8)));
        EvalTaskHelper.setFinOrgAndCountryEntry(listed, "bd_bankcgsetting");
        // Listed countries give each target one row per country, numbered target by target.
        assertEquals(new HashSet<>(Arrays.asList("10#7#1", "10#8#2", "20#7#3", "20#8#4")), rowKeys(listed));

        // A financial-organization task matches bank.id; 202's only account is the sub-organization's.
        DynamicObject finOrgTask = task(true);
        finOrgTask.getDynamicObject("schedule").set("evaltargetfin",
                rows(row("fbasedataid", row("id", 102L)), row("fbasedataid", row("id", 202L))));
        // A bd_finorginfo task takes its targets from evaltargetfin instead of evaltarget.
        EvalTaskHelper.setFinOrgAndCountryEntry(finOrgTask, "bd_finorginfo");
        assertEquals(new HashSet<>(Arrays.asList("102#8#1")), rowKeys(finOrgTask));

        DynamicObject terminated = task(true);
        terminated.set("evaluatestatus", EvaluationTaskStatusEnum.TERMINATED.getValue());
        EvalTaskHelper.setFinOrgAndCountryEntry(terminated, "bd_bankcgsetting");
        // A terminated task gets no rows.
        assertTrue(terminated.getDynamicObjectCollection("entryentity").isEmpty());

        DynamicObject filled = task(true);
        filled.getDynamicObjectCollection("entryentity").addNew().set("finorg", TestData.CATE20);
        EvalTaskHelper.setFinOrgAndCountryEntry(filled, "bd_bankcgsetting");
        // An entry that already holds a row is left unchanged.
        assertEquals(1, filled.getDynamicObjectCollection("entryentity").size());
    }
}
