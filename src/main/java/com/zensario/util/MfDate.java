/*
 * Wraps a LocalDate as a day-level date that can be built from digit strings, epoch milliseconds
 * or a GregorianCalendar, then compared, shifted and formatted. Shifting by days or months returns
 * a new instance and leaves this one unchanged. Equality, hashing and ordering all defer to the
 * wrapped LocalDate. Conversions from epoch milliseconds and to calendars use the system default
 * time zone, so the same instant can map to different days on machines set to different zones.
 */
package com.zensario.util;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MfDate implements Serializable, Comparable {
    private static final long serialVersionUID = -3946342194839270585L;
    private LocalDate localDate;
    private MfDate(LocalDate localDate) {
        this.localDate = localDate;
    }

    /**
     * Only an input of exactly eight characters is split into 4-2-2 groups joined by dashes;
     * anything else, including null, is returned unchanged.
     */
    public static String toDashedDate(String s) {
        if (s != null && s.length() == 8) {
            return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
        } else {
            return s;
        }
    }

    public static String formatEpochMillis(long epochMillis) {
        LocalDate date = Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    public MfDate() {
    }

    public static MfDate today() {
        return new MfDate(LocalDate.now());
    }

    /**
     * Non-word characters are removed first, so dashed, slashed and compact forms all parse when
     * the first eight remaining characters are year, month and day; fewer than eight throws
     * StringIndexOutOfBoundsException, and non-digits or impossible values throw
     * NumberFormatException or DateTimeException.
     */
    public MfDate(String strDate) {
        String digits = strDate.replaceAll("\\W", "");
        String y = digits.substring(0, 4);
        String m = digits.substring(4, 6);
        String d = digits.substring(6, 8);

        this.localDate = LocalDate.of(Integer.parseInt(y), Integer.parseInt(m), Integer.parseInt(d));
    }

    public MfDate(int year, int month, int i) {
        this.localDate = LocalDate.of(year, month, 1);
    }

    public MfDate(GregorianCalendar selectedDate) {
        this.localDate = selectedDate.toZonedDateTime().toLocalDate();
    }

    /**
     * The instant is placed in the system default zone before the date is taken, so the day
     * depends on that zone's offset.
     */
    public MfDate(long millis) {
        this.localDate = Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    public final boolean isAfter(MfDate createdAt) {
        return localDate.isAfter(createdAt.localDate);
    }

    public final boolean isBefore(MfDate createdAt) {
        return localDate.isBefore(createdAt.localDate);
    }

    public final MfDate plusDays(int i) {
        return new MfDate(localDate.plusDays(i));
    }

    public final MfDate minusDays(int i) {
        return new MfDate(localDate.minusDays(i));
    }

    public final GregorianCalendar toGregorianCalendar() {
        // Converts back at the start of the day in the system default zone.
        return GregorianCalendar.from(localDate.atStartOfDay(ZoneId.systemDefault()));
    }

    public final int getDayOfMonth() {
        return localDate.getDayOfMonth();
    }

    public final int getMonthValue() {
        return localDate.getMonthValue();
    }

    public final int getYear() {
        return localDate.getYear();
    }

    /**
     * Adds the given number of months; a month-end day is clamped, so January 31 plus one gives
     * the last day of February.
     */
    public final MfDate plusMonth(int i) {
        return new MfDate(localDate.plusMonths(i));
    }

    @Override
    public String toString() {
        return localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * Reads the local clock and gives a 14-digit stamp running from year down to second.
     */
    public static String currentTimestamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    public final String toCompactString() {
        return localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MfDate)) return false;
        MfDate mfDate = (MfDate) o;
        return localDate.equals(mfDate.localDate);
    }

    @Override
    public int hashCode() {
        return localDate.hashCode();
    }

    public static String todaySlashed() {
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        return today.format(formatter);
    }

    public final String toKoreanString() {
        // Month and day are written without zero padding, each followed by its Korean unit suffix.
        return localDate.format(DateTimeFormatter.ofPattern("yyyy년 M월 d일", Locale.KOREAN));
    }

    @Override
    public int compareTo(Object o) {
        MfDate that = (MfDate) o;
        return localDate.compareTo(that.localDate);
    }
}
