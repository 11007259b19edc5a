/*
 * Tests the StudyIdGenerator command-line program by writing patient CSV text into a per-test
 * temporary folder, running main with file paths and a digit length, then reading back the saved
 * CSV. Other cases check argument and file validation, rows with unusable dates, and direct calls
 * to generateStudyId for how it treats name, gender and date inputs.
 */
package nhash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StudyIdGeneratorTest {
	/**
	 * JUnit supplies a new temporary directory for each test, so files saved in one test never
	 * reach another.
	 */
	@TempDir
	Path dir;

	private String run(String... args) { // runs the program and returns what it printed
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printing goes into the byte buffer through an auto-flushing stream, so the buffer holds
		// everything main printed once it returns.
		System.setOut(new PrintStream(printed, true));
		try {
			StudyIdGenerator.main(args);
		} finally {
			// Restored in finally so that an exception thrown by main does not leave System.out
			// pointing at the buffer.
			System.setOut(out);
		}
		return printed.toString();
	}

	private String patients(String text) throws IOException {
		// Every call rewrites the same patients.csv, so a second call replaces the first file's
		// contents rather than adding to them.
		return Files.writeString(dir.resolve("patients.csv"), text).toString();
	}

	private List<String> saved(String name) throws IOException {
		return Files.readAllLines(dir.resolve(name));
	}

	@Test
	public void nameGenderDobFileGetsTheSameIdsEveryRun() throws IOException {
		String patients = patients("Name,Gender,DOB\nJohn Smith,M,01/02/1990\n\"Doe, Jane\",F,15-03-1985\nJohn Smith,M,01/02/1990\n");
		run(patients, dir.resolve("a.csv").toString(), "8");
		// Both runs use the same input, so the test requires every ID, digits included, to come
		// out the same on each run.
		run(patients, dir.resolve("b.csv").toString(), "8");

		List<String> lines = saved("a.csv");
		assertEquals("Name,Gender,DOB,Study ID", lines.get(0));
		assertTrue(lines.get(1).matches("John Smith,M,01/02/1990,[A-Z]{9}[0-9]{8}"), lines.get(1));
		assertTrue(lines.get(2).matches("\"Doe, Jane\",F,15-03-1985,[A-Z]{9}[0-9]{8}"), lines.get(2));
		// The repeated John Smith row gets no line of its own, and the saved file ends with one
		// blank line after the two data rows.
		assertEquals(List.of(""), lines.subList(3, lines.size()));
		assertEquals(lines, saved("b.csv"));
	}

	@Test
	public void studyNumberFileGetsIdsWithRandomNumber() throws IOException {
		run(patients("Study Number,Subject Local Identifier\nS1,L1\nS2,\"L,2\"\n"), dir.resolve("ids.csv").toString(), "6");

		List<String> lines = saved("ids.csv");
		// The expected header keeps a space before Study ID for this file type.
		assertEquals("Study Number,Subject Local Identifier, Study ID", lines.get(0));
		assertTrue(lines.get(1).matches("S1,L1,[A-Z]{9}[0-9]{6}"), lines.get(1));
		assertTrue(lines.get(2).matches("S2,\"L,2\",[A-Z]{9}[0-9]{6}"), lines.get(2));
	}

	@Test
	public void rerunKeepsSavedIdsAndAddsNewRows() throws IOException {
		String ids = dir.resolve("ids.csv").toString();
		run(patients("Study Number,Subject Local Identifier\nS1,L1\nS2,L2\n"), ids, "6");
		List<String> first = saved("ids.csv");
		run(patients("Study Number,Subject Local Identifier\nS1,L1\nS2,L2\nS3,L3\n"), ids, "6");

		List<String> second = saved("ids.csv");
		// The header and both earlier rows must be unchanged after the rerun, and only S3 is added
		// after them.
		assertEquals(first.subList(0, 3), second.subList(0, 3));
		assertTrue(second.get(3).matches("S3,L3,[A-Z]{9}[0-9]{6}"), second.get(3));
		assertEquals(List.of(""), second.subList(4, second.size()));
	}

	@Test
	public void missingArgumentsOrShortLengthSaveNothing() throws IOException {
		String patients = patients("Name,Gender,DOB\nJohn Smith,M,01/02/1990\n");
		String ids = dir.resolve("ids.csv").toString();

		assertEquals("Please provide a patient file.", run().lines().findFirst().get());
		assertEquals("Please provide a file to save the generated study IDs.", run(patients).lines().findFirst().get());
		// The whole output must match exactly, and "5" fails like a missing argument, so 6 is the
		// smallest length accepted.
		assertEquals("Please provide the length of random number (>=6).\n", run(patients, ids));
		assertEquals("Please provide the length of random number (>=6).\n", run(patients, ids, "5"));
		assertFalse(Files.exists(dir.resolve("ids.csv")));
	}

	@Test
	public void malformedPatientFileSavesNothing() throws IOException {
		String ids = dir.resolve("ids.csv").toString();

		assertEquals("Please follow instructions to prepare patient data.\n", run(patients("Name,Gender,DOB,Extra\nJohn Smith,M,01/02/1990,x\n"), ids, "8"));
		// The header is valid here, but the row has more fields than the header.
		assertEquals("Please follow instructions to prepare patient data.\n", run(patients("Name,Gender,DOB\nJohn Smith,M,01/02/1990,x\n"), ids, "8"));
		assertFalse(Files.exists(dir.resolve("ids.csv")));
	}

	@Test
	public void rowWithBadDateIsReportedAndOthersGetIds() throws IOException {
		// Rows with an empty date, a year alone or a month name are each printed with their fields
		// joined by ", ", and the run still goes on.
		String printed = run(patients("Name,Gender,DOB\nNo Date,M,\nBad Date,F,1990\nJohn Smith,M,01/02/1990\nAnn Lee,F,1-Jan-1990\n"), dir.resolve("ids.csv").toString(), "8");

		assertTrue(printed.contains("wrong data format: No Date, M, \n"), printed);
		assertTrue(printed.contains("wrong data format: Bad Date, F, 1990\n"), printed);
		assertTrue(printed.contains("wrong data format: Ann Lee, F, 1-Jan-1990\n"), printed);
		List<String> lines = saved("ids.csv");
		// A row that was rejected is still saved, with an empty Study ID column.
		assertEquals("No Date,M,,", lines.get(1));
		assertEquals("Bad Date,F,1990,", lines.get(2));
		assertTrue(lines.get(3).matches("John Smith,M,01/02/1990,[A-Z]{9}[0-9]{8}"), lines.get(3));
		assertEquals("Ann Lee,F,1-Jan-1990,", lines.get(4));
	}

	@Test
	public void generateStudyIdRules() {
		// Empty file paths are enough here because only generateStudyId is called.
		StudyIdGenerator generator = new StudyIdGenerator("", "", 8);
		String id = generator.generateStudyId("John Smith", "M", "01/02/1990");

		// Letter case, hyphens and spaces in the name, gender case and the date separators do not
		// change the ID.
		assertEquals(id, generator.generateStudyId("JOHN-smith", "m", "01 02-1990"));
		assertEquals(id, generator.generateStudyId("john smith", " M", "01021990"));
		assertEquals(generator.generateStudyId("Al", "U", "01/02/1990"), generator.generateStudyId("Al", "", "01/02/1990"));
		assertThrows(NullPointerException.class, () -> generator.generateStudyId(null, "M", "01/02/1990"));
		// Each rejected input below surfaces as NullPointerException: an empty name or date,
		// single-digit day and month, or a two-letter gender.
		assertThrows(NullPointerException.class, () -> generator.generateStudyId("", "M", "01/02/1990"));
		assertThrows(NullPointerException.class, () -> generator.generateStudyId("Al", "M", null));
		assertThrows(NullPointerException.class, () -> generator.generateStudyId("Al", "M", ""));
		assertThrows(NullPointerException.class, () -> generator.generateStudyId("Al", "M", "1/2/1990"));
		assertThrows(NullPointerException.class, () -> generator.generateStudyId("Al", "MF", "01/02/1990"));
	}
}
