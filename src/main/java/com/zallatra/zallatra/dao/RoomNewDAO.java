/*
 * Stores the rooms of the current conference as a replaceable set: save wipes the table and writes
 * the new list, and list reads it back.
 */
package com.zallatra.zallatra.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zallatra.zallatra.model.RoomNew;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RoomNewDAO extends BaseDaoImpl<RoomNew, Integer> {

    private String LOG_TAG = getClass().getCanonicalName();

    public RoomNewDAO(ConnectionSource connectionSource, Class<RoomNew> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<RoomNew> list() {
        List<RoomNew> list = null;
        try {
            // An SQL error yields an empty list, so callers can iterate without a null check.
            list = queryForAll();
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
            list = new ArrayList<RoomNew>();
        }
        return list;
    }

    void save(List<RoomNew> rooms) {
        eraseAll();
        try {
            // One failing row ends the loop, so later rooms are not written even though the table
            // was already cleared.
            for (RoomNew r : rooms)
                createOrUpdate(r);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    void eraseAll() {
        DeleteBuilder<RoomNew, Integer> db = deleteBuilder();
        try {
            // The condition matches every row whose id is not -1, which is how the whole table is
            // cleared.
            Where<RoomNew, Integer> where = db.where();
            where.ne("id", "-1");
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
