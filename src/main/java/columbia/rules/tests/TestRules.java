/*
 * Runs a file-driven regression check of the rules engine in two passes over one shared Vector of
 * rows. runTests first reads the history sheet into TestRow objects. For each of the first
 * RULES_TO_PROCESS rows it then builds an immunization history, fires RulesEngineBI and compares
 * the status of the VACCINE_TO_TEST series with the row's expected result. Matches and mismatches
 * are tallied in static counters and printed. main reads those counters only after runTests
 * returns, so that order of calls matters.
 */
package columbia.rules.tests;

import columbia.rules.bi.RulesEngineBI;
import columbia.rules.dto.ImmunizationHistoryDTO;
import columbia.rules.dto.UtdResult;
import columbia.rules.utility.DateCalculator;
import columbia.rules.utility.NonCollapsingStringTokenizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TestRules {
	
	/**
	 * Number of parsed rows to evaluate, counted from the first data row. It must not exceed the
	 * rows read: rows.elementAt throws past the end, and the outer catch then ends the evaluation
	 * pass.
	 */
	private static int RULES_TO_PROCESS = 1;
	/**
	 * Only this series' status decides pass or fail; it is matched case-insensitively against each
	 * UtdResult's series name.
	 */
	private static final String VACCINE_TO_TEST = "influenza";

	/**
	 * Both paths are relative to the working directory the program is started from.
	 */
	private static final String VACCINE_HISTORY_FILE = "datafiles/error.csv";
	private static final String RULES_FILE = "datafiles/utdrules.csv";
	// The series of the rules sheet, in capitals, as the engine looks them up.
	private static final String[] VACCINE_LIST = {"DTAP", "TD", "TDAP", "HEPB", "RECOMBIVAX", "HIB", "PEDVAX", "ROTAVIRUS", "ROTARIX", "HEPA", "INFLUENZA"};
	/**
	 * Formats next-shot dates in the per-series result lines; it is used only in the evaluation
	 * pass.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Static so main can print the totals after runTests returns; they also accumulate if runTests
	 * is called more than once in the same JVM.
	 */
	private static int numberOfFailedCases = 0;
	private static int numberOfSuccessCases = 0;
	
	public void runTests() {
		Vector<TestRow> rows = new Vector<TestRow>();
		// Sheet dates use two-digit years; SimpleDateFormat places such years within the century
		// window around the time this formatter is created.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");	
		File file = new File(VACCINE_HISTORY_FILE);
	    FileInputStream fis = null;
	    BufferedInputStream bis = null;
	    DataInputStream dis = null;

	    try {
	      fis = new FileInputStream(file);   
	      // Here BufferedInputStream is added for fast reading.
	      bis = new BufferedInputStream(fis);
	      dis = new DataInputStream(bis);
	      // Counts lines read, so that row 0, the header line, can be skipped.
	      int row = 0;
	      // dis.available() returns 0 if the file does not have more lines.
	      while (dis.available() != 0) {

	      String rowContent = dis.readLine(); 
	      if (row == 0) {
	    	  // ignore the first header row
	      }
	      else {
	    	  TestRow tr = new TestRow();
	    	  // col advances once per token, so the switch assumes each token maps to one column
	    	  // in the order below; a tokenizer that skipped empty cells would shift every later
	    	  // field.
	    	  int col = 0;
	    	  NonCollapsingStringTokenizer st = new NonCollapsingStringTokenizer(rowContent, ","); 
	    	  
	    	  while (st.hasMoreTokens()) {
	    		String colContent = st.nextToken();
	    		// Column layout: 0 description, 1 test number, 2 gender, 3 birth date, 4 audit
	    		// date, then shot n's name at 2n+3 and its date at 2n+4 (shot 1 at 5 and 6, shot 9
	    		// at 21 and 22), 23 expected result, 24 result date; any further columns are
	    		// ignored.
	    		switch (col) {
	    		case 0:
	    			tr.setDesc(colContent);
	    			break;
	    		case 1: 
	    			tr.setTestNumber(colContent);
	    			break;
	    		case 2:
	    			tr.setGender(colContent);
	    			break;
	    		case 3:
	    			try {
	    			// A bad birth date is reported and the field is left null, but the rest of the
	    			// row is still read.
	    			Date d = sdf.parse(colContent);
	    			tr.setDateOfBirth(d);
	    			}
	    			catch(Exception e) {
	    				System.out.println("ERROR: Invalid date of birth [" + colContent + "]");
	    			}
	    			break;
	    		case 4:
	    			try {
		    			Date d = sdf.parse(colContent);
		    			tr.setAuditDate(d);
		    			}
		    			catch(Exception e) {
		    				System.out.println("ERROR: Invalid audit date [" + colContent + "]");
		    			}
	    			break;
	    		case 5:
	    			tr.setShot1(colContent);
	    			break;
	    		case 6:
	    			try {
	    				// A cell of one character or less counts as blank and is stored as null,
	    				// so a placeholder such as "-" does not raise a parse error.
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot1Date(d);
	    				}
	    				else {
	    					tr.setShot1Date(null);
	    				}
	    			}
	    			catch(Exception e) {
	    				tr.setShot1Date(null);
	    				System.out.println("ERROR: Invalid shot 1 date [" + colContent + "]");
	    			}
	    			break;
	    		case 7:
	    			tr.setShot2(colContent);
	    			break;
	    		case 8:
	    			try {
	    			if (colContent.length() > 1) {
	    				Date d = sdf.parse(colContent);
	    				tr.setShot2Date(d);
	    			}
	    			else
	    				tr.setShot2Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot2Date(null);
	    				System.out.println("ERROR: Invalid shot 2 date");
	    			}
	    			break;
	    		case 9:
	    			tr.setShot3(colContent);
	    			break;
	    		case 10:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot3Date(d);
	    				}
	    				else
	    					tr.setShot3Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot3Date(null);
	    				System.out.println("ERROR: Invalid shot 3 date");
	    			}
	    			break;
	    		case 11:
	    			tr.setShot4(colContent);
	    			break;
	    		case 12:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot4Date(d);
	    				}
	    				else
	    					tr.setShot4Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot4Date(null);
	    				System.out.println("ERROR: Invalid shot 4 date");
	    			}
	    			break;
	    		case 13:
	    			tr.setShot5(colContent);
	    			break;
	    		case 14:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot5Date(d);
	    				}
	    				else
	    					tr.setShot5Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot5Date(null);
	    				System.out.println("ERROR: Invalid shot 5 date");
	    			}
	    			break;
	    		case 15:
	    			tr.setShot6(colContent);
	    			break;
	    		case 16:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot6Date(d);
	    				}
	    				else
	    					tr.setShot6Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot6Date(null);
	    				System.out.println("ERROR: Invalid shot 6 date");
	    			}
	    			break;
	    		case 17:
	    			tr.setShot7(colContent);
	    			break;
	    		case 18:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot7Date(d);
	    				}
	    				else
	    					tr.setShot7Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot7Date(null);
	    				System.out.println("ERROR: Invalid shot 7 date");
	    			}
	    			break;
	    		case 19:
	    			tr.setShot8(colContent);
	    			break;
	    		case 20:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot8Date(d);
	    				}
	    				else
	    					tr.setShot8Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot8Date(null);
	    				System.out.println("ERROR: Invalid shot 8 date");
	    			}
	    			break;
	    		case 21:
	    			tr.setShot9(colContent);
	    			break;
	    		case 22:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setShot9Date(d);
	    				}
	    				else
	    					tr.setShot9Date(null);
	    			}
	    			catch(Exception e) {
	    				tr.setShot9Date(null);
	    				System.out.println("ERROR: Invalid shot 9 date");
	    			}
	    			break;
	    		case 23:
	    			tr.setResult(colContent);
	    			break;
	    		case 24:
	    			try {
	    				if (colContent.length() > 1) {
	    					Date d = sdf.parse(colContent);
	    					tr.setResultDate(d);
	    				}
	    				else
	    					tr.setResultDate(null);
	    			}
	    			catch(Exception e) {
	    				tr.setResultDate(null);
	    				System.out.println("ERROR: Invalid result date");
	    			}
	    			break;
	    		}
	    		col++;
	    	  }
	    	  // Every data row is kept, even if some of its cells failed to parse.
	    	  rows.add(tr);
	      }
	      row++;
	      }
	    
	    }
	    catch (Exception e) {
	    	// A read error ends the read pass, but the evaluation pass below still runs on the
	    	// rows collected so far.
	    	System.out.println("ERROR: " + e.getMessage());
	    	e.printStackTrace();
	    }
	    finally {
	    	// Closing the outermost stream also closes the buffered and file streams it wraps.
	    	try { if (dis != null) dis.close(); } catch (Exception e) { }
	    }
	    
	    try {
	    	for (int i = 0; i < RULES_TO_PROCESS; i++) {
	    		TestRow tr = rows.elementAt(i) ;
	    		
	    		Vector<ImmunizationHistoryDTO> history = new Vector<ImmunizationHistoryDTO>();
	    		// Uses the same length test as TestRow.toString, so empty slots are skipped and
	    		// the history holds zero to nine entries in shot order.
	    		if (tr.getShot1() != null && tr.getShot1().length() > 1) {
	    			// The code is derived from the name as read, before the renaming below, so a
	    			// renamed entry keeps the code of its original name.
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot1CVX(), tr.getShot1(), tr.getShot1Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot2() != null && tr.getShot2().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot2CVX(), tr.getShot2(), tr.getShot2Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot3() != null && tr.getShot3().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot3CVX(), tr.getShot3(), tr.getShot3Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot4() != null && tr.getShot4().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot4CVX(), tr.getShot4(), tr.getShot4Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot5() != null && tr.getShot5().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot5CVX(), tr.getShot5(), tr.getShot5Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot6() != null && tr.getShot6().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot6CVX(), tr.getShot6(), tr.getShot6Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot7() != null && tr.getShot7().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot7CVX(), tr.getShot7(), tr.getShot7Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot8() != null && tr.getShot8().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot8CVX(), tr.getShot8(), tr.getShot8Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		if (tr.getShot9() != null && tr.getShot9().length() > 1) {
	    			ImmunizationHistoryDTO historyElement = new ImmunizationHistoryDTO(tr.getShot9CVX(), tr.getShot9(), tr.getShot9Date(), 0, false, false);
	    			history.add(historyElement);
	    		}
	    		
	    		// normalise vaccine names before firing the rules
	    		for (int j = 0; j < history.size(); j++) {
	    			 ImmunizationHistoryDTO el = history.elementAt(j);
	    			 	// contains is case-sensitive, so "PEDVAX" or "pedvax" is left as is. A
	    			 	// name containing both substrings ends as HEPB because that test runs
	    			 	// last. For example, "Recombivax: adult Hep B" reaches the engine named
	    			 	// HEPB but still carries code "43".
	    			 	if ((el.getVaccineName().contains("Pedvax")))
	    			 		el.setVaccineName("PEDVAX");
	    			 	if ((el.getVaccineName().contains("Recombivax"))) 
	    						el.setVaccineName("HEPB");			    		   					    			    
						// el is the same object that was fetched, so this only stores it back in
						// place.
						history.set(j, el);
				}
	    		
	    		RulesEngineBI rulesEngine = new RulesEngineBI(RULES_FILE, tr.getAuditDate(), tr.getDateOfBirth(),
	    				tr.getGender(), history, true);
	    		// The series list must be set before fireRules, which runs the rules for this
	    		// row's history.
	    		rulesEngine.setVaccineList(new ArrayList<String>(Arrays.asList(VACCINE_LIST)));
	    		
	    	    HashMap<String, UtdResult> results = rulesEngine.fireRules();
	    	   
	    	    String returnVal = null;
	    	    String status = null;
			    // status stays null if no result carries the tested series; the comparison below
			    // then fails, since equalsIgnoreCase(null) is false.
			    Iterator iter = results.keySet().iterator();
	    	    while (iter.hasNext()) {
	    	
	    	        String line = null;
	    	        UtdResult u = results.get(iter.next());
	    	        
	    	        if (u.getSeriesName().equalsIgnoreCase(VACCINE_TO_TEST))
	    	        	status = u.getStatus();
	    	        
	    	        try {
	    	         // Formatting the next-shot date can throw, for example when that date is
	    	         // null. The catch then builds a shorter line without the date and the debug
	    	         // message.
	    	         line = u.getSeriesName() + "," + u.getVaccineName() + ", " + u.getStatus() + "NEXT SHOT DATE:" + u.getNextShot() + "," + formatter.format(u.getNextShotDate()) + "," + u.getDebugMessage();
	    	        }
	    	        catch (Exception ex) {
	    	          if (u != null) {
	    	        	  line = u.getSeriesName() + "," + u.getVaccineName() + "," + u.getStatus() + "," + u.getNextShot() + ",";
	    	        	  
	    	          }
	    	      }
	    	        // Lines are joined with "|", giving "A|B|C" for three results; their order
	    	        // follows HashMap iteration and is not fixed.
	    	        returnVal = (returnVal == null) ? line : returnVal + "|" + line;

	    	    }
	    	    	    	    
		    	// The expected result must be non-null. Comparison is case-insensitive, so
		    	// expected text in any case matches the engine's status.
		    	if (!tr.getResult().equalsIgnoreCase(status)) {
		    		    numberOfFailedCases++;
		                // On a mismatch, prints the whole row through TestRow.toString together
		                // with the engine's debug output, to help trace the failure.
		                System.out.println(tr);
		    	        System.out.println("Fire Rules: " + rulesEngine.getDebugFireRules());
		    			System.out.println("Test Rule: " + tr.getTestNumber() + " - " + tr.getDesc());
		    	        System.out.println("\tExpected " + tr.getResult().toUpperCase() + " got " + status);
		    			System.out.println("\tResults: " + returnVal);
		    			System.out.println("Fire Rules: " + rulesEngine.getDebugFireRules());
		    			System.out.println("--------------------------------------------------------------------------------------------------------");
		    	    
		    	}
		    	else {
		    		 numberOfSuccessCases++;
		    		 System.out.println("Fire Rules: " + rulesEngine.getDebugFireRules());
	    			 System.out.println("Test Rule: " + tr.getTestNumber() + " - " + tr.getDesc());
	    			 System.out.println("\tExpected " + tr.getResult().toUpperCase() + " got " + status);
	    		     System.out.println("\tResults: " + returnVal);
	    		     System.out.println("Success: " + tr.getTestNumber());
		    	}
		    	
	    	} }
	    	catch (Exception e) {
	    		e.printStackTrace();
	    		
	    	}
	    
	    
			
	}

	/**
	 * Runs the sheet test, prints the pass and fail totals, and then prints a DateCalculator
	 * result for two fixed dates.
	 */
	public static void main(String args[]) {
		
		System.out.println("STATUS: Starting test");
		TestRules testRules = new TestRules();
		testRules.runTests();
		System.out.println("STATUS: Completed test with number of failed cases = " + numberOfFailedCases + ", number of success cases = " + numberOfSuccessCases);
		
		
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		try{
			// The later date is passed first; the DateCalculator result is divided by 7.0, so the
			// printed value can be fractional.
			System.out.println("Difference is : " + (DateCalculator.DifferenceInDays(df.parse("06/21/2010"), df.parse("05/03/2010"))/7.0));
		}
		catch(Exception e) {
			System.out.println("Exception in parsing date");
		}
		
	}
	
}
