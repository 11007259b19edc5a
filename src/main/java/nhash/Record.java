/*
 * Holds one patient row (name, gender and date of birth, or a study number and subject local
 * identifier) with its study ID and whether that ID was loaded rather than generated.
 */
package nhash;

public class Record {
	
	private String name;
	private String gender;
	private String dob;
	private String studyId;
	private String studyNumber;
	private String subjectLocalIdentifier;
	/**
	 * True for records read back from the study ID file, and main then skips ID generation for
	 * them.
	 */
	boolean existing;

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public String getDob() {
		return dob;
	}

	public String getStudyId() {
		return studyId;
	}
	
	public void setExisting(boolean existing) {
		this.existing = existing;
	}
	
	public boolean getExisting() {
		return this.existing;
	}
	
	public Record(String name, String gender, String dob, String studyId, String study_number, String subject_local_identifier) {
		this.name = name;
		this.gender = gender;
		this.dob = dob;
		this.studyId = studyId;
		this.studyNumber = study_number;
		this.subjectLocalIdentifier = subject_local_identifier;
	}
	
	public void setStudyId(String studyId) {
		this.studyId = studyId;
	}
	
	public String getStudyNumber() {
		return this.studyNumber;
	}
	
	public String getSubjectLocalIdentifier() {
		return this.subjectLocalIdentifier;
	}
	
	/**
	 * Records match on name, gender and dob only, so list contains() treats a patient with a saved
	 * ID as already present.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
	    if (getClass() != obj.getClass()) {
	    	return false;
	    }else {
	    	if (this.name.equals(((Record) obj).getName()) && this.gender.equals(((Record) obj).getGender()) && this.dob.equals(((Record) obj).getDob())) {
	    		return true;
	    	}
	    	return false;
	    }
	}	
}
