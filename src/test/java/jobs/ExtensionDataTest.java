/*
 * Tests the extension-data services, which keep named values per student or per student-course
 * attendance in two variants: general services and teacher.access, which limits access to the
 * caller's students. It also covers extend fields, which are named per-student values grouped by a
 * namespace. Every call runs as teacher 9 through call. Set calls are checked by their EffectRows
 * answer and get calls by the XML they return. Several tests compare connections() before and
 * after to show each service releases its connection, even on failure.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ischool.dsa.exception.DSAServiceException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Teacher 9 is the homeroom teacher of student 901 and teaches course 91, which 901 and 902 attend. */
public class ExtensionDataTest extends TestSupport {
	@BeforeClass
	public static void data() throws Exception {
		sql("insert into class(id,ref_teacher_id) values(91,9),(92,10); insert into student(id,ref_class_id) values(901,91),(902,92),(903,91);"
				+ "insert into course(id) values(91),(92); insert into tc_instruct values(9,91),(10,92);"
				+ "insert into sc_attend(ref_student_id,ref_course_id) values(901,91),(902,91),(902,92)");
	}

	private static String call(String service, String request) throws Exception {
		return run(service, request, "t9", "TeacherID=9");
	}

	@Test
	public void servicesExtensionDataIsSetThenGot() throws Exception {
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", call("services.SetExtensionData.execute",
				"<Request><Student StudentID='902'><Extension Name='Hobby'>Chess</Extension></Student></Request>"));
		// Pet was never set, so it comes back as an empty Extension element.
		assertEquals("<Response><Student StudentID=\"902\"><Extension Name=\"Hobby\">Chess</Extension><Extension Name=\"Pet\"/></Student></Response>",
				call("services.GetExtensionData.execute", "<Request><Student StudentID='902'><N>Hobby</N><N>Pet</N></Student></Request>"));
	}

	@Test
	public void servicesExtensionDataMKIsSetThenGot() throws Exception {
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", call("services.SetExtensionDataMK.execute",
				"<Request><Attend StudentID='902' CourseID='92'><Extension Name='Seat'>A3</Extension></Attend></Request>"));
		String rsp = call("services.GetExtensionDataMK.execute", "<Request><Attend StudentID='902'><N>Seat</N></Attend></Request>");
		// contains is used because student 902 also attends course 91, which may add another
		// Attend element.
		assertTrue(rsp, rsp.contains("<Attend CourseID=\"92\" StudentID=\"902\"><Extension Name=\"Seat\">A3</Extension></Attend>"));
	}

	@Test
	public void teacherExtensionDataIsSetThenGotForTheTeachersStudents() throws Exception {
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", call("teacher.access.SetExtensionData.execute",
				"<Request><Student StudentID='901'><Extension Name='Note'>It's ok</Extension></Student></Request>"));
		// Student 902 is asked for too but left out: it attends teacher 9's course but is not in
		// teacher 9's homeroom class. The apostrophe in the value survives storage.
		assertEquals("<Response><Student StudentID=\"901\"><Extension Name=\"Note\">It's ok</Extension></Student></Response>",
				call("teacher.access.GetExtensionData.execute", "<Request><Student StudentID='901'><N>Note</N></Student>"
						+ "<Student StudentID='902'><N>Note</N></Student></Request>"));
	}

	@Test
	public void teacherExtensionDataMKIsSetThenGotForTheTeachersCourses() throws Exception {
		assertEquals("<Response><EffectRows>1</EffectRows></Response>", call("teacher.access.SetExtensionDataMK.execute",
				"<Request><Attend StudentID='901' CourseID='91'><Extension Name='Group'>2</Extension></Attend></Request>"));
		assertEquals("<Response><Attend CourseID=\"91\" StudentID=\"901\"><Extension Name=\"Group\">2</Extension></Attend></Response>",
				call("teacher.access.GetExtensionDataMK.execute", "<Request><Attend StudentID='901'><N>Group</N></Attend></Request>"));
	}

	@Test
	public void setForAnIdentityThatIsNotStoredGivesCode4AndClosesTheConnection() throws Exception {
		int before = connections();
		for (String service : new String[] { "services.SetExtensionData", "teacher.access.SetExtensionData" }) {
			// Student 999 does not exist, so both variants refuse with code 4 and the same
			// message.
			DSAServiceException ex = assertThrows(DSAServiceException.class, () -> call(service + ".execute",
					"<Request><Student StudentID='999'><Extension Name='A'/></Student></Request>"));
			assertEquals("4 查無此學生。", ex.getCode() + " " + ex.getMessage());
		}
		for (String service : new String[] { "services.SetExtensionDataMK", "teacher.access.SetExtensionDataMK" }) {
			DSAServiceException ex = assertThrows(DSAServiceException.class, () -> call(service + ".execute",
					"<Request><Attend StudentID='901' CourseID='92'><Extension Name='A'/></Attend></Request>"));
			assertEquals("4 查無此修課紀錄。", ex.getCode() + " " + ex.getMessage());
		}
		assertEquals(before, connections());
	}

	@Test
	public void extensionTextLikeAPlaceholderIsStoredAsItIs() throws Exception {
		// The text "@@StudentID" must be stored literally, not replaced by the student id.
		call("services.SetExtensionData.execute", "<Request><Student StudentID='903'><Extension Name='Tip'>@@StudentID</Extension></Student></Request>");
		String stored = value("select extensions from student where id=903");
		assertTrue(stored, stored.contains("<Extension Name=\"Tip\">@@StudentID</Extension>"));
		call("services.SetExtensionDataMK.execute", "<Request><Attend StudentID='902' CourseID='91'><Extension Name='Tip'>@@CourseID</Extension></Attend></Request>");
		stored = value("select extensions from sc_attend where ref_student_id=902 and ref_course_id=91");
		assertTrue(stored, stored.contains("<Extension Name=\"Tip\">@@CourseID</Extension>"));
	}

	@Test
	public void getExtensionDataMKWithoutConditionsAnswersNoRecord() throws Exception {
		// With no Attend element, both variants answer with an empty Response.
		assertEquals("<Response/>", call("services.GetExtensionDataMK.execute", "<Request/>"));
		assertEquals("<Response/>", call("teacher.access.GetExtensionDataMK.execute", "<Request/>"));
	}

	@Test
	public void extensionServicesCloseTheirConnections() throws Exception {
		int before = connections();
		call("services.SetExtensionData.execute", "<Request><Student StudentID='903'><Extension Name='A'/></Student></Request>");
		call("services.SetExtensionDataMK.execute", "<Request><Attend StudentID='902' CourseID='92'><Extension Name='A'/></Attend></Request>");
		call("services.GetExtensionData.execute", "<Request><Student StudentID='903'><N>A</N></Student></Request>");
		call("services.GetExtensionDataMK.execute", "<Request><Attend StudentID='902'><N>A</N></Attend></Request>");
		assertEquals(before, connections());
	}

	@Test
	public void extendFieldsAreSetThenGot() throws Exception {
		// ReturnInformation='True' adds the SQL statements to the answer. The Memo is CDATA
		// holding markup.
		String set = "<Request Namespace='health' ReturnInformation='True'><Student ID='903'><Height>150</Height><Memo><![CDATA[<b>ok</b>]]></Memo></Student></Request>";
		String rsp = call("extendfield.ServiceImpls.setExtendFields", set);
		// EffectRows 2 counts the two fields, Height and Memo.
		assertTrue(rsp, rsp.contains("<SqlStatements>insert into student_exts") && rsp.endsWith("<Response><EffectRows>2</EffectRows></Response>"));
		call("extendfield.ServiceImpls.setExtendFields", "<Request Namespace='health'><Student ID='903'><Height>152</Height><Memo/></Student></Request>");
		// Weight was never set and 901 has no fields, yet both still appear in the order asked
		// for: 903 first, then 901.
		assertEquals("<Response Namespace=\"health\"><Student ID=\"903\"><Height><![CDATA[152]]></Height><Weight/></Student>"
				+ "<Student ID=\"901\"><Height/><Weight/></Student></Response>", call("extendfield.ServiceImpls.getExtendFields",
						"<Request Namespace='health'><Field><Height/><Weight/></Field><Condition><ID>903</ID><ID>901</ID></Condition></Request>"));
	}

	@Test
	public void setExtendFieldsRefusesADuplicateFieldName() throws Exception {
		DSAServiceException ex = assertThrows(DSAServiceException.class, () -> call("extendfield.ServiceImpls.setExtendFields",
				"<Request Namespace='health'><Student ID='901'><Height>1</Height><Height>2</Height></Student></Request>"));
		// A repeated field name gives code 4.
		assertEquals("4 欄位名稱重覆。", ex.getCode() + " " + ex.getMessage());
		// Neither Height value is stored.
		assertEquals("0", value("select count(*) from student_exts where ref_student_id=901"));
	}
}
