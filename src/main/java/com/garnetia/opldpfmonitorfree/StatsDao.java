/*
 * Reads and writes per-car statistics in a local SQLite database whose schema and triggers come
 * from StatsDbHelper. insertCar creates or finds a car row and returns the carID that the insert
 * and query methods take. Readings are stored as tagged rows in history, one insert method per
 * tag, and the ECU code goes to enginetypes. getHistory gathers the latest and averaged readings,
 * plus the VIN and ECU code, into one list of {tag, value, date} arrays using a single UNION
 * query. All methods share one database handle; only insertCar and insertEngineEcu open it
 * themselves, so the other methods need open() or one of those two to have run first.
 */
package com.garnetia.opldpfmonitorfree;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatsDao {

    /**
     * Its onCreate builds the schema the first time a new database file is opened; see
     * StatsDbHelper.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Null until open() succeeds; every query and insert uses this one handle.
     */
    private SQLiteDatabase database;
    private Context context;

    private StatsDao(Context context) {
        this.context = context;
        dbHelper = new StatsDbHelper(context);
    }

    /**
     * Each call makes a new helper and its own database handle.
     */
    static StatsDao create(Context context)
    {
        return new StatsDao(context);
    }

    /**
     * Returns the carID for the VIN whether the row is new or already existed. The CHECK_VIN
     * trigger silently drops a second insert of the same VIN, and the lookup that follows then
     * finds the older row. Returns 0 when the database is not open or no row matches.
     * AUTOINCREMENT ids start at 1, so 0 never names a stored car.
     */
    int insertCar(String carFullVIN)
    {
        if (database == null)
        {
            open();
        }

        int carID = 0;

        if (database.isOpen())
        {
            String query = "INSERT INTO cars (carVIN) VALUES (?);";
            database.execSQL(query, new Object[]{String.valueOf(carFullVIN)});

            //ATTEMPT TO SEARCH CAR NOW
            query = "SELECT carID FROM cars WHERE cars.carVIN LIKE ?;";
            // The VIN is bound as the LIKE pattern, and only the first matching row is read.
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(carFullVIN)});
            if(cursor.moveToFirst())
            {
                carID = cursor.getInt(0);
            }
            cursor.close();
        }
        return carID;
    }

    /**
     * Returns one {tag, value, date} string array per row of a single UNION query, so callers look
     * values up by tag rather than by position. Each part yields rows for one tag: current
     * readings, the most recent row of a tag, an average over all rows of a tag, the VIN, the ECU
     * code or the computed T_PROG_MILAGE. Returns an empty list when the database is not open or
     * the query yields no rows.
     */
    List<String[]> getHistory(int carID)
    {
        List<String[]> result = new ArrayList<String[]>();

        if (database.isOpen())
        {
            // A SQL -- comment runs to the end of its line, so each such comment ends with a
            // newline, and any part after one must start on a new line or the comment would
            // swallow it.
            String unionQ = "--WUNIERANIE OSTATNIEGO WYPALANIA \n";

            String qPart2 = " SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_CURRENT_LEVEL' \n";

            String qPart3 = " SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_CURRENT_MILAGE' \n"
                    + " ORDER BY history.historyDate\n";

            String qPart4 = " SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_CURRENT_DIFP' \n";

            // The latest-row parts pick the row with the highest historyID for the tag, that is
            // the most recently inserted one, not the latest date. With no such row the part
            // contributes nothing.
            String qPart5 = "-- POZIOM STARTU\n"
                    + "SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_LEVEL_R_BEGIN' AND \n"
                    + " history.historyID = (SELECT MAX(t.historyID) FROM history  AS t WHERE t.carID = "
                    + String.valueOf(carID) + " AND t.historyTAG LIKE 'T_LEVEL_R_BEGIN')\n";

            String qPart6 = " SELECT 'T_DATE_LAST_START' as 'historyTAG', datetime('%Y-%m-%d %H:%M',history.historyDate) as 'historyValue',  history.historyDate FROM history\n"
                    + "WHERE "
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_MILAGE_R_BEGIN' AND \n"
                    + " history.historyID = (SELECT MAX(t.historyID) FROM history  AS t WHERE t.carID = "
                    + String.valueOf(carID) + " AND t.historyTAG LIKE 'T_MILAGE_R_BEGIN')\n";

            String qPart7 = "-- PRZEBIEG STARTU\n"
                    + " SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_MILAGE_R_BEGIN' AND \n"
                    + " history.historyID = (SELECT MAX(t.historyID) FROM history  AS t WHERE t.carID = "
                    + String.valueOf(carID) + " AND t.historyTAG LIKE 'T_MILAGE_R_BEGIN')\n";

            String qPart8 = "-- POZIOM ZAKOŃCZENIA\n"
                    + " SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_LEVEL_R_END' AND \n"
                    + " history.historyID = (SELECT MAX(t.historyID) FROM history  AS t WHERE t.carID = "
                    + String.valueOf(carID) + " AND t.historyTAG LIKE 'T_LEVEL_R_END')\n";

            String qPart9 = "-- ILOŚĆ PRZEJECHANCH KM PODCZAS WYPALANIA\n"
                    + " SELECT history.historyTAG, history.historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_MILAGE_R_PROC' AND \n"
                    + " history.historyID = (SELECT MAX(t.historyID) FROM history  AS t WHERE t.carID = "
                    + String.valueOf(carID) + " AND t.historyTAG LIKE 'T_MILAGE_R_PROC')\n";

            // The cast makes the burn time come back as a whole number.
            String qPart10 = "-- CZAS WYPALANIA PODCZAS WYPALANIA\n"
                    + " SELECT history.historyTAG, CAST(history.historyValue AS INT) AS historyValue, history.historyDate FROM history\n"
                    + " WHERE \n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_TIME_R_PROC' AND \n"
                    + " history.historyID = (SELECT MAX(t.historyID) FROM history  AS t WHERE t.carID = "
                    + String.valueOf(carID) + " AND t.historyTAG LIKE 'T_TIME_R_PROC')\n";

            // The average parts have no GROUP BY, so each returns exactly one row even when no
            // history rows match. In that case its value is NULL and getString returns null for
            // it. The date is the time of the query, not a stored one.
            String qPart11 = " --AVG PRZEJECHANYCH KILOMETRÓW\n"
                    + " SELECT  'T_MILAGE_R_BEGIN_AVG' as 'historyTAG',\n"
                    + " ROUND(avg(history.historyValue),1) AS 'historyValue',\n"
                    + " (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')) AS 'historyDate'\n"
                    + " FROM  history\n"
                    + " WHERE\n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_MILAGE_R_BEGIN'  \n";

            String qPart12 = "--AVG POZIOM PO WYPALANIU\n"
                    + " SELECT\n"
                    + " 'T_LEVEL_R_END_AVG' as 'historyTAG',\n"
                    + " ROUND(avg(history.historyValue),1) AS 'historyValue',\n"
                    + " (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')) AS 'historyDate'\n"
                    + " FROM  history\n"
                    + " WHERE\n"
                    + " history.carID = " + String.valueOf(carID) + " AND \n"
                    + " history.historyTAG like 'T_LEVEL_R_END'  \n";

            String qPart13= " SELECT 'T_MILAGE_R_PROC_AVG' as 'historyTAG',\n"
                    + " ROUND(avg(history.historyValue),1) AS 'historyValue',\n"
                    + " (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')) AS 'historyDate'\n"
                    + " FROM  history\n"
                    + " WHERE\n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_MILAGE_R_PROC'  \n";

            // Reports the average of the T_LEVEL_R_BEGIN rows under the tag T_LEVEL_R_PROC_AVG,
            // which is the tag callers must read.
            String qPart14 = " SELECT 'T_LEVEL_R_PROC_AVG' as 'historyTAG',\n"
                    + " ROUND(avg(history.historyValue),1) AS 'historyValue',\n"
                    + " (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')) AS 'historyDate'\n"
                    + " FROM  history\n"
                    + " WHERE\n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_LEVEL_R_BEGIN'  \n";

            String qPart15 = " SELECT 'T_TIME_R_PROC_AVG' as 'historyTAG',\n"
                    + " CAST(avg(history.historyValue)AS INT) AS 'historyValue',\n"
                    + " (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')) AS 'historyDate'\n"
                    + " FROM  history\n"
                    + " WHERE\n"
                    + " history.carID = " + String.valueOf(carID) + " AND\n"
                    + " history.historyTAG like 'T_TIME_R_PROC'  \n";

            // The ECU and VIN rows carry an empty date. The id is compared as text, so carID 5
            // matches '5'. No ECU row appears if the car has none stored.
            String qPart16 = " SELECT \n"
                    + " 'T_CAR_ECUCODE' AS 'historyTAG', \n"
                    + " carEcu AS 'historyValue', \n"
                    + " '' AS 'historyDate' \n"
                    + " FROM enginetypes\n"
                    + " WHERE enginetypes.carID LIKE '" + String.valueOf(carID) + "'";

            String qPart17 = " SELECT \n"
                    + " 'T_CAR_VIN' AS 'historyTAG', \n"
                    + " carVIN AS 'historyValue', \n"
                    + " '' AS 'historyDate' \n"
                    + " FROM cars\n"
                    + " WHERE cars.carID LIKE '" + String.valueOf(carID) + "'";

            // If the average current level is above 80, the result is 0. Otherwise it is (80 -
            // current level) times the average begin mileage divided by (average begin level -
            // average end level), rounded to a whole number. Example: current 50, begin mileage
            // average 300, begin level average 100, end level average 40 gives (80-50)*300/60 =
            // 150. The current-level trigger keeps one row per car, so the outer AVG is that
            // single value. Equal begin and end averages make SQLite divide by zero, which yields
            // NULL.
            String qPart18 = "SELECT 'T_PROG_MILAGE' AS 'historyTAG', \n"
                    + "\tROUND(\n"
                    + "\tCASE\n"
                    + "\t\tWHEN AVG(historyValue) > 80.0 then 0\t\t--jeż•eli więcej niż 80, wyświetl że 0\n"
                    + "\t\tELSE \t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
                    + "\t\t\t(80 - AVG(historyValue) )* \n"
                    + "\t\t\t(SELECT \n"
                    + "\t(SELECT AVG(historyValue) FROM History where CarID= " + String.valueOf(carID) + " AND historyTAG = 'T_MILAGE_R_BEGIN')\n"
                    + "\t/\n"
                    + "\t(\n"
                    + "\t\t(select AVG(historyValue) FROM History where CarID=  " + String.valueOf(carID) + " AND historyTAG='T_LEVEL_R_BEGIN') \n"
                    + "\t\t- \n"
                    + "\t\t(select AVG(historyValue) FROM History where CarID=  " + String.valueOf(carID) + " AND historyTAG='T_LEVEL_R_END' )\n"
                    + "\t)\n"
                    + ")\n"
                    + "\t\t\n"
                    + "\tEND, 0) AS 'historyValue', \n"
                    + " (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')) AS 'historyDate'\n"
                    + "FROM History where CarID=  " + String.valueOf(carID) + " AND historyTAG = 'T_CURRENT_LEVEL' \n";


            // UNION drops rows that are equal in all three columns. The trailing -- text is only a
            // comment.
            String q = unionQ + qPart5 + "UNION\n" + qPart7 + "UNION\n" + qPart8 + "UNION\n" + qPart9 + "UNION\n" +
                    qPart10 + "UNION\n" + qPart11 + "UNION\n" + qPart12 + "UNION\n" + qPart13 + "UNION\n" + qPart14 + "UNION\n" +
                    qPart15 + "UNION\n" + qPart16 + "UNION\n" + qPart17 + "UNION\n" + qPart2+ "UNION\n" + qPart4 + "UNION\n" + qPart18+ "UNION\n" + qPart3 +
                    "--SCRIPT END";

            // There are no bind arguments because the carID is already written into the SQL text.
            Cursor cursor = database.rawQuery(q, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Every column is read as a string whatever its stored type, so a rounded
                        // average arrives as text such as 12.5.
                        String[] item = {cursor.getString(0), cursor.getString(1),cursor.getString(2)};
                        result.add(item);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        }
        return result;
    }

    public void open()
    {
        // Any exception is swallowed, and database keeps its previous value.
        try
        {
            // Makes the folder that holds the database file before the helper opens it; mkdirs
            // does nothing if the folder exists.
            new File(dbHelper.getDatabaseName()).getParentFile().mkdirs();
            database = dbHelper.getWritableDatabase();
        }
        catch (Exception ex)
        { }
    }

    /**
     * Needs an open database. A repeat call for the same car makes the T_CURRENT_MILAGE trigger
     * update the existing row instead of adding one, so the stored date stays that of the first
     * insert.
     */
    void insertCurrentMileage(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_CURRENT_MILAGE','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Appends a new T_TIME_R_PROC row on each call. getHistory reports the latest of these and
     * their integer average.
     */
    void insertBurnTime(int carID, long time)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_TIME_R_PROC','" + String.valueOf(time) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Opens the database lazily, like insertCar. The INSERT_ECU trigger drops the insert when the
     * car already has an ECU row, so the first code stored for a car is the one kept.
     */
    public void insertEngineEcu(String engineEcu, int carID)
    {
        if(database == null)
        {
            open();
        }

        if (database.isOpen())
        {
            String query = "INSERT INTO enginetypes (carID, carEcu) VALUES ('" + String.valueOf(carID) + "',?)";
            database.execSQL(query, new Object[]{String.valueOf(engineEcu)});
        }
    }

    /**
     * The closed handle stays in the field, so later calls that check only for null do not reopen
     * it; their isOpen checks then skip the work until open() replaces the handle.
     */
    public void close()
    {
        if (database != null)
        {
            database.close();
        }
    }

    /**
     * Kept as a single row per car by the T_CURRENT_LEVEL trigger; that row feeds T_PROG_MILAGE in
     * getHistory.
     */
    void insertCurrentLevel(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_CURRENT_LEVEL','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Kept as a single row per car by the T_CURRENT_DIFP trigger.
     */
    void insertCurrentDiff(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_CURRENT_DIFP','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Appends a row on each call. getHistory reports the newest one, and the average of all of
     * them is used as the divisor's first term in T_PROG_MILAGE.
     */
    void insertLevelBegin(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_LEVEL_R_BEGIN','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Appends a row on each call. getHistory uses these rows for the latest value, for
     * T_MILAGE_R_BEGIN_AVG and as the multiplier in T_PROG_MILAGE.
     */
    void insertMileageBegin(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_MILAGE_R_BEGIN','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Appends a row on each call. Their average is subtracted from the begin-level average in
     * T_PROG_MILAGE.
     */
    void insertLevelEnd(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_LEVEL_R_END','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }

    /**
     * Appends a row on each call. getHistory reports the newest one and the average as
     * T_MILAGE_R_PROC_AVG.
     */
    void insertMileageProc(int carID, int value)
    {
        if(database.isOpen())
        {
            String q =  "INSERT INTO history(carID, historyTAG, historyValue) VALUES ('" + String.valueOf(carID) + "', 'T_MILAGE_R_PROC','" + String.valueOf(value) + "');";
            database.execSQL(q);
        }
    }
}
