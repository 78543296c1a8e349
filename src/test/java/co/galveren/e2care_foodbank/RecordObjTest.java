/*
 * Tests how RecordObj parses and edits its selection text, whose entries have the form id_meal@qty
 * and are separated by "!", with the six meals coded a to f. The meal helper lists a meal's items
 * as sorted "id@qty" strings and checks each item's type, so meals are compared without regard to
 * item order. One test feeds well-formed and malformed entries to syncSelection and setSelection;
 * the other applies updateData to each meal in turn.
 */
package co.galveren.e2care_foodbank;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RecordObj: a day's six meals kept as the selection text "id_meal@qty!...". */
public class RecordObjTest {

    private static final String MEALS = "abcdef";

    /** "id@qty" of each item of a meal, sorted (a meal keeps no order). */
    private static List<String> meal(RecordObj record, String code) {
        List<String> items = new ArrayList<>();
        for (RecordObj.FoodItem item : record.getMealList(code)) {
            assertEquals(code, item.type);
            items.add(item.id + "@" + item.qty);
        }
        Collections.sort(items);
        return items;
    }

    @Test
    public void selectionTextFillsEachMealAndSkipsMalformedEntries() {
        RecordObj record = new RecordObj();
        assertFalse(record.foodInRecord());
        // Only the first six entries are well formed; the rest lack a quantity, meal or id, use
        // the unknown meal g, or carry extra separators, and each is dropped, so getSelection
        // rebuilds only the six.
        record.syncSelection("1_a@1!2_b@2.5!3_c@3!4_d@4!5_e@5!6_f@6!"
                + "7_a!8@1!_a@1!9_@1!10_a@!10_g@1!11_a_b@1!12_a@1@2!@!!");
        for (int i = 0; i < MEALS.length(); i++) {
            String code = MEALS.substring(i, i + 1);
            // Meal i holds id i+1 with quantity i+1, except meal b (i = 1), which holds 2.5; e.g.
            // i = 4 gives meal e with "5@5".
            String qty = i == 1 ? "2.5" : String.valueOf(i + 1);
            assertEquals(code, Collections.singletonList((i + 1) + "@" + qty), meal(record, code));
            assertEquals(qty, record.checkSelection(code, String.valueOf(i + 1)));
            // checkSelection gives "0" for an id the meal lacks.
            assertEquals("0", record.checkSelection(code, "7"));
        }
        assertTrue(record.foodInRecord());
        assertEquals("1_a@1!2_b@2.5!3_c@3!4_d@4!5_e@5!6_f@6!", record.getSelection());
        assertTrue(record.getMealList("g").isEmpty());
        assertEquals("0", record.checkSelection("g", "1"));

        // syncSelection replaces every meal; setSelection adds to them.
        record.syncSelection("8_c@2!8_c@3");
        // Both entries of id 8 are kept as separate items.
        assertEquals(Arrays.asList("8@2", "8@3"), meal(record, "c"));
        assertTrue(meal(record, "a").isEmpty());
        record.setSelection("9_c@1!");
        assertEquals(Arrays.asList("8@2", "8@3", "9@1"), meal(record, "c"));
        // After a removal leaves a gap in the keys, setSelection still replaces no item.
        record.updateData("c", null, "8", 0, null);
        record.setSelection("10_c@4!11_c@5!");
        assertEquals(Arrays.asList("10@4", "11@5", "9@1"), meal(record, "c"));
        record.syncSelection("");
        assertFalse(record.foodInRecord());
        assertEquals("", record.getSelection());
    }

    @Test
    public void updateDataSetsAddsAndRemovesInTheGivenMealOnly() {
        for (int i = 0; i < MEALS.length(); i++) {
            String code = MEALS.substring(i, i + 1);
            RecordObj record = new RecordObj();
            // Each round builds a record with four entries in a single meal, id 10 among them
            // twice, and nothing in the other meals.
            record.syncSelection("10_" + code + "@1!11_" + code + "@2!12_" + code + "@3!10_" + code + "@4");

            record.updateData(code, "Rice", "10", 2f, "bowl");        // every entry of the id
            record.updateData(code, "Milk", "11", 0f, "glass");       // 0 removes it
            record.updateData(code, "Tofu", "13", 1.5f, "piece");     // added, beside key "3"
            record.updateData(code, "Egg", "14", 0f, "piece");        // 0 for an absent id adds nothing
            record.updateData("x", "Egg", "12", 9f, "piece");         // an unknown meal changes nothing
            // Quantities set through updateData come back as float text ("2.0"), while parsed ones
            // keep their text ("3").
            assertEquals(code, Arrays.asList("10@2.0", "10@2.0", "12@3", "13@1.5"), meal(record, code));
            for (RecordObj.FoodItem item : record.getMealList(code)) {
                if (item.id.equals("13"))
                    assertEquals("Tofu piece", item.name + " " + item.unit);
            }
            assertEquals("1.5", record.checkSelection(code, "13"));
            // split("") yields the five other meal codes one at a time.
            for (String other : "abcdef".replace(code, "").split(""))
                assertTrue(other, record.getMealList(other).isEmpty());

            // Removing ids 10, 12 and 13 leaves no food in any meal.
            record.updateData(code, "Rice", "10", 0f, "bowl");
            record.updateData(code, "", "12", 0f, "");
            record.updateData(code, "", "13", 0f, "");
            assertFalse(record.foodInRecord());
        }
    }
}
