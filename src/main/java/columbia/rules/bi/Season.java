/*
 * Works out the flu season that contains an audit date, each season running from August 1 to May
 * 31 of the following year. The constructor fixes the current start and end once. The previous,
 * previous-to-last and next getters shift those two dates by whole years on every call, so all
 * seasons share the same month and day bounds.
 */
package columbia.rules.bi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Season {
    
    private Date currentSeasonStart;
    private Date currentSeasonEnd;
    
    private Date previousSeasonStart;
    private Date previousSeasonEnd;
    
    private Date previousToLastSeasonStart;
    private Date previousToLastSeasonEnd;
    
    private Date nextSeasonStart;
    private Date nextSeasonEnd;
    
    /**
     * Calendar.getTime returns a new Date, so the stored season bounds are not altered when the
     * shifted getters call this.
     */
    private Date addYear(Date d, int numberOfYears) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.YEAR, numberOfYears);
        return cal.getTime();
    }
    
    /**
     * Months January to July belong to the season that began the previous August, and August to
     * December to the one beginning this year. For example, 03/15/2010 gives 08/01/2010 minus a
     * year, that is 08/01/2009 to 05/31/2010, while 09/10/2010 gives 08/01/2010 to 05/31/2011.
     * Both bounds parse to midnight in the default time zone. A parse failure is rethrown as a
     * plain Exception naming the audit date.
     */
    public Season(Date auditDate) throws Exception {
        SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
        SimpleDateFormat createDate = new SimpleDateFormat("MM/dd/yyyy");
        int auditYear = new Integer(formatYear.format(auditDate));
        int month = new Integer(formatMonth.format(auditDate));
        try
        {
            if(month < 8) {
                currentSeasonStart = createDate.parse("08/01/" + (auditYear-1));
                currentSeasonEnd = createDate.parse("05/31/" + auditYear);
            } else {
                currentSeasonStart = createDate.parse("08/01/" + auditYear);
                currentSeasonEnd = createDate.parse("05/31/" + (auditYear + 1));
            }
        } catch (Exception e) {
            throw new Exception("Error calculating seasons from date " + auditDate);
        }    
    }
    
        
    public Date getCurrentSeasonEnd() {
        return currentSeasonEnd;
    }
    
    public Date getCurrentSeasonStart() {
        return currentSeasonStart;
    }
    
    public Date getPreviousSeasonEnd() {
        return addYear(currentSeasonEnd, -1);
    }
    
    
    public Date getPreviousSeasonStart() {
        return addYear(currentSeasonStart, -1);
    }
    
    public Date getPreviousToLastSeasonEnd() {
        return addYear(currentSeasonEnd, -2);
    }
    
    public Date getPreviousToLastSeasonStart() {
        return addYear(currentSeasonStart, -2);
    }
    
    public Date getNextSeasonEnd() {
        return addYear(currentSeasonEnd, 1);
    }
    
    public Date getNextSeasonStart() {
        return addYear(currentSeasonStart, 1);
    }
}
