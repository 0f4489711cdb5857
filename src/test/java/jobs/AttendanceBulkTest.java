/*
 * Tests attendance statistics and bulk export services against one data set loaded once by data():
 * a class, five students, attendance rows, two teachers, and XML lists stored by name in the list
 * table. Some tests delete a list row to force an error and put it back in a finally block, so
 * tests that run later still find it. Those tests also compare connections() before and after to
 * show that a failed call releases its database connection. Answers go through call, which removes
 * the timing element so the text can be compared exactly.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ischool.dsa.exception.DSAServiceException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Class 1001 holds students 1001 to 1004; 1005 has left (status 2). */
public class AttendanceBulkTest extends TestSupport {
	/**
	 * Period 一 weighs 1 and period 二 weighs 0.5. Student 1002 therefore totals 1+0.5+1 = 2.5 for
	 * 曠課 in 114/1, while 1001's two 一 periods total only 2.
	 */
	private static final String PERIODS = "insert into list values('節次對照表','<Periods><Period Name=\"一\" Aggregated=\"1\"/><Period Name=\"二\" Aggregated=\"0.5\"/></Periods>')";
	/**
	 * 公假 is marked Noabsence, so student 1003, whose only record is 公假, counts as having no
	 * absence.
	 */
	private static final String RULES = "insert into list values('假別對照表','<AbsenceList><Absence Name=\"公假\" Noabsence=\"True\"/><Absence Name=\"曠課\"/></AbsenceList>')";

	@BeforeClass
	public static void data() throws Exception {
		// Student 1005 has status 2 and is left out of every active-student result. Student 1004's
		// only record is in 113/2, outside the 114/1 queries.
		sql(PERIODS + ";" + RULES + ";insert into class(id,class_name,grade_year,display_order,dept_name) values(1001,'普一',1,1,'普通科');"
				+ "insert into student(id,name,ref_class_id,seat_no,student_number,status,id_number,sa_login_name,gender,birthdate) values"
				+ "(1001,'甲',1001,1,'S1',1,'A1','s1',true,'2010-02-03'),(1002,'乙',1001,2,'S2',1,null,null,null,null),"
				+ "(1003,'丙',1001,3,'S3',1,null,null,null,null),(1004,'丁',1001,4,'S4',1,null,null,null,null),(1005,'戊',1001,5,'S5',2,null,null,null,null);"
				+ "insert into attendance values(1001,114,1,'<Detail><Period AbsenceType=\"曠課\">一</Period><Period AbsenceType=\"曠課\">一</Period></Detail>'),"
				+ "(1002,114,1,'<Detail><Period AbsenceType=\"曠課\">一</Period><Period AbsenceType=\"曠課\">二</Period></Detail>'),"
				+ "(1002,114,1,'<Detail><Period AbsenceType=\"曠課\">一</Period></Detail>'),"
				+ "(1003,114,1,'<Detail><Period AbsenceType=\"公假\">一</Period></Detail>'),(1004,113,2,'<Detail><Period AbsenceType=\"曠課\">一</Period></Detail>');"
				+ "insert into teacher(id,id_number,st_login_name,status) values(1,'T1','t1',1),(2,'T2','t2',0)");
	}

	private static String call(String service, String request) throws Exception {
		// SpendTime changes from run to run, so it is removed before comparing.
		return run(service, request, "admin").replaceAll("<SpendTime>\\d+</SpendTime>", "");
	}

	@Test
	public void absenceStatisticListsStudentsReachingAFractionalPeriodCount() throws Exception {
		assertEquals("<StudentList><Absence PeriodCount=\"2.5\" Type=\"曠課\"><Student ClassName=\"普一\" ID=\"1002\" Name=\"乙\" PeriodCount=\"2.5\" SeatNo=\"2\" StudentNumber=\"S2\"/>"
				+ "</Absence></StudentList>", call("absence.AbsenceStatistic.execute", "<Request><ClassID>1001</ClassID><SchoolYear>114</SchoolYear>"
						+ "<Semester>1</Semester><Absence Name=\"曠課\" PeriodCount=\"2.5\"/></Request>"));
	}

	@Test
	public void absenceStatisticRefusesABadPeriodCountAndAMissingPeriodListAndClosesTheConnection() throws Exception {
		int before = connections();
		// A non-numeric PeriodCount fails with a plain exception and this message, not a service
		// error code.
		assertEquals("Condition組成錯誤", assertThrows(Exception.class, () -> call("absence.AbsenceStatistic.execute",
				"<Request><ClassID>1001</ClassID><Absence Name=\"曠課\" PeriodCount=\"two\"/></Request>")).getMessage());
		// Without the period list the service fails with code 881. The list is restored in
		// finally, whatever the outcome.
		sql("delete from list where name='節次對照表'");
		try {
			assertEquals("881", assertThrows(DSAServiceException.class, () -> call("absence.AbsenceStatistic.execute",
					"<Request><ClassID>1001</ClassID></Request>")).getCode());
		} finally {
			sql(PERIODS);
		}
		// An equal count shows that both failing calls closed their connections.
		assertEquals(before, connections());
	}

	@Test
	public void noAbsenceStatisticListsStudentsWithoutCountingAbsences() throws Exception {
		String rsp = call("absence.NoAbsenceStatistic.execute", "<Request><ClassID>1001</ClassID><SchoolYear>114</SchoolYear><Semester>1</Semester></Request>");
		// Only 1003 (公假 only) and 1004 (nothing in 114/1) are listed. The SQL element in the
		// middle is not compared exactly.
		assertTrue(rsp, rsp.startsWith("<StudentList><Student ClassName=\"普一\" ID=\"1003\" Name=\"丙\" SeatNo=\"3\" StudentNumber=\"S3\"/>"
				+ "<Student ClassName=\"普一\" ID=\"1004\" Name=\"丁\" SeatNo=\"4\" StudentNumber=\"S4\"/><SQL>"));
		// StudentCount and TotalStudent are 4 because 1005 is inactive, and NoAbsenceCount is the
		// two students listed above.
		assertTrue(rsp, rsp.endsWith("</SQL><StudentCount>4</StudentCount><NoAbsenceCount>2</NoAbsenceCount><TotalStudent>4</TotalStudent></StudentList>"));
	}

	@Test
	public void noAbsenceStatisticRefusesMissingRulesAndClosesTheConnection() throws Exception {
		// The rules list is deleted before the connections are counted, so only the service call
		// itself is measured.
		sql("delete from list where name='假別對照表'");
		int before = connections();
		try {
			// Without the absence rules list the service fails with code 995.
			assertEquals("995", assertThrows(DSAServiceException.class, () -> call("absence.NoAbsenceStatistic.execute",
					"<Request><ClassID>1001</ClassID></Request>")).getCode());
		} finally {
			sql(RULES);
		}
		assertEquals(before, connections());
	}

	@Test
	public void primaryKeyListsGiveTheActiveStudentsAndTeachers() throws Exception {
		String students = call("bulk.process.GetStudentPrimaryKeyList.execute", "<Request/>");
		// The substring check shows 1005 is absent because of its status 2.
		assertTrue(students, students.contains("<Item ID=\"1001\" IDNumber=\"A1\" SALoginName=\"s1\" StudentNumber=\"S1\"/>")
				&& !students.contains("\"1005\""));
		// Teacher 2 has status 0, so only teacher 1 appears.
		assertEquals("<GetTeacherPrimaryKeyListResponse><Item ID=\"1\" IDNumber=\"T1\" LoginName=\"t1\"/></GetTeacherPrimaryKeyListResponse>",
				call("bulk.process.GetTeacherPrimaryKeyList.execute", "<Request/>"));
	}

	@Test
	public void validRulesAreFilledFromClassesAndLists() throws Exception {
		// Only the 新生異動 category of the change-code list is used: code 001 appears below and 301
		// (轉學) does not.
		sql("insert into list values('國家列表','<L><Nationality>中華民國</Nationality></L>'),('稱謂列表','<L><Relationship>父</Relationship></L>'),"
				+ "('最高學歷列表','<L><EducationDegree>大學</EducationDegree></L>'),('學校所在區域列表','<L><Location Code=\"63\">臺北市</Location></L>'),"
				+ "('異動代號對照表','<L><異動><分類>新生異動</分類><代號>001</代號><原因及事項>畢業</原因及事項></異動><異動><分類>轉學</分類><代號>301</代號></異動></L>')");
		int before = connections();
		// Whitespace between tags is collapsed so the layout of the answer does not matter.
		String rsp = call("bulk.process.GetStudentValidRule.execute", "<Request/>").replaceAll(">\\s+<", "><");
		// Every validator except the class one ends with an empty Item, so a blank value is also
		// valid for those fields.
		assertEquals("<ValidateRule Name=\"學生資料\"><ValidatorList><FieldValidator Name=\"合法班級\" Type=\"Enumeration\"><Item Value=\"普一\"/></FieldValidator>"
				+ "<FieldValidator Name=\"合法國籍\" Type=\"Enumeration\"><Item Value=\"中華民國\"/><Item Value=\"\"/></FieldValidator>"
				+ "<FieldValidator Name=\"合法稱謂\" Type=\"Enumeration\"><Item Value=\"父\"/><Item Value=\"\"/></FieldValidator>"
				+ "<FieldValidator Name=\"合法學歷\" Type=\"Enumeration\"><Item Value=\"大學\"/><Item Value=\"\"/></FieldValidator>"
				+ "<FieldValidator Name=\"合法所在地縣市\" Type=\"Enumeration\"><Item Value=\"臺北市\"/><Item Value=\"\"/></FieldValidator>"
				+ "<FieldValidator Name=\"合法新生異動代號\" Type=\"Enumeration\"><Item Value=\"001\"/><Item Value=\"\"/></FieldValidator>"
				+ "</ValidatorList></ValidateRule>", rsp);
		// The batch version answers only with the class validator.
		assertEquals("<ValidateRule Name=\"學生資料\"><ValidatorList><FieldValidator Name=\"合法班級\" Type=\"Enumeration\"><Item Value=\"普一\"/>"
				+ "</FieldValidator></ValidatorList></ValidateRule>", call("batch.GetValidateRule.execute", "<Request/>").replaceAll(">\\s+<", "><"));
		assertEquals(before, connections());
	}

	@Test
	public void enrollmentInfoIsTurnedIntoUpdateRecords() throws Exception {
		// Both lists are deleted first so that rows inserted by the valid-rules test, if it ran
		// earlier, are not duplicated.
		sql("delete from list where name in ('學校所在區域列表','異動代號對照表'); insert into list values('學校所在區域列表','<L><Location Code=\"63\">臺北市</Location></L>'),"
				+ "('異動代號對照表','<L><異動><分類>新生異動</分類><代號>001</代號><原因及事項>畢業</原因及事項></異動></L>');"
				+ "update student set _enrollment_info='<E><GraduateSchool>市立國中</GraduateSchool><GraduateSchoolLocation>臺北市</GraduateSchoolLocation>"
				+ "<Code>001</Code><Date>2025/08/01</Date></E>' where id=1001");
		assertTrue(call("bulk.process.SyncEnrollmentInfoToUpdateRecord.execute", "<Request/>").startsWith("<Info><SetContextInfo>"));
		// The location name 臺北市 becomes code 63 and code 001 gets its description 畢業 from the
		// lists. The boolean gender prints as 't'.
		assertEquals("1001 甲 S1 t A1 2010-02-03 1 普通科 2025/08/01 001 畢業 <ContextInfo><GraduateSchool>市立國中</GraduateSchool>"
				+ "<GraduateSchoolLocationCode>63</GraduateSchoolLocationCode></ContextInfo>", value("select concat_ws(' ',ref_student_id,name,student_number,"
						+ "gender,id_number,birthdate,grade_year,dept_name,update_date,update_code,update_description,context_info) from update_record"));
		// After the sync no student is left with the synced flag false.
		assertEquals("0", value("select count(*) from student where not _enrollment_synced"));
	}

	@Test
	public void getTop1000GivesTheStudentRows() throws Exception {
		// The gender column is printed as 't', as in the update records.
		assertTrue(call("performance.GetTop1000.get", "<Request/>").contains("<Record><StudentID>1001</StudentID><Name>甲</Name><Gender>t</Gender>"
				+ "<Birthday>2010-02-03</Birthday><SSN>A1</SSN><ClassID>1001</ClassID><SNum>S1</SNum></Record>"));
	}
}
