package columbia.rules.dto;

/**
 * One row of rule settings. Ages, waits, past-due values and shot counts are kept as raw text, and
 * nothing in this class parses or checks them.
 */
public class SpreadsheetRuleRowDTO {
    private String ruleName;
    private String seriesUtd;
    private int shotNumber;
    private String shotIs;
    /**
     * catchup, complete and pastDueAllowed start as false, and shotNumber starts as 0, until a
     * setter runs.
     */
    private boolean catchup;
    /**
     * sex is free text with no allowed values enforced here.
     */
    private String sex;

    private String ageAtLeast;
    private String ageAtMost;
    private String acceptable;
    private String pastDue;
    private String wait;
    /**
     * wait and waitRule are separate text fields. Neither is read or interpreted in this class.
     */
    private String waitRule;
    private String isCompleteIf;
    private boolean complete;
    private boolean pastDueAllowed;
    private String considerNotApplicable;

    /**
     * Three per-season shot counts, all text: this season, last season, and the season before
     * that.
     */
    private String noOfShotsThisSeason;
    private String noOfShotsLastSeason;
    private String noOfShotsPrevousToLastSeason;

    /**
     * Builds a multi-line, tab-indented dump. Booleans print as Y or N, and unset strings print as
     * "null". sex, isCompleteIf and noOfShotsPrevousToLastSeason are not included.
     */
    @Override
    public String toString() {
        String returnVal =
            "Rule Name: " + ruleName +  "\n"
            + "\t\tSeriesUtd: " + seriesUtd + "\n"
            + "\t\tShot Number: " + shotNumber + "\n"
            + "\t\tShot Is: " + shotIs + "\n"
            + "\t\tCatchup " + (catchup ? "Y" : "N") + "\n"
            + "\t\tAge At Least: " + ageAtLeast + "\n"
            + "\t\tAge At Most: " + ageAtMost + "\n"
            + "\t\tAcceptable: " + acceptable + "\n"
            + "\t\tPast Due: " + pastDue + "\n"
            + "\t\tWait: " + wait + "\n"
            + "\t\tWait Rule: " + waitRule + "\n"
            + "\t\tComplete: " + (complete ? "Y" : "N") + "\n"
            + "\t\tPast Due Allowed: " + (pastDueAllowed ? "Y" : "N") + "\n"
            + "\t\tConsider Not Applicable: " + considerNotApplicable + "\n"
            + "\t\tNumber of Shots this season: " + noOfShotsThisSeason + "\n"
            + "\t\tNumber of shots previous season: " + noOfShotsLastSeason + "\n";

        return returnVal;
    }

    /**
     * @return the acceptable
     */
    public String getAcceptable() {
        return acceptable;
    }

    /**
     * @param acceptable the acceptable to set
     */
    public void setAcceptable(String acceptable) {
        this.acceptable = acceptable;
    }

    /**
     * @return the ageAtLeast
     */
    public String getAgeAtLeast() {
        return ageAtLeast;
    }

    /**
     * @param ageAtLeast the ageAtLeast to set
     */
    public void setAgeAtLeast(String ageAtLeast) {
        this.ageAtLeast = ageAtLeast;
    }

    /**
     * @return the ageAtMost
     */
    public String getAgeAtMost() {
        return ageAtMost;
    }

    /**
     * @param ageAtMost the ageAtMost to set
     */
    public void setAgeAtMost(String ageAtMost) {
        this.ageAtMost = ageAtMost;
    }

    /**
     * @return the catchup
     */
    public boolean isCatchup() {
        return catchup;
    }

    /**
     * @param catchup the catchup to set
     */
    public void setCatchup(boolean catchup) {
        this.catchup = catchup;
    }

    /**
     * @return the complete
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * @param complete the complete to set
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * @return the considerNotApplicable
     */
    public String getConsiderNotApplicable() {
        return considerNotApplicable;
    }

    /**
     * @param considerNotApplicable the considerNotApplicable to set
     */
    public void setConsiderNotApplicable(String considerNotApplicable) {
        this.considerNotApplicable = considerNotApplicable;
    }

    /**
     * @return the pastDue
     */
    public String getPastDue() {
        return pastDue;
    }

    /**
     * @param pastDue the pastDue to set
     */
    public void setPastDue(String pastDue) {
        this.pastDue = pastDue;
    }

    /**
     * @return the pastDueAllowed
     */
    public boolean isPastDueAllowed() {
        return pastDueAllowed;
    }

    /**
     * @param pastDueAllowed the pastDueAllowed to set
     */
    public void setPastDueAllowed(boolean pastDueAllowed) {
        this.pastDueAllowed = pastDueAllowed;
    }

    /**
     * @return the ruleName
     */
    public String getRuleName() {
        return ruleName;
    }

    /**
     * @param ruleName the ruleName to set
     */
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    /**
     * @return the seriesUtd
     */
    public String getSeriesUtd() {
        return seriesUtd;
    }

    /**
     * @param seriesUtd the seriesUtd to set
     */
    public void setSeriesUtd(String seriesUtd) {
        this.seriesUtd = seriesUtd;
    }

    /**
     * @return the shotIs
     */
    public String getShotIs() {
        return shotIs;
    }

    /**
     * @param shotIs the shotIs to set
     */
    public void setShotIs(String shotIs) {
        this.shotIs = shotIs;
    }

    /**
     * @return the shotNumber
     */
    public int getShotNumber() {
        return shotNumber;
    }

    /**
     * @param shotNumber the shotNumber to set
     */
    public void setShotNumber(int shotNumber) {
        this.shotNumber = shotNumber;
    }

    /**
     * @return the wait
     */
    public String getWait() {
        return wait;
    }

    /**
     * @param wait the wait to set
     */
    public void setWait(String wait) {
        this.wait = wait;
    }

    public String getWaitRule() {
        return waitRule;
    }

    public void setWaitRule(String waitRule) {
        this.waitRule = waitRule;
    }

    public String getIsCompleteIf() {
        return isCompleteIf;
    }

    public void setIsCompleteIf(String isCompleteIf) {
        this.isCompleteIf = isCompleteIf;
    }

    public String getNoOfShotsLastSeason() {
        return noOfShotsLastSeason;
    }

    public void setNoOfShotsLastSeason(String noOfShotsLastSeason) {
        this.noOfShotsLastSeason = noOfShotsLastSeason;
    }

    public String getNoOfShotsThisSeason() {
        return noOfShotsThisSeason;
    }

    public void setNoOfShotsThisSeason(String noOfShotsThisSeason) {
        this.noOfShotsThisSeason = noOfShotsThisSeason;
    }

    public String getNoOfShotsPrevousToLastSeason() {
        return noOfShotsPrevousToLastSeason;
    }

    public void setNoOfShotsPrevousToLastSeason(String noOfShotsPrevousToLastSeason) {
        this.noOfShotsPrevousToLastSeason = noOfShotsPrevousToLastSeason;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

}
