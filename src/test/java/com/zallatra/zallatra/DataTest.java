/*
 * Exercises DAOService against the app's database without any UI. Conferences are built from JSON
 * in the shape the server sends and saved through join. They are then read back as the one current
 * conference, its rooms, its language list and the summaries of the conferences joined. The tests
 * show that a save replaces the stored conference and its rooms while summaries accumulate with
 * the latest join first. They also show that updateSmallConf replaces the summaries with the
 * server's list, keeps the group code, and clears everything when that list is empty.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallatra.zallatra.dao.DAOService;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.model.LangNew;
import com.zallatra.zallatra.model.RoomNew;
import com.zallatra.zallatra.model.SmallConfInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The stored conference, its rooms and the conference summaries (DAOService and its DAOs). */
public class DataTest extends AppTestBase {
    /**
     * Obtained once per test instance from the helper that the other DAO calls in this class also
     * use.
     */
    private final DAOService dao = HelperFactory.getHelper().getDaoService();

    /** A conference as GET main/code sends it (see stubs/server/README.md). */
    private static ConferenceNew conference(String qrCode, String name, String... rooms) {
        // Every field except the code, name and rooms is fixed, so the first test can check each
        // one as read back.
        StringBuilder json = new StringBuilder("{\"qrCode\":\"" + qrCode + "\",\"name\":\"" + name + "\","
                + "\"lector\":true,\"resonanceSecured\":false,\"secured\":true,\"logo\":\"https://talk.example/l.png\","
                + "\"url\":\"https://talk.example/s\",\"minApi\":1,\"VCS\":true,\"beginDate\":1700000000000,"
                + "\"endDate\":1700003600000,\"rooms\":[");
        // Each room string is "id lang provider", split on spaces; "2 de opentok" gives id 2,
        // langId de, provider opentok, appId app-2, token tok-2 and channel ch-2.
        for (int i = 0; i < rooms.length; i++) {
            String[] r = rooms[i].split(" ");
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(r[0]).append(",\"langId\":\"").append(r[1])
                    .append("\",\"mediaProvider\":\"").append(r[2]).append("\",\"appId\":\"app-").append(r[0])
                    .append("\",\"token\":\"tok-").append(r[0]).append("\",\"channel\":\"ch-").append(r[0]).append("\"}");
        }
        return new Gson().fromJson(json.append("]}").toString(), ConferenceNew.class);
    }

    /** Summaries as POST main/qr-info-new sends them. */
    private static List<SmallConfInfo> summaries(String... codeAndName) {
        StringBuilder json = new StringBuilder("[");
        // Arguments come in code, name pairs, so ("a", "A", "b", "B") gives two summaries; an odd
        // count fails at codeAndName[i + 1].
        for (int i = 0; i < codeAndName.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"qrCode\":\"").append(codeAndName[i]).append("\",\"name\":\"")
                    .append(codeAndName[i + 1]).append("\",\"lector\":false,\"logo\":\"\",\"VCS\":false,\"beginDate\":5,\"minApi\":1}");
        }
        // The anonymous TypeToken subclass keeps the element type, so Gson builds SmallConfInfo
        // objects rather than maps.
        return new Gson().fromJson(json.append("]").toString(), new TypeToken<List<SmallConfInfo>>() { }.getType());
    }

    private void join(ConferenceNew conference) throws InterruptedException {
        // The summaries are ordered by that time, which is why listed() shows Second before First.
        Thread.sleep(5); // a later join has a later time
        dao.save(conference);
    }

    /**
     * Names in the order listSmallConfInfo returns them.
     */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (SmallConfInfo info : dao.listSmallConfInfo()) names.add(info.getName());
        return names;
    }

    @Test
    public void savedConferenceReadsBackAndTheNextOneReplacesItButNotItsSummary() throws Exception {
        // An empty database yields null here, not an empty list.
        assertNull(dao.getAllQrCodes());
        join(conference("sco100001", "First", "1 en agora", "2 de opentok"));

        ConferenceNew stored = dao.getConference();
        assertEquals("sco100001", stored.getQrCode());
        assertEquals("First", stored.getName());
        assertTrue(stored.getLector() && stored.getSecured() && stored.getVCS());
        assertEquals("https://talk.example/l.png", stored.getLogo());
        assertEquals("https://talk.example/s", stored.getUrl());
        assertEquals(Integer.valueOf(1), stored.getMinApi());
        assertEquals(1700000000000L, stored.getBeginDate());
        assertEquals(1700003600000L, stored.getEndDate());
        List<RoomNew> rooms = dao.getRooms();
        assertEquals(2, rooms.size());
        // The order of the rooms is not relied on; the de room is picked by its langId.
        RoomNew de = rooms.get(0).getLangId().equals("de") ? rooms.get(0) : rooms.get(1);
        assertEquals(List.of("de", "opentok", "app-2", "tok-2", "ch-2"),
                List.of(de.getLangId(), de.getMediaProvider(), de.getAppId(), de.getToken(), de.getChannel()));
        SmallConfInfo summary = dao.listSmallConfInfo().get(0);
        assertEquals(List.of("sco100001", "First", "https://talk.example/l.png"),
                List.of(summary.getQrCode(), summary.getName(), summary.getLogo()));
        assertTrue(summary.getVCS());
        assertEquals(1700000000000L, summary.getBeginDate());
        assertEquals(List.of("sco100001"), dao.getAllQrCodes());

        join(conference("sco100002", "Second", "3 fr agora"));
        assertEquals("Second", dao.getConference().getName());
        // countOf of 1 shows the second save replaced the first row rather than adding one.
        assertEquals(1, HelperFactory.getHelper().getConferenceNewDAO().countOf());
        assertEquals(1, dao.getRooms().size());
        assertEquals("ch-3", dao.getRooms().get(0).getChannel());
        // The first conference's summary survives the replacement and follows the newer one.
        assertEquals(List.of("Second", "First"), listed());
        assertEquals(2, dao.getAllQrCodes().size());
    }

    @Test
    public void conferenceLanguagesPutOriginalAndAllLastAndSkipEmails() throws Exception {
        // Six rooms give four languages: en and de first, then org and All, with the email-like id
        // left out and the upper-case ORG adding no entry of its own.
        join(conference("sco100003", "Langs", "1 All agora", "2 org agora", "3 en agora", "4 chair@talk.example agora",
                "5 de opentok", "6 ORG agora"));
        List<String> ids = new ArrayList<>();
        for (LangNew lang : dao.getNewLangForConference()) ids.add(lang.getId());
        assertEquals(List.of("en", "de", "org", "All"), ids);
    }

    @Test
    public void refreshedSummariesDropStaleCodesAndListNoGroups() throws Exception {
        join(conference("sco100004", "Old", "1 en agora"));
        join(conference("sco100005", "Gone", "2 en agora"));
        join(conference("sco100006", "New", "3 en agora"));
        // a group code is stored as a placeholder without rooms: the rooms stored before stay
        ConferenceNew group = new ConferenceNew();
        group.setQrCode("sco004417");
        group.setName("ConferenceGroup");
        join(group);
        // The placeholder has no rooms, and the rooms of sco100006 (channel ch-3) are still the
        // ones read back.
        assertEquals("ch-3", dao.getRooms().get(0).getChannel());

        // The served list renames Old, keeps New, adds Member and the group, and leaves out Gone.
        dao.updateSmallConf(summaries("sco004417", "Group", "sco100004", "Old renamed", "sco100006", "New",
                "sco100007", "Member"));
        // Sorted because this check is about membership: Gone is dropped, Old is renamed, and the
        // group, though stored, is not listed.
        assertEquals(List.of("Member", "New", "Old renamed"), listed().stream().sorted().collect(java.util.stream.Collectors.toList()));
        // Four codes: the three listed ones plus the group code.
        assertEquals(4, dao.getAllQrCodes().size());
        assertTrue(dao.getAllQrCodes().contains("sco004417"));

        // An empty served list clears the summaries, so the codes read null again as in a fresh
        // database.
        dao.updateSmallConf(new ArrayList<>());
        assertNull(dao.getAllQrCodes());
    }
}
