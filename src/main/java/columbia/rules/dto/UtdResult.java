/*
 * Carries the outcome of an up-to-date check for one vaccine series: a status code, the number of
 * the next shot and its due date, plus a debug message. getMessage turns the status into display
 * text each time it is called.
 */
package columbia.rules.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtdResult {

    private String seriesName;
    private String vaccineName;
    private String status;
    private int nextShot;
    private Date nextShotDate;
    private String message;
    private String debugMessage;

    public UtdResult() {

    }

    /**
     * Leaves message and debugMessage null. The no-argument constructor also leaves status null.
     */
    public UtdResult(String seriesName, String vaccineName, String status, int nextShot, Date nextShotDate)
    {
        this.seriesName = seriesName;
        this.vaccineName = vaccineName;
        this.status = status;
        this.nextShot = nextShot;
        this.nextShotDate = nextShotDate;
    }

    /**
     * @return the nextShot
     */
    public int getNextShot() {
        return nextShot;
    }

    /**
     * @param nextShot the nextShot to set
     */
    public void setNextShot(int nextShot) {
        this.nextShot = nextShot;
    }

    /**
     * @return the nextShotDate
     */
    public Date getNextShotDate() {
        return nextShotDate;
    }

    /**
     * @param nextShotDate the nextShotDate to set
     */
    public void setNextShotDate(Date nextShotDate) {
        this.nextShotDate = nextShotDate;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the seriesName
     */
    public String getSeriesName() {
        return seriesName;
    }

    /**
     * @param seriesName the seriesName to set
     */
    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    /**
     * @return the vaccineName
     */
    public String getVaccineName() {
        return vaccineName;
    }

    /**
     * @param vaccineName the vaccineName to set
     */
    public void setVaccineName(String vaccineName) {
        this.vaccineName = vaccineName;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
    }

    /**
     * Status codes are matched case-sensitively. "N" with shot 2 due 04/15/2011 gives "Shot 2 due
     * on 04/15/2011". "NA" and "C" give "NA" and "Complete", and any other code gives "Shots are
     * up to date".
     */
    public String getMessage() {
        // A new formatter per call means no SimpleDateFormat state is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        try
        {
            if(status.equals("N")) {
                return "Shot " + nextShot + " due on " + formatter.format(nextShotDate);
            } else if(status.equals("NA")) {
                return "NA";
            } else if (status.equals("C")) {
                return "Complete";
            } else {
                return "Shots are up to date";
            }
        } catch (Exception e) {
            // Reached when status is null, or when status is "N" and nextShotDate is null. Here
            // the date is concatenated as text, so a null date prints as null, for example "There
            // was a problem with 2 due on null".
            return "There was a problem with " + nextShot + " due on " + nextShotDate;
        }

    }

}
