/*
 * Tests the teacher.access services as user t7 with TeacherID=7, against rows inserted once for
 * the whole class. The services are checked for picking and ordering the requested fields, for
 * keeping to the teacher's own courses and students, and for writing scores and extensions to
 * sc_attend and sce_take. Refusals are checked by their DSAServiceException code, and
 * connections() is compared before and after so that a refused request that leaves a connection
 * open fails the test. The tests share and overwrite the same sc_attend rows, so each asserts only
 * values it has just written.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Teacher 7 teaches course 71 (students 701, 702) and 73; course 72 is another teacher's. */
public class TeacherScoresTest extends TestSupport {
	@BeforeClass
	public static void data() throws Exception {
		// Course 71's upload window runs from yesterday to tomorrow. Course 72 belongs to teacher
		// 8 and is attended only by student 703. Course 73's window opens tomorrow. Of the two
		// te_include rows for template 1, the first is open now and the second opens tomorrow; the
		// upload-window test relies on this for ExamID 2. Student 702 has no birthdate.
		sql("insert into list values('系統預設學年度學期','<C><DefaultSchoolYear>114</DefaultSchoolYear><DefaultSemester>1</DefaultSemester></C>');"
				+ "insert into course(id,course_name,school_year,semester,scores,ref_exam_template_id,allow_upload,upload_start,upload_end) values"
				+ "(71,'數學',114,1,'<Scores><Exam/></Scores>',1,true,now()-interval '1 day',now()+interval '1 day'),"
				+ "(72,'英文',114,1,null,1,true,now()-interval '1 day',now()+interval '1 day'),"
				+ "(73,'國文',114,1,null,1,true,now()+interval '1 day',now()+interval '2 day');"
				+ "insert into tc_instruct values(7,71),(7,73),(8,72);"
				+ "insert into student(id,name,gender,student_number,birthdate) values(701,'甲',true,'A1','2010-02-03'),(702,'乙',false,'A2',null),(703,'丙',true,'A3',null);"
				+ "insert into sc_attend(ref_student_id,ref_course_id) values(701,71),(702,71),(703,72);"
				+ "insert into te_include values(1,1,true,true,now()-interval '1 day',now()+interval '1 day'),(1,2,true,true,now()+interval '1 day',now()+interval '2 day')");
	}

	private static String teacher(String service, String request) throws Exception {
		// Prefixes the contract's service path and signs in as t7; every test goes through this or
		// error so the TeacherID property is always 7.
		return run("teacher.access." + service, request, "t7", "TeacherID=7");
	}

	private static String error(String service, String request) {
		// Same service path and user as teacher, but returns only the code of the
		// DSAServiceException the call must throw.
		return errorCode("teacher.access." + service, request, "t7", "TeacherID=7");
	}

	@Test
	public void getMyCoursesGivesTheRequestedFieldsOfTheTeachersCourses() throws Exception {
		// Course 72 is missing because it is teacher 8's, and course 73 has no Scores element
		// because its scores column is null. The stored Scores XML is embedded as elements, not as
		// escaped text. Ordering by CourseName puts 73 before 71 here.
		assertEquals("<Courses><Course><CourseID>73</CourseID><CourseName>國文</CourseName></Course>"
				+ "<Course><CourseID>71</CourseID><CourseName>數學</CourseName><Scores><Exam/></Scores></Course></Courses>",
				teacher("GetMyCourses.execute", "<Request><Field><CourseID/><CourseName/><Scores/></Field><Order><CourseName/></Order></Request>"));
		// Listing course 72 in the Condition does not add it; the condition only narrows the
		// teacher's own courses.
		assertEquals("<Courses><Course><SchoolYear>114</SchoolYear></Course></Courses>", teacher("GetMyCourses.execute",
				"<Request><Field><SchoolYear/></Field><Condition><CourseID>71</CourseID><CourseID>72</CourseID></Condition><Order><CourseID/></Order></Request>"));
	}

	@Test
	public void getMyCoursesRefusesNoKnownFieldAndAnUnsupportedOrder() throws Exception {
		int before = connections();
		// A Field holding only unknown names is refused the same way, with code 0, as a request
		// with no Field at all.
		assertEquals("0", error("GetMyCourses.execute", "<Request><Field><Color/></Field></Request>"));
		assertEquals("0", error("GetMyCourses.execute", "<Request/>"));
		assertEquals("4", error("GetMyCourses.execute", "<Request><Field><CourseID/></Field><Order><Teacher/></Order></Request>"));
		assertEquals("4", error("GetMyCourseStudents.execute", "<Request><Field><StudentID/></Field><Order><Photo/></Order></Request>"));
		// connections() waits until the count stops changing, so closing connections does not make
		// this flaky.
		assertEquals(before, connections());
	}

	@Test
	public void getMyCourseStudentsGivesTheStudentsOfTheTeachersCourses() throws Exception {
		// Elements come out as Gender, Birthdate, StudentName, not in the requested order. Gender
		// true is shown as 男, and the date 2010-02-03 as 2010/02/03. Student 703 is dropped
		// because it does not attend course 71.
		assertEquals("<Students><Student><Gender>男</Gender><Birthdate>2010/02/03</Birthdate><StudentName>甲</StudentName></Student></Students>",
				teacher("GetMyCourseStudents.execute", "<Request><Field><StudentName/><Gender/><Birthdate/></Field>"
						+ "<Condition><CourseID>71</CourseID><StudentID>701</StudentID><StudentID>703</StudentID></Condition></Request>"));
		// With no Condition, all students of the teacher's courses are listed, ordered by
		// StudentNumber (A1, then A2).
		assertEquals("<Students><Student><StudentID>701</StudentID></Student><Student><StudentID>702</StudentID></Student></Students>",
				teacher("GetMyCourseStudents.execute", "<Request><Field><StudentID/></Field><Order><StudentNumber/></Order></Request>"));
	}

	@Test
	public void getMyCourseStudentsLeavesAMissingBirthdateEmpty() throws Exception {
		// A null birthdate gives an empty Birthdate element rather than omitting it.
		assertEquals("<Students><Student><Birthdate>2010/02/03</Birthdate><StudentID>701</StudentID></Student><Student><Birthdate/><StudentID>702</StudentID></Student></Students>",
				teacher("GetMyCourseStudents.execute", "<Request><Field><StudentID/><Birthdate/></Field><Order><StudentID/></Order></Request>"));
	}

	@Test
	public void setCourseScoreStoresTheScoresOfTheTeachersStudents() throws Exception {
		// Two Student elements but EffectRows 1: the student whose Score is empty is not counted.
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", teacher("SetCourseScore.execute",
				"<Request><Course CourseID='71'><Student StudentID='701' Score='88.5'/><Student StudentID='702' Score=''/></Course></Request>"));
		assertEquals("88.5", value("select score from sc_attend where ref_student_id=701"));
		// The second request form names the row through a Condition and the value through a Field;
		// the stored 60 reads back as 60.0.
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", teacher("SetCourseScore.execute", "<Request><SemesterScore>"
				+ "<Condition><CourseID>71</CourseID><StudentID>702</StudentID></Condition><Field><Score>60</Score></Field></SemesterScore></Request>"));
		assertEquals("60.0", value("select score from sc_attend where ref_student_id=702"));
	}

	@Test
	public void setCourseScoreWithExtensionStoresTheExtensionToo() throws Exception {
		// Both students count here: 701 gets 70 with its extension, and 702, which has no Score
		// attribute, gets its score set to null.
		assertEquals("<Response><EffectRows>2</EffectRows></Response>", teacher("SetCourseScoreWithExtension.execute",
				"<Request><Course CourseID='71'><Student StudentID='701' Score='70'><Extension><Effort>5</Effort></Extension></Student>"
						+ "<Student StudentID='702'/></Course></Request>"));
		// The extension column holds the children of the Extension element, not the Extension
		// wrapper itself.
		assertEquals("70.0 <Effort>5</Effort>", value("select score||' '||extension from sc_attend where ref_student_id=701"));
		assertNull(value("select score from sc_attend where ref_student_id=702"));
	}

	@Test
	public void setCourseExamScoreReplacesTheExamScoresOfTheCourse() throws Exception {
		String exam = "<Request CourseID='71'><Exam ExamID='1'><Student StudentID='701' Score='95'/><Student StudentID='702' Score='缺'/></Exam></Request>";
		// Sent twice on purpose: the later assertion finds one row per student, so the second call
		// replaces rather than adds.
		teacher("SetCourseExamScore.execute", exam);
		teacher("SetCourseExamScore.execute", exam);
		// The mark 缺 given for 702 is stored as -1, while the numeric 95 reads back without a
		// decimal part.
		assertEquals("701:95 702:-1", value("select string_agg(ref_student_id||':'||sce_take.score,' ' order by ref_student_id) "
				+ "from sce_take join sc_attend on sc_attend.id=ref_sc_attend_id where ref_exam_id=1"));
	}

	@Test
	public void setCourseExamScoreWithExtensionStoresTheExtensionToo() throws Exception {
		// The apostrophe in the note checks that text with a quote is stored intact; again only
		// the children of Ext are kept.
		teacher("SetCourseExamScoreWithExtension.execute",
				"<Request CourseID='71'><Exam ExamID='1'><Student StudentID='701' Score='80'><Ext><Note>it's fine</Note></Ext></Student></Exam></Request>");
		assertEquals("80 <Note>it's fine</Note>", value("select score||' '||extension from sce_take where ref_exam_id=1"));
	}

	@Test
	public void scoresAreRefusedForACourseThatIsNotTheTeachers() {
		// The same case gives different codes from the two services: 6 for SetCourseScore and 4
		// for SetCourseExamScore.
		assertEquals("6", error("SetCourseScore.execute", "<Request><Course CourseID='72'><Student StudentID='703' Score='1'/></Course></Request>"));
		assertEquals("4", error("SetCourseExamScore.execute", "<Request CourseID='72'><Exam ExamID='1'/></Request>"));
	}

	@Test
	public void scoresAreRefusedOutsideTheUploadWindow() throws Exception {
		// Course 73 is refused with code 8 before any student is looked at, since its window has
		// not opened yet.
		assertEquals("8", error("SetCourseScore.execute", "<Request><Course CourseID='73'/></Request>"));
		sql("update course set allow_upload=false where id=71");
		// The finally block restores allow_upload even if the assertion fails, because other tests
		// write scores to course 71.
		try {
			assertEquals("8", error("SetCourseScore.execute", "<Request><Course CourseID='71'><Student StudentID='701' Score='1'/></Course></Request>"));
		} finally {
			sql("update course set allow_upload=true where id=71");
		}
		// Exam 2 is refused with code 9 because its te_include window opens tomorrow, even though
		// course 71 itself is open.
		assertEquals("9", error("SetCourseExamScore.execute", "<Request CourseID='71'><Exam ExamID='2'/></Request>"));
	}

	@Test
	public void scoresThatAreNotNumbersAreRefused() throws Exception {
		// A non-numeric score gets code 5 here and code 3 from the exam service below.
		assertEquals("5", error("SetCourseScore.execute", "<Request><Course CourseID='71'><Student StudentID='701' Score='A+'/></Course></Request>"));
		assertEquals("3", error("SetCourseExamScore.execute", "<Request CourseID='71'><Exam ExamID='1'><Student StudentID='701' Score='A+'/></Exam></Request>"));
	}

	@Test
	public void scoresOfStudentsNotInTheCourseAreRefused() throws Exception {
		int before = connections();
		// Student 703 attends only course 72, so it is refused for course 71: code 7 here, and
		// code 6 from the exam service.
		assertEquals("7", error("SetCourseScore.execute", "<Request><Course CourseID='71'><Student StudentID='703' Score='1'/></Course></Request>"));
		assertEquals("6", error("SetCourseExamScore.execute", "<Request CourseID='71'><Exam ExamID='1'><Student StudentID='703' Score='1'/></Exam></Request>"));
		assertEquals(before, connections());
	}

	@Test
	public void setSCAttendExtensionKHMergesTheExtensionChildren() throws Exception {
		// The existing extension holds Effort 1 and Note a; the request sends Effort 3 and Rank 2.
		sql("update sc_attend set extension='<Extension><Effort>1</Effort><Note>a</Note></Extension>' where ref_student_id=702");
		// The extension value is the inner Extension element of the request's Extension. Existing
		// children with the same name are replaced, others are kept, and new ones are appended,
		// which gives Effort 3, Note a, Rank 2.
		assertEquals("<Result EffectRows=\"1\"><ExecuteCount>1</ExecuteCount></Result>", teacher("SetSCAttendExtensionKH.execute",
				"<Request><AttendExtension><Condition><StudentID>702</StudentID><CourseID>71</CourseID></Condition>"
						+ "<Extension><Extension><Effort>3</Effort><Rank>2</Rank></Extension></Extension></AttendExtension></Request>"));
		assertEquals("<Extension><Effort>3</Effort><Note>a</Note><Rank>2</Rank></Extension>",
				value("select extension from sc_attend where ref_student_id=702"));
	}

	@Test
	public void electronicPaperIsDownloadedWithItsFileName() throws Exception {
		sql("insert into electronic_paper values(5,'成績單','doc','UEsDBA==')");
		int before = connections();
		// The doc type maps to the MS-Word content type. The file name is the stored name plus '.'
		// plus the type, percent-encoded. Host.run prints the header, a newline, then the stored
		// Base64 text unchanged.
		assertEquals("<Header><BinaryContent><HTTPContentType>APPLICATION/MS-Word</HTTPContentType><AttachmentFileName>"
				+ "%E6%88%90%E7%B8%BE%E5%96%AE.doc</AttachmentFileName></BinaryContent></Header>\n<BinaryContent>UEsDBA==</BinaryContent>",
				teacher("ElectronicPaper.download", "<Request>5</Request>"));
		assertEquals(before, connections());
	}

	@Test
	public void configurationParserReturnsTheStoredSettingsParsed() throws Exception {
		// Each Configuration carries escaped XML text; the parser turns each one into a Setting
		// element, in document order.
		sql("insert into list values('教師設定','<Configurations><Configuration Name=\"A\">&lt;Font&gt;12&lt;/Font&gt;</Configuration>"
				+ "<Configuration Name=\"B\">&lt;Color&gt;red&lt;/Color&gt;</Configuration></Configurations>')");
		assertEquals("<Settings><Setting><Font>12</Font></Setting><Setting><Color>red</Color></Setting></Settings>",
				teacher("ConfigurationParser.execute", "<Request/>"));
	}
}
