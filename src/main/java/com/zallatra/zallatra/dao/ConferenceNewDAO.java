/*
 * Keeps at most one stored conference: save first deletes existing rows and then writes the given
 * one, and get returns the first row found or null. SQL errors are logged and swallowed, so
 * callers see only a missing result, never an exception.
 */
package com.zallatra.zallatra.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zallatra.zallatra.model.ConferenceNew;

import java.sql.SQLException;
import java.util.List;

public class ConferenceNewDAO extends BaseDaoImpl<ConferenceNew, String> {

    private String LOG_TAG = getClass().getCanonicalName();

    public ConferenceNewDAO(ConnectionSource connectionSource, Class<ConferenceNew> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public void save(ConferenceNew conference) {
        // Clearing first is what keeps the table to a single conference; if the write below fails,
        // the table is left empty.
        eraseAll();
        try {
            createOrUpdate(conference);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    public ConferenceNew get() {
        ConferenceNew result = null;
        try {
            List<ConferenceNew> list = queryForAll();
            // An empty table gives null, and an SQL error also leaves result null.
            if (list == null | list.isEmpty()) {
                result = null;
            } else {
                result = list.get(0);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        return result;
    }

    private void eraseAll() {
        DeleteBuilder<ConferenceNew, String> db = deleteBuilder();
        try {
            Where<ConferenceNew, String> where = db.where();
            where.ne("qrCode", "");
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
