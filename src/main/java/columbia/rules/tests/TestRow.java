/*
 * Holds one parsed row of a test sheet: a description, test number, gender, birth and audit dates,
 * up to nine shot name and date pairs, and an expected result with its date. Every field starts
 * null and is filled through setters by the sheet reader, which later reads the values back
 * through getters to build the engine's history. Each getShotNCVX derives a code string from the
 * matching shot name through getCVXCode. toString prints the row and lists only shots whose name
 * is longer than one character.
 */
package columbia.rules.tests;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Row of information read from each test
 */
public class TestRow {
	
	private String desc;
	private String testNumber;
	private String gender;
	private Date dateOfBirth;
	private Date auditDate;
	
	/**
	 * Shot name as read from the sheet; a name of one character or fewer is treated as an empty
	 * slot by toString, getCVXCode and the reader that builds the history.
	 */
	private String shot1;
	/**
	 * Left null by the reader when the date cell is one character or shorter, or when it fails to
	 * parse.
	 */
	private Date shot1Date;
	
	private String shot2;
	private Date shot2Date;
	
	private String shot3;
	private Date shot3Date;
	
	private String shot4;
	private Date shot4Date;
	
	private String shot5;
	private Date shot5Date;
	
	private String shot6;
	private Date shot6Date;
	
	private String shot7;
	private Date shot7Date;
	
	private String shot8;
	private Date shot8Date;
	
	private String shot9;
	private Date shot9Date;
	
	/**
	 * Expected status text, compared case-insensitively with the status the engine returns for the
	 * tested series.
	 */
	private String result;
	private Date resultDate;
	
	/**
	 * Default constructor
	 */
	public TestRow() {
		
	}

	public Date getAuditDate() {
		return auditDate;
	}

	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Date getResultDate() {
		return resultDate;
	}

	public void setResultDate(Date resultDate) {
		this.resultDate = resultDate;
	}

	public String getShot1() {
		return shot1;
	}

	public void setShot1(String shot1) {
		this.shot1 = shot1;
	}

	/**
	 * shot1 must be non-null here, because getCVXCode calls length() on its argument before
	 * anything else; callers check the name first.
	 */
	public String getShot1CVX() {
		return getCVXCode(shot1); 
	}
	public Date getShot1Date() {
		return shot1Date;
	}

	public void setShot1Date(Date shot1Date) {
		this.shot1Date = shot1Date;
	}

	public String getShot2() {
		return shot2;
	}

	public void setShot2(String shot2) {
		this.shot2 = shot2;
	}

	public String getShot2CVX() {
		return getCVXCode(shot2); 

	}

	public Date getShot2Date() {
		return shot2Date;
	}

	public void setShot2Date(Date shot2Date) {
		this.shot2Date = shot2Date;
	}

	public String getShot3() {
		return shot3;
	}

	public void setShot3(String shot3) {
		this.shot3 = shot3;
	}

	public String getShot3CVX() {
		return getCVXCode(shot3); 

	}

	public Date getShot3Date() {
		return shot3Date;
	}

	public void setShot3Date(Date shot3Date) {
		this.shot3Date = shot3Date;
	}

	public String getShot4() {
		return shot4;
	}

	public void setShot4(String shot4) {
		this.shot4 = shot4;
	}

	public String getShot4CVX() {
		return getCVXCode(shot4); 

	}

	public Date getShot4Date() {
		return shot4Date;
	}

	public void setShot4Date(Date shot4Date) {
		this.shot4Date = shot4Date;
	}

	public String getShot5() {
		return shot5;
	}

	public void setShot5(String shot5) {
		this.shot5 = shot5;
	}

	public String getShot5CVX() {
		return getCVXCode(shot5); 

	}

	public Date getShot5Date() {
		return shot5Date;
	}

	public void setShot5Date(Date shot5Date) {
		this.shot5Date = shot5Date;
	}

	public String getShot6() {
		return shot6;
	}

	public void setShot6(String shot6) {
		this.shot6 = shot6;
	}

	public String getShot6CVX() {
		return getCVXCode(shot6); 

	}

	public Date getShot6Date() {
		return shot6Date;
	}

	public void setShot6Date(Date shot6Date) {
		this.shot6Date = shot6Date;
	}

	public String getShot7() {
		return shot7;
	}

	public void setShot7(String shot7) {
		this.shot7 = shot7;
	}

	public String getShot7CVX() {
		return getCVXCode(shot7); 

	}

	public Date getShot7Date() {
		return shot7Date;
	}

	public void setShot7Date(Date shot7Date) {
		this.shot7Date = shot7Date;
	}

	public String getShot8() {
		return shot8;
	}

	public void setShot8(String shot8) {
		this.shot8 = shot8;
	}

	public String getShot8CVX() {
		return getCVXCode(shot8); 

	}

	public Date getShot8Date() {
		return shot8Date;
	}

	public void setShot8Date(Date shot8Date) {
		this.shot8Date = shot8Date;
	}

	public String getShot9() {
		return shot9;
	}

	public void setShot9(String shot9) {
		this.shot9 = shot9;
	}

	public String getShot9CVX() {
		return getCVXCode(shot9); 
	}

	public Date getShot9Date() {
		return shot9Date;
	}

	public void setShot9Date(Date shot9Date) {
		this.shot9Date = shot9Date;
	}

	

	public String getTestNumber() {
		return testNumber;
	}

	public void setTestNumber(String testNumber) {
		this.testNumber = testNumber;
	}
	
	/**
	 * Convert the shots to a human readable form
	 */
	@Override
	public String toString() {
		// Output uses a four-digit year, while the sheet reader parses two-digit years, so printed
		// dates can differ in form from the input cells.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		String result = "Rule: " + testNumber + " - " + desc + "\n";
		// A missing date still prints its label with an empty value, so every printed row starts
		// with the same header lines.
		if (this.dateOfBirth != null) {
			result += "\tdob: " + formatter.format(this.dateOfBirth) + "\n";
		}
		else {
			result += "\tdob: " + "\n";
		}
		
		if (this.auditDate != null) {
			result += "\taudit: " + formatter.format(this.auditDate) + "\n";
		}
		else {
			result += "\taudit: " + "\n";
		}
		
		// A shot is listed only when its name has more than one character; its date must then be
		// non-null, because formatter.format is called on it directly.
		if (shot1 != null && shot1.length() > 1) {
			result += "\tshot1 " + shot1 + " - " + getShot1CVX() + " - " + formatter.format(this.shot1Date) + "\n";
		}
		if (shot2 != null && shot2.length() > 1) {
			result += "\tshot2 " + shot2 + " - " + getShot2CVX() + " - " + formatter.format(this.shot2Date) + "\n";
		}
		if (shot3 != null && shot3.length() > 1) {
			result += "\tshot3 " + shot3 + " - " + getShot3CVX() + " - " + formatter.format(this.shot3Date) + "\n";
		}
		if (shot4 != null && shot4.length() > 1) {
			result += "\tshot4 " + shot4 + " - " + getShot4CVX() + " - " + formatter.format(this.shot4Date) + "\n";
		}
		if (shot5 != null && shot5.length() > 1) {
			result += "\tshot5 " + shot5 + " - " + getShot5CVX() + " - " + formatter.format(this.shot5Date) + "\n";
		}
		if (shot6 != null && shot6.length() > 1) {
			result += "\tshot6 " + shot6 + " - " + getShot6CVX() + " - " + formatter.format(this.shot6Date) + "\n";
		}
		if (shot7 != null && shot7.length() > 1) {
			result += "\tshot7 " + shot7 + " - " + getShot7CVX() + " - " + formatter.format(this.shot7Date) + "\n";
		}
		if (shot8 != null && shot8.length() > 1) {
			result += "\tshot8 " + shot8 + " - " + getShot8CVX() + " - " + formatter.format(this.shot8Date) + "\n";
		}
		if (shot9 != null && shot9.length() > 1) {
			result += "\tshot9 " + shot9 + " - " + getShot9CVX() + " - " + formatter.format(this.shot9Date) + "\n";
		}
		return result;
	}
	
	/**
	 * Maps a shot name to a code string by exact, case-insensitive comparison with a fixed list,
	 * tested top to bottom, so the first match wins. Example: "hib" and "HIB" both give "46",
	 * while "Hep B" matches no exact entry and falls through to "999".
	 */
	private String getCVXCode(String shotClass) {
		
		// Names of one character or fewer give an empty string instead of a code, so a placeholder
		// cell such as "-" yields no code.
		if (shotClass.length() <= 1)
			return "";
		
		if (shotClass.equalsIgnoreCase("HEPB")) {
			return "8";
		}
		else if (shotClass.equalsIgnoreCase("Recombivax: adult Hep B")) {
			return "43";
		}
		else if (shotClass.equalsIgnoreCase("hib")) {
			return "46";
		}
		else if (shotClass.equalsIgnoreCase("IPV")) {
			return "120";
		}
		else if (shotClass.equalsIgnoreCase("RV")) {
			return "122";
		}
		else if (shotClass.equalsIgnoreCase("rotarix")) {
			return "119";
		}
		else if (shotClass.equalsIgnoreCase("Varicella")) {
			return "21";
		}
		else if (shotClass.equalsIgnoreCase("mmr")) {
			return "3";
		}
		else if (shotClass.toUpperCase().contains("PEDVAXHIB") || shotClass.toUpperCase().contains("COMVAXHIB")) {
			return "1000";
		}
		else 
			return "999";
	}

}
