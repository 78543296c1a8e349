/*
 * Exercises MySQLDataSource on the Robolectric application: each test opens a source in @Before
 * and closes it in @After. Rows are built by record(), which fills a RecordObj with a selection,
 * dates whose update time is 08:00:00, a weight and a non-sync flag. dates() turns results into
 * sorted record dates so that lists can be compared without regard to order. The tests cover
 * lookups by id and date, the last weighed day before a date, monthly lists, and which rows stay
 * flagged as unsynced across updateRecord, submitRecord and syncRecord.
 */
package co.galveren.e2care_foodbank;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** MySQLDataSource's day records (by date, the last weighed, by month) and its unsynced rows. */
public class RecordDataTest extends AppTest {

    private MySQLDataSource mData;

    @Before
    public void openData() {
        mData = new MySQLDataSource(RuntimeEnvironment.getApplication());
        mData.open();
    }

    @After
    public void closeData() {
        mData.close();
    }

    private static RecordObj record(String date, String selection, float weight, int nonSync) {
        RecordObj r = new RecordObj();
        // syncSelection replaces any meals with the given text, and the update date is the record
        // date plus 08:00:00, which later assertions compare against.
        r.syncSelection(selection);
        r.setRecordDate(date);
        r.setCreateDate(date);
        r.setUpdateDate(date + " 08:00:00");
        r.setWeight(weight);
        r.setNonSync(nonSync);
        return r;
    }

    private static List<String> dates(List<RecordObj> records) {
        List<String> dates = new ArrayList<>();
        for (RecordObj r : records)
            dates.add(r.getRecordDate());
        // Sorted because the tests make no claim on the order in which the data source returns
        // rows.
        Collections.sort(dates);
        return dates;
    }

    @Test
    public void recordsByDateAndTheLastWeighedBefore() {
        // updateRecord returns the new row id; lookups with another id or another date return a
        // RecordObj with id 0, not null.
        int id = mData.updateRecord("2", record("2024-03-01", "1_a@1!5_c@2", 0, 0));
        assertTrue(id > 0);
        assertEquals(0, mData.getRecord("3", "2024-03-01").getId());
        assertEquals(0, mData.getRecord("2", "2024-03-02").getId());

        RecordObj day = mData.getRecord("2", "2024-03-01");
        assertEquals(id, day.getId());
        assertEquals(0f, day.getWeight(), 0f);
        // checkSelection reads quantity 2 for food 5 in meal c from the entry "5_c@2".
        assertEquals("2", day.checkSelection("c", "5"));

        // The weight, unit and gender are written, the stored meals are kept.
        day.updateData("a", "", "1", 0f, "");
        // The removal of food 1 above changes the object only; submitRecord does not store it, so
        // the reread record still gives food 1 quantity 1.
        day.setWeight(60.5f);
        day.setIsKg(1);
        day.setGender(0);
        assertEquals(id, mData.submitRecord(day));
        day = mData.getRecord("2", "2024-03-01");
        assertEquals(60.5f, day.getWeight(), 0f);
        assertEquals(1, day.getIsKg());
        assertEquals(0, day.getGender());
        assertEquals("1", day.checkSelection("a", "1"));

        // The meals are written, the weight is kept.
        day.updateData("a", "", "1", 0f, "");
        day.setUpdateDate("2024-03-01 09:00:00");
        // This updateRecord stores the removal, leaving "5_c@2!" with a trailing separator, and
        // keeps the 60.5 written by the earlier submit.
        assertEquals(id, mData.updateRecord(day));
        day = mData.getRecord("2", "2024-03-01");
        assertEquals("5_c@2!", day.getSelection());
        assertEquals("2024-03-01 09:00:00", day.getUpdateDate());
        assertEquals(60.5f, day.getWeight(), 0f);

        // getLastRecord returns the latest weighed record for the id strictly before the date:
        // before 03-10 it is 03-05 at 62, since 03-08, written through updateRecord with weight 0,
        // is passed over and id 3's 70 is not counted; before 03-05 it is 03-01 at 60.5, and
        // before 03-01 there is none.
        mData.syncRecord("2", record("2024-03-05", "1_a@1", 62f, 0));
        mData.updateRecord("2", record("2024-03-08", "1_a@1", 0, 0));
        mData.syncRecord("3", record("2024-03-09", "1_a@1", 70f, 0));
        assertEquals(62f, mData.getLastRecord("2", "2024-03-10").getWeight(), 0f);
        assertEquals(60.5f, mData.getLastRecord("2", "2024-03-05").getWeight(), 0f);
        assertEquals(0, mData.getLastRecord("2", "2024-03-01").getId());
    }

    @Test
    public void monthlyRecordsGiveEachDateWithFoodOnce() {
        mData.syncRecord("2", record("2024-03-05", "1_a@1", 60f, 0));
        // 03-05 is written twice, yet the March list holds it once.
        mData.syncRecord("2", record("2024-03-05", "2_b@1", 60f, 0));
        mData.updateRecord("2", record("2024-03-28", "3_f@2", 0, 0));
        // 03-20 has an empty selection, so it is left out of March; the 2023 row and id 3's row
        // are left out as well.
        mData.updateRecord("2", record("2024-03-20", "", 0, 0));
        mData.updateRecord("2", record("2024-04-01", "1_a@1", 0, 0));
        mData.updateRecord("2", record("2023-03-10", "1_a@1", 0, 0));
        mData.updateRecord("3", record("2024-03-12", "1_a@1", 0, 0));

        // Months are numbered from 1, so 3 is March and 5 gives an empty list.
        List<RecordObj> march = mData.getMonthlyRecord("2", 3, 2024, false);
        assertEquals(Arrays.asList("2024-03-05", "2024-03-28"), dates(march));
        for (RecordObj r : march)
            assertTrue(r.foodInRecord());
        assertEquals(Collections.singletonList("2024-04-01"), dates(mData.getMonthlyRecord("2", 4, 2024, false)));
        assertTrue(mData.getMonthlyRecord("2", 5, 2024, false).isEmpty());
    }

    @Test
    public void unsyncedRowsAreTheFlaggedOnesUntilASyncClearsThem() {
        mData.updateRecord("2", record("2024-03-01", "1_a@1", 0, 1));
        mData.updateRecord("2", record("2024-03-02", "2_a@1", 0, 0));
        mData.updateRecord("3", record("2024-03-01", "3_a@1", 0, 1));
        // Only id 2's row written with non-sync 1 is pending, and its stored selection gains a
        // trailing "!".
        List<RecordObj> pending = mData.getNonSyncRecord("2");
        assertEquals(1, pending.size());
        assertEquals("2024-03-01", pending.get(0).getRecordDate());
        assertEquals("1_a@1!", pending.get(0).getSelection());
        assertEquals("2024-03-01 08:00:00", pending.get(0).getUpdateDate());

        // The sync answer is stored as the fragments store it: getRecord, fields, non-sync 0, syncRecord.
        RecordObj fromServer = mData.getRecord("2", "2024-03-01");
        // Setting non-sync to 0 and writing through syncRecord clears the flag and stores the new
        // weight of 61.
        fromServer.setWeight(61f);
        fromServer.syncSelection("1_a@2!");
        fromServer.setUpdateDate("2024-03-01 10:00:00");
        fromServer.setNonSync(0);
        mData.syncRecord(fromServer);
        assertTrue(mData.getNonSyncRecord("2").isEmpty());
        assertEquals(61f, mData.getRecord("2", "2024-03-01").getWeight(), 0f);

        // An edit made offline flags the row again; one made online clears it.
        RecordObj day = mData.getRecord("2", "2024-03-02");
        // updateRecord with the flag set puts 03-02 back in the pending list; submitRecord with
        // the flag at 0 clears it, while id 3's row stays pending.
        day.setNonSync(1);
        mData.updateRecord(day);
        assertEquals(Collections.singletonList("2024-03-02"), dates(mData.getNonSyncRecord("2")));
        day.setWeight(60f);
        day.setNonSync(0);
        mData.submitRecord(day);
        assertTrue(mData.getNonSyncRecord("2").isEmpty());
        assertEquals(1, mData.getNonSyncRecord("3").size());

        // Bookmarks follow the same flag: updateBookmark(id, obj) returns the object with a row
        // id, the bookmark is pending under id 2 only, and updateBookmark(obj) with 0 clears it
        // while getFavorite still returns its text.
        BookmarkObj bookmark = new BookmarkObj();
        bookmark.setBookmark("3,5");
        bookmark.setUpdateDate("2024-03-01 08:00:00");
        bookmark.setNonSync(1);
        bookmark = mData.updateBookmark("2", bookmark);
        assertTrue(bookmark.getId() > 0);
        assertTrue(mData.getNonSyncBookmark("3").isEmpty());
        assertEquals("3,5", mData.getNonSyncBookmark("2").get(0).getBookmark());
        bookmark.setNonSync(0);
        mData.updateBookmark(bookmark);
        assertTrue(mData.getNonSyncBookmark("2").isEmpty());
        assertEquals("3,5", mData.getFavorite("2").getBookmark());
    }
}
