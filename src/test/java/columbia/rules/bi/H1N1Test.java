/*
 * Checks two H1N1 rules: the age window of checkAge and the coverage test wasH1N1ShotGivenIn2009,
 * which is handed a Season built from the audit date. Each case builds an H1N1 from a birth date,
 * an audit date and a dose history made from name/date pairs. The coverage cases fix the birth at
 * 01/01/2008 and default the audit to 11/15/2010, whose season begins 08/01/2010.
 */
package columbia.rules.bi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import columbia.rules.dto.ImmunizationHistoryDTO;

public class H1N1Test {

    private final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

    private Date date(String text) throws Exception {
        return formatter.parse(text);
    }

    private Vector<ImmunizationHistoryDTO> history(String... nameAndDate) throws Exception {
        Vector<ImmunizationHistoryDTO> history = new Vector<ImmunizationHistoryDTO>();
        // Arguments come in name, date pairs; an odd count fails on the missing date at i + 1.
        for (int i = 0; i < nameAndDate.length; i += 2) {
            history.add(new ImmunizationHistoryDTO("", nameAndDate[i], date(nameAndDate[i + 1]), 0, false, false));
        }
        return history;
    }

    private boolean ageChecks(String birth, String audit) throws Exception {
        // No history is passed, so the age check is expected to need only the two dates.
        return new H1N1(date(birth), date(audit), null).checkAge();
    }

    @Test
    public void ageMustBeFromSixThroughOneHundredEightMonths() throws Exception {
        assertTrue(ageChecks("03/15/2009", "09/15/2009"));
        // Exactly 108 months is accepted; 04/15/2018 is 109 months and 09/14/2009 is one day short
        // of 6 months, so both fail, as does a birth after the audit.
        assertTrue(ageChecks("03/15/2009", "03/15/2018"));
        assertFalse(ageChecks("03/15/2009", "09/14/2009"));
        assertFalse(ageChecks("03/15/2009", "04/15/2018"));
        assertFalse(ageChecks("03/15/2010", "09/15/2009"));
    }

    private boolean covered(Vector<ImmunizationHistoryDTO> history) throws Exception {
        return covered(history, "11/15/2010");
    }

    private boolean covered(Vector<ImmunizationHistoryDTO> history, String auditDate) throws Exception {
        Date audit = date(auditDate);
        return new H1N1(date("01/01/2008"), audit, history).wasH1N1ShotGivenIn2009(new Season(audit));
    }

    @Test
    public void anH1n1DoseOf2009Or2010OrTwoInfluenzaDosesThisSeasonCover() throws Exception {
        assertTrue(covered(history("H1N1", "11/01/2009")));
        // The lower-case name still counts, so dose names are expected to match regardless of
        // case.
        assertTrue(covered(history("h1n1", "01/10/2010")));
        assertFalse(covered(history("H1N1", "11/01/2008")));
        assertTrue(covered(history("Influenza", "08/15/2010", "influenza", "09/20/2010")));
        assertFalse(covered(history("Influenza", "08/15/2010")));
        // The 05/01/2010 dose falls in the season that ended 05/31/2010, leaving one dose in the
        // current one.
        assertFalse(covered(history("Influenza", "05/01/2010", "Influenza", "09/20/2010")));
        assertFalse(covered(history("Influenza", "09/01/2009", "Influenza", "10/01/2009"), "11/15/2009"));
        assertFalse(covered(new Vector<ImmunizationHistoryDTO>()));
        assertFalse(covered(null));
    }
}
