/*
 * Holds one dose from a patient's immunization record: code, vaccine name, administration date and
 * shot number. It also keeps valid and catchup flags, a season number, the name of a rule that
 * made the shot invalid, and an encounter id. Plain getters and setters expose every field without
 * checking or copying.
 */
package columbia.rules.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ImmunizationHistoryDTO
{
    private String cvxCode;
    private String vaccineName;
    private Date adminDate;
    private int shotNumber;
    private boolean valid;
    private boolean catchup;
    private int season;
    private String ruleThatMakesShotInvalid;
    /**
     * Boxed so a record can hold null here, unlike the primitive season and shotNumber fields,
     * which default to 0.
     */
    private Integer encounterId;

    /**
     * Each instance builds its own formatter, so SimpleDateFormat, which is not thread-safe, is
     * not shared between records unless setFormatter hands one in.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

    public ImmunizationHistoryDTO() {}

    /**
     * Sets only six fields. Season stays 0, and the rule name and encounter id stay null until
     * their setters run.
     */
    public ImmunizationHistoryDTO(String cvxCode, String vaccineName, Date adminDate, int shotNumber, boolean valid, boolean catchup)
    {
        this.cvxCode = cvxCode;
        this.vaccineName = vaccineName;
        this.adminDate = adminDate;
        this.shotNumber = shotNumber;
        this.valid = valid;
        this.catchup = catchup;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it also changes this record.
     */
    public Date getAdminDate() {
        return adminDate;
    }

    public void setAdminDate(Date adminDate) {
        this.adminDate = adminDate;
    }

    public boolean isCatchup() {
        return catchup;
    }

    public void setCatchup(boolean catchup) {
        this.catchup = catchup;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    public SimpleDateFormat getFormatter() {
        return formatter;
    }

    public void setFormatter(SimpleDateFormat formatter) {
        this.formatter = formatter;
    }

    public int getShotNumber() {
        return shotNumber;
    }

    public void setShotNumber(int shotNumber) {
        this.shotNumber = shotNumber;
    }

    public String getVaccineName() {
        return vaccineName;
    }

    public void setVaccineName(String vaccineName) {
        this.vaccineName = vaccineName;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }
    

    public String getRuleThatMakesShotInvalid() {
		return ruleThatMakesShotInvalid;
	}

	public Integer getEncounterId() {
		return encounterId;
	}

	public void setEncounterId(Integer encounterId) {
		this.encounterId = encounterId;
	}

	public void setRuleThatMakesShotInvalid(String ruleThatMakesShotInvalid) {
		this.ruleThatMakesShotInvalid = ruleThatMakesShotInvalid;
	}

}
