package columbia.rules.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import columbia.rules.dto.ImmunizationHistoryDTO;
import columbia.rules.dto.UtdResult;

public class RulesEngineBITest {

    private static final String RULES_FILE = "datafiles/utdrules.csv";
    private static final ArrayList<String> VACCINE_LIST = new ArrayList<String>(Arrays.asList("DTAP", "TD", "TDAP",
            "HEPB", "RECOMBIVAX", "HIB", "PEDVAX", "ROTAVIRUS", "ROTARIX", "HEPA", "INFLUENZA"));

    private final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
    private Vector<ImmunizationHistoryDTO> history;
    private RulesEngineBI engine;
    private String rulesFile = RULES_FILE;

    private Date date(String text) throws Exception {
        return formatter.parse(text);
    }

    /** Writes the given rule rows under a header line to a sheet that the next fire uses. */
    private void useSheet(String... rows) throws Exception {
        File sheet = File.createTempFile("rules", ".csv");
        sheet.deleteOnExit();
        FileWriter writer = new FileWriter(sheet);
        writer.write("Rule Name\n" + String.join("\n", rows) + "\n");
        writer.close();
        rulesFile = sheet.getPath();
    }

    /** Fires the shipped rules for a patient; the doses are given as name, date, name, date... */
    private HashMap<String, UtdResult> fire(String birth, String audit, String... doses) throws Exception {
        history = new Vector<ImmunizationHistoryDTO>();
        for (int i = 0; i < doses.length; i += 2) {
            history.add(new ImmunizationHistoryDTO("", doses[i], date(doses[i + 1]), 0, false, false));
        }
        engine = new RulesEngineBI(rulesFile, date(audit), date(birth), "M", history, true);
        engine.setVaccineList(VACCINE_LIST);
        return engine.fireRules();
    }

    private void assertResult(String status, int nextShot, String nextShotDate, UtdResult result) throws Exception {
        assertEquals(status, result.getStatus());
        assertEquals(nextShot, result.getNextShot());
        assertEquals(nextShotDate == null ? null : date(nextShotDate), result.getNextShotDate());
    }

    @Test
    public void loadingRejectsASheetWhoseShotNumberIsNotANumber() throws Exception {
        useSheet("HEPB1,HEPB,HEPB,one");
        try {
            new RulesEngineBI(rulesFile, date("01/01/2011"), date("01/01/2010"), "M",
                    new Vector<ImmunizationHistoryDTO>(), false);
            fail("a non-numeric shot number was accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("row 1"));
        }
    }

    @Test
    public void loadingFoldsInfluenzaFlumistAndH1n1DoseNames() throws Exception {
        fire("01/01/2005", "11/20/2010", "Influenza Split", "10/01/2010", "FluMist", "10/01/2009",
                "h1n1 monovalent", "11/01/2009", "Influenza H1N1", "11/15/2009");
        assertEquals("Influenza", history.get(0).getVaccineName());
        assertEquals("Influenza", history.get(1).getVaccineName());
        assertEquals("H1N1", history.get(2).getVaccineName());
        assertEquals("Influenza", history.get(3).getVaccineName());
    }

    @Test
    public void doseSeriesStatusFollowsTheDosesGiven() throws Exception {
        assertResult("C", -1, null, fire("01/01/2010", "01/01/2011",
                "HEPB", "01/01/2010", "HEPB", "02/15/2010", "HEPB", "07/15/2010").get("HEPB"));
        // Dose 2 is due from 01/29/2010; a next shot date is never left before the audit date.
        assertResult("D", 2, "02/15/2010", fire("01/01/2010", "02/15/2010", "HEPB", "01/01/2010").get("HEPB"));
        assertResult("N", 2, "07/01/2010", fire("01/01/2010", "07/01/2010", "HEPB", "01/01/2010").get("HEPB"));
        // Dose 3 waits for 24 weeks of age, 16 weeks after dose 1 and 8 weeks after dose 2.
        assertResult("Y", 3, "06/18/2010", fire("01/01/2010", "04/01/2010",
                "HEPB", "01/01/2010", "HEPB", "02/15/2010").get("HEPB"));
        // Dose 2's row has no wait, so no next shot date is forecast before it is reached.
        assertResult("Y", -1, null, fire("01/01/2010", "01/15/2010", "HEPB", "01/01/2010").get("HEPB"));
        assertResult("NA", 1, null, fire("01/01/1990", "01/01/2010").get("HEPB"));
    }

    @Test
    public void rulesWithoutAnAcceptableDateAreJudgedWithoutOne() throws Exception {
        // A second dose 1 row with no acceptable date leaves the series' earliest begin date alone.
        useSheet("HEPB1,HEPB,HEPB,1,N,,0d,18y,0d,3m,,,,Y,N,,,,", "HEPB1B,HEPB,HEPB,1,N,,0d,18y,,3m,,,,Y,N,,,,");
        assertResult("C", -1, null, fire("01/01/2010", "02/15/2010", "HEPB", "01/01/2010").get("HEPB"));
        // A dose outside a row's age window is forecast from the row's minimum age alone.
        useSheet("HEPB1,HEPB,HEPB,1,N,,0d,18y,0d,3m,,,,N,N,,,,", "HEPB2,HEPB,HEPB,2,N,,0d,18y,1*4w,5m,,,,N,N,,,,",
                "HEPB2B,HEPB,HEPB,2,N,,1y,18y,,,,,,N,N,,,,");
        assertResult("Y", 2, "01/01/2011", fire("01/01/2010", "04/01/2010",
                "HEPB", "01/01/2010", "HEPB", "02/15/2010").get("HEPB"));
    }

    @Test
    public void aDoseThatDoesNotCountIsReplacedByTheNextOne() throws Exception {
        // The dose two weeks after dose 1 is too early; the one of 02/15 is judged as dose 2.
        assertResult("Y", 3, "06/18/2010", fire("01/01/2010", "04/01/2010",
                "HEPB", "01/01/2010", "HEPB", "01/15/2010", "HEPB", "02/15/2010").get("HEPB"));
        for (ImmunizationHistoryDTO dose : engine.getHistory()) {
            assertEquals(formatter.format(dose.getAdminDate()), !dose.getAdminDate().equals(date("01/15/2010")), dose.isValid());
        }
        // Doses before birth and after the audit date are dropped: the birth dose is dose 1.
        assertResult("D", 2, "02/15/2010", fire("01/01/2010", "02/15/2010",
                "HEPB", "12/15/2009", "HEPB", "01/01/2010", "HEPB", "05/01/2010").get("HEPB"));
    }

    @Test
    public void lateHibDosesAreJudgedByTheCatchUpRows() throws Exception {
        // Dose 1 at 13 months is past the regular past due age: two doses 8 weeks apart complete.
        assertResult("C", -1, null, fire("01/01/2010", "06/01/2011",
                "HIB", "02/01/2011", "HIB", "04/15/2011").get("HIB"));
        // The catch-up row waits 8 weeks after a dose 1 given from 12 months: 5 weeks is too soon.
        assertResult("D", 2, "06/01/2011", fire("01/01/2010", "06/01/2011",
                "HIB", "02/01/2011", "HIB", "03/10/2011").get("HIB"));
    }

    @Test
    public void dtapDose4CompletesTheSeriesOnlyFromFourYears() throws Exception {
        assertEquals("C", fire("01/01/2010", "06/01/2014", "DTAP", "03/01/2010", "DTAP", "05/01/2010",
                "DTAP", "07/01/2010", "DTAP", "02/01/2014").get("DTAP").getStatus());
        assertEquals("Y", fire("01/01/2010", "12/01/2011", "DTAP", "03/01/2010", "DTAP", "05/01/2010",
                "DTAP", "07/01/2010", "DTAP", "07/15/2011").get("DTAP").getStatus());
    }

    @Test
    public void influenzaCountsTheValidDosesOfTheSeason() throws Exception {
        assertResult("Y", -1, null, fire("03/15/2007", "11/20/2010",
                "Influenza", "09/15/2010", "Influenza", "10/20/2010").get("INFLUENZA"));
        // One dose: the next is due 28 days after it, or at the audit date when that is later.
        assertResult("NW", 2, "12/08/2010", fire("03/15/2007", "11/20/2010",
                "H1N1", "11/10/2009", "Influenza", "11/10/2010").get("INFLUENZA"));
        assertResult("D", 2, "11/20/2010", fire("03/15/2007", "11/20/2010",
                "H1N1", "11/10/2009", "Influenza", "09/01/2010").get("INFLUENZA"));
        // A dose 19 days after the last valid one does not count.
        assertResult("D", 2, "11/20/2010", fire("03/15/2007", "11/20/2010",
                "H1N1", "11/10/2009", "Influenza", "09/01/2010", "Influenza", "09/20/2010").get("INFLUENZA"));
        // A dose before 6 months of age does not count.
        assertResult("D", 2, "11/20/2009", fire("03/01/2009", "11/20/2009",
                "H1N1", "11/01/2009", "Influenza", "08/20/2009", "Influenza", "10/01/2009").get("INFLUENZA"));
        // A June audit is after the season's end: the next season's start is given.
        assertResult("NW", 1, "08/01/2010", fire("01/10/2000", "06/15/2010").get("INFLUENZA"));
    }

    @Test
    public void influenzaRulesWithoutAnAcceptableDateSetNoMinimumDate() throws Exception {
        useSheet("INFLUENZA1,INFLUENZA,INFLUENZA,1,N,,6m,8y,6m,,,,,N,N,,1,,", "INFLUENZA3,INFLUENZA,INFLUENZA,1,N,,9y,,,,,,,N,N,,1,,");
        assertResult("Y", -1, null, fire("03/15/2007", "11/20/2010", "H1N1", "11/10/2009", "Influenza", "10/01/2010").get("INFLUENZA"));
        useSheet("INFLUENZA1,INFLUENZA,INFLUENZA,1,N,,6m,8y,,,,,,N,N,,1,,");
        assertResult("Y", -1, null, fire("03/15/2007", "11/20/2010", "H1N1", "11/10/2009", "Influenza", "10/01/2010").get("INFLUENZA"));
        assertResult("NA", 1, null, fire("03/15/1990", "11/20/2010").get("INFLUENZA"));
    }

    @Test
    public void aChildWithoutAnH1n1DoseGetsTheInfluenzaResultRelabelledH1n1() throws Exception {
        UtdResult relabelled = fire("03/15/2007", "11/20/2010", "Influenza", "11/10/2010").get("INFLUENZA");
        assertEquals("H1N1", relabelled.getVaccineName());
        assertResult("NW", 1, "12/08/2010", relabelled);
        assertEquals("INFLUENZA", fire("03/15/2007", "11/20/2010",
                "H1N1", "11/10/2009", "Influenza", "11/10/2010").get("INFLUENZA").getVaccineName());
    }

    @Test
    public void resultsCarryAcrossSeries() throws Exception {
        HashMap<String, UtdResult> results = fire("01/01/2010", "06/01/2010", "PEDVAX", "03/01/2010", "PEDVAX", "05/01/2010");
        assertEquals("HIB", results.get("HIB").getVaccineName());
        assertEquals("Y", results.get("HIB").getStatus());
        results = fire("01/01/1997", "06/01/2010", "RECOMBIVAX", "02/01/2009", "RECOMBIVAX", "07/01/2009");
        assertEquals("HEPB", results.get("HEPB").getVaccineName());
        assertEquals("C", results.get("HEPB").getStatus());
        // From 11 years DTAP takes the TD result when TD is complete, else the TDAP result.
        results = fire("01/01/1998", "06/01/2010", "TD", "03/01/2008");
        assertEquals("TD", results.get("DTAP").getVaccineName());
        assertEquals("C", results.get("DTAP").getStatus());
        results = fire("01/01/1998", "06/01/2010");
        assertEquals("TDAP", results.get("DTAP").getVaccineName());
        assertResult("D", 1, "06/01/2010", results.get("DTAP"));
        // No rotavirus dose by 104 days after birth; overdue HEPA and HIB past their consider NA
        // age become NA, but a started HEPA series stays overdue.
        assertEquals("NA", fire("01/01/2010", "06/01/2010").get("ROTAVIRUS").getStatus());
        results = fire("01/01/2005", "01/15/2013");
        assertEquals("NA", results.get("HEPA").getStatus());
        assertEquals("NA", results.get("HIB").getStatus());
        assertResult("N", 2, "01/15/2013", fire("01/01/2010", "01/15/2013", "HEPA", "01/15/2011").get("HEPA"));
    }

    @Test
    public void debugModeKeepsATraceOfTheRun() throws Exception {
        fire("01/01/2010", "02/15/2010", "HEPB", "01/01/2010");
        assertTrue(engine.getDebugFireRules().contains("Checking vaccine class HEPB"));
        assertNull(new RulesEngineBI(RULES_FILE, date("02/15/2010"), date("01/01/2010"), "M",
                new Vector<ImmunizationHistoryDTO>(), false).getDebugFireRules());
    }
}
