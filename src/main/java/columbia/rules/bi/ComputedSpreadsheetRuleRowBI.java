package columbia.rules.bi;

import columbia.rules.dto.ImmunizationHistoryDTO;
import columbia.rules.dto.SpreadsheetRuleRowDTO;
import columbia.rules.utility.DateCalculator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Evaluates one spreadsheet rule row for one patient. Every answer is worked out on request from
 * the rule strings, birth date, audit date, sex and shot history given to the constructor; none of
 * it is cached.
 */
public class ComputedSpreadsheetRuleRowBI {

	private Date dateOfBirth; // Date of birth of the patient concerned
	private Date auditDate; // Date on which the audit is being performed
	private String sex;
	private SpreadsheetRuleRowDTO rule; // End Result - This object represents
	// the rule that has been selected for
	// judging patient vaccination record
	private Vector<ImmunizationHistoryDTO> history;
	private Date acceptableDate; // Computed Acceptable Date
	private Date pastDueDate; // Computed PastDuedate
	private Date waitDate;
	private boolean ageOfPatientIsAtLeast; // If the age is at least XX Would
	// Mean if the patient is at least
	// greater than or equal to
	private boolean ageOfPatientIsAtMost; // If the age is at most XX Would Mean
	// if the patient is at most less
	// than equal to
	private boolean catchup;
	private boolean waitRuleApplicable;
	private boolean complete;
	private boolean pastDue;
	private boolean considerNA; // Rule if consider NA is applicable on that
	// particular date
	private Date shotDateForCompare;
	private boolean hasEnoughShotsForThisSeason;
	private boolean hasEnoughShotsForLastSeason;
	private SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	private String lineDebug;

	/**
	 * @return the lineDebug
	 */
	public String getLineDebug() {
		return lineDebug;
	}

	/**
	 * The history is kept by reference, so date and wait checks see whatever the vector holds when
	 * they run. shotDateForCompare starts null, so toString shows "Unknown" until a shot-age check
	 * stores a date.
	 */
	public ComputedSpreadsheetRuleRowBI(Date dateOfBirth, Date auditDate,
			String sex, SpreadsheetRuleRowDTO rule,
			Vector<ImmunizationHistoryDTO> history) {
		this.dateOfBirth = dateOfBirth;
		this.auditDate = auditDate;
		this.sex = sex;
		this.rule = rule;
		this.history = history;
		shotDateForCompare = null;
	}

	/**
	 * Returns all the values of the Computed Spread Sheet In order to show the
	 * interpretation of the information provided by the user
	 */

	@Override
	public String toString() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		String returnVal = "Computed Shot for rule " + rule.getRuleName()
				+ "\n" + "\tDate Of Birth: " + formatter.format(dateOfBirth)
				+ "\n" + "\tAudit Date: " + formatter.format(auditDate) + "\n"
				+ "\tShots: ";
		for (int i = 0; i < history.size(); i++) {
			ImmunizationHistoryDTO historyElement = history.get(i);
			returnVal = returnVal + "["
					+ historyElement.getVaccineName()
					+ "-"
					+ formatter.format(historyElement.getAdminDate())
					+ "-"
					+ historyElement.isValid()
					+ "]";
		}
		returnVal = returnVal
				+ "\n"
				+ "\tAcceptable: "
				+ (getAcceptableDate() != null ? formatter
						.format(getAcceptableDate()) : "")
				+ "\n"
				+ "\tPast Due: "
				+ (getPastDueDate() != null ? formatter
						.format(getPastDueDate()) : "")
				+ "\n"
				+ "\tWait Date: "
				+ (getWaitDate() != null ? formatter.format(getWaitDate())
						: "") + "\n" + "\tPatient Is At Least: "
				+ isAgeOfPatieintAtLeast() + "\n" + "\tPatient Is At Most: "
				+ isAgeOfPatientAtMost() + "\n" + "\tPatient Is At Least during shot: "
				+ (shotDateForCompare == null?"Unknown":isAgeAtTimeOfShotAtLeast(shotDateForCompare)) + "\n"
				+ "\tPatient Is At Most during shot: " + 
				(shotDateForCompare == null?"Unknown":isAgeAtTimeOfShotAtMost(shotDateForCompare)) + "\n"
				+ "\tCatchup: " + isCatchup() + "\n"
				+ "\tWait Rule Applicable: " + isWaitRuleApplicable() + "\n"
				+ "\tComplete: " + isComplete() + "\n" + "\tPast Due: "
				+ isPastDueAllowed() + "\n" + "\tConsider NA: "
				+ isConsiderNA() + "\n" + "\t" + rule + "\n";
		return returnVal;
	}

	/**
	 * @return the dateOfBirth
	 */
	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * @return the auditDate
	 */
	public Date getAuditDate() {
		return auditDate;
	}

	/**
	 * @return the rule
	 */
	public SpreadsheetRuleRowDTO getRule() {
		return rule;
	}

	public Vector<ImmunizationHistoryDTO> getHistory() {
		return history;
	}

	/**
	 * Recomputed on every call from the rule text and the current history, so the result can
	 * change if the history vector changes.
	 */
	public Date getAcceptableDate() {
		// If Acceptable Date was possibly inserted in the spread sheet then it
		// is evaluated before
		// returning the value
		return (rule.getAcceptable() != null && !rule.getAcceptable()
				.equals("")) ? calculateDate(rule.getAcceptable()) : null;
	}

	public Date getPastDueDate() {

		return (rule.getPastDue() != null && !rule.getPastDue().equals("")) ? calculateDate(rule
				.getPastDue()) : null;
	}

	public Date getWaitDate() {
		return (rule.getWait() != null && !rule.getWait().equals("")) ? calculateDate(rule
				.getWait()) : null;
	}

	/**
	 * A blank minimum age always passes. A minimum with no digits logs and fails. Each unit letter
	 * present in the rule is tested on its own, and passing any one of them passes the check.
	 * Example: "18m" is met once DifferenceInMonths reaches 18.
	 */
	public boolean isAgeOfPatieintAtLeast() {
		int ageToCompareNumber = -1;

		if (rule.getAgeAtLeast() != null && rule.getAgeAtLeast().length() != 0) {
			// Fails if the age at least does not have any integer or
			// number
			try {
				ageToCompareNumber = new Integer(
						getOnlyNumerics(rule.getAgeAtLeast())).intValue();
			} catch (Exception e) {
				System.out.println("ERROR: Invalid at least age for Rule "
						+ rule.getRuleName() + " rule is "
						+ rule.getAgeAtLeast());
				return false;
			}
		} else {
			return true;
		}

		// A birth date after the audit date fails the check before any age is measured.
		if (dateOfBirth.getTime() > auditDate.getTime()) {
			return false;
		}

		// Checking for Years
		if (rule.getAgeAtLeast().contains("y")
				|| rule.getAgeAtLeast().contains("Y")) {
			double years = DateCalculator.DifferenceInYears(auditDate,
					dateOfBirth);
			if (years >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Months
		if (rule.getAgeAtLeast().contains("m")
				|| rule.getAgeAtLeast().contains("M")) {
			double months = DateCalculator.DifferenceInMonths(auditDate,
					dateOfBirth);
			if (months >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Weeks
		if (rule.getAgeAtLeast().contains("w")
				|| rule.getAgeAtLeast().contains("W")) {
			double weeks = DateCalculator.DifferenceInDays(auditDate,
					dateOfBirth) / 7.0;
			if (weeks >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Days
		if (rule.getAgeAtLeast().contains("d")
				|| rule.getAgeAtLeast().contains("D")) {
			double days = DateCalculator.DifferenceInDays(auditDate,
					dateOfBirth);
			if (days >= ageToCompareNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of isAgeOfPatieintAtLeast with <= limits. A blank maximum always passes.
	 */
	public boolean isAgeOfPatientAtMost() {
		int ageToCompareNumber = -1;

		if (rule.getAgeAtMost() != null && rule.getAgeAtMost().length() != 0) {
			// Fails if the age at most does not have any integer or
			// number
			try {
				ageToCompareNumber = new Integer(
						getOnlyNumerics(rule.getAgeAtMost())).intValue();
			} catch (Exception e) {
				System.out.println("ERROR: Invalid at most age for Rule "
						+ rule.getRuleName() + " rule is "
						+ rule.getAgeAtMost());
				return false;
			}
		} else {
			return true;
		}

		if (dateOfBirth.getTime() > auditDate.getTime()) {
			return false;
		}

		// Checking for Years
		if (rule.getAgeAtMost().contains("y")
				|| rule.getAgeAtMost().contains("Y")) {
			double years = DateCalculator.DifferenceInYears(auditDate,
					dateOfBirth);
			if (years <= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Months
		if (rule.getAgeAtMost().contains("m")
				|| rule.getAgeAtMost().contains("M")) {
			double months = DateCalculator.DifferenceInMonths(auditDate,
					dateOfBirth);
			if (months <= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Weeks
		if (rule.getAgeAtMost().contains("w")
				|| rule.getAgeAtMost().contains("W")) {
			double weeks = DateCalculator.DifferenceInDays(auditDate,
					dateOfBirth) / 7.0;
			if (weeks <= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Days
		if (rule.getAgeAtMost().contains("d")
				|| rule.getAgeAtMost().contains("D")) {
			double days = DateCalculator.DifferenceInDays(auditDate,
					dateOfBirth);
			if (days <= ageToCompareNumber) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Also stores shotDate so toString can report it. A null shot date passes. The age is measured
	 * at the shot date, and the shot must fall between birth and the audit date inclusive or the
	 * check fails.
	 */
	public boolean isAgeAtTimeOfShotAtLeast(Date shotDate) {
		shotDateForCompare = shotDate;
		if(shotDate == null) {
			return true;
		}
		int ageToCompareNumber = -1;

		if (rule.getAgeAtLeast() != null && rule.getAgeAtLeast().length() != 0) {
			// Fails if the age at least does not have any integer or
			// number
			try {
				ageToCompareNumber = new Integer(
						getOnlyNumerics(rule.getAgeAtLeast())).intValue();
			} catch (Exception e) {
				System.out.println("ERROR: Invalid at least shot age for Rule "
						+ rule.getRuleName() + " rule is "
						+ rule.getAgeAtLeast());
				return false;
			}
		} else {
			return true;
		}

		if (dateOfBirth.getTime() > auditDate.getTime()) {
			return false;
		}
		if(shotDate.getTime() < dateOfBirth.getTime() || shotDate.getTime() > auditDate.getTime()) {
			return false;
		}

		// Checking for Years
		if (rule.getAgeAtLeast().contains("y")
				|| rule.getAgeAtLeast().contains("Y")) {
			double years = DateCalculator.DifferenceInYears(shotDate,
					dateOfBirth);
			if (years >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Months
		if (rule.getAgeAtLeast().contains("m")
				|| rule.getAgeAtLeast().contains("M")) {
			double months = DateCalculator.DifferenceInMonths(shotDate,
					dateOfBirth);
			if (months >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Weeks
		if (rule.getAgeAtLeast().contains("w")
				|| rule.getAgeAtLeast().contains("W")) {
			double weeks = DateCalculator.DifferenceInDays(shotDate,
					dateOfBirth) / 7.0;
			if (weeks >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Days
		if (rule.getAgeAtLeast().contains("d")
				|| rule.getAgeAtLeast().contains("D")) {
			double days = DateCalculator.DifferenceInDays(shotDate,
					dateOfBirth);
			if (days >= ageToCompareNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as isAgeAtTimeOfShotAtLeast with <= limits on the maximum age, and it also stores
	 * shotDate.
	 */
	public boolean isAgeAtTimeOfShotAtMost(Date shotDate) {
		shotDateForCompare = shotDate;
		if(shotDate == null) {
			return true;
		}		
		int ageToCompareNumber = -1;

		if (rule.getAgeAtMost() != null && rule.getAgeAtMost().length() != 0) {
			// Fails if the age at most does not have any integer or
			// number
			try {
				ageToCompareNumber = new Integer(
						getOnlyNumerics(rule.getAgeAtMost())).intValue();
			} catch (Exception e) {
				System.out.println("ERROR: Invalid at most shot age for Rule "
						+ rule.getRuleName() + " rule is "
						+ rule.getAgeAtMost());
				return false;
			}
		} else {
			return true;
		}

		if (dateOfBirth.getTime() > auditDate.getTime()) {
			return false;
		}

		if(shotDate.getTime() < dateOfBirth.getTime() || shotDate.getTime() > auditDate.getTime()) {
			return false;
		}

		// Checking for Years
		if (rule.getAgeAtMost().contains("y")
				|| rule.getAgeAtMost().contains("Y")) {
			double years = DateCalculator.DifferenceInYears(shotDate,
					dateOfBirth);
			if (years <= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Months
		if (rule.getAgeAtMost().contains("m")
				|| rule.getAgeAtMost().contains("M")) {
			double months = DateCalculator.DifferenceInMonths(shotDate,
					dateOfBirth);
			if (months <= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Weeks
		if (rule.getAgeAtMost().contains("w")
				|| rule.getAgeAtMost().contains("W")) {
			double weeks = DateCalculator.DifferenceInDays(shotDate,
					dateOfBirth) / 7.0;
			if (weeks <= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Days
		if (rule.getAgeAtMost().contains("d")
				|| rule.getAgeAtMost().contains("D")) {
			double days = DateCalculator.DifferenceInDays(shotDate,
					dateOfBirth);
			if (days <= ageToCompareNumber) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isCatchup() {
		// Evaluate if Catchup is needed based on the rule or value specified in
		// the rule by the user
		return rule.isCatchup();

	}

	/**
	 * A blank wait means the rule never applies. A wait with no wait rule always applies. A wait
	 * rule reads "N*op*value" or "age*op*value", and op must be <, <=, > or >=.
	 */
	public boolean isWaitRuleApplicable() {
		int previousShot = 0;
		String operator = null;
		String value = null;
		Date shotToCompareDate = null;
		if (rule.getWait() == null || rule.getWait().length() == 0) {
			return false;
		}
		if (rule.getWaitRule() == null || rule.getWaitRule().length() == 0) {
			// That Means there is wait date but not a wait rule so always apply
			return true;
		} else {
			if (rule.getWaitRule().contains("*")) {
				// There are details in the wait rule
				StringTokenizer st = new StringTokenizer(rule.getWaitRule(),
						"*");
				if (st.hasMoreTokens()) {
					String ltoken = st.nextToken();
					try {
						previousShot = new Integer(ltoken).intValue();
					} catch (Exception e) {
						if (ltoken.equalsIgnoreCase("age")) {
							// The "age" keyword compares against the
							// audit date
							previousShot = -1;
						} else {
							System.out.println("ERROR: Error parsing rule: "
									+ rule.getRuleName() + " invalid: "
									+ rule.getWaitRule());
							return false;
						}
					}
				}
				if (st.hasMoreTokens()) {
					operator = st.nextToken();
				}
				if (st.hasMoreTokens()) {
					value = st.nextToken();
				}
				if (operator == null || value == null) {
					return false;
				}
				if (!(operator.equals("<") || operator.equals(">")
						|| operator.equals(">=") || operator.equals("<="))) {
					return false;
				}
				// A shot number must lie between 1 and the history size. "age" is held as -1 and
				// skips this bound.
				if (previousShot != -1
						&& (previousShot <= 0 || previousShot > history.size())) {
					return false;
				}
				if (history == null || history.size() == 0) {
					return false;
				}
			}
			// Means there is a operator and value
			// Based on Last Shot recieved in the history perform an operation...
			lineDebug = "Shot for wait rule is " + previousShot;
			// -1 measures the patient's age on the audit date. Otherwise the date of shot N of the
			// rule's vaccine is used, taking the last match if there are duplicates. No match
			// returns false.
			if (previousShot == -1) {
				shotToCompareDate = auditDate;
			} else {
				for (int i = 0; i < history.size(); i++) {
					ImmunizationHistoryDTO historyObject = history
							.elementAt(i);
					if (historyObject.getVaccineName().equalsIgnoreCase(
							rule.getShotIs())
							&& historyObject.getShotNumber() == previousShot) {
						shotToCompareDate = historyObject.getAdminDate();
					}
				}
			}
			// In case the shot related to this rule does not
			// exist in the history
			if (shotToCompareDate == null) {
				return false;
			}
			// The value compared is the patient's age at the chosen date, not the time since that
			// shot. When the value has several unit letters, the last assignment wins (d over w
			// over m over y). With no unit letter the value stays 0.0. Example: "age*>=*2y" is
			// true once the patient is 2 years old on the audit date.
			double compareValue = 0.0;
			if (value.contains("Y") || value.contains("y")) {
				compareValue = DateCalculator.DifferenceInYears(
						shotToCompareDate, dateOfBirth);
			}
			if (value.contains("M") || value.contains("m")) {
				compareValue = DateCalculator.DifferenceInMonths(
						shotToCompareDate, dateOfBirth);
			}
			if (value.contains("W") || value.contains("w")) {
				compareValue = DateCalculator.DifferenceInDays(
						shotToCompareDate, dateOfBirth) / 7.0;
			}
			if (value.contains("D") || value.contains("d")) {
				compareValue = DateCalculator.DifferenceInDays(
						shotToCompareDate, dateOfBirth);
			}
			// Unlike the parsing above, this parse has no try block. A value without digits throws
			// instead of returning false.
			int numericPart = new Integer(getOnlyNumerics(value)).intValue();
			if (operator.equals("<")) {
				return compareValue < numericPart;
			} else if (operator.equals("<=")) {
				return compareValue <= numericPart;
			}
			if (operator.equals(">")) {
				return compareValue > numericPart;
			} else if (operator.equals(">=")) {
				return compareValue >= numericPart;
			}
			return false;
		}

	}
	
	
	/**
	 * Uses the same "N*op*value" / "age*op*value" format and the same checks as
	 * isWaitRuleApplicable. A blank isCompleteIf counts as applicable.
	 */
	public boolean isCompleteRuleApplicable() {
		int previousShot = 0;
		String operator = null;
		String value = null;
		Date shotToCompareDate = null;
		if (rule.getIsCompleteIf() == null || rule.getIsCompleteIf().length() == 0) {
			// If no complete rule is specified then apply by default
			return true;
		} 
		
 
		if (rule.getIsCompleteIf().contains("*")) {
			// There are details in the complete rule
			StringTokenizer st = new StringTokenizer(rule.getIsCompleteIf(),
					"*");
			if (st.hasMoreTokens()) {
				String ltoken = st.nextToken();
				try {
					previousShot = new Integer(ltoken).intValue();
				} catch (Exception e) {
					if (ltoken.equalsIgnoreCase("age")) {
						// The "age" keyword compares against the
						// audit date
						previousShot = -1;
					} else {
						System.out.println("ERROR: Error parsing rule: "
								+ rule.getRuleName() + " invalid: "
								+ rule.getIsCompleteIf());
						return false;
					}
				}
			}
			if (st.hasMoreTokens()) {
				operator = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				value = st.nextToken();
			}
			if (operator == null || value == null) {
				return false;
			}
			if (!(operator.equals("<") || operator.equals(">")
					|| operator.equals(">=") || operator.equals("<="))) {
				return false;
			}
			if (previousShot != -1
					&& (previousShot <= 0 || previousShot > history.size())) {
				return false;
			}
			if (history == null || history.size() == 0) {
				return false;
			}
		}
		// Means there is a operator and value
		// Based on Last Shot received in the history perform an operation...
		lineDebug = "Previous Shot is " + previousShot + " for audit date " + formatter.format(auditDate);
		if (previousShot == -1) {
			// Always consider -1 as age of patient
			shotToCompareDate = auditDate;
		} else {
			for (int i = 0; i < history.size(); i++) {
				ImmunizationHistoryDTO historyObject = history
						.elementAt(i);
				if (historyObject.getVaccineName().equalsIgnoreCase(
						rule.getShotIs())
						&& historyObject.getShotNumber() == previousShot) {
					shotToCompareDate = historyObject.getAdminDate();
				}
			}
		}
		// In case the shot related to this rule does not
		// exist in the history
		if (shotToCompareDate == null) {
			return false;
		}
		double compareValue = 0.0;
		if (value.contains("Y") || value.contains("y")) {
			compareValue = DateCalculator.DifferenceInYears(
					shotToCompareDate, dateOfBirth);
		}
		if (value.contains("M") || value.contains("m")) {
			compareValue = DateCalculator.DifferenceInMonths(
					shotToCompareDate, dateOfBirth);
		}
		if (value.contains("W") || value.contains("w")) {
			compareValue = DateCalculator.DifferenceInDays(
					shotToCompareDate, dateOfBirth) / 7.0;
		}
		if (value.contains("D") || value.contains("d")) {
			compareValue = DateCalculator.DifferenceInDays(
					shotToCompareDate, dateOfBirth);
		}
		int numericPart = new Integer(getOnlyNumerics(value)).intValue();
		if (operator.equals("<")) {
			return compareValue < numericPart;
		} else if (operator.equals("<=")) {
			return compareValue <= numericPart;
		}
		if (operator.equals(">")) {
			return compareValue > numericPart;
		} else if (operator.equals(">=")) {
			return compareValue >= numericPart;
		}
		return false;

	}	

	public boolean isComplete() {
		// Returns Whether The Shot is Complete or not
		return rule.isComplete();

	}

	public boolean isPastDueAllowed() {
		// Returns if the past due is allowed or not
		return rule.isPastDueAllowed();

	}

	/**
	 * Uses the same unit handling as the minimum-age check against the audit date. A blank value
	 * is false, not true, and no birth-after-audit guard is applied.
	 */
	public boolean isConsiderNA() {
		int ageToCompareNumber = -1;

		if (rule.getConsiderNotApplicable() == null
				|| rule.getConsiderNotApplicable().length() == 0) {
			return false;
		}
		// Fails if the consider NA age does not have any integer or
		// number
		try {
			ageToCompareNumber = new Integer(
					getOnlyNumerics(rule.getConsiderNotApplicable()))
					.intValue();
		} catch (Exception e) {
			System.out
					.println("ERROR: Invalid consider NA age for Rule "
							+ rule.getRuleName() + " rule is "
							+ rule.getConsiderNotApplicable());
			return false;
		}

		// Checking for Years
		if (rule.getConsiderNotApplicable().contains("y")
				|| rule.getConsiderNotApplicable().contains("Y")) {
			double years = DateCalculator.DifferenceInYears(auditDate,
					dateOfBirth);
			if (years >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Months
		if (rule.getConsiderNotApplicable().contains("m")
				|| rule.getConsiderNotApplicable().contains("M")) {
			double months = DateCalculator.DifferenceInMonths(auditDate,
					dateOfBirth);
			if (months >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Weeks
		if (rule.getConsiderNotApplicable().contains("w")
				|| rule.getConsiderNotApplicable().contains("W")) {
			double weeks = DateCalculator.DifferenceInDays(auditDate,
					dateOfBirth) / 7.0;
			if (weeks >= ageToCompareNumber) {
				return true;
			}
		}

		// Checking for Days
		if (rule.getConsiderNotApplicable().contains("d")
				|| rule.getConsiderNotApplicable().contains("D")) {
			double days = DateCalculator.DifferenceInDays(auditDate,
					dateOfBirth);
			if (days >= ageToCompareNumber) {
				return true;
			}
		}
		return false;
	}

	public Date checkDateRule(String value) {
		return calculateDate(value);
	}

	/**
	 * The rule value is a minimum count and must be a plain integer, since digits are not
	 * extracted here. "2" needs noOfShots of 2 or more. A blank value passes, and an unparseable
	 * value logs and fails.
	 */
	public boolean hasEnoughShotsForThisSeason(int noOfShots) {
		if (rule.getNoOfShotsThisSeason() == null
				|| rule.getNoOfShotsThisSeason().length() == 0) {
			return true;
		}
		// Fails if the No. Of Shots from the rule are invalid
		try {
			Integer shots = new Integer(rule.getNoOfShotsThisSeason());
			if (noOfShots < shots.intValue()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			System.out.println("ERROR: Invalid No. of shots this season for Rule "
					+ rule.getRuleName()
					+ " rule is "
					+ rule.getNoOfShotsThisSeason());
			return false;
		}

	}

	public boolean hasEnoughShotsForLastSeason(int noOfShots) {
		if (rule.getNoOfShotsLastSeason() == null
				|| rule.getNoOfShotsLastSeason().length() == 0) {
			return true;
		}
		// Fails if the No. Of Shots from the rule are invalid
		try {
			Integer shots = new Integer(rule.getNoOfShotsLastSeason());
			if (noOfShots < shots.intValue()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			System.out
					.println("ERROR: Invalid No. of shots last season for Rule "
							+ rule.getRuleName()
							+ " rule is "
							+ rule.getNoOfShotsLastSeason());
			return false;
		}

	}

	public boolean hasEnoughShotsForPreviousToLastSeason(int noOfShots) {
		if (rule.getNoOfShotsPrevousToLastSeason() == null
				|| rule.getNoOfShotsPrevousToLastSeason().length() == 0) {
			return true;
		}
		// Fails if the No. Of Shots from the rule are invalid
		try {
			Integer shots = new Integer(rule.getNoOfShotsPrevousToLastSeason());
			if (noOfShots < shots.intValue()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			System.out
					.println("ERROR: Invalid No. of shots previous to last season for Rule "
							+ rule.getRuleName()
							+ " rule is "
							+ rule.getNoOfShotsPrevousToLastSeason());
			return false;
		}

	}


	/**
	 * The comparison ignores case. A null or empty rule sex applies to everyone.
	 */
	public boolean isRuleApplicableBasedOnGender() {
		// First if the rule exists for both boy and girl then always assume that it is
		// applicable to both of them
		// Otherwise if the rule exists for boy or a girl then check if the patient is boy
		// or girl and return true or false appropriately
		if (rule.getSex() == null)
			return true;
		if (rule.getSex().length() == 0)
			return true;
		if (rule.getSex().equalsIgnoreCase(sex)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Keeps only the characters Character.isDigit accepts and drops signs, so "-3d" gives "3".
	 * Null in gives null out.
	 */
	private static String getOnlyNumerics(String str) {
        
        if (str == null) {
            return null;
        }
        StringBuffer strBuff = new StringBuffer();
        char c;
        
        for (int i = 0 ; i < str.length() ; i++) {
            c = str.charAt(i);
            
            if (Character.isDigit(c)) {
                strBuff.append(c);
            }
        }
        
        return strBuff.toString();
    }

	/**
	 * Turns one rule such as "2m" or "3*4w" into a date. The "3*" prefix counts from the date shot
	 * 3 of the rule's vaccine was given, and a plain value counts from birth. Returns null for
	 * null or empty input, for a prefix that does not parse, and for a value with no unit letter.
	 */
	private Date calculateDateSingle(String value) {
		Date startDate = dateOfBirth;
		int previousShot = 0;
		if (value == null) {
			return null;
		}
		if (value.length() == 0) {
			return null;
		}

		if (value.contains("*")) {
			// The value is counted from a previous shot
			StringTokenizer st = new StringTokenizer(value, "*");
			if (st.hasMoreTokens()) {
				try {
					previousShot = new Integer(st.nextToken()).intValue();
				} catch (Exception e) {
					System.out.println("ERROR: Error parsing rule: "
							+ rule.getRuleName() + " invalid: " + value);
					return null;
				}
			}
			if (st.hasMoreTokens()) {
				value = st.nextToken();
			}
			// A shot number of zero or less counts from birth. A number above the history size
			// gives null. If no history entry matches the vaccine and number, startDate keeps the
			// birth date. If several entries match, the last one wins.
			if (previousShot <= 0) {
				startDate = dateOfBirth;
			} else {
				if (history == null || history.size() == 0) {
					return null;
				}
				if (previousShot > history.size()) {
					return null;
				}
				// Based on Last Shot recieved in the history perform an
				// operation...
				for (int i = 0; i < history.size(); i++) {
					ImmunizationHistoryDTO historyObject = history
							.elementAt(i);
					if (historyObject.getVaccineName().equalsIgnoreCase(
							rule.getShotIs())
							&& historyObject.getShotNumber() == previousShot) {
						startDate = historyObject.getAdminDate();
					}
				}
			}
		}
		// Every digit in the value is joined, wherever it appears, so "4w" gives 4 and " 12 m"
		// gives 12. A value with letters but no digits yields "", and new Integer("") throws
		// NumberFormatException, which is not caught here.
		String numberPart = getOnlyNumerics(value);
		if (numberPart != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(startDate);
			int number = new Integer(numberPart).intValue();
			// Checking for Years
			if (value.contains("y") || value.contains("Y")) {
				cal.add(Calendar.YEAR, number);
			} else if (value.contains("m") || value.contains("M")) {
				cal.add(Calendar.MONTH, number);
			} else if (value.contains("d") || value.contains("D")) {
				cal.add(Calendar.DATE, number);
			} else if (value.contains("w") || value.contains("W")) {
				number = number * 7;
				cal.add(Calendar.DATE, number);
			} else {
				System.out.println("ERROR: Unknown value in Date " + value);
				return null;
			}
			return cal.getTime();
		}
		return null;
	}
	
	/**
	 * Quotes are stripped first. Without "&" or "|" the text is one date rule. If the text has a
	 * "|" anywhere it is split only on "|", so any "&" stays inside a piece and reaches
	 * calculateDateSingle unsplit.
	 */
	private Date calculateDate(String value) {
		value = value.replaceAll("\"", "");
		Vector<Date> dateVector = new Vector<Date>();
		Date chosenDate = null;
		if (value == null) {
			return null;
		}
		if (value.length() == 0) {
			return null;
		}
		if (!value.contains("&") && !value.contains("|")) {
			// There is only one date rule specified
			return calculateDateSingle(value);
		}

		

		if (value.contains("|")) {
			StringTokenizer st = new StringTokenizer(value, "|");
			while (st.hasMoreTokens()) {
				String val = st.nextToken();
				Date d = calculateDateSingle(val);
				if (d != null) {
					dateVector.add(d);
				}
			}
			// Find the earliest date and return it
			for (int i = 0; i < dateVector.size(); i++) {
				// With "|" the earliest computable date wins. Example:
				// "2m|6w" from a birth of 01/01/2020 gives 03/01/2020 and 02/12/2020, and
				// 02/12/2020 is returned. Pieces that give null are dropped, and if every piece
				// does, null is returned.
				if (chosenDate == null) {
					chosenDate = dateVector.elementAt(i);
				} else {
					chosenDate = chosenDate.getTime() < dateVector.elementAt(i)
							.getTime() ? chosenDate : dateVector.elementAt(i);
				}
			}
		} else {
			// Default case where everything is connected with "&"
			StringTokenizer st = new StringTokenizer(value, "&");
			while (st.hasMoreTokens()) {
				String val = st.nextToken();
				// Skip dates that cannot be calculated
				Date d = calculateDateSingle(val);
				if (d != null) {
					dateVector.add(d);
				}
			}
			// Find the latest date and return it
			for (int i = 0; i < dateVector.size(); i++) {
				// With "&" the latest computable date wins. Example: "2m&6w" from the same birth
				// gives 03/01/2020. Null pieces are dropped here too.
				if (chosenDate == null) {
					chosenDate = dateVector.elementAt(i);
				} else {
					chosenDate = chosenDate.getTime() > dateVector.elementAt(i)
							.getTime() ? chosenDate : dateVector.elementAt(i);
				}
			}

		}
		return chosenDate;
	}

}
