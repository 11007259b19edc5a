/*
 * Command-line tool that gives each patient in a CSV file a study ID and writes all IDs to a
 * second CSV, which is read back as input on later runs. main checks the arguments. readCSV then
 * loads the saved IDs through readExistingIds before adding new patient rows, and sets mode from
 * the header's column count. generateStudyId formats the fields and derives a number from the
 * patient data (random in mode 2). It joins nine characters of patient text to digits of that
 * number, then shifts the letters by a key built from the text length and two dob characters. save
 * rewrites the ID file in the layout for mode, so readCSV must set mode before save runs.
 */
package nhash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

public class StudyIdGenerator {
	private String patientFile;
	/**
	 * Read by readExistingIds at the start and overwritten by save at the end.
	 */
	private String studyIdPath;
	private int lengthOfRandomNumber;
	/**
	 * Stays 0 until readCSV reads a header; save writes nothing while it is 0.
	 */
	private int mode; //1 for name/gender/dob rows, 2 for study number/subject local identifier rows
	
	public StudyIdGenerator(String patientFile, String studyIdPath, int lengthOfRandomNumber) {
		this.patientFile = patientFile;
		this.studyIdPath = studyIdPath;
		this.lengthOfRandomNumber = lengthOfRandomNumber;
	}
	
	/**
	 * Returns the saved records first, followed by patient rows not equal to any of them. Returns
	 * null when the header or a row has neither 2 nor 3 columns. If the patient file cannot be
	 * opened, only the saved records are returned and mode is left unset.
	 */
	public ArrayList<Record> readCSV(){
        ArrayList<Record> dataList = new ArrayList<>();
        this.readExistingIds(dataList); // read existing study ids first

        try (BufferedReader br = new BufferedReader(new FileReader(this.patientFile))) {
            
            String line;
            boolean headerLine = true; //first line will be the header;
            
            while((line = br.readLine()) != null) {
            	if (headerLine) {
            		// The pattern splits on commas followed by an even number of quotes, meaning
            		// commas outside quoted text; the quotes stay in the field. Limit -1 keeps
            		// trailing empty fields, so "a,b," gives 3 fields.
            		String[] headers = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            		if (headers.length == 3) {
            			this.mode = 1;
            		}else if (headers.length == 2){
            			this.mode = 2;
            		}else {
            			System.out.println("Please follow instructions to prepare patient data.");
            			return null;
            		}
            		headerLine = false;
            	}else {
            		String[] fields = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1); //Excel style csv, quotes for the field containing comma. Quotes in the field is denoted by two quotes together.
            		Record record;
                    
                    if (fields.length == 2) {
                    	// Two-column rows fill name with the subject local identifier followed by
                    	// the study number, set gender to U and use a fixed dob, so
                    	// generateStudyId and equals handle them like three-column rows.
                    	record = new Record(fields[1] + fields[0], "U", "01/01/1900", "", fields[0], fields[1]);
                    }else if (fields.length == 3) {
                    	record = new Record(fields[0], fields[1], fields[2], "", "", "");
                    }else {
            			System.out.println("Please follow instructions to prepare patient data.");
            			return null;
                    }
                    
                    // Skips rows equal to a saved record or to an earlier row, so saved patients
                    // keep their ID and each patient appears once.
                    if (!dataList.contains(record)) {
                    	dataList.add(record);
                    }
            	}
            }
        } catch (FileNotFoundException ex) {
            System.out.println("File Not Found");
        } catch (IOException ex) {
            System.out.println("IO Error");
        }

        return dataList;
    }
	
	/**
	 * Adds each data row of the saved ID file as an existing record, and does nothing when the
	 * file is absent. A row with other than 3 or 4 columns stops reading but keeps the rows loaded
	 * so far, while an I/O error empties the list.
	 */
	public void readExistingIds(ArrayList<Record> dataList) {
        File f = new File(this.studyIdPath);

        if(f.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {

                String line;
                boolean headerLine = true; //first line will be the header;
                
                while((line = br.readLine()) != null) {
                	if (headerLine) {
                		headerLine = false;
                	}else {
                		String[] fields = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1); //Excel style csv, quotes for the field containing comma. Quotes in the field is denoted by two quotes together.
                        Record record;
                        
                        if (fields.length == 3){ //study number, subject local identifier, study id
                        	// Built the same way readCSV builds two-column rows, so equals matches
                        	// the two when the patient file is read.
                        	record = new Record(fields[1] + fields[0], "U", "01/01/1900", "", fields[0], fields[1]);
                            record.setStudyId(fields[2]);
                            record.setExisting(true);
                            dataList.add(record);
                        }else if (fields.length == 4) {  //name, gender, dob, study id
                        	record = new Record(fields[0], fields[1], fields[2], "", "", "");
                            record.setStudyId(fields[3]);
                            record.setExisting(true);
                            System.out.println(record.getExisting());
                            dataList.add(record);
                        }else {
                			return;
                        }
                	}
                }
            } catch (FileNotFoundException ex) {
                System.out.println("File Not Found");
                dataList.clear();
            } catch (IOException ex) {
                System.out.println("IO Error");
                dataList.clear();
            }
        }
    }
	
	/**
	 * Every invalid input is signalled with NullPointerException, which main catches per record.
	 * Example: dob "01/01/1900" formats to "ABABBJAA" because format turns digits into letters, so
	 * it passes the 8-character check.
	 */
	public String generateStudyId(String name, String gender, String dob) throws NullPointerException{ //generate a ID for a patient
		//raise NullPointerException for wrong input
        if (name == null || dob == null) {
        	throw new NullPointerException();
        }
        
        if (name.isEmpty() || dob.isEmpty()) { //either missing name or dob raise NullPointerException
        	throw new NullPointerException();
        }
        
        // Gender is formatted before the empty check, so blank or symbol-only input becomes U;
        // anything that formats to more than one character is rejected.
        gender = this.format(gender);
        if (gender == null || gender.isEmpty()) {
        	gender = "U";  //Unknown for gender
        }
        
        if (gender.length() != 1) {
        	throw new NullPointerException();
        }
        
		name = this.format(name);
		dob = this.format(dob);
		
        if (dob.length() != 8) {
        	throw new NullPointerException();
        }
        
        
		String study_id = "";
		Integer digit = this.lengthOfRandomNumber;
		// Derived from name, gender and dob in mode 1 and random in mode 2; either way it has at
		// least digit digits.
		long r = this.generateRandomNumber(name, gender, dob, digit);

        String info = name + gender + dob;
        String infoComponent = "";
        
        String rStr = "" + r;
        String lastDigitR = rStr.substring(rStr.length() - 1, rStr.length());
        // The last digit of r sets the order: an even digit puts dob and gender before the name.
        if((Integer.parseInt(lastDigitR)) % 2 == 0) {
            info = dob + gender + name;
        }
        
        int length = info.length();
		// Takes nine characters of info starting at r mod length and wraps past the end. Example:
		// length 12 and r mod 12 = 7 give end (7+8) mod 12 = 3, so characters 7..11 are joined to
		// 0..3.
		int r1_start = (int) (r % length);
		
        int r1_end = (int) ((r + 8) % length);
        
        if (r1_end > r1_start) {
        	infoComponent = info.substring(r1_start, r1_end + 1);
        }else {
        	infoComponent = info.substring(r1_start, length);
        	infoComponent += info.substring(0, r1_end+1);
        }
        
        int start = 0;
        int end = digit;
        int rLength = rStr.length();
        // When r is longer than digit, takes the digit digits just before its last digit; e.g. r =
        // 1234567 with digit 6 gives 123456. When r has exactly digit digits, all of them are
        // used.
        if (rLength > digit) {
        	end = rLength - 1;
        	start = rLength - 1 - digit;
        }
        
        String randomStr = rStr.substring(start, end);
        study_id = infoComponent + randomStr;
        
        // Subtracting 17 undoes format's digit-to-letter mapping for the third and fourth dob
        // characters, e.g. "AB" gives 01. A character that was not a digit makes parseInt throw
        // NumberFormatException, which main catches.
        char monthChar1 = (char) (dob.charAt(2) - 17);
        char monthChar2 = (char) (dob.charAt(3) - 17);
        study_id = this.encrypt_study_id(study_id, length, Integer.parseInt("" + monthChar1 + monthChar2));
        
		return study_id;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Mode 1 interleaves name characters with gender plus dob. E.g. name AB, gender M and dob
	 * ABABBJAA give AMBA followed by BABBJAA. Each character code is then folded in as result =
	 * 3*result + code.
	 */
	private long generateRandomNumber(String name, String gender, String  dob, Integer digit) { //generate a number from patient info (random in mode 2), with at least digit digits
		if (this.mode == 2) {
			Random rand = new Random(); //instance of random class
			float f = rand.nextFloat();
			
			// f lies in [0,1), so for n = 6 the result falls between 100000 and 999999.
			return (long) (Math.pow(10, this.lengthOfRandomNumber - 1) + f*9*Math.pow(10, this.lengthOfRandomNumber - 1));
		}
		long result = 0;
    	String resultStr = "";
    	String patient_info = "";
    	int nameLength = name.length();
    	
    	String genderAndDob = gender + dob;
    	
    	if (nameLength >= 9) {    // interleave the first 9 name characters with gender and dob
    		for(int i = 0; i < 9; i++) {
    			patient_info = patient_info + name.charAt(i);
    			patient_info = patient_info + genderAndDob.charAt(i);
    		}
    		patient_info = patient_info + name.substring(9, nameLength);
    	}else {
    		// add a padding using gender and dob
    		for(int i = 0; i < nameLength; i++) {
    			patient_info = patient_info + name.charAt(i);
    			patient_info = patient_info + genderAndDob.charAt(i);
    		}
    		patient_info = patient_info + genderAndDob.substring(nameLength, 9);
    	}

    	for(int i = 0; i < patient_info.length(); i++) {
    		long previous_result = result;
    		result = 3 * result + patient_info.charAt(i);
    		resultStr = "" + result;
    		// When a step turns negative, the last non-negative value is kept and the remaining
    		// characters are ignored.
    		if (result < 0) { //overflow
    			result = previous_result;
    			resultStr = "" + result;
    			break;
    		}
    	}
    	
		// Short results get 8s added on the left, e.g. 12345 with digit 6 becomes 812345.
		if (resultStr.length() < digit) {
			int difference = digit - resultStr.length();
			for (int i = 0; i < difference; i++) {
				resultStr = "8" + resultStr;
			}
			result = Long.parseLong(resultStr);
		}
    	return result;
    }
	
	/**
	 * Uppercases the text and removes whitespace, hyphens, commas and slashes. It keeps A-Z and
	 * maps each digit to a letter by adding 17 (0 to A, 9 to J), dropping every other character,
	 * so the output holds only letters.
	 */
	private String format(String str) {
        String result = str.toUpperCase();
        
        result = result.replaceAll("\\s","");
        result = result.replaceAll("-","");
        result = result.replaceAll(",","");
        result = result.replaceAll("/","");
        
        char[] resultChars = result.toCharArray();
        ArrayList<Character> charList = new ArrayList<>();
        
        for (char c : resultChars) {
            int charAsciiCode = c;

            if (charAsciiCode >= 65 && charAsciiCode <= 90) {
                charList.add(c);
            }else if (charAsciiCode >= 48 && charAsciiCode <= 57) {
                char letter = (char) (charAsciiCode + 17);
                charList.add(letter);
            }
        }

        result = "";
        for (char c : charList) {
        	result += c;
        }
        
        return result;
    }
	
	/**
	 * Returns the input when it already has length characters, otherwise adds zeros in front, e.g.
	 * "42" with 5 gives "00042".
	 */
	public String padLeftZeros(String inputString, int length) {
	    if (inputString.length() >= length) {
	        return inputString;
	    }
	    StringBuilder sb = new StringBuilder();
	    while (sb.length() < length - inputString.length()) {
	        sb.append('0');
	    }
	    sb.append(inputString);

	    return sb.toString();
	}
	
	/**
	 * The shift is the Cantor pairing of the info length and the number from the dob characters;
	 * e.g. 12 and 1 give 13*14/2 + 1 = 92. Only the first nine characters, the info part, are
	 * shifted, and the digits after them are kept.
	 */
	private String encrypt_study_id(String str, int k1, int k2) { //K1 and K2 are keys
        int pi = (k1 + k2) * (k1 + k2 + 1)/2 + k2; //cantor-pairing function
        String infoComponent = str.substring(0,9);
        String randomNumber = str.substring(9, str.length());
        
        String newInfoComponent = shift(infoComponent, pi);
        return newInfoComponent + randomNumber;
    }

    private String shift(String str, int num) {
        String shifted_str = "";
        for(char c:str.toCharArray()) {
            if(Character.isDigit(c)) {
            	int digit = Integer.parseInt(""+c);
            	// Digits rotate by num modulo 10.
            	digit = (digit + num)%10;
            	shifted_str += digit;
            }else {
            	// Letters move forward by num mod 26, and a code past Z becomes 65 plus the
            	// overshoot. E.g. a shift of 92 gives a step of 14, so X (88) reaches 102 and
            	// becomes 77, M.
            	int letter = c + num % 26;
            	if (letter > 90) {
            		letter = 65 + (letter - 90);
            		shifted_str += (char)letter;
            	}else {
            		shifted_str += (char)letter;
            	}
            }
        }
        return shifted_str;
    }
    
    public static void main(String[] args) {
    	
    	// Arguments are the patient file, the ID file and the random number length, and each
    	// missing one is reported with those still needed.
    	if (args.length < 1) {
    		System.out.println("Please provide a patient file.");
    		System.out.println("Please provide a file to save the generated study IDs.");
    		System.out.println("Please provide the length of random number (>=6).");
    		return;
    	}
    	
    	if (args.length < 2) {
    		System.out.println("Please provide a file to save the generated study IDs.");
    		System.out.println("Please provide the length of random number (>=6).");
    		return;
    	}
    	
    	if (args.length < 3) {
    		System.out.println("Please provide the length of random number (>=6).");
    		return;
    	}
    	int lengthRandomNumber = Integer.parseInt(args[2]);
    	if (lengthRandomNumber < 6 ) {
    		System.out.println("Please provide the length of random number (>=6).");
    		return;
    	}
    	
    	StudyIdGenerator generator = new StudyIdGenerator(args[0], args[1], lengthRandomNumber);
    	ArrayList<Record> dataList = generator.readCSV();
    	if (dataList == null) { // patient file was malformed, message already printed
    		return;
    	}
    	if (dataList.size() > 0) { // There are entries in patient data file
    		for (Record record: dataList) {
        		try {
        			// Only records not loaded from the ID file get a new ID. A failure leaves that
        			// record's ID empty, and the record is still saved.
        			if (!record.getExisting()) {
        				record.setStudyId(generator.generateStudyId(record.getName(), record.getGender(), record.getDob()));
        			}
        		}catch(NullPointerException | NumberFormatException e) {
        			System.out.println("Study ID is not generated because of missing required patient data or wrong data format: " + record.getName() + ", " + record.getGender() + ", " + record.getDob());
        		}
        	}
    	}else {
    		System.out.println("No patient data entered.");
    	}
    	
  	
    	// Saving runs even when no patient rows were read, so the file is rewritten with whatever
    	// records the list holds.
    	generator.save(dataList);
    }
    
    /**
     * Rebuilds the whole file from dataList and overwrites studyIdPath, so earlier IDs remain only
     * because readCSV loaded them into the same list. The columns follow mode, and nothing is
     * written when mode is neither 1 nor 2.
     */
    public void save(ArrayList<Record> dataList) { // save the study ids to a file
    	if (this.mode == 1) { // name, gender, dob, study id
    		String text = "Name,Gender,DOB,Study ID\n";
        	for (Record record: dataList) {
        		text += record.getName();
        		text += ",";
        		text += record.getGender();
        		text += ",";
        		text += record.getDob();
        		text += ",";
        		text += record.getStudyId();
        		text += "\n";
        	}
        	
        	try {
        		PrintWriter writer = new PrintWriter(this.studyIdPath);
            	writer.println(text);
            	writer.close();
        	}catch (IOException ex) {
        		System.out.println("IO error when saving study IDs.");
        	}
        	
    	}else if (this.mode == 2){ // study number, subject local identifier, study id
    		String text = "Study Number,Subject Local Identifier, Study ID\n";
        	for (Record record: dataList) {
        		text += record.getStudyNumber();
        		text += ",";
        		text += record.getSubjectLocalIdentifier();
        		text += ",";
        		text += record.getStudyId();
        		text += "\n";
        	}
        	
        	try {
        		PrintWriter writer = new PrintWriter(this.studyIdPath);
            	writer.println(text);
            	writer.close();
        	}catch (IOException ex) {
        		System.out.println("IO error when saving study IDs.");
        	}
    	}
    	
    }
}
