package com.ixveza.visakapital;

import android.app.ActivityThread;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands one counted connection to every DBHelper: openDatabase opens the writable database when
 * none is open, and the closeDatabase that brings the count back to zero closes it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Registers the newest helper; the next database opened comes from it.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        instance.setHelper(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager is not initialized, call initializeInstance first");
        }
        return instance;
    }

    /**
     * A held connection to another file than the one this helper opens in the current
     * application belongs to an earlier application (static fields outlive it, as they do from
     * one Robolectric test to the next), so it is let go and the next openDatabase opens anew. It
     * is not closed, as a task of that application may still be using it; the count is kept, so
     * such a task's closeDatabase cannot close the new connection under its users.
     */
    private synchronized void setHelper(SQLiteOpenHelper helper) {
        mDatabaseHelper = helper;
        Application app = ActivityThread.currentApplication();
        if (mDatabase != null && app != null
                && !app.getDatabasePath(helper.getDatabaseName()).getPath().equals(mDatabase.getPath())) {
            mDatabase = null;
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter.incrementAndGet();
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0 && mDatabase != null) {
            mDatabase.close();
        }
    }
}
