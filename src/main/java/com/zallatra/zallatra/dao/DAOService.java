/*
 * Coordinates the three DAOs so that the conference, its rooms and the summary table stay in step,
 * and derives language lists from the stored rooms. The DAO references are fetched once at
 * construction through HelperFactory and shared by every method.
 */
package com.zallatra.zallatra.dao;

import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.model.Lang;
import com.zallatra.zallatra.model.LangNew;
import com.zallatra.zallatra.model.RoomNew;
import com.zallatra.zallatra.model.SmallConfInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DAOService {
    private String LOG_TAG = getClass().getCanonicalName();
    private SmallConfInfoDAO smallConfInfoDAO = null;
    private ConferenceNewDAO conferenceNewDAO = null;
    private RoomNewDAO roomNewDAO = null;

    public DAOService() {
        smallConfInfoDAO = HelperFactory.getHelper().getSmallConfInfoDAO();
        conferenceNewDAO = HelperFactory.getHelper().getConferenceNewDAO();
        roomNewDAO = HelperFactory.getHelper().getRoomNewDAO();
    }

    /**
     * The summary row is upserted first, then the previous conference is replaced, and rooms are
     * replaced only when the conference carries a list; a null list leaves earlier rooms in place.
     */
    public void save(ConferenceNew c){
        updateSmallConf(c);
        conferenceNewDAO.save(c);
        List<RoomNew> rooms = c.getRooms();
        if (rooms != null){
            roomNewDAO.save(rooms);
        }
    }

    private void updateSmallConf(ConferenceNew c) {
        smallConfInfoDAO.save(c);
    }

    public void updateSmallConf(List<SmallConfInfo> info) {
        smallConfInfoDAO.save(info);
    }

    /**
     * Passes on whatever getCodes gives, including null when the summary table has no rows.
     */
    public List<String> getAllQrCodes() {
        return smallConfInfoDAO.getCodes();
    }

    public List<SmallConfInfo> listSmallConfInfo() {
        return smallConfInfoDAO.listNoGroups();
    }

    public Lang getLangByISO(String iso) {
        // The ISO code is shown in its own language with its first letter upper-cased, so "fr"
        // gives "Français"; "org" is always titled "Original" instead.
        Locale locale = new Locale(iso);
        String title = locale.getDisplayLanguage(locale);
        title = title.substring(0, 1).toUpperCase() + title.substring(1);
        Lang l = new Lang();
        l.setIso(iso);
        if (iso.equals("org")) {
            l.setTitle("Original");
        } else {
            l.setTitle(title);
        }

        return l;
    }

    public ArrayList<LangNew> getNewLangForConference() {
        ArrayList<LangNew> ls = new ArrayList<LangNew>();
        List<RoomNew> rooms = roomNewDAO.list();
        LangNew orgNl = null;
        LangNew allNl = null;

        // Language ids compare case-insensitively against all and org, ids containing @ are
        // skipped, and duplicates are kept. For example, rooms en, ALL, org and de@x give en, org,
        // All.
        for (RoomNew r : rooms) {
            if (r.getLangId().toLowerCase().equals("all"))
                allNl = new LangNew("All");
            else if (r.getLangId().toLowerCase().equals("org"))
                orgNl = new LangNew("org");
            else if (!r.getLangId().contains("@"))
                ls.add(new LangNew(r.getLangId()));
        }

        // "org" and "All" always go at the end of the list
        if (orgNl != null)
            ls.add(orgNl);
        if (allNl != null)
            ls.add(allNl);


        return ls;
    }

    public ConferenceNew getConference() {
        return conferenceNewDAO.get();
    }

    public List<RoomNew> getRooms() {
        return roomNewDAO.list();
    }


}
