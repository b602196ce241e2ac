/*
 * Checks two model rules under Robolectric: Article.formatRelativeTime names a past date by its
 * age in hours or by calendar day, and Section orders its chapters by nid. The time test moves the
 * default time zone so that local time is near noon. The @After method then puts the saved zone
 * back, so later tests don't see the change.
 */
package com.dranelia.articlesreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dranelia.articlesreader.model.Article;
import com.dranelia.articlesreader.model.Section;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Article's time labels and Section's chapters. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * Read when JUnit builds the test object, before the test body changes the default, so
     * restoreTimeZone can put back the zone the run started with.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * The label depends on the clock at the moment of the call, so the tests pick ages a minute
     * clear of a boundary, such as HOUR + MINUTE rather than HOUR.
     */
    private String label(long age) {
        return Article.formatRelativeTime(context, new Date(System.currentTimeMillis() - age));
    }

    @Test
    public void timeLabelsFollowHoursAndCalendarDays() throws JSONException {
        // A time zone where it is about noon now, so that hours back stay on today's date.
        long now = System.currentTimeMillis();
        // The shift that puts now at 12:00 local time. If now % DAY is 3h, it gives (12h - 3h +
        // 24h) % 24h = 9h. If now % DAY is 20h, it gives 16h, and the next line turns anything
        // over 12h into 16h - 24h = -8h, which keeps the raw offset within plus or minus 12 hours.
        long offset = (12 * HOUR - now % DAY + DAY) % DAY;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * HOUR ? offset - DAY : offset), "noon"));

        assertEquals("now", label(10 * MINUTE));
        assertEquals("1 hour ago", label(HOUR + MINUTE));
        assertEquals("Posted 5 hours ago", label(5 * HOUR + MINUTE));
        // Thirteen hours back is late yesterday evening: that day, not the hours, names it.
        assertEquals("yesterday", label(13 * HOUR));
        assertEquals("yesterday", label(DAY + MINUTE));
        Date old = new Date(now - 3 * DAY);
        // At three days back the label becomes the locale's short date format of that day.
        assertEquals(android.text.format.DateFormat.getDateFormat(context).format(old), label(3 * DAY));

        // The created value is not in a form parseDate accepts, so parseDate gives null and
        // getTimeLabel gives an empty string rather than failing.
        JSONObject json = new JSONObject("{nid: 1, title: t, chaged: x, created: '12.12.2026', perex: p, thumbnailURL: u}");
        assertNull(Article.parseDate("12.12.2026"));
        assertEquals("", new Article(json).getTimeLabel(context));
    }

    @Test
    public void chaptersAreSortedByNidAndABadArrayGivesNone() throws JSONException {
        String article = "{title: t, author: a, articleURL: u, previewURL: p, content: c, created: '2026-12-01T10:00', ";
        Section section = new Section(new JSONObject(article
                + "chapters: [{nid: 30, title: c}, {nid: 10, title: a}, {nid: 20, title: b}]}"));
        // The chapters come out as nid 10, 20, 30 whatever their order in the JSON, and the list's
        // text shows each chapter's title.
        assertEquals("[a, b, c]", section.getChapters().toString());
        assertEquals(10, section.getChapters().get(0).getNid());

        // One chapter without a title, or a chapters value that is not an array, gives null rather
        // than a partial list.
        assertNull(new Section(new JSONObject(article + "chapters: [{nid: 30, title: c}, {nid: 10}]}")).getChapters());
        assertNull(new Section(new JSONObject(article + "chapters: 'none'}")).getChapters());
    }
}
