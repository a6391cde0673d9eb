/*
 * Opens the app's SQLite database through OrmLite, creates the three tables and rebuilds them when
 * the version changes. It also caches one instance of each DAO and of DAOService, built lazily on
 * first request and dropped when the helper is closed.
 */
package com.zallatra.zallatra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zallatra.zallatra.dao.ConferenceNewDAO;
import com.zallatra.zallatra.dao.DAOService;
import com.zallatra.zallatra.dao.RoomNewDAO;
import com.zallatra.zallatra.dao.SmallConfInfoDAO;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.model.RoomNew;
import com.zallatra.zallatra.model.SmallConfInfo;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "zallatra.db";
    /**
     * Raising this number triggers onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 6;
    private String LOG_TAG = getClass().getCanonicalName();
    private  SmallConfInfoDAO smallConfInfoDAO = null;
    private  ConferenceNewDAO conferenceNewDAO = null;
    private RoomNewDAO roomNewDAO = null;

    private DAOService daoService = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onUpgrade call this method again after dropping only
            // some of the tables.
            TableUtils.createTableIfNotExists(connectionSource, SmallConfInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, ConferenceNew.class);
            TableUtils.createTableIfNotExists(connectionSource, RoomNew.class);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "error creating DB " + DATABASE_NAME);
            // Failure is rethrown unchecked because this callback cannot throw SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The summary table is dropped only when upgrading from a version below 6; for
            // example, 5 to 6 drops all three tables, while 6 to 7 keeps the summaries. The
            // conference and room tables are always dropped, so their data is lost on every
            // upgrade.
            if (oldVersion < 6)
                TableUtils.dropTable(connectionSource, SmallConfInfo.class, true);

            TableUtils.dropTable(connectionSource, ConferenceNew.class, true);
            TableUtils.dropTable(connectionSource, RoomNew.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVersion);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        super.close();

        // Clearing the caches makes the next getter build a fresh DAO from the current connection
        // source.
        smallConfInfoDAO = null;
        conferenceNewDAO = null;
        roomNewDAO = null;
        daoService = null;
    }

    public SmallConfInfoDAO getSmallConfInfoDAO() {
        // The DAO is built once and reused. If construction fails, the error is only logged and
        // null is returned, so the next call tries again.
        if (smallConfInfoDAO == null) {
            try {
                smallConfInfoDAO = new SmallConfInfoDAO(getConnectionSource(), SmallConfInfo.class);
            } catch (SQLException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return smallConfInfoDAO;
    }

    public ConferenceNewDAO getConferenceNewDAO() {
        if (conferenceNewDAO == null) {
            try {
                conferenceNewDAO = new ConferenceNewDAO(getConnectionSource(), ConferenceNew.class);
            } catch (SQLException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return conferenceNewDAO;
    }

    public RoomNewDAO getRoomNewDAO() {
        if (roomNewDAO == null) {
            try {
                roomNewDAO = new RoomNewDAO(getConnectionSource(), RoomNew.class);
            } catch (SQLException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return roomNewDAO;
    }

    public DAOService getDaoService() {
        if (daoService == null) {
            // DAOService fetches its DAOs through HelperFactory rather than from this object
            // directly.
            daoService = new DAOService();
        }

        return daoService;
    }

}
