/*
 * Checks TimeService's conversion between zones, its current user and system times, and its date
 * formatting. Tests that change the JVM default zone restore it in a finally block.
 */
package kd.bos.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeServiceTest {
    private final TimeService service = new TimeService();

    private static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    @Test
    void convertTimeUsesBothZonesOffsetsAtThatInstant() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        assertEquals(at("2026-01-15T07:00:00Z"), service.convertTime(at("2026-01-15T12:00:00Z"), utc, TimeZone.getTimeZone("America/New_York")));
        assertEquals(at("2026-07-15T08:00:00Z"), service.convertTime(at("2026-07-15T12:00:00Z"), utc, TimeZone.getTimeZone("America/New_York")));
        // Berlin is at +2 in July, so Shanghai (+8) is 6 hours later.
        assertEquals(at("2026-07-15T18:00:00Z"), service.convertTime(at("2026-07-15T12:00:00Z"), TimeZone.getTimeZone("Europe/Berlin"), service.getSystemTimeZone()));
    }

    @Test
    void currentUserAndSystemTimeAreShanghaiWallTimeInTheDefaultZone() {
        TimeZone before = TimeZone.getDefault();
        // A default zone in summer time now: Berlin's runs from March to October, Sydney's from October to April.
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // Choosing a zone that is now in summer time means an answer that ignored daylight saving
        // would be off by an hour.
        TimeZone.setDefault(berlin.inDaylightTime(new Date()) ? berlin : TimeZone.getTimeZone("Australia/Sydney"));
        try {
            long now = System.currentTimeMillis();
            // The expected value is the current instant read as Shanghai wall time in the default
            // zone: subtract the default offset, then add 8 hours. With Berlin at +2, that is a
            // Date 6 hours ahead of now.
            long expected = now - TimeZone.getDefault().getOffset(now) + 8 * 3600_000L;
            // Five seconds of slack covers the gap between reading the clock here and reading it
            // inside the service.
            assertTrue(Math.abs(service.getCurrentUserTime().getTime() - expected) < 5000);
            assertTrue(Math.abs(service.getCurrentSystemTime().getTime() - expected) < 5000);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    void formatDateRendersInTheDefaultZone() {
        TimeZone before = TimeZone.getDefault();
        // Under UTC the text shows the instant's own fields, in yyyy-MM-dd HH:mm:ss form.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2026-01-15 12:34:56", service.formatDate(at("2026-01-15T12:34:56Z")));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
