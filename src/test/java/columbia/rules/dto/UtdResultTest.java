/*
 * Checks that getMessage follows the status: N names the shot and its MM/dd/yyyy date, NA is
 * echoed, C reads Complete, and D reads up to date despite carrying a shot number.
 */
package columbia.rules.dto;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class UtdResultTest {

    @Test
    public void messageFollowsTheStatus() throws Exception {
        UtdResult due = new UtdResult("HEPB", "HEPB", "N", 2, new SimpleDateFormat("MM/dd/yyyy").parse("03/15/2021"));
        assertEquals("Shot 2 due on 03/15/2021", due.getMessage());
        assertEquals("NA", new UtdResult("HEPB", "HEPB", "NA", -1, null).getMessage());
        assertEquals("Complete", new UtdResult("HEPB", "HEPB", "C", -1, null).getMessage());
        assertEquals("Shots are up to date", new UtdResult("HEPB", "HEPB", "D", 2, null).getMessage());
    }
}
