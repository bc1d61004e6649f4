/*
 * Answers two eligibility questions for one patient, using a birth date, an audit date and a dose
 * history held at construction. The first is whether the age on the audit date lies within 6 to
 * 108 months. The second is whether the history shows an H1N1 dose, and it reads only the
 * current-season bounds of the Season passed in.
 */
package columbia.rules.bi;

import columbia.rules.dto.ImmunizationHistoryDTO;
import columbia.rules.utility.DateCalculator;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class H1N1 {
    
    private static final double AGE_START_MONTHS = 6;
    private static final double AGE_END_MONTHS = 108;
    
    private Date dateOfBirth;
    private Date auditDate;
    private Vector<ImmunizationHistoryDTO> history;
    
    public H1N1(Date dateOfBirth, Date auditDate, Vector<ImmunizationHistoryDTO> history) {
        this.dateOfBirth = dateOfBirth;
        this.auditDate = auditDate;
        this.history = history;
        
    }
    
    /**
     * Both bounds are inclusive, so ages of exactly 6 and exactly 108 months pass.
     */
    public boolean checkAge() {
        double ageInMonths = DateCalculator.DifferenceInMonths(auditDate, dateOfBirth);
        if(ageInMonths >= AGE_START_MONTHS && ageInMonths <= AGE_END_MONTHS) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true at the first entry named h1n1, in any case, given in calendar year 2009 or
     * 2010. Otherwise it returns true only if two or more influenza entries fall inside the
     * current season, bounds inclusive, in 2010 or later. A null or empty history gives false, and
     * each entry needs a name. Example: for the season 08/01/2009 to 05/31/2010, influenza doses
     * in October 2009 and January 2010 count only January, so the result is false.
     */
    public boolean wasH1N1ShotGivenIn2009(Season s) {
        int currentShotCounter = 0;
        ImmunizationHistoryDTO ih;
        Calendar cal = Calendar.getInstance();
        if(this.history == null) return false;
        if(this.history.size() == 0) return false;
        for(int i=0; i< this.history.size(); i++) {
            ih = this.history.elementAt(i);
            if(ih.getVaccineName().equalsIgnoreCase("h1n1")) {
                cal.setTime(ih.getAdminDate());
                if(cal.get(Calendar.YEAR) == 2009 || cal.get(Calendar.YEAR) == 2010) return true;
            }
            if(ih.getVaccineName().equalsIgnoreCase("influenza")) {
                cal.setTime(ih.getAdminDate());
                if(ih.getAdminDate().getTime() >= s.getCurrentSeasonStart().getTime() && ih.getAdminDate().getTime() <= s.getCurrentSeasonEnd().getTime() && cal.get(Calendar.YEAR) >= 2010) {
                    currentShotCounter++;
                }
            }
        }
        if(currentShotCounter >= 2) return true;
        return false;
    }
    
}
