/*
 * Tests the services that link a login to a student, teacher, class, course or parent by a
 * one-time code, and the named-sequence service. Each test seeds rows with sql and calls a service
 * by name with an XML request and a login through run or errorCode. It then checks the XML answer
 * or error code, and reads back with value the rows the call changed. The class race test keeps
 * the class row locked on its own connection until both service calls are waiting, then lets them
 * go together.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AccountsTest extends TestSupport {
	@Test
	public void studentLinkAccountLinksAndUsesUpTheCode() throws Exception {
		// The code is seeded as 'S-11' but sent as 's-11', so the match ignores case.
		sql("insert into student(id,name,student_code) values(11,'王小明','S-11')");
		assertEquals("<Response><RefID>11</RefID></Response>",
				run("ischool.StudentService.linkAccount", "<Request><StudentCode>s-11</StudentCode></Request>", "ming"));
		assertEquals("ming", value("select sa_login_name from student where id=11"));
		// A used code is cleared, so the same code cannot link a second account.
		assertNull(value("select student_code from student where id=11"));
	}

	@Test
	public void studentLinkRefusesAWrongCodeAndASecondStudent() throws Exception {
		sql("insert into student(id,name,sa_login_name) values(12,'李四','li');"
				+ "insert into student(id,name,student_code) values(13,'張三','S-13')");
		// An unknown code gives 001. The second call sends a valid code, but 'li' is already
		// linked to student 12, so it gives 002.
		assertEquals("001", errorCode("ischool.StudentService.linkAccount",
				"<Request><StudentCode>nope</StudentCode></Request>", "li"));
		assertEquals("002", errorCode("ischool.StudentService.linkAccount",
				"<Request><StudentCode>S-13</StudentCode></Request>", "li"));
		// The refused link leaves student 13's code in place for a later, valid link.
		assertEquals("S-13", value("select student_code from student where id=13"));
	}

	@Test
	public void teacherLinkAccountLinksAndUsesUpTheCode() throws Exception {
		sql("insert into teacher(id,teacher_name,teacher_code) values(21,'陳老師','T-21')");
		assertEquals("<Response><RefID>21</RefID></Response>",
				run("ischool.TeacherService.linkAccount", "<Request><TeacherCode>T-21</TeacherCode></Request>", "chen"));
		// The single condition passes only if the login was stored and the code was cleared in the
		// same row.
		assertEquals("chen", value("select st_login_name from teacher where id=21 and teacher_code is null"));
	}

	@Test
	public void classLinkAccountCreatesTheStudentAndUsesUpOneJoin() throws Exception {
		sql("insert into class(id,class_name,class_code,join_limit) values(31,'一年一班','C31',2)");
		String rsp = run("ischool.ClassService.linkAccount",
				"<Request><ClassCode>c31</ClassCode><Name>林同學</Name><SeatNo>7</SeatNo></Request>", "lin");
		// The new student's id is found by every field the request carried, so a row with the
		// wrong seat or class yields no id and the response check fails.
		String id = value("select id from student where sa_login_name='lin' and name='林同學' and seat_no=7 and ref_class_id=31");
		assertEquals("<Response><ClassName>一年一班</ClassName><RefClassID>31</RefClassID><RefStudentID>" + id
				+ "</RefStudentID></Response>", rsp);
		// The join limit went from 2 to 1, so each join uses up one place.
		assertEquals("1", value("select join_limit from class where id=31"));
	}

	@Test
	public void classLinkRefusesABadSeatNumberAndAUsedUpClass() throws Exception {
		sql("insert into class(id,class_name,class_code,join_limit) values(32,'一年二班','C32',0)");
		// Class 32 has no places left, yet a non-numeric seat gives 002 and a valid seat gives
		// 003, so the seat is checked before the limit.
		assertEquals("002", errorCode("ischool.ClassService.linkAccount",
				"<Request><ClassCode>C32</ClassCode><SeatNo>x</SeatNo></Request>", "wu"));
		assertEquals("003", errorCode("ischool.ClassService.linkAccount",
				"<Request><ClassCode>C32</ClassCode><SeatNo>1</SeatNo></Request>", "wu"));
		// Neither refused call created a student for 'wu'.
		assertNull(value("select id from student where sa_login_name='wu'"));
	}

	@Test
	public void classLinkGivesTheLastJoinToOnlyOneOfTwoAccountsAtOnce() throws Exception {
		// A limit of 1 means only one of the two logins can join.
		sql("insert into class(id,class_name,class_code,join_limit) values(33,'一年三班','C33',1)");
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<String>> calls = new ArrayList<>();
		try (Connection lock = new DocumentService().newDefaultConnection()) {
			// both calls start while the class row is busy, then go on together
			lock.setAutoCommit(false);
			lock.createStatement().execute("select * from class where id=33 for update");
			for (String user : new String[] { "ko", "su" })
				calls.add(pool.submit(() -> {
					try {
						return run("ischool.ClassService.linkAccount", "<Request><ClassCode>C33</ClassCode><SeatNo>1</SeatNo></Request>", user);
					} catch (DSAServiceException ex) {
						// A refusal is returned as its error code, so success and failure both end
						// up in the same result set.
						return ex.getCode();
					}
				}));
			// The loop polls every 50 ms, up to 100 times (about 5 s), until two sessions are
			// waiting on a lock, meaning both calls are blocked. If that never happens, it commits
			// anyway.
			for (int wait = 0; wait < 100 && !"2".equals(value("select count(*) from pg_stat_activity where wait_event_type='Lock'")); wait++)
				Thread.sleep(50);
			lock.commit();
		}
		TreeSet<String> results = new TreeSet<>();
		for (Future<String> call : calls)
			results.add(call.get(10, TimeUnit.SECONDS).replaceAll("<RefStudentID>.*", ""));
		pool.shutdown();
		assertEquals("[003, <Response><ClassName>一年三班</ClassName><RefClassID>33</RefClassID>]", results.toString());
		// The limit ends at 0 rather than -1, so the second call saw the first call's decrement.
		assertEquals("0", value("select join_limit from class where id=33"));
	}

	@Test
	public void intoCourseCreatesTheStudentAndEnrolsItOnce() throws Exception {
		sql("insert into course(id,course_name,course_code) values(41,'數學','M41')");
		// The first call creates the student from Name and enrols it, with 'm41' matching 'M41'.
		String rsp = run("ischool.CourseService.intoCourse", "<Request><CourseCode>m41</CourseCode><Name>周同學</Name></Request>", "chou");
		String id = value("select id from student where sa_login_name='chou'");
		assertEquals("<Response><Status>New</Status><CourseID>41</CourseID><StudentID>" + id + "</StudentID></Response>", rsp);
		// The second call sends no Name, and the existing enrolment is reported as Attended
		// instead of being added again.
		rsp = run("ischool.CourseService.intoCourse", "<Request><CourseCode>M41</CourseCode></Request>", "chou");
		assertEquals("<Response><Status>Attended</Status><CourseID>41</CourseID><StudentID>" + id + "</StudentID></Response>", rsp);
		assertEquals("1", value("select count(*) from sc_attend where ref_course_id=41 and ref_student_id=" + id));
	}

	@Test
	public void parentRelationshipIsSetOnce() throws Exception {
		sql("insert into student(id,name,parent_code) values(51,'黃同學','P51')");
		// The same request is sent twice so that the second call shows a relationship is set only
		// once.
		String request = "<Request><ParentCode>p51</ParentCode><Relationship>父</Relationship></Request>";
		assertEquals("<Success/>", run("ischool.ParentService.setParentRelationship", request, "dad"));
		assertEquals("父", value("select relationship from student_parent where ref_student_id=51 and account='dad'"));
		// The parent info table holds exactly this one account after the first call.
		assertEquals("dad", value("select account from student_parent_info"));
		assertEquals("002", errorCode("ischool.ParentService.setParentRelationship", request, "dad"));
	}

	@Test
	public void parentRelationshipNewWritesTheProfileTableThatStandsForTheName() throws Exception {
		sql("insert into student(id,name,parent_code) values(52,'吳同學','P52')");
		// The ParentServiceNew variant also takes a Name and stores it in the directory profile
		// for the login.
		assertEquals("<Success/>", run("ischool.ParentServiceNew.setParentRelationship",
				"<Request><ParentCode>P52</ParentCode><Relationship>母</Relationship><Name>吳媽媽</Name></Request>", "mom"));
		assertEquals("吳媽媽", value("select name from campuslite_directory_profile where login_name='mom'"));
		assertEquals("母", value("select relationship from student_parent where ref_student_id=52 and account='mom'"));
	}

	@Test
	public void nextGivesTheNextValueAndWrapsPastTheMaximum() throws Exception {
		sql("insert into _sequence values('seat',8,1,10,1)");
		assertEquals("<Response><Sequence OriginSequence=\"8\">9</Sequence></Response>",
				run("ischool.seqservice.Next.execute", "<Request><Name>seat</Name></Request>", "admin"));
		// ForceIncrement 3 from 9 goes past the maximum, and the answer is 2, with OriginSequence
		// still 9.
		assertEquals("<Response><Sequence OriginSequence=\"9\">2</Sequence></Response>",
				run("ischool.seqservice.Next.execute", "<Request><Name ForceIncrement=\"3\">seat</Name></Request>", "admin"));
	}

	@Test
	public void nextRefusesAnUnknownSequence() {
		// A name with no sequence row gives 001.
		assertEquals("001", errorCode("ischool.seqservice.Next.execute", "<Request><Name>none</Name></Request>", "admin"));
	}
}
