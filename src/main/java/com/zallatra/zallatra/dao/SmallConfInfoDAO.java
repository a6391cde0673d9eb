/*
 * Maintains a table of conference summaries looked up by QR code. Rows come either from a full
 * conference copied into a summary, or from a list that replaces the table's content by upsert and
 * pruning. The list queries skip rows with an empty QR code and sort by the last column in
 * descending order, while getCodes reads every row unfiltered.
 */
package com.zallatra.zallatra.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.model.SmallConfInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SmallConfInfoDAO extends BaseDaoImpl<SmallConfInfo, String> {

    private String LOG_TAG = getClass().getCanonicalName();

    public SmallConfInfoDAO(ConnectionSource connectionSource, Class<SmallConfInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * save info about conference (with new structure)
     */
    void save(ConferenceNew conference) {
        // Fields are copied into a fresh summary and written with createOrUpdate, so a row with
        // the same id is overwritten rather than duplicated.
        SmallConfInfo info = new SmallConfInfo();
        info.setQrCode(conference.getQrCode());
        info.setName(conference.getName());
        info.setLector(conference.getLector());
        info.setLogo(conference.getLogo());
        info.setVCS(conference.getVCS());
        info.setBeginDate(conference.getBeginDate());
        info.setNow();
        try {
            createOrUpdate(info);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    private void save(SmallConfInfo info) {
        try {
            createOrUpdate(info);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    void save(List<SmallConfInfo> list) {
        // Stored rows are read before any write, so the pruning loop below compares against the
        // previous content. A null or empty list clears the table instead.
        List<SmallConfInfo> l = list();
        if (list == null || list.isEmpty()) {
            eraseAll();
            return;
        }

        for (SmallConfInfo ci : list)
            save(ci);

        // drop stored entries that are no longer in the given list
        for (SmallConfInfo ll : l) {
            // A stored row survives only if some entry in the new list has the same QR code; for
            // example, stored A, B, C and new B, D leave B and D.
            boolean is = false;
            for (SmallConfInfo ci : list) {
                if (ci.getQrCode().equals(ll.getQrCode()))
                    is = true;
            }

            if (!is)
                erase(ll);
        }
    }

    public List<SmallConfInfo> list() {
        List<SmallConfInfo> list = null;
        QueryBuilder<SmallConfInfo, String> db = queryBuilder();
        try {
            Where<SmallConfInfo, String> where = db.where();
            where.ne("qrCode", "");
            // Passing false makes the order descending on last. An error or an empty result gives
            // an empty list, never null.
            db.orderBy("last", false);
            list = query(db.prepare());
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }

        if (list == null || list.isEmpty())
            list = new ArrayList<SmallConfInfo>();

        return list;
    }

    public List<SmallConfInfo> listNoGroups() {
        List<SmallConfInfo> list = null;
        QueryBuilder<SmallConfInfo, String> db = queryBuilder();
        try {
            // Works like list but also excludes QR codes starting with sco00.
            db.where().ne("qrCode", "").and().not().like("qrCode", "sco00%");
            db.orderBy("last", false);
            list = query(db.prepare());
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }

        if (list == null || list.isEmpty())
            list = new ArrayList<SmallConfInfo>();

        return list;
    }

    private void erase(SmallConfInfo smallConfInfo) {
        DeleteBuilder<SmallConfInfo, String> db = deleteBuilder();
        try {
            Where<SmallConfInfo, String> where = db.where();
            where.eq("qrCode", smallConfInfo.getQrCode());
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void eraseAll() {
        DeleteBuilder<SmallConfInfo, String> db = deleteBuilder();
        try {
            // Rows with an empty QR code are not matched by this condition and stay in the table.
            Where<SmallConfInfo, String> where = db.where();
            where.ne("qrCode", "");
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    List<String> getCodes() {
        List<String> codes = null;
        try {
            // Unlike list, this reads every row with no filter or order. It returns null both when
            // the table is empty and on an SQL error.
            List<SmallConfInfo> list = queryForAll();
            if (list.size() > 0) {
                codes = new ArrayList<String>();
                for (int i = 0; i < list.size(); i++)
                    codes.add(list.get(i).getQrCode());
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        return codes;
    }
}
