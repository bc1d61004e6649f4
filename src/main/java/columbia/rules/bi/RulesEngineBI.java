package columbia.rules.bi;

import columbia.rules.dto.ImmunizationHistoryDTO;
import columbia.rules.dto.SpreadsheetRuleRowDTO;
import columbia.rules.dto.UtdResult;
import columbia.rules.utility.DateCalculator;
import columbia.rules.utility.NonCollapsingStringTokenizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is responsible for the business logic
 * retrieval of thr rules and application of the bussiness logic.
 */
public class RulesEngineBI {
	
	//holds the target path and name of the rules spreadsheet
	private String rulesFile;
	/**
	 * Added to the date of birth to give the rotavirus cut-off day. Only a valid shot dated on or
	 * before that day keeps the series in play.
	 */
	private static int ROTAVIRUS_NA_DATE = 104; //roughly 15 weeks in days
		
	/**
	 * Compared with the years from birth to the audit date. At this age or above, an unfinished
	 * DTAP takes the TD or TDAP result.
	 */
	private static int DTAP_TD_TDAP_APPLICATION_YEARS = 11;
	
	private ArrayList<String> vaccineList = new ArrayList<String>();
	/**
	 * Appends rather than replaces, so calling twice repeats names. The order sets the processing
	 * order, and each name becomes a result key exactly as given. Later code looks up PEDVAX,
	 * RECOMBIVAX, TD, TDAP and DTAP by these exact keys.
	 */
	public void setVaccineList(ArrayList<String> vaccine) {
		for ( int i =0; i < vaccine.size(); i++ ) {
			vaccineList.add(vaccine.get(i));
		}
	}
	
	//holds the audit date
	private Date auditDate;
	
	//holds the date of birth for the patient
	private Date dateOfBirth;
	
	//holds the sex of the patient
	private String sex;
	
	//holds the spreadsheet row rules
	private Vector<SpreadsheetRuleRowDTO> spreadsheetRules;
	
	//holds the original patient history
	private Vector<ImmunizationHistoryDTO> history;
	
	//holds the class debug state
	private boolean debug;
	
	//holds the current debug version of the computed spread sheets 
	private String debugComputedSpreadsheetRule;
	/**
	 * Reset on each rule computation, so it holds only the rows from the latest call, and only in
	 * debug mode.
	 */
	public String getDebugComputedSpreadsheetRule() {
		return debugComputedSpreadsheetRule;
	}



	//holds the current debug version of the fireRules()
	private String debugFireRules;
	public String getDebugFireRules() {
		return debugFireRules;
	}


	//define a simple date formater
	private SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Constructor that loads the business rules
	 *
	 * @param rulesFile -
	 *  target path and name of the business file containing the rules
	 * @param auditDate -
	 * 	identifies the audit date to be used against the patient's immunization history
	 * @param dateOfBirth -
	 * identifies the date of birth of the patient
	 * @param sex -
	 * identifies the patients sex either M=Male or F=Female
	 * @param history -
	 * identifies the patients immunization history as understood by their provider.
	 * @param debug
	 * identifies whether or not debug mode is to be enabled.
	 
	 */
	public RulesEngineBI(String rulesFile, Date auditDate,Date dateOfBirth, String sex,Vector<ImmunizationHistoryDTO> history, boolean debug) throws Exception {		
		this.rulesFile = rulesFile;

		File inputFile = new File(rulesFile);
		FileInputStream fraw = null;
		BufferedInputStream bif = null;
		DataInputStream dif = null;
		this.spreadsheetRules = new Vector<SpreadsheetRuleRowDTO>();
		this.auditDate = auditDate;
		this.dateOfBirth = dateOfBirth;
		this.sex = sex;
		this.history = history;
		this.debug = debug;
		if ( this.debug ) {
			// debugFireRules stays null unless debug is on, and every append to it is guarded by
			// debug.
			debugFireRules = new String();
		}
			
		// Names are normalized in this order. Any name containing INFLUENZA or FLUMIST becomes
		// Influenza. The H1N1 test then sees the new name, so only names without those words
		// become H1N1. The DTOs passed in are changed in place.
		for (int k = 0; k < history.size(); k++) {
			ImmunizationHistoryDTO h = history.elementAt(k);
			if ( h.getVaccineName().toUpperCase().contains("INFLUENZA") )	{
				h.setVaccineName("Influenza");
				history.set(k,h);
			}
			if ( h.getVaccineName().toUpperCase().contains("FLUMIST") )	{
				h.setVaccineName("Influenza");
				history.set(k,h);
			}
			if ( h.getVaccineName().toUpperCase().contains("H1N1") )	{
				h.setVaccineName("H1N1");
				history.set(k,h);
			}
		}
		
		// The file is parsed once, here. Row 0 is a header and is skipped, and each later line
		// becomes one rule with its columns taken by position.
		fraw = new FileInputStream(inputFile);
		bif = new BufferedInputStream(fraw);
		dif = new DataInputStream(bif);
		int row = 0;
		while (dif.available() != 0) {
			String rowContent = dif.readLine();
			if ( row > 0 ) {
				NonCollapsingStringTokenizer st = new NonCollapsingStringTokenizer(rowContent, ",");
				SpreadsheetRuleRowDTO rule = new SpreadsheetRuleRowDTO();
				int column = 0;
				while (st.hasMoreTokens()) {
					String columnValue = st.nextToken();
					switch (column) {
					case 0:
						rule.setRuleName(columnValue);
						break;
					case 1:
						rule.setSeriesUtd(columnValue);
						break;
					case 2:
						rule.setShotIs(columnValue);
						break;
					case 3:
						try {
							// The row count includes the header, so the first rule row is reported
							// as row 1.
							rule.setShotNumber(new Integer(columnValue)); 
						} catch (Exception e) {
							dif.close();
							throw new Exception("ERROR: Processing Shot NumberSystem for row " + row);
						}
						break;
					case 4:
						rule.setCatchup(columnValue.equalsIgnoreCase("Y"));
						break;
					case 5:
						rule.setSex(columnValue.toUpperCase());
						break;
					case 6:
						rule.setAgeAtLeast(columnValue);
						break;
					case 7:
						rule.setAgeAtMost(columnValue);
						break;
					case 8:
						rule.setAcceptable(columnValue);
						break;
					case 9:
						rule.setPastDue(columnValue);
						break;
					case 10:
						rule.setWait(columnValue);
						break;	
					case 11:
						rule.setWaitRule(columnValue);
						break;
					case 12:
						rule.setIsCompleteIf(columnValue);
						break;
					case 13:
						rule.setComplete(columnValue.equalsIgnoreCase("Y"));
						break;
					case 14:
						rule.setPastDueAllowed(columnValue.equalsIgnoreCase("Y"));
						break;
					case 15:
						rule.setConsiderNotApplicable(columnValue);
						break;
					case 16:
						rule.setNoOfShotsThisSeason(columnValue);
						break;
					case 17:
						rule.setNoOfShotsLastSeason(columnValue);
						break;
					case 18:
						rule.setNoOfShotsPrevousToLastSeason(columnValue);
						break;

					// Columns past index 18 are ignored, and columns missing from a short row
					// leave the DTO's own defaults.
					default:
						break;
					}
					column++;
				}

				// Add to collection
				spreadsheetRules.add(rule);
			}
			row++;
		}

		fraw.close();
		bif.close();
		dif.close();
	}

	/**
	 * Returns the target path and name of the rules spreadsheet.
	 *  
	 */
	public String getRulesFile() {
		return rulesFile;
	}
	
	/**
	 * Sets the rules sheet path and name
	 *  
	 */
	public void setRulesFile(String rulesFile) {
		// Only records the path; rules already loaded by the constructor are not re-read.
		this.rulesFile = rulesFile;
	}

	/**
	 * Returns the patient history 
	 *  
	 */
	public Vector<ImmunizationHistoryDTO> getHistory() {
		// After fireRules this is the sorted, renumbered list, not the vector passed to the
		// constructor.
		return history;
	}

	
		
	
	/**
	 * Executes the business logic and return the utd results for the patient.
	 * @return
	 * A hashmap containing the utd results for the patient.
	 */
	public HashMap<String, UtdResult> fireRules() {
		HashMap<String, UtdResult> results = new HashMap<String, UtdResult>();
		boolean isPedvaxPresent = false;
		boolean isRecombivaxPresent = false;
		
		for ( int i=0; i < vaccineList.size(); i++ ) {
			// Every listed vaccine starts as NA with shot -1 and no date, so later lookups by a
			// listed name always find a result.
			results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "NA",-1,null));
		}
		
		if ( debug ) {
			this.debugFireRules += "\nUnsorted shot list is " ;
			for ( int k = 0; k < history.size(); k++ ) {
				ImmunizationHistoryDTO h = history.elementAt(k);
				this.debugFireRules += "\n\t" + h.getVaccineName() + " - " + formatter.format(h.getAdminDate()) + " - " + h.getShotNumber() + " - " + h.isValid();
			}
		}
		
		//sort the shots by date and reset the shot number if necessary
		history  = sortImmunizationHistory(history);
		
		// From here history holds only the shots the sort numbered. Shots that did not start at
		// number 0 are gone, so a second fireRules call on the same engine starts from an empty
		// history.
		if ( debug ) { 
			this.debugFireRules += "\nSorted shot list is " ;
			for ( int k = 0; k < history.size(); k++ ) {
				ImmunizationHistoryDTO h = history.elementAt(k);
				this.debugFireRules += "\n\t" + h.getVaccineName() + " - " + formatter.format(h.getAdminDate()) + " - " + h.getShotNumber()+ " - " + h.isValid();
			}
		}
		
		//the first time through this loop we copy good shots from the orginal immunization history to the should be processed history 
		//the second pass is used to resolve series rule checks (second and beyond shots)
		for ( int i=0; i < vaccineList.size(); i++ ) {
			boolean seriesStarted = false;
			if ( debug ) 
				this.debugFireRules += "\n\tChecking vaccine class " + vaccineList.get(i);
		
			//array to hold the shots to be processed after the series check are done
			Vector<ImmunizationHistoryDTO> processedHistory = new Vector<ImmunizationHistoryDTO>();
			// lastGoodShot counts the accepted shots in this series and is also the slot where the
			// next candidate goes in processedHistory.
			int lastGoodShot = 0;
			boolean isInCatchUpMode = false;
			boolean isComplete = false;
			boolean isNa = false;
			Date earliestBeginDateForSeries = null;
			
			//we just check if the series is complete or not and then forecast the future due date
			if ( !vaccineList.get(i).equalsIgnoreCase("INFLUENZA") ) {
			
				
				//loop through the history and identify the first, second third shots in this series that match the criteria
				for ( int j=0; j < history.size(); j++ ) {
					
					ImmunizationHistoryDTO shotToCheck = history.elementAt(j);
					
					// These flags are set while scanning history for any non-influenza vaccine and
					// are never cleared, so they reflect the whole history.
					if ( shotToCheck.getVaccineName().equalsIgnoreCase("PEDVAX") )
						isPedvaxPresent = true;
					
					if ( shotToCheck.getVaccineName().equalsIgnoreCase("RECOMBIVAX") )
						isRecombivaxPresent = true;
					
					// Only shots named like the current vaccine take part. Numbers at or below
					// lastGoodShot, including -1 and -2 from renumbering, are skipped below.
					if ( shotToCheck.getVaccineName().equalsIgnoreCase(vaccineList.get(i)) ) {
						if ( debug ) 
							this.debugFireRules += "\n\tLooking at history " + shotToCheck.getVaccineName() + "-" + format(shotToCheck.getAdminDate()) + "-" + shotToCheck.getShotNumber() + "- with last shot valid " + lastGoodShot;
								
						//if the shot is before the DOB or after the audit date then we treat it as being a trickledown date shift
						if ( (shotToCheck.getAdminDate().getTime() >= this.dateOfBirth.getTime() ) && (shotToCheck.getAdminDate().getTime() <= this.auditDate.getTime() )) {						
							//populate the processed history
								if (lastGoodShot < shotToCheck.getShotNumber()) {
									// The candidate is inserted at slot lastGoodShot before the
									// rules are computed, so the computed rows see it as the
									// latest shot. When accepted it is set back into the same slot
									// and lastGoodShot moves on. When rejected it stays in
									// processedHistory and the next candidate is inserted in front
									// of it, so rejected shots collect after the accepted ones.
									boolean checkFailed = false;
									//copy over the shot to be used in the series checking process
									processedHistory.insertElementAt(shotToCheck, lastGoodShot);
									if ( debug ) 
										this.debugFireRules += "\n\t\tChecking shot " + shotToCheck.getVaccineName() + "-" + format(shotToCheck.getAdminDate()) + "-" + shotToCheck.getShotNumber();
									
									//identify the applicable rules for the last shot and it run series rule checks
									Vector<ComputedSpreadsheetRuleRowBI> computedRules = computeSpreadsheetRuleRows(vaccineList.get(i), processedHistory);
									for (int k = 0; k < computedRules.size(); k++) {
										ComputedSpreadsheetRuleRowBI rule = computedRules.elementAt(k);
										if ( rule.isRuleApplicableBasedOnGender() ) {
											//build up the earliest begin date for this series
											if ( rule.getRule().getShotNumber() == 1 ) {
												// Tracks the earliest acceptable date among
												// gender-applicable first-shot rules. A vaccine
												// still NA at the end gets this as its next shot
												// date.
												if ( rule.getAcceptableDate() != null && (earliestBeginDateForSeries == null || earliestBeginDateForSeries.getTime() > rule.getAcceptableDate().getTime()) ) {
													earliestBeginDateForSeries = rule.getAcceptableDate();
												}
											}												
											// A rule with no acceptable date passes this check.
											boolean acceptableRuleCheck = rule.getAcceptableDate() == null || shotToCheck.getAdminDate().getTime() >= rule.getAcceptableDate().getTime();
											if ( debug ) this.debugFireRules += "\n\t\t\tAcceptable check " + acceptableRuleCheck + " "  + (rule.getAcceptableDate() == null ? " " : formatter.format(rule.getAcceptableDate()));
											if ( debug ) this.debugFireRules += "\n\t\t\t\tDecision for acceptable check " + rule.isAgeAtTimeOfShotAtMost(shotToCheck.getAdminDate()) + " - " + rule.isAgeAtTimeOfShotAtLeast(shotToCheck.getAdminDate()) + " AD: " + acceptableRuleCheck  + " RSN: " + rule.getRule().getShotNumber() + " SSN: " + shotToCheck.getShotNumber();

											// Java binds && tighter than ||, so the age test reads
											// (at most and at least) or acceptableRuleCheck. A
											// shot on or after its acceptable date passes even
											// outside the rule's age window, but the name, shot
											// number and catch-up conditions must still all hold.
											if ( (!shotToCheck.isValid() ) &&

												 (rule.isAgeAtTimeOfShotAtMost(shotToCheck.getAdminDate()) && rule.isAgeAtTimeOfShotAtLeast(shotToCheck.getAdminDate()) || acceptableRuleCheck) &&
												 //this rule matched the vaccine name
												 (rule.getRule().getShotIs().equalsIgnoreCase(shotToCheck.getVaccineName()) ) &&
												 //this rule matched the shot number
												 (rule.getRule().getShotNumber() == shotToCheck.getShotNumber()) &&
												 //we are not in catchup mode
												 !(rule.isCatchup()) ) {
												if ( debug ) this.debugFireRules += "\n\t\t\tChecking rule " + rule.getRule().getRuleName();
	
												Date compareDate = null;											
												//checking criteria for this rule is acceptable date + or - rule
												//or the acceptable date if no rule is declared for acceptable date
												if ( rule.isWaitRuleApplicable() ) {
													if ( debug ) this.debugFireRules += "\n\t\t\t\tWait rule is applicable";
													
													if ( rule.getAcceptableDate() != null ) {
														if ( rule.getAcceptableDate().getTime() <= rule.getWaitDate().getTime() )	
															compareDate = rule.getWaitDate();
														else if ( rule.getAcceptableDate().getTime() <= this.auditDate.getTime() ) {										
															compareDate = rule.getWaitDate();
														} else {
															compareDate = rule.getAcceptableDate();
														}
													} else {
														compareDate = rule.getWaitDate();
													}
												} else {
													compareDate = rule.getAcceptableDate();
												}
												if ( debug ) this.debugFireRules += "\n\t\t\t\tAD: " + format(rule.getAcceptableDate()) + " WD: " + format(rule.getWaitDate()) + " CD: " + format(compareDate) + " SD: " + format(shotToCheck.getAdminDate()) + " OD: " + format(rule.getPastDueDate());
	
												//see if the shot admin date is >= the compare date..if so then mark the shot as valid and increment shot number 
												if ( compareDate != null && (shotToCheck.getAdminDate().getTime() >= compareDate.getTime()) ) {
													// There are three outcomes. After a past due date
													// that allows past due, the shot is a valid catch-up
													// shot. On or before the past due date, it is a
													// valid regular shot. Otherwise, including a null
													// past due date, it is only flagged as catch-up and
													// stays invalid, so the catch-up rules below can
													// still accept it.
													if ( debug ) this.debugFireRules += "\n\t\t\t\t\tPD: " + format(rule.getPastDueDate()) + " Admin Date: " + format(shotToCheck.getAdminDate()) + " isPastDueAllowed: " + rule.isPastDueAllowed();
													//check for catchup
													if ( (rule.getPastDueDate() != null) && (shotToCheck.getAdminDate().getTime() > rule.getPastDueDate().getTime()) && rule.isPastDueAllowed() ) {
														if ( debug ) this.debugFireRules +="\n\t\t\t\tShot is a allowed catchup shot";
														isInCatchUpMode = true;
														shotToCheck.setCatchup(true);
														shotToCheck.setValid(true);
														// Once isComplete is set, later shots skip the
														// catch-up pass and the whole second pass is
														// skipped, though later shots still go through the
														// regular rules.
														if ( rule.isComplete() && rule.isCompleteRuleApplicable() ) {
															isComplete = true; 
															results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "C",-1,null));
														}
														//copy over the shot to be used in the series checking process
														processedHistory.set(lastGoodShot, shotToCheck);
														//found the shots v.s. a rule will no longer evaluate against it
														lastGoodShot++;
													} else if ( (rule.getPastDueDate() != null) && (shotToCheck.getAdminDate().getTime() <= rule.getPastDueDate().getTime()) ) {
														if ( debug ) this.debugFireRules +="\n\t\t\t\tShot is a allowed regular shot";
														isInCatchUpMode = false;
														shotToCheck.setCatchup(false);
														shotToCheck.setValid(true);
														if ( rule.isComplete() && rule.isCompleteRuleApplicable() ) {
															isComplete = true; 
															results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "C",-1,null));
														}
														//copy over the shot to be used in the series checking process
														processedHistory.set(lastGoodShot, shotToCheck);
														//found the shots v.s. a rule will no longer evaluate against it
														lastGoodShot++;
													} else {
														shotToCheck.setCatchup(true);
														isInCatchUpMode = true;
													}
												} else {
													if ( debug ) 
														this.debugFireRules += "\n\t\t\tCheck failed compare " + format(compareDate);
													//we need to shift off all the future dates for the shot number
													//since this shot violated a rule (not acceptable or past due)
													checkFailed = true;
												}
												
											} else {
												if ( debug )
													this.debugFireRules += "\n\t\t\tRule " + rule.getRule().getRuleName() + " does not apply";
												
												if ( debug ) this.debugFireRules += "\n\t\t\t" + 
													shotToCheck.isValid() + " - " +
													rule.isAgeAtTimeOfShotAtMost(shotToCheck.getAdminDate()) + " - " +
													rule.isAgeAtTimeOfShotAtLeast(shotToCheck.getAdminDate()) + " - " +
													rule.getRule().getShotIs().equalsIgnoreCase(shotToCheck.getVaccineName()) + " - " +
													(rule.getRule().getShotNumber() == shotToCheck.getShotNumber()) + " - " +
													!rule.isCatchup();
											}
										}
									}
									
									//now see if we have any catchup rules if we are in catchup mode
									if ( shotToCheck.isCatchup() && !isComplete ) {
										if ( debug ) this.debugFireRules += "\n\t\tLooking at catchup schedule for shot " + shotToCheck.getVaccineName() + "-" + format(shotToCheck.getAdminDate()) + "-" + shotToCheck.getShotNumber() + "-" + shotToCheck.isValid();
										// Runs only for a shot flagged catch-up in a series not
										// yet complete. Unlike the regular pass, both age bounds
										// must hold here and only catch-up rules match; reaching
										// the acceptable date alone is not enough.
										for (int k = 0; k < computedRules.size(); k++) {
											ComputedSpreadsheetRuleRowBI rule = computedRules.elementAt(k);		
											//if the shot is not valid so far and matches a catchup rule then set it to valid
											if ( (!shotToCheck.isValid()) &&
											     //need to check age for this rule
												 rule.isAgeAtTimeOfShotAtMost(shotToCheck.getAdminDate()) &&
												 //need to check age for this rule
												 rule.isAgeAtTimeOfShotAtLeast(shotToCheck.getAdminDate()) &&											 
												 //this rule matched the vaccine name
												 rule.getRule().getShotIs().equalsIgnoreCase(shotToCheck.getVaccineName()) &&
												 
												 //this rule matched the shot number
												 rule.getRule().getShotNumber() == shotToCheck.getShotNumber() &&
												 //we are in catchup mode
												 rule.isCatchup() ) {
												
												if ( debug ) this.debugFireRules += "\n\t\t\tChecking catchup rule " + rule.getRule().getRuleName();
												Date compareDate = null;											
												//checking criteria for this rule is acceptable date + or - rule
												//or the acceptable date if no rule is declared for acceptable date
												if ( rule.isWaitRuleApplicable() ) {
													if ( rule.getAcceptableDate() != null ) {
														if ( rule.getAcceptableDate().getTime() <= rule.getWaitDate().getTime() )	
															compareDate = rule.getWaitDate();
														else if ( rule.getAcceptableDate().getTime() <= this.auditDate.getTime() ) {										
															compareDate = rule.getWaitDate();
														} else {
															compareDate = rule.getAcceptableDate();
														}
													} else {
														compareDate = rule.getWaitDate();
													}
												} else {
													compareDate = rule.getAcceptableDate();
												}
							
												//see if the shot admin date is >= the compare date..if so then mark the shot as valid and increment shot number 
												if ( compareDate != null && (shotToCheck.getAdminDate().getTime() >= compareDate.getTime()) ) {
													//check for catchup
													if ( (rule.getPastDueDate() != null) && (shotToCheck.getAdminDate().getTime() > rule.getPastDueDate().getTime()) && rule.isPastDueAllowed() ) {
														if ( debug ) this.debugFireRules +="\n\t\t\t\tCatchup Shot is a allowed catchup shot by rule " + rule.getRule().getRuleName();
														isInCatchUpMode = true;
														shotToCheck.setCatchup(true);
														shotToCheck.setValid(true);
														if ( rule.isComplete() && rule.isCompleteRuleApplicable() ) {
															isComplete = true; 
															results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "C",-1,null));
														}
														//copy over the shot to be used in the series checking process
														processedHistory.set(lastGoodShot, shotToCheck);
														//found the shots v.s. a rule will no longer evaluate against it
														lastGoodShot++;
													} else {
														// In this pass every shot that reaches its compare
														// date is accepted, whether or not the past due date
														// has passed, and it always stays in catch-up mode.
														if ( debug ) this.debugFireRules +="\n\t\t\t\tCatchup Shot is a allowed catchup regular shot by rule " + rule.getRule().getRuleName();
														isInCatchUpMode = true;
														shotToCheck.setCatchup(true);
														shotToCheck.setValid(true);
														if ( rule.isComplete() && rule.isCompleteRuleApplicable() ) {
															isComplete = true; 
															results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "C",-1,null));
														}
														//copy over the shot to be used in the series checking process
														processedHistory.set(lastGoodShot, shotToCheck);
														//found the shots v.s. a rule will no longer evaluate against it
														lastGoodShot++;
													}
												} else {
													if ( debug ) this.debugFireRules += "\n\t\t\tCatchup Check failed compare " + format(compareDate);
													//we need to shift off all the future dates for the shot number
													//since this shot violated a rule (not acceptable or past due)
													checkFailed = true;
												}
												if ( debug ) this.debugFireRules += "\n\t\t\t\tCatchup AD: " + format(rule.getAcceptableDate()) + " WD: " + format(rule.getWaitDate()) + " CD: " + format(compareDate) + " SD: " + format(shotToCheck.getAdminDate()) + " OD: " + format(rule.getPastDueDate());
											}
										}
									}
									
									// checkFailed is set by any failing rule, even when another
									// rule accepted the shot. If that acceptance already moved
									// lastGoodShot up to this shot's number, it is taken back
									// here.
									if ( checkFailed ) {
										//we need to shift off all the future dates for the shot number minus 1
										//since this shot violated a rule (not acceptable or past due)
										if ( shotToCheck.getShotNumber() == lastGoodShot )	{
											lastGoodShot--;
										}
										// The failed shot leaves the series, and every later shot
										// of the same vaccine in the sorted history moves down one
										// number so the next shot is tested in its place. The
										// renumbering starts at j, so the failed shot itself ends
										// at -2. Example: shots 1, 2, 3 with shot 2 failing become
										// 1, -2, 2.
										shotToCheck.setShotNumber(-1);
										shotToCheck.setValid(false);
										
										//update the history to trickle the admin dates
										for (int trickle = j; trickle < history.size(); trickle++) {
											ImmunizationHistoryDTO trickleShot = history.elementAt(trickle);
											if ( trickleShot.getVaccineName().equalsIgnoreCase(vaccineList.get(i)) ) {
												trickleShot.setShotNumber(trickleShot.getShotNumber() -1 );
												history.set(trickle, trickleShot);
											}
										}
										if ( debug ) {
											this.debugFireRules += "\nTrickled sorted shot list is " ;
											for ( int k = 0; k < history.size(); k++ ) {
												ImmunizationHistoryDTO h = history.elementAt(k);
												this.debugFireRules += "\n\t" + h.getVaccineName() + " - " + formatter.format(h.getAdminDate()) + " - " + h.getShotNumber()+ " - " + h.isValid();
											}
										}										
									}		
								}
						} else {
							// A shot dated before birth or after the audit date is renumbered the
							// same way. It gets -1, then -2 from the loop, and later shots of the
							// vaccine move down one. Example: a first shot dated before birth
							// drops out and the second shot is checked as shot 1.
							if ( debug ) 
								this.debugFireRules += "\n\t\tTrickle rule applies since the shot is outside date of birth and audit range";
							//date shift since the shot is offset through the history with no shot being given
							shotToCheck.setShotNumber(-1);
							//update the history to trickle the admin dates
							for (int trickle = j; trickle < history.size(); trickle++) {
								ImmunizationHistoryDTO trickleShot = history.elementAt(trickle);
								if ( trickleShot.getVaccineName().equalsIgnoreCase(vaccineList.get(i)) ) {
									trickleShot.setShotNumber(trickleShot.getShotNumber() -1 );
									history.set(trickle, trickleShot);
								}
							}														
						}
					}
				}
				// the series is started if any shot was processed
				if ( debug ) this.debugFireRules += "\n\tLast Good Shot is: " + lastGoodShot;
				// seriesStarted is true once any shot reached the rule checks, accepted or not.
				// This keeps an overdue hepa series from being forced to NA below.
				if ( processedHistory.size() > 0 )
					seriesStarted = true;
				
				//*******************************************************************************
				//begin second pass to go through the series history process shots to identify if the series is complete
				//*******************************************************************************
				
				//if the series is not completed then go through and process it mark it as not due, due or overdue by future date prediction
				//forecasting into the future
				if ( !isComplete ) {
					// Rules are recomputed from processedHistory, which holds the accepted shots
					// followed by any rejected ones.
					Vector<ComputedSpreadsheetRuleRowBI> computedRules = computeSpreadsheetRuleRows(vaccineList.get(i), processedHistory);
					boolean seriesIsComplete = false;
					boolean isCatchupModeOn = false;
					if ( debug ) {
						this.debugFireRules += "\n\tBegin Phase 2 check against computed shots and computed rule size = " + computedRules.size() + " and processed history size " + processedHistory.size();
					}
					//loop through the history for this series
					if ( debug ) {
						for (int m = 0; m < processedHistory.size(); m++ ) {
							ImmunizationHistoryDTO shot = processedHistory.elementAt(m);
							this.debugFireRules += "\n\t\tShot: " + shot.getVaccineName() + " - " + shot.getShotNumber() + " - " + formatter.format(shot.getAdminDate()) + " - " + shot.isValid();
						}
					}
					 
					//reset the last good shot
					lastGoodShot = 0;
					// In this pass lastGoodShot restarts at 0 and holds the highest shot number
					// matched, not a count. Rules are walked in spreadsheet order, and the walk
					// stops at the first complete rule.
					for (int j = 0; j < computedRules.size() && !seriesIsComplete; j++) {
										
						//get the current loop rule being processed
						ComputedSpreadsheetRuleRowBI rule = computedRules.elementAt(j);
						//only process rules that apply to the gender and pertain to the vaccine name
						if ( rule.isRuleApplicableBasedOnGender() && rule.getRule().getShotIs().equalsIgnoreCase(vaccineList.get(i)) ) {
							// isNa is set by any gender-applicable rule for this vaccine marked
							// consider-NA, whether or not it matches. It only matters for an N
							// status below.
							if ( rule.isConsiderNA() ) isNa = true;
							if ( debug ) 
								this.debugFireRules += "\n\t\tChecking rule " + rule.getRule().getRuleName() + " history size " + processedHistory.size()  + " Is complete: " + seriesIsComplete;
							for (int k = 0; k < processedHistory.size() && !seriesIsComplete;  k++) {
								if ( debug ) 
									this.debugFireRules += "\n\t\t\tChecking rule " + rule.getRule().getRuleName() + " isComplete " + seriesIsComplete + " Catchup " + isCatchupModeOn + " Last Good Shot: " + lastGoodShot;
																			
								ImmunizationHistoryDTO shot = processedHistory.elementAt(k);
								//look for a matching shot that is valid 
								if ( shot.isValid() ) {
									// A valid shot matches a rule only when both carry the same
									// catch-up flag and the same shot number.
									if ( debug ) this.debugFireRules += "\n\t\t\t\t" + rule.isCatchup() + " - " + shot.isCatchup() + " --- " + rule.getRule().getShotNumber() + " - " + shot.getShotNumber();
									//either both must either be on or off v.s. the shot being on or off is in normal mode the rule should not be catchup rule
									if ( rule.isCatchup() == shot.isCatchup() &&  rule.getRule().getShotNumber() == shot.getShotNumber() ) {
										if ( debug ) this.debugFireRules += "\n\t\t\tMatched catchup and shot number";
										//the shot matches if it is within the age range of the rule
										//or, with a wait rule, on or after the acceptable date
										if ( debug ) this.debugFireRules += "\n\t\t\t\tAD: " + formatter.format(shot.getAdminDate()) + " AgeAtLeast: " + rule.isAgeAtTimeOfShotAtLeast(shot.getAdminDate()) + " AgeAtMost: " + rule.isAgeAtTimeOfShotAtMost(shot.getAdminDate()) + " Acceptable Date: " + (rule.getAcceptableDate() == null ? "" : formatter.format(rule.getAcceptableDate()));
										boolean waitFactor = rule.isWaitRuleApplicable(); 
										
										// The shot matches on the rule's age window at the time of
										// the shot or, under a wait rule, on reaching the
										// acceptable date.
										if ( (rule.isAgeAtTimeOfShotAtLeast(shot.getAdminDate()) && rule.isAgeAtTimeOfShotAtMost(shot.getAdminDate())) || 
											 (rule.getAcceptableDate() != null && waitFactor && shot.getAdminDate().getTime() >= rule.getAcceptableDate().getTime() ) ) {
											
											if ( debug ) this.debugFireRules += "\n\t\t\tMatched age at time of shot and is wait rule applicable: " + rule.isWaitRuleApplicable() + " for rule: " + rule.getRule().getRuleName() ;
											
											Date compareDate = null;											
											//checking criteria for this rule is acceptable date + or - rule
											//or the acceptable date if no rule is declared for acceptable date
											if ( rule.isWaitRuleApplicable() ) {
												if ( debug ) this.debugFireRules += "\n\t\t\t\tWait rule applies where matched catchup and shot number";												
												if ( rule.getAcceptableDate() != null ) {
													if ( rule.getAcceptableDate().getTime() <= rule.getWaitDate().getTime() )	
														compareDate = rule.getWaitDate();
													else if ( rule.getAcceptableDate().getTime() <= this.auditDate.getTime() ) {										
														compareDate = rule.getWaitDate();
													} else {
														compareDate = rule.getAcceptableDate();
													}
												} else {
													compareDate = rule.getWaitDate();
												}
											} else {
												compareDate = rule.getAcceptableDate();
											}
											if ( debug ) this.debugFireRules += "\n\t\t\t\tAD: " + format(rule.getAcceptableDate()) + " WD: " + format(rule.getWaitDate()) + " CD: " + format(compareDate) + " SD: " + format(shot.getAdminDate()) + " OD: " + format(rule.getPastDueDate());
											//lets match up the series
											if ( compareDate != null && (shot.getAdminDate().getTime() >= compareDate.getTime()) ) {
												if ( debug ) this.debugFireRules += "\n\t\t\t\tFinal Rule check set UTD to Y " + rule.getRule().getRuleName() + " for shot " + shot.getShotNumber();
												lastGoodShot = lastGoodShot > shot.getShotNumber() ? lastGoodShot : shot.getShotNumber();
												isCatchupModeOn = shot.isCatchup();
												//check to see if this is a complete rule and set the completion status to Y
												if ( debug ) this.debugFireRules += "\n\t\t\t\t\tRC: " + rule.isComplete() + " - IsRC Applicable: " + rule.isCompleteRuleApplicable() + " Debug: " + rule.getLineDebug();
												if (rule.isComplete() && rule.isCompleteRuleApplicable()) {
													results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "C",-1,null));
													if ( debug ) this.debugFireRules += "\n\t\t\t\t*** Setting Complete based on rule " + rule.getRule().getRuleName();
													seriesIsComplete = true;
												} else {
													if ( debug ) this.debugFireRules += "\n\t\t\t\t*** Setting status to Y based on rule " + rule.getRule().getRuleName();
													// Y is not final here, because a later complete rule
													// in the same walk can still turn it to C.
													results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "Y",-1,null));												
												}
											}
										} else {
											// A valid shot with the rule's number but outside its
											// window only sets a forecast. This happens only while
											// the status is Y with no next shot date, so the first
											// forecast wins.
											if ( debug ) this.debugFireRules += "\n\t\t\tForecasting dates in the future for shot " + rule.getRule().getShotNumber();
											Date compareDate = null;											
											//checking criteria for this rule is acceptable date + or - rule
											//or the acceptable date if no rule is declared for acceptable date
											if ( rule.isWaitRuleApplicable() ) {
												if ( rule.getAcceptableDate() != null ) {
													if ( rule.getAcceptableDate().getTime() <= rule.getWaitDate().getTime() )	
														compareDate = rule.getWaitDate();
													else if ( rule.getAcceptableDate().getTime() <= this.auditDate.getTime() ) {										
														compareDate = rule.getWaitDate();
													} else {
														compareDate = rule.getAcceptableDate();
													}
												} else {
													compareDate = rule.getWaitDate();
												}
											} else {
												compareDate = rule.getAcceptableDate();
											}
	
											if ( debug ) this.debugFireRules += "\n\t\t\t\tAD: " + format(rule.getAcceptableDate()) + " WD: " + format(rule.getWaitDate()) + " CD: " + format(compareDate) + " SD: " + format(shot.getAdminDate()) + " OD: " + format(rule.getPastDueDate());
											//apply the minimum age rule if there is one
											Date dateBirthLeastRule = rule.checkDateRule(rule.getRule().getAgeAtLeast());
											Date dateBirthMostRule = rule.checkDateRule( rule.getRule().getAgeAtMost());
											if ( debug ) this.debugFireRules += "\n\t\t\t\tDate Least Rule: " + format(dateBirthLeastRule) + " Most Rule: " + format(dateBirthMostRule);
											// A minimum-age date from the rule pushes the forecast
											// later when it falls after the compare date, or is the
											// forecast when there is no compare date.
											if ( dateBirthLeastRule != null ) {
												compareDate = ( compareDate != null && compareDate.getTime() > dateBirthLeastRule.getTime() ? compareDate : dateBirthLeastRule );
											}
											UtdResult tempResult = results.get(vaccineList.get(i));
											if ( tempResult.getStatus().equalsIgnoreCase("Y") && tempResult.getNextShotDate() == null ) {
												if ( debug ) this.debugFireRules += "\n\t\t\tStatus is Y already but setting next shot date for future forecasting to " + format(compareDate) +" using rule " + rule.getRule().getRuleName();											
												tempResult.setNextShot(rule.getRule().getShotNumber());
												tempResult.setNextShotDate(compareDate);
												results.put(vaccineList.get(i),tempResult);
											}
										}
									
									}
								}
							}
							
							//just because the shot was given if the next shot does not pass the age check we need to predict the correct shot date
							if ( debug ) this.debugFireRules += "\n\tHistory has been processed, see if forecasting is needed";
							
							if ( debug ) this.debugFireRules += "\n\t\tRule Shot No: " + rule.getRule().getShotNumber() + "LGS: " + lastGoodShot + " rule.isCatchup: " + rule.isCatchup() + " isCatchupModeOn " + isCatchupModeOn;
							// Only the rule for the shot after the highest matched one, in the
							// same catch-up mode, drives the forecast. Example: with shots 1 and 2
							// matched in regular mode, only regular rules for shot 3 set the due
							// state.
							if ( (rule.getRule().getShotNumber() == (lastGoodShot + 1)) && rule.isCatchup() == isCatchupModeOn ) {
								if ( debug ) this.debugFireRules += "\n\t\t\tChecking extension rule "  + rule.getRule().getRuleName() + " is wait valid " + rule.isWaitRuleApplicable();
								
								// The patient's age on the audit date is inside the rule's window,
								// so the shot can be due now. Outside it, the branch below only
								// forecasts a future date.
								if ( rule.isAgeOfPatieintAtLeast() && rule.isAgeOfPatientAtMost() ) {
									Date compareDate = null;											
									//last rule's wait date + or - certain interval if they are matching
									//or the acceptable date only if it is greater than the wait date
									if ( rule.isWaitRuleApplicable() ) {
										if ( rule.getAcceptableDate() != null ) {
											if ( rule.getAcceptableDate().getTime() <= rule.getWaitDate().getTime() )	
												compareDate = rule.getWaitDate();
											else if ( rule.getAcceptableDate().getTime() <= this.auditDate.getTime() ) {										
												compareDate = rule.getWaitDate();
											} else {
												compareDate = rule.getAcceptableDate();
											}
										} else {
											compareDate = rule.getWaitDate();
										}
									} else {
										compareDate = rule.getAcceptableDate();
									}	
							
									//see if the shot admin date is >= the compare date..if so then mark the shot as valid and increment shot number
									if ( debug ) this.debugFireRules += "\n\t\t\t\tPhase 2 - Audit: " + format(auditDate) + " AD: " + format(rule.getAcceptableDate()) + " WD: " + format(rule.getWaitDate()) + " CD: " + format(compareDate) + " SD: Undefined OD: " + format(rule.getPastDueDate());
									// The next shot is due once the audit date is strictly after
									// its compare date. The status is N when the past due date has
									// also passed and D otherwise, and the result is replaced with
									// the shot number and date.
									if ( compareDate != null && auditDate.getTime() > compareDate.getTime() ) {											
										UtdResult tempResult = results.get(vaccineList.get(i));										
										if ( tempResult != null ) {
											// A stored result with a null next shot date throws
											// inside the try and leaves compareDate as it was.
											try {
												if ( tempResult.getNextShot() == rule.getRule().getShotNumber() && tempResult.getNextShotDate().getTime() > compareDate.getTime() ) {
													compareDate = tempResult.getNextShotDate();
												}
											} catch (Exception e){}
										}										
										
										//if the status is not Y, then mark the series as D for due if past due date has not occurred or N for overdue
										String status = (rule.getPastDueDate() != null && auditDate.getTime() > rule.getPastDueDate().getTime() ? "N" : "D");
										
										//all shots that have a date timestamp after the current audit date should be set to Y for due soon
										if ( status.equalsIgnoreCase("D") && compareDate.getTime() > auditDate.getTime() ) {
											// In this branch the audit date is after compareDate,
											// so Y is reached only when compareDate was replaced
											// above by a later next shot date already stored for
											// the same shot number.
											status = "Y";
										}
										
										if ( debug ) this.debugFireRules += "\n\t\t\t\tSetting status to " + status + " for date : " + formatter.format(compareDate);
										
										results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), status, rule.getRule().getShotNumber(), compareDate));
									} else {
										if ( debug ) this.debugFireRules += "\n\t\t\t\tauditDate.getTime() < compareDate.getTime()";
										UtdResult tempResult = results.get(vaccineList.get(i));
										boolean changeTheDueDate = false;
										// Both branches come down to the wait rule being
										// applicable. Without one, the stored result is put back
										// unchanged.
										if ( tempResult.getStatus().equalsIgnoreCase("Y") && tempResult.getNextShotDate() == null && rule.isWaitRuleApplicable() ) {
											changeTheDueDate = true;											
										} else if ( rule.isWaitRuleApplicable() ) {
											changeTheDueDate = true;
										}
										if ( changeTheDueDate ) {
											if ( debug ) this.debugFireRules += "\n\t\t\t\tStatus is Y already but setting next shot date";
											//use the later of the acceptable date and wait date as the next shot date
											Date selectedDate = null;
											// Uses whichever of the acceptable and wait dates is
											// present, or the later of the two when both are set
											// and the wait rule applies. Example: acceptable 05/01
											// and wait 06/15 give 06/15.
											if ( rule.getAcceptableDate() == null ) {
												selectedDate = rule.getWaitDate();
											} else if ( rule.getWaitDate() == null ) {
												selectedDate = rule.getAcceptableDate();
											} else if ( rule.getWaitDate() != null && rule.isWaitRuleApplicable() ) {
												if ( rule.getAcceptableDate().getTime() >= rule.getWaitDate().getTime() ) {
													selectedDate = rule.getAcceptableDate();
												} else {
													selectedDate = rule.getWaitDate();
												}
											} else {
												selectedDate = rule.getAcceptableDate();
											}
											
											tempResult.setNextShot(rule.getRule().getShotNumber());
											tempResult.setNextShotDate(selectedDate);
											// D when the selected date is on or before the audit
											// date; otherwise Y, with the date kept as a forecast.
											String status = selectedDate.getTime() <= auditDate.getTime() ? "D" : "Y";
											tempResult.setStatus(status);
										}
										
										results.put(vaccineList.get(i),tempResult);
									}
								} else {
									if ( debug ) this.debugFireRules += "\n\tForecasting into future where minimum date does not apply";
									
									Date compareDate = null;											
									//last rule's wait date + or - certain interval if they are matching
									//or the acceptable date only if it is greater than the wait date
									if ( rule.isWaitRuleApplicable() ) {
										if ( rule.getAcceptableDate() != null ) {
											if ( rule.getAcceptableDate().getTime() <= rule.getWaitDate().getTime() )	
												compareDate = rule.getWaitDate();
											else if ( rule.getAcceptableDate().getTime() <= this.auditDate.getTime() ) {										
												compareDate = rule.getWaitDate();
											} else {
												compareDate = rule.getAcceptableDate();
											}
										} else {
											compareDate = rule.getWaitDate();
										}
									} else {
										compareDate = rule.getAcceptableDate();
									}	
									if ( compareDate != null ) {
										
										if ( debug ) this.debugFireRules += "\n\t\t\t\tAD: " + format(rule.getAcceptableDate()) + " WD: " + format(rule.getWaitDate()) + " CD: " + format(compareDate);										
										//apply the minimum age rule if there is one
										Date dateBirthLeastRule = rule.checkDateRule(rule.getRule().getAgeAtLeast());
										Date dateBirthMostRule = rule.checkDateRule( rule.getRule().getAgeAtMost());
										if ( debug ) this.debugFireRules += "\n\t\t\t\tDate Least Rule: " + format(dateBirthLeastRule) + " Most Rule: " + format(dateBirthMostRule);
										if ( dateBirthLeastRule != null ) {
											compareDate = ( compareDate.getTime() > dateBirthLeastRule.getTime() ? compareDate : dateBirthLeastRule );
										}
										UtdResult tempResult = results.get(vaccineList.get(i));
										if ( tempResult.getStatus().equalsIgnoreCase("Y") && tempResult.getNextShotDate() == null ) {
											if ( debug ) this.debugFireRules += "\n\t\t\tStatus is Y already but setting next shot date for future forecasting to " + format(compareDate) +" using rule " + rule.getRule().getRuleName();											
											tempResult.setNextShot(rule.getRule().getShotNumber());
											tempResult.setNextShotDate(compareDate);
											results.put(vaccineList.get(i),tempResult);
										}
									}
								}
							}
						}
					}
				}
							
				UtdResult u = results.get(vaccineList.get(i));
				// An overdue result becomes NA when some rule for the vaccine is marked
				// consider-NA. Only a started hepa series keeps its N.
				if ( u != null && u.getStatus().equalsIgnoreCase("N")) {
					if ( isNa ) {
							//leave a started hep a series as is, otherwise force NA
							if ( seriesStarted && vaccineList.get(i).equalsIgnoreCase("hepa") ) {
								//did nothing
							} else {					
								u.setStatus("NA");
								u.setNextShot(-1);
								u.setNextShotDate(null);
							}
						results.put(vaccineList.get(i),u);
					}
				}
				if ( debug ) this.debugFireRules += "\n**Processed history size is " + processedHistory.size();
				
				// Once 104 days after birth have passed with no valid rotavirus or rotarix shot by
				// that day, the result becomes NA with no next shot. Example: born 01/01/2020
				// gives a cut-off of 04/14/2020, which takes effect from an audit date on or after
				// it.
				if ( vaccineList.get(i).equalsIgnoreCase("ROTAVIRUS") || vaccineList.get(i).equalsIgnoreCase("ROTARIX") ) {
					int validShots = 0;
					Calendar cal = Calendar.getInstance();
					cal.setTime(dateOfBirth);
					cal.add(Calendar.DATE, ROTAVIRUS_NA_DATE);
					Date compareDate = cal.getTime();
					
					if ( compareDate.getTime() <= auditDate.getTime() ) {						
						for (int a = 0; a < processedHistory.size(); a++) {
							ImmunizationHistoryDTO ih = processedHistory.elementAt(a);
							if ( ih.getVaccineName().equalsIgnoreCase(vaccineList.get(i)) ) {
								if ( ih.isValid() ) {
									if ( ih.getAdminDate().getTime() <= compareDate.getTime() ) {
										validShots++;
									}
								}
							}							
						}
						if ( validShots == 0 ) {
							UtdResult rot = results.get(vaccineList.get(i));
							if ( rot != null ) {
								rot.setStatus("NA");
								rot.setNextShot(-1);
								rot.setNextShotDate(null);
							}
							if ( debug ) this.debugFireRules += "\n\tSetting Rotavirus to NA based on no shots before 15 weeks.";
							results.put(vaccineList.get(i),u);
						}
					}
				}
				
				if ( debug ) {
					for (int a = 0; a < processedHistory.size(); a++) {
						ImmunizationHistoryDTO ih = processedHistory.elementAt(a);
						this.debugFireRules += "\n\t[" + ih.getVaccineName() + "-" + formatter.format(ih.getAdminDate()) + "-" + ih.getShotNumber() + "-" + ih.isValid() + "]";
					}
				}
			} else {
				//influenza
				//begin the influenza no-strings attached process without worrying about series and calculating things using the history
				int noOfShotsThisSeason = 0;
				int noOfShotsLastSeason = 0;
				int noOfShotsPreviousToLastSeason = 0;
				Date lastInfluenzaShotDate = null;
				// Minimum days between two valid influenza shots. Example: after a valid shot on
				// 10/01, a shot on 10/20 is invalid and leaves the last date unchanged, while one
				// on 10/25 is valid.
				int shotWaitTime = 24;
				Date minimumInfluenzaDate = null;	
				Season season = null;
				boolean shouldH1N1RuleBeActivated = true;
								
				// Influenza rules are built from the full sorted history, not from a per-series
				// list.
				Vector<ComputedSpreadsheetRuleRowBI> computedRules = computeSpreadsheetRuleRows(vaccineList.get(i), history);
				for (int k = 0; k < computedRules.size(); k++) {
					ComputedSpreadsheetRuleRowBI rule = computedRules.elementAt(k);
					if ( rule.getRule().getShotIs().equalsIgnoreCase("INFLUENZA") ) {
						// The earliest acceptable date across INFLUENZA rules; shots before it are
						// invalid. Rules with no acceptable date set none.
						if (minimumInfluenzaDate == null) {
							minimumInfluenzaDate = rule.getAcceptableDate(); 
						} else {
							minimumInfluenzaDate = rule.getAcceptableDate() == null || minimumInfluenzaDate.getTime() <= rule.getAcceptableDate().getTime() ? minimumInfluenzaDate : rule.getAcceptableDate();
						}
					}
				}
				
				if ( debug ) this.debugFireRules += "\n\t\tInfluenza mode check";
											
				//Examine history to identify the influenza shots for each season 
				//Shots from the current season (0) or previous season (-1) or previous to last season (-2) or nonseason (-3)
				//are identified for later use
				try {
					// If Season throws, the exception is printed, season stays null and the shot
					// counts keep whatever they reached.
					season = new Season(auditDate);
					
					if ( debug ) this.debugFireRules += "\n\t\t\tCurrent Season is: " + formatter.format(season.getCurrentSeasonStart()) + " to " + formatter.format(season.getCurrentSeasonEnd());
					if ( debug ) this.debugFireRules += "\n\t\t\tPrevious Season is: " + formatter.format(season.getPreviousSeasonStart()) + " to " + formatter.format(season.getPreviousSeasonEnd());
					if ( debug ) this.debugFireRules += "\n\t\t\tNext Season is: " + formatter.format(season.getNextSeasonStart()) + " to " + formatter.format(season.getNextSeasonEnd());
			
								
					for (int j = 0; j < history.size(); j++) {
						ImmunizationHistoryDTO shotToCheck = history.elementAt(j);
						// Matches every name the constructor folded into Influenza.
						if ( shotToCheck.getVaccineName().equalsIgnoreCase("INFLUENZA") ) {
							if ( debug ) this.debugFireRules += "\n\t\t\tChecking on shot " + shotToCheck.getShotNumber();
							boolean isValidInfluenzaShot = true;
							//if the shot is before the minimum acceptable date of all rules it cannot be valid
							if ( minimumInfluenzaDate == null || shotToCheck.getAdminDate().getTime() >= minimumInfluenzaDate.getTime() ) {
								//this is the first valid influenza shot, use it and go to next
								if ( lastInfluenzaShotDate == null ) {
									lastInfluenzaShotDate = shotToCheck.getAdminDate();
								} else {
									//find the last shot date plus the interval
									Calendar cal = Calendar.getInstance();
									cal.setTime(lastInfluenzaShotDate);
									cal.add(Calendar.DATE, shotWaitTime);
									// The gap is measured from the last valid shot, so an invalid
									// shot never resets it.
									if ( shotToCheck.getAdminDate().getTime() >= cal.getTime().getTime() ) {
										//reset last good shot to current shot
										lastInfluenzaShotDate = shotToCheck.getAdminDate();
									} else {
										if ( debug ) this.debugFireRules += "\n\t\t\t\tShot is invalid  because it is before minium interval from previous shot";
										if ( debug ) this.debugFireRules += "\n\t\t\t\t\tCompare Time: " + formatter.format(cal.getTime());	
										//this shot is before minium interval from other shots check it into NO STRINGS attached box
										isValidInfluenzaShot = false;
										//mark the shot as being invalid and NOT update the last shot date
										shotToCheck.setValid(false);
										shotToCheck.setRuleThatMakesShotInvalid("Shot is before minium interval from previous shot");
										history.setElementAt(shotToCheck, j);
									}
								}
							} else {
								//this shot is before the minimum acceptable valid date and can be dropped and be invalid 
								if ( debug ) this.debugFireRules += "\n\t\t\t\tShot is invalid  because it is before minium acceptable age: " + formatter.format(minimumInfluenzaDate);
								//check it into NO STRINGS attached box
								isValidInfluenzaShot = false;
								shotToCheck.setValid(false);
								shotToCheck.setRuleThatMakesShotInvalid("Shot is before minium acceptable age");
								history.setElementAt(shotToCheck, j);
							}
							
							if ( isValidInfluenzaShot ) {
								if ( shotToCheck.getAdminDate().getTime() >= season.getCurrentSeasonStart().getTime() && shotToCheck.getAdminDate().getTime() <= season.getCurrentSeasonEnd().getTime() ) {
									shotToCheck.setSeason(0);
									noOfShotsThisSeason++;
								} else if ( shotToCheck.getAdminDate().getTime() >= season.getPreviousSeasonStart().getTime() && shotToCheck.getAdminDate().getTime() <= season.getPreviousSeasonEnd().getTime() ) {
									shotToCheck.setSeason(-1);
									noOfShotsLastSeason++;
								} else if ( shotToCheck.getAdminDate().getTime() >= season.getPreviousToLastSeasonStart().getTime() && shotToCheck.getAdminDate().getTime() <= season.getPreviousToLastSeasonEnd().getTime() ) {
									shotToCheck.setSeason(-2);
									noOfShotsPreviousToLastSeason++;
								} else {
									// Shots outside the three seasons are also counted as
									// previous-to-last.
									shotToCheck.setSeason(-3);
									noOfShotsPreviousToLastSeason++;
								}
								
								if ( debug ) this.debugFireRules += "\n\t\t\t\tShot " + shotToCheck.getVaccineName() + " on date " + formatter.format(shotToCheck.getAdminDate()) + " has season " + shotToCheck.getSeason();
								history.setElementAt(shotToCheck, j);
							}		
						}
					}
				} catch (Exception e) {
					System.out.println("Invalid audit date " + auditDate);
					e.printStackTrace();
				}
				
				if ( debug ) this.debugFireRules += "\n\t\t\tNo. of shots this season: " + noOfShotsThisSeason + " - no of shots previous season: " + noOfShotsLastSeason + " with computed rule size " + computedRules.size();
				for (int j = 0; j < computedRules.size(); j++) {
					ComputedSpreadsheetRuleRowBI rule = computedRules.elementAt(j);
					// This match is exact and case-sensitive, so only rules whose shot column
					// reads INFLUENZA in capitals are evaluated.
					if ( rule.getRule().getShotIs().equals("INFLUENZA") ) {
						if ( debug ) this.debugFireRules += "\n\t\t\tisAgeOfPatieintAtLeast: " + rule.isAgeOfPatieintAtLeast() + " - isAgeOfPatientAtMost: "  + rule.isAgeOfPatientAtMost();
						
						if ( rule.isAgeOfPatieintAtLeast() && rule.isAgeOfPatientAtMost() ) {
							if ( debug ) this.debugFireRules += "\n\t\t\t\tRule applies via age for rule " + rule.getRule().getRuleName();
							UtdResult tempResult = results.get(vaccineList.get(i));
							// A satisfied rule sets Y. After that no unsatisfied rule can replace
							// it, since those only run while the status is not Y.
							if ( rule.hasEnoughShotsForThisSeason(noOfShotsThisSeason) && rule.hasEnoughShotsForLastSeason(noOfShotsLastSeason) && rule.hasEnoughShotsForPreviousToLastSeason(noOfShotsPreviousToLastSeason) ) {
								// Meeting either of these two rules turns off the H1N1 check
								// below.
								if ( rule.getRule().getRuleName().equalsIgnoreCase("INFLUENZA1") || rule.getRule().getRuleName().equalsIgnoreCase("INFLUENZA3") )
									shouldH1N1RuleBeActivated = false;
								results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), "Y",-1,null));
							} else if ( !tempResult.getStatus().equalsIgnoreCase("Y") ) {
								//we do not have enough shots so now we need to set the due date to now or future date
								if ( debug ) this.debugFireRules += "\n\t\t\t\t\tDid not match seasonal so we need to make it Due";
								// With no valid shot, the due date is the later of the audit date
								// and the season start. With one, it is 28 days after that shot,
								// raised to the season start or the audit date if either is later.
								// A date on or after the season end moves to the next season
								// start. Example: a last shot on 09/10 gives 10/08, which becomes
								// 11/02 with an 11/02 audit date.
								Date dueDate = null;
								boolean waiting = false;
								//we have not shots case this is simple
								if ( lastInfluenzaShotDate == null ) {
									//day must >= than current season start date
									dueDate = auditDate.getTime() >= season.getCurrentSeasonStart().getTime() ? auditDate : season.getCurrentSeasonStart();
									//we cannot be due after the season end for current season
									if ( dueDate.getTime() >= season.getCurrentSeasonEnd().getTime() ) {
										waiting = true;
										dueDate = season.getNextSeasonStart();
									}
									
								} else {
									//based on the last influenza shot date we need to see what next set date should be set to
									Calendar cal = Calendar.getInstance();
									cal.setTime(lastInfluenzaShotDate);
									cal.add(Calendar.DATE, 28); //plus 4 weeks the date of the next shot is due
									
									//the next shot is before the season start and all other checks will throw it forward to the current date which is bad
									//to see if we need to throw the due date to the current season's start date
									dueDate =  cal.getTime().getTime() >= season.getCurrentSeasonStart().getTime() ? cal.getTime() : season.getCurrentSeasonStart();
									//if the due date cacluated by the rule + 28 days has already passed the acceptable date is the audit date
									dueDate = dueDate.getTime() >= auditDate.getTime() ? dueDate : auditDate;
									//we cannot be due after the season end for current season
									if ( dueDate.getTime() >= season.getCurrentSeasonEnd().getTime() ) {
										waiting = true;
										dueDate = season.getNextSeasonStart();
									}
								}
								// NW when the due date is after the audit date, otherwise D. The
								// next shot number is one more than this season's count.
								results.put(vaccineList.get(i),new UtdResult(vaccineList.get(i), vaccineList.get(i), dueDate.getTime() > auditDate.getTime() ? "NW" : "D",(1 + noOfShotsThisSeason),dueDate));
							}
						}
						if ( debug ) this.debugFireRules += "\n\t\t\t\tRule: " + rule.getRule().getRuleName() + " - This Season: " + rule.getRule().getNoOfShotsThisSeason() + "[" + rule.hasEnoughShotsForThisSeason(noOfShotsThisSeason) + "] - Last Season: " + rule.getRule().getNoOfShotsLastSeason() + "[" + rule.hasEnoughShotsForLastSeason(noOfShotsLastSeason) + "]";
					}
				}
				
				//if we got to this point then if the status is NA and the date is after the minimum influenza acceptable date on the rules
				//we set the status to DUE
				UtdResult tempResult = results.get(vaccineList.get(i));
				// A still-NA result is made due from the minimum influenza date, but only when
				// season was built and the audit date falls inside the current season.
				if ( tempResult.getStatus().equalsIgnoreCase("NA") && minimumInfluenzaDate != null && auditDate.getTime() >= minimumInfluenzaDate.getTime() && season != null && auditDate.getTime() >= season.getCurrentSeasonStart().getTime() && auditDate.getTime() <= season.getCurrentSeasonEnd().getTime() ) {
					tempResult.setStatus("D");
					tempResult.setNextShot(1);
					tempResult.setNextShotDate(minimumInfluenzaDate);
					results.put(vaccineList.get(i),tempResult);
				}
				
				//process the h1n1 rule since it is a special handle what to give case that always sets status to D due or NW not due				
				//check for the H1N1 rule to fire
				H1N1 h1n1 = new H1N1(dateOfBirth, auditDate, history);
				
				if ( shouldH1N1RuleBeActivated ) {
					if ( h1n1.checkAge() ) {
						if ( debug ) this.debugFireRules += "\nH1N1 rule applies\n";
						//we need to give H1N1 check to see if given or not
						if ( h1n1.wasH1N1ShotGivenIn2009(season) ) {
							if ( debug ) this.debugFireRules += "\tH1N1 shot given so okay\n";
						} else {
							//now give H1N1, set status to DUE
							if ( debug ) this.debugFireRules += "\tH1N1 shot not given so we need to give one\n";
							// Starts from the current clock time, not the audit date, unless a
							// seasonal shot moves it to 28 days after that shot.
							Date h1n1ShotDateToGive = new Date();
							if ( lastInfluenzaShotDate != null ) {
								//seasonal flu was given we still need to interbal + based on the due date given by the rule
								Calendar cal = Calendar.getInstance();
								cal.setTime(lastInfluenzaShotDate);
								cal.add(Calendar.DATE, 28);//plus 4 weeks the date of the next shot is due
								h1n1ShotDateToGive =  cal.getTime();
							}
							tempResult = results.get(vaccineList.get(i));
							// The influenza result is relabelled H1N1 here.
							tempResult.setVaccineName("H1N1");
							// NW for a date after the audit date, but a date on today's calendar
							// day is forced to D. Example: with no seasonal shot the date is now,
							// so an audit date at today's midnight gives D.
							tempResult.setStatus(h1n1ShotDateToGive.getTime() > auditDate.getTime() ? "NW" : "D");
							//it is possible for status = NW and next shot date == tody formatted in MM/dd/yyyy then we set that to due
							if ( formatter.format(h1n1ShotDateToGive).equals(formatter.format(new Date())) )
								tempResult.setStatus("D");								
							tempResult.setNextShot(1);
							tempResult.setNextShotDate(h1n1ShotDateToGive);
							results.put(vaccineList.get(i),tempResult);
															
							if ( lastInfluenzaShotDate != null ) {
								if ( debug ) this.debugFireRules += "\n\tLast Good shot date is " + formatter.format(lastInfluenzaShotDate);
							}
							if ( debug ) this.debugFireRules += "\n\tH1N1 shot date is " + formatter.format(h1n1ShotDateToGive);
						}						
					} else {
						if ( debug ) this.debugFireRules += "\n\t\t\tH1N1 rule does not apply";
					}
				} else {
					if ( debug ) this.debugFireRules += "\n\t\t\tH1N1 rule does not apply";
				}
				
				UtdResult u = results.get(vaccineList.get(i));
				if ( u.getStatus().equalsIgnoreCase("NA") ) {
					u.setNextShot(1);
					tempResult.setVaccineName("INFLUENZA");
					u.setNextShotDate(new Date());
					results.put(vaccineList.get(i),u);
				}
			}
			
			//catch anything from the vaccine group that would hang as NA with no shots started
			UtdResult u = results.get(vaccineList.get(i));
			// Covers every vaccine, influenza included. A series still NA is offered its first
			// shot at the earliest begin date found.
			if ( u.getStatus().equalsIgnoreCase("NA") ) {
				u.setNextShot(1);
				u.setNextShotDate(earliestBeginDateForSeries);
				results.put(vaccineList.get(i),u);
			}
		} // end of for	
		
		if ( isPedvaxPresent ) {
			UtdResult pedVaxResult = results.get("PEDVAX");
			pedVaxResult.setSeriesName("HIB");
			pedVaxResult.setVaccineName("HIB");
			// The PEDVAX result object is stored under HIB as well, so both keys share one object
			// carrying the HIB names, and any earlier HIB result is replaced. PEDVAX must be in
			// the vaccine list for the lookup to find it.
			results.put("HIB",pedVaxResult);
		}
		
		if ( isRecombivaxPresent ) {
			UtdResult recombiVaxResult = results.get("RECOMBIVAX");
			recombiVaxResult.setSeriesName("HEPB");
			recombiVaxResult.setVaccineName("HEPB");
			results.put("HEPB",recombiVaxResult);
		}
		
		//check for tdap
		if ( auditDate.getTime() > this.dateOfBirth.getTime() ) {
			// Only for an audit date after birth. At 11 years or older, a DTAP result is filled in
			// from TD or TDAP.
			double years = DateCalculator.DifferenceInYears(auditDate, this.dateOfBirth);
			if ( years >= DTAP_TD_TDAP_APPLICATION_YEARS ) {
				UtdResult tdResult = results.get("TD");
				UtdResult tdapResult = results.get("TDAP");
				// TD is used when complete, otherwise TDAP; both must be in the vaccine list.
				UtdResult whichOneToUse = tdResult.getStatus().equalsIgnoreCase("C") ? tdResult : tdapResult;
				//if neither TD nor TDAP has status Y then their result is used for DTAP
				if ( !tdResult.getStatus().equalsIgnoreCase("Y") && !tdapResult.getStatus().equalsIgnoreCase("Y") ) {
					//use the results from the td or tdap is used to populate the info into dtap
					UtdResult dtapResult = results.get("DTAP");
					// DTAP is overwritten only when neither TD nor TDAP is Y, and the DTAP key
					// itself must be listed.
					dtapResult.setStatus(whichOneToUse.getStatus());
					dtapResult.setNextShot(whichOneToUse.getNextShot());
					dtapResult.setNextShotDate(whichOneToUse.getNextShotDate());
					dtapResult.setVaccineName(whichOneToUse.getVaccineName());								
				}
			}
		}
				
		//run through all the types to make sure the dates for next shot are not < audit dates
		Iterator iter = results.keySet().iterator();
		while (iter.hasNext()) {
			UtdResult u = results.get(iter.next());
			// Any next shot date before the audit date is raised to it, so no result forecasts
			// into the past. Example: 01/05 with a 02/01 audit date becomes 02/01.
			if ( u.getNextShotDate() != null && u.getNextShotDate().getTime() < this.auditDate.getTime() ) {
				u.setNextShotDate(this.auditDate);
			}
		}
		
		return results;
	}

	
	
	/**
	 *
	 * Build up the computed spreadsheet rules objects for a given vaccine name based on the 
	 * spreadsheet rules in memory
	 *
	 * @param vaccine -
	 *  vaccine name to get computed rules for should be INFLUENZA or any other vaccine type
	 *
	 */
	private Vector<ComputedSpreadsheetRuleRowBI> computeSpreadsheetRuleRows(String vaccine, Vector<ImmunizationHistoryDTO> history) {		
		this.debugComputedSpreadsheetRule = new String();
		Vector<ComputedSpreadsheetRuleRowBI> computedRules = new Vector<ComputedSpreadsheetRuleRowBI>();
		
		for ( int i=0; i < spreadsheetRules.size(); i++ ) {
			SpreadsheetRuleRowDTO rule = spreadsheetRules.elementAt(i);
			// Rows match on the shot column, ignoring case, and keep spreadsheet order, which the
			// second pass walks in. Each row is built against the history passed in.
			if ( vaccine.equalsIgnoreCase(rule.getShotIs()) ) {
				ComputedSpreadsheetRuleRowBI row = new ComputedSpreadsheetRuleRowBI(dateOfBirth, auditDate, sex, rule, history);
				computedRules.add(row);
				if (debug) this.debugComputedSpreadsheetRule += row.toString();
			}
		}
		
		return computedRules;
	}
		

	/**
	 *
	 * Sort the immunization history object by vaccine name and admindate reset the shot number on each vaccine
	 * based on this newly sorted list.
	 *
	 * @param history -
	 *  the immunization history to be sorted
	 *
	 */	
	private Vector<ImmunizationHistoryDTO> sortImmunizationHistory(Vector<ImmunizationHistoryDTO> history) {
		
		// Keys are upper-cased vaccine names. List entries not already in upper case keep their
		// own empty keys, which the sort skips.
		HashMap<String,Vector<Date>> listOfShots = new HashMap<String,Vector<Date>>();
		Vector dates = null;

		//set the hashmap for the size of the number of vaccine classes
		if (history != null && history.size() != 0) {
			// A null or empty history leaves the map empty and gives an empty list.
			for (int i = 0; i < this.vaccineList.size(); i++) {
				listOfShots.put(this.vaccineList.get(i),null);
			}
		
			//set up the hashmap with the dates, the hashnap key will be the vaccine class
			for (int i = 0; i < history.size(); i++) {
				ImmunizationHistoryDTO ih = history.elementAt(i);
				dates = listOfShots.get(ih.getVaccineName().toUpperCase());
				if (dates == null) 
					dates = new Vector<Date>();
				dates.add(ih.getAdminDate());
				listOfShots.put(ih.getVaccineName().toUpperCase(), dates);
			}
		}

	    Vector<ImmunizationHistoryDTO> finalList = new Vector<ImmunizationHistoryDTO>();
	    
	    // HashMap order groups the result by vaccine in no fixed order; shots are in date order
	    // only within a vaccine.
	    for (Iterator it=listOfShots.keySet().iterator(); it.hasNext();) {
	    	String key = it.next().toString(); 
	    	Vector v = listOfShots.get(key);
	    	if ( v != null ) {
		    	Collections.sort(v);
		    	for (int i=0; i<v.size(); i++) {
		    		for ( int h = 0; h < history.size(); h++ ) {
		    			ImmunizationHistoryDTO ih = history.elementAt(h);
			    		// Only a shot still numbered 0 is taken, and the break takes one shot per
			    		// date, so two shots on the same date get consecutive numbers. Example:
			    		// dates 03/01, 03/01, 05/01 become 1, 2, 3.
			    		if ( ( ih.getVaccineName().equalsIgnoreCase(key) ) && ( ih.getAdminDate().equals(v.elementAt(i)) ) && ( ih.getShotNumber() == 0 ) ) {
			    			ih.setShotNumber(i+1);
		    				finalList.add(ih);
		    				break;
		    			}
		            }
		    	}
	    	}
	    }
		
		return finalList;
	}
	
	/*
	 * Format a date object into a MM/dd/yyyy string format, or "Unknown" when there is no date
	 */
	private String format(Date d) {
		if ( d == null ) 
			return "Unknown";
		return formatter.format(d);
	}
}
