/*
 * Defines the statistics database, a version 1 file at a fixed path on external storage, with
 * cars, history and enginetypes tables created on its first open. Triggers shape the data for
 * StatsDao: a duplicate VIN or a second ECU row for a car is dropped, and the three
 * current-reading tags are kept as one updated row per car while other tags append.
 */
package com.garnetia.opldpfmonitorfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

class StatsDbHelper extends SQLiteOpenHelper
{
    StatsDbHelper(Context context) {
        // The absolute path puts the file in a stats folder on external storage; StatsDao.open
        // creates that folder first.
        super(context, Environment.getExternalStorageDirectory().getAbsolutePath() + "/OPLDPFIMonitorFree/stats/stats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String q =  "CREATE TABLE 'cars' " +
                "(carID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "carVIN VARCHAR(17) NOT NULL," +
                "addDate TIMESTAMP " +
                "  DEFAULT CURRENT_TIMESTAMP);";
        db.execSQL(q);

        // historyDate defaults to local time when a row is inserted. Updates made by the triggers
        // leave it unchanged.
        q =  "CREATE TABLE 'history' " +
                "(historyID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "carID INTEGER NOT NULL," +
                "historyTAG char(16) not null," +
                "historyValue INTEGER not null," +
                "historyDate  TIMESTAMP " +
                "  DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
                "FOREIGN KEY(carID) REFERENCES cars(carID));";

        db.execSQL(q);

        // RAISE(IGNORE) abandons the insert without raising an error, so insertCar's execSQL
        // succeeds and its later lookup finds the existing car.
        q = "CREATE TRIGGER CHECK_VIN " +
                "BEFORE INSERT ON cars " +
                "BEGIN " +
                "SELECT CASE " +
                " WHEN " +
                "  ((SELECT cars.carID FROM cars WHERE cars.carVIN = new.carVIN) notnull) " +
                "   THEN " +
                "    RAISE(IGNORE) " +
                "   END;" +
                "END;";
        db.execSQL(q);

        //CURRENT MILAGE
        q = "CREATE TRIGGER T_CURRENT_MILAGE BEFORE INSERT ON history\n"
                + "FOR EACH ROW WHEN new.historyTAG LIKE 'T_CURRENT_MILAGE' AND new.CarID IN (SELECT carID FROM history WHERE history.carID=new.CarID AND history.historyTAG LIKE 'T_CURRENT_MILAGE')\n"
                + "BEGIN\n"
                + "\tUPDATE history SET historyValue = new.historyValue WHERE historyTAG = new.historyTAG AND history.carID = new.carID;\n"
                + "\tSELECT RAISE(IGNORE);\n"
                + "END;";
        // The WHEN clause fires only when this car already has a row with the tag. The body copies
        // the new value onto that row and ignores the insert, so the first insert adds a row and
        // later ones update it.
        db.execSQL(q);

        //CURRENT LEVEL
        q = "CREATE TRIGGER T_CURRENT_LEVEL BEFORE INSERT ON history\n"
                + "FOR EACH ROW WHEN new.historyTAG LIKE 'T_CURRENT_LEVEL' AND new.CarID IN (SELECT carID FROM history WHERE history.carID=new.CarID AND history.historyTAG LIKE 'T_CURRENT_LEVEL')\n"
                + "BEGIN\n"
                + "\tUPDATE history SET historyValue = new.historyValue WHERE historyTAG = new.historyTAG AND history.carID = new.carID;\n"
                + "\tSELECT RAISE(IGNORE);\n"
                + "END;";
        db.execSQL(q);

        //CURRENT DIFFERENTIAL PRESSURE
        q = "CREATE TRIGGER T_CURRENT_DIFP BEFORE INSERT ON history\n"
                + "FOR EACH ROW WHEN new.historyTAG LIKE 'T_CURRENT_DIFP' AND new.CarID IN (SELECT carID FROM history WHERE history.carID=new.CarID AND history.historyTAG LIKE 'T_CURRENT_DIFP')\n"
                + "BEGIN\n"
                + "\tUPDATE history SET historyValue = new.historyValue WHERE historyTAG = new.historyTAG AND history.carID = new.carID;\n"
                + "\tSELECT RAISE(IGNORE);\n"
                + "END;";
        db.execSQL(q);

        //CREATE ENGINE-TYPES
        q = "CREATE TABLE enginetypes (carID int, carEcu char(10))";
        // The table has no key or constraint; one row per car is enforced only by the INSERT_ECU
        // trigger.
        db.execSQL(q);

        q = "CREATE TRIGGER INSERT_ECU BEFORE INSERT ON enginetypes " +
                "BEGIN " +
                "SELECT CASE " +
                "WHEN  ((SELECT enginetypes.carID FROM enginetypes WHERE enginetypes.carID = new.carID) notnull) " +
                "THEN RAISE(IGNORE) " +
                "END; " +
                "END";
        db.execSQL(q);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
