package columbia.rules.utility;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Whole units that the later date has reached counted from the earlier one, the way an age is
 * counted: a month is complete on the same day of the month, a year on the birthday. Days are
 * calendar days, so a daylight-saving change between the dates does not shift them. Negative when
 * later is before earlier.
 */
public class DateCalculator {

    public static double DifferenceInDays(Date later, Date earlier) {
        return ChronoUnit.DAYS.between(toLocalDate(earlier), toLocalDate(later));
    }

    public static double DifferenceInMonths(Date later, Date earlier) {
        return ChronoUnit.MONTHS.between(toLocalDate(earlier), toLocalDate(later));
    }

    public static double DifferenceInYears(Date later, Date earlier) {
        return ChronoUnit.YEARS.between(toLocalDate(earlier), toLocalDate(later));
    }

    private static LocalDate toLocalDate(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
