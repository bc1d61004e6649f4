/*
 * Checks how Season places an audit date among flu seasons that run from August 1 to May 31 of the
 * next year. The current season is the one begun on the latest August 1 not after the audit, and
 * the previous, previous-to-last and next seasons are one, two and minus one year away. The two
 * cases sit either side of the August 1 switch.
 */
package columbia.rules.bi;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SeasonTest {

    private final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

    private Date date(String text) throws Exception {
        return formatter.parse(text);
    }

    /**
     * Expected bounds are given as start, end pairs in the order current, previous,
     * previous-to-last, next.
     */
    private void assertBounds(Season s, String start, String end, String previousStart, String previousEnd,
            String previousToLastStart, String previousToLastEnd, String nextStart, String nextEnd) throws Exception {
        assertEquals(date(start), s.getCurrentSeasonStart());
        assertEquals(date(end), s.getCurrentSeasonEnd());
        assertEquals(date(previousStart), s.getPreviousSeasonStart());
        assertEquals(date(previousEnd), s.getPreviousSeasonEnd());
        assertEquals(date(previousToLastStart), s.getPreviousToLastSeasonStart());
        assertEquals(date(previousToLastEnd), s.getPreviousToLastSeasonEnd());
        assertEquals(date(nextStart), s.getNextSeasonStart());
        assertEquals(date(nextEnd), s.getNextSeasonEnd());
    }

    @Test
    public void auditBeforeAugustBelongsToTheSeasonThatBeganTheAugustBefore() throws Exception {
        // July 31 still belongs to the season begun the August before, although that season ended
        // on May 31.
        assertBounds(new Season(date("07/31/2021")), "08/01/2020", "05/31/2021", "08/01/2019", "05/31/2020",
                "08/01/2018", "05/31/2019", "08/01/2021", "05/31/2022");
    }

    @Test
    public void auditFromAugustOnStartsANewSeason() throws Exception {
        assertBounds(new Season(date("08/01/2021")), "08/01/2021", "05/31/2022", "08/01/2020", "05/31/2021",
                "08/01/2019", "05/31/2020", "08/01/2022", "05/31/2023");
    }
}
