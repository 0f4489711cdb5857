/*
 * Tests teacher-access services that store daily-life scores and supervised differences, run as
 * teacher 8 through teacher and error, which add "TeacherID=8". The data sets default year 114
 * semester 2, input windows per grade (grade 1 open, grade 2 closed in 2000), a difference range
 * of 5, and an empty supervision window. Each test that needs the supervision window fills it
 * first with supervisionWindow. Refusals are compared by code: 9 for another teacher's student, 8
 * outside the window, 7 out of range and 3 for a non-number.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Teacher 8 is the homeroom teacher of class 81 (grade 1: 801, 802) and 82 (grade 2: 803); 804 is in another class. */
public class DailyLifeTest extends TestSupport {
	@BeforeClass
	public static void data() throws Exception {
		// The input-time setting is XML escaped inside the Configuration element, so the service
		// must unescape it before reading the per-grade times.
		sql("insert into list values('系統預設學年度學期','<C><DefaultSchoolYear>114</DefaultSchoolYear><DefaultSemester>2</DefaultSemester></C>'),"
				+ "('日常生活表現輸入時間','<Configurations><Configuration Name=\"XmlData\">&lt;S&gt;&lt;InputTimeControl&gt;"
				+ "&lt;Time Grade=\"1\" Start=\"2000/01/01 00:00\" End=\"2999/12/31 23:59\"/&gt;&lt;Time Grade=\"2\" Start=\"2000/01/01 00:00\" End=\"2000/01/02 00:00\"/&gt;"
				+ "&lt;/InputTimeControl&gt;&lt;/S&gt;</Configuration></Configurations>'),"
				+ "('德行成績設定','<C><TeacherAppraise Range=\"5\"/></C>'),('德行成績輸入時間',null);"
				+ "insert into class(id,grade_year,ref_teacher_id) values(81,1,8),(82,2,8),(83,1,9);"
				+ "insert into student(id,ref_class_id) values(801,81),(802,81),(803,82),(804,83)");
	}

	private static String teacher(String service, String request) throws Exception {
		return run("teacher.access." + service, request, "t8", "TeacherID=8");
	}

	private static String error(String service, String request) {
		return errorCode("teacher.access." + service, request, "t8", "TeacherID=8");
	}

	private static void supervisionWindow(String start, String end) throws Exception {
		// This overwrites the one supervision-window row, so each test sets the window it relies
		// on instead of trusting a previous test.
		sql("update list set content='<C><StartTime>" + start + "</StartTime><EndTime>" + end + "</EndTime></C>' where name='德行成績輸入時間'");
	}

	@Test
	public void dailyLifeScoreIsInsertedThenUpdated() throws Exception {
		String request = "<Request><Student StudentID='801'><DailyLifeScore><TextScore><Item>%s</Item></TextScore></DailyLifeScore></Student></Request>";
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", teacher("SetStudentDailyLifeScore.execute", String.format(request, "優")));
		// The second call reports one row again and replaces the first score instead of adding a
		// row.
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", teacher("SetStudentDailyLifeScore.execute", String.format(request, "甲")));
		// string_agg shows a single row, with year and semester taken from the default list.
		assertEquals("114 2 <TextScore><Item>甲</Item></TextScore>",
				value("select string_agg(school_year||' '||semester||' '||text_score,';') from sems_moral_score where ref_student_id=801"));
	}

	@Test
	public void supervisedDiffIsStoredWithinTheRange() throws Exception {
		supervisionWindow("2000/01/01 00:00", "2999/12/31 23:59");
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", teacher("SetStudentSupervisedDiff.execute",
				"<Request><SupervisedDiff StudentID='802'><Difference>-5</Difference><Comment>遲到</Comment><TextScore><Content>B</Content></TextScore></SupervisedDiff></Request>"));
		// A difference of -5 is still within the range of 5 and is stored along with the comment
		// and text score.
		assertEquals("-5 遲到 <Content>B</Content>", value("select sb_diff||' '||sb_comment||' '||text_score from sems_moral_score where ref_student_id=802"));
	}

	@Test
	public void scoresOfStudentsNotTheTeachersAreRefused() throws Exception {
		supervisionWindow("2000/01/01 00:00", "2999/12/31 23:59");
		int before = connections();
		// Student 804 is in class 83, whose homeroom teacher is 9, so both services refuse it.
		assertEquals("9", error("SetStudentDailyLifeScore.execute", "<Request><Student StudentID='804'/></Request>"));
		assertEquals("9", error("SetStudentSupervisedDiff.execute", "<Request><SupervisedDiff StudentID='804'/></Request>"));
		// Both refusals released their connections.
		assertEquals(before, connections());
	}

	@Test
	public void inputOutsideTheWindowIsRefused() throws Exception {
		// Student 803 is in grade 2, whose daily-life window ended in 2000.
		assertEquals("8", error("SetStudentDailyLifeScore.execute", "<Request><Student StudentID='803'/></Request>"));
		supervisionWindow("2000/01/01 00:00", "2000/01/02 00:00");
		// A supervision window that ended in 2000 also gives 8.
		assertEquals("8", error("SetStudentSupervisedDiff.execute", "<Request><SupervisedDiff StudentID='802'/></Request>"));
	}

	@Test
	public void differencesBeyondTheRangeOrNotNumbersAreRefused() throws Exception {
		supervisionWindow("2000/01/01 00:00", "2999/12/31 23:59");
		// 5.5 is beyond the range of 5, giving 7. A value that is not a number gives 3 instead.
		assertEquals("7", error("SetStudentSupervisedDiff.execute", "<Request><SupervisedDiff StudentID='802'><Difference>5.5</Difference></SupervisedDiff></Request>"));
		assertEquals("3", error("SetStudentSupervisedDiff.execute", "<Request><SupervisedDiff StudentID='802'><Difference>many</Difference></SupervisedDiff></Request>"));
	}
}
