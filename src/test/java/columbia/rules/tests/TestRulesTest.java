/*
 * Runs TestRules.main against its shipped case and rules, capturing standard output, and expects
 * the printed summary to report one success and no failures.
 */
package columbia.rules.tests;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestRulesTest {

    @Test
    public void mainRunsTheShippedCaseAgainstTheShippedRules() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            TestRules.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains(
                "STATUS: Completed test with number of failed cases = 0, number of success cases = 1"));
    }
}
