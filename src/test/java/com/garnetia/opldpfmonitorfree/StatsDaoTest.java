/*
 * Tests StatsDao on Robolectric's SQLite: open() gives each test an opened DAO and close() closes
 * it afterwards, while the tests insert readings for one car. Results are checked two ways: raw
 * row counts read through a separate StatsDbHelper, and the tag-to-value list from getHistory. The
 * first test pins down which inserts replace a value and which are averaged; the second covers a
 * prognosis whose level range is zero and a write after close.
 */
package com.garnetia.opldpfmonitorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsDaoTest {

    private StatsDao dao;

    @Before
    public void open() {
        dao = StatsDao.create(RuntimeEnvironment.getApplication());
        dao.open();
    }

    @After
    public void close() {
        dao.close();
    }

    /**
     * Builds a tag-to-value map from getHistory rows, with column 0 as the tag and column 1 as the
     * value; a repeated tag keeps its last value.
     */
    private static Map<String, String> byTag(List<String[]> rows) {
        Map<String, String> values = new HashMap<>();
        for (String[] row : rows) {
            values.put(row[0], row[1]);
        }
        return values;
    }

    /**
     * Counts rows straight from the database through a new StatsDbHelper instead of the DAO. table
     * and where go into the SQL text unchanged, so string literals in where carry their own
     * quotes.
     */
    private static int count(String table, String where) {
        SQLiteDatabase db = new StatsDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null)) {
            // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void keepsCarEcuLevelAndSummary() {
        int carID = dao.insertCar("WVWZZZ1JZ3W386752");
        // Inserting the same VIN again returns the existing id instead of adding a row; the cars
        // count below confirms one row.
        assertEquals(carID, dao.insertCar("WVWZZZ1JZ3W386752"));
        // Of two ECU codes for one car, history reports the first one, 55E20ABC.
        dao.insertEngineEcu("55E20ABC", carID);
        dao.insertEngineEcu("OTHER", carID);
        // Current level and current difference keep only the latest value, 40 and 12, with one
        // history row each.
        dao.insertCurrentLevel(carID, 30);
        dao.insertCurrentLevel(carID, 40);
        dao.insertCurrentDiff(carID, 10);
        dao.insertCurrentDiff(carID, 12);
        // Begin levels, end levels and begin mileages are averaged instead: (80 + 60) / 2 = 70,
        // (20 + 10) / 2 = 15 and (300 + 250) / 2 = 275.
        dao.insertLevelBegin(carID, 80);
        dao.insertLevelBegin(carID, 60);
        dao.insertLevelEnd(carID, 20);
        dao.insertLevelEnd(carID, 10);
        dao.insertMileageBegin(carID, 300);
        dao.insertMileageBegin(carID, 250);

        assertEquals(1, count("cars", "carVIN = 'WVWZZZ1JZ3W386752'"));
        assertEquals(1, count("history", "historyTAG = 'T_CURRENT_LEVEL'"));
        assertEquals(1, count("history", "historyTAG = 'T_CURRENT_DIFP' AND historyValue = 12"));
        assertEquals(1, count("history", "historyTAG = 'T_CURRENT_DIFP'"));
        Map<String, String> history = byTag(dao.getHistory(carID));
        assertEquals("WVWZZZ1JZ3W386752", history.get("T_CAR_VIN"));
        assertEquals("55E20ABC", history.get("T_CAR_ECUCODE"));
        assertEquals("40", history.get("T_CURRENT_LEVEL"));
        assertEquals("12", history.get("T_CURRENT_DIFP"));
        assertEquals(70, Double.parseDouble(history.get("T_LEVEL_R_PROC_AVG")), 0.001);
        assertEquals(15, Double.parseDouble(history.get("T_LEVEL_R_END_AVG")), 0.001);
        assertEquals(275, Double.parseDouble(history.get("T_MILAGE_R_BEGIN_AVG")), 0.001);
        // (80 - 40) * 275 / (70 - 15) = 200
        assertEquals(200, Double.parseDouble(history.get("T_PROG_MILAGE")), 0.001);
    }

    @Test
    public void prognosisAndClosedDatabaseRules() {
        int carID = dao.insertCar("VIN2");
        dao.insertCurrentLevel(carID, 40);
        // Begin and end levels are both 50, so the prognosis divisor 50 - 50 is zero; history
        // still lists T_PROG_MILAGE, but with a null value.
        dao.insertLevelBegin(carID, 50);
        dao.insertLevelEnd(carID, 50);
        dao.insertMileageBegin(carID, 300);
        Map<String, String> history = byTag(dao.getHistory(carID));
        assertEquals(true, history.containsKey("T_PROG_MILAGE"));
        assertNull(history.get("T_PROG_MILAGE"));

        // After close, insertCar reports failure as 0 instead of throwing; the @After method then
        // calls close() a second time.
        dao.close();
        assertEquals(0, dao.insertCar("VIN3"));
    }
}
