/*
 * Enrolls the calling account in a course found case-insensitively by its code, creating a student
 * row for the account when none exists. Attendance is recorded only once. intoCourse opens one
 * connection with auto-commit off and passes it to each helper, so the lookup, the student insert
 * and the attendance insert commit or roll back together. The response reports whether attendance
 * is new or already present, along with the course and student ids.
 */
package ischool;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.w3c.dom.Element;

public class CourseService extends DocumentService {
	
	private final String queryCourse = "select id from course where lower(course_code)=lower(?)";
	private final String queryStudent = "select student.id from student where sa_login_name=?";
	
	private final String insertStudent = 
			"insert into student(name,sa_login_name,parent_code) values(?,?,?);";
	
	private final String studentSCAttending = 
			"select ref_student_id,ref_course_id from sc_attend where ref_student_id=? and ref_course_id=?;";
	
	private final String insertSCAttend =
			"insert into sc_attend(ref_student_id,ref_course_id) values(?,?);";
	
	/**
	 * This is the only error code the service raises itself; any other failure is rolled back and
	 * wrapped as a server error.
	 */
	private final String ErrCode_CourseNotFound = "001";
	
	public void intoCourse() {
		String code = XmlUtil.getElementText(request.getContent(), "CourseCode");
		String reqName = XmlUtil.getElementText(request.getContent(), "Name");
		
		if(StringHelper.isNullOrWhiteSpace(reqName)) {
			// A blank name falls back to the course code and is used only when a new student row
			// is created.
			reqName = code;
		}
		
		Element rsp = XmlUtil.createElement("Response");
		Connection conn = newDefaultConnection();
		
		if (conn == null)
			throw new DSAServerException(
					DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		
		try {
			conn.setAutoCommit(false);
			
			String courseID = "";
			String studentID = "";
			
			String account = userInfo.getUserName();
			
			ResultSet result = getCourse(conn, queryCourse, code);
			
			if (result.next())
				courseID = result.getString("id"); 
			else
				throw new DSAServiceException(this, ErrCode_CourseNotFound, "Course code does not exist.");
			
			studentID = ensureStudentExists(conn, reqName, account);
			
			// checking student attend course
			if (studentAttending(conn, studentID, courseID) == false) {
				// Inserting only when no sc_attend row exists keeps a single row per student and
				// course, so a repeat call reports Attended.
				attendCourse(conn, studentID, courseID);
				XmlUtil.addElement(rsp, "Status", "New");
			} else {
				XmlUtil.addElement(rsp, "Status", "Attended");
			}
			
			
			// Status is added before the commit, but the response content is set only after the
			// commit succeeds.
			ConnectionUtil.commit(conn);
			XmlUtil.addElement(rsp, "CourseID", courseID);
			XmlUtil.addElement(rsp, "StudentID", studentID);
			response.setContent(rsp);
		} catch(DSAServiceException ex){
			// Service errors are rethrown unchanged so their code reaches the caller.
			ConnectionUtil.rollback(conn);
			throw ex;
		} catch (Exception ex) {
			ConnectionUtil.rollback(conn);
			throw new DSAServerException(
					DSStatus.ServiceExecutionError(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}
	
	private void attendCourse(Connection conn, String studentID, String courseID) 
			throws SQLException {
		
		PreparedStatement cmd = 
				conn.prepareStatement(insertSCAttend);
		
		cmd.setInt(1, Integer.valueOf(studentID));
		cmd.setInt(2, Integer.valueOf(courseID));
		
		cmd.executeUpdate();
		
	}

	/**
	 * True when at least one sc_attend row links the two ids; both ids are converted from their
	 * string form to int.
	 */
	private boolean studentAttending(Connection conn, String studentID, String courseID) 
			throws SQLException {
		
		PreparedStatement cmd = 
				conn.prepareStatement(studentSCAttending);
		
		cmd.setInt(1, Integer.valueOf(studentID));
		cmd.setInt(2, Integer.valueOf(courseID));
		
		ResultSet result = cmd.executeQuery();

		return result.next();
	}
	
	private String ensureStudentExists(Connection conn, String reqName, String account) 
			throws SQLException {
		
		String studRefID;
		PreparedStatement cmd = conn.prepareStatement(queryStudent);
		
		cmd.setString(1, account);
		
		ResultSet result = cmd.executeQuery();
		
		if (result.next()) {
			studRefID = result.getString("id");
		} else {
			// A missing account is created inside the caller's transaction, so a later failure
			// rolls the new student back too.
			studRefID = newStudent(conn, reqName, account);
		}
		
		return studRefID;
	}

	/**
	 * Inserts a student with no class or seat, then reads the row back by login name to get its
	 * generated id.
	 */
	private String newStudent(Connection conn, String reqName, String account) 
			throws SQLException {
		
		PreparedStatement cmd = conn.prepareStatement(insertStudent);	

		cmd.setString(1, reqName);
		cmd.setString(2, account);
		cmd.setString(3, GetHashCode(conn));
		
		cmd.executeUpdate();
		cmd.close();
		
		cmd = conn.prepareStatement(queryStudent);
		cmd.setString(1, account);
		ResultSet result = cmd.executeQuery();
		result.next();
		String studRefID = result.getString("id");
		
		return studRefID;
	}

	/**
	 * Runs the given SQL with code as its only parameter and returns the open result set to the
	 * caller.
	 */
	private ResultSet getCourse(Connection conn, String getCourseRefID, String code) 
		throws SQLException {
	
		PreparedStatement cmd = conn.prepareStatement(getCourseRefID);
		cmd.setString(1, code);
		
		return cmd.executeQuery();
	}

	/**
	 * Same parent_code rule as for class joining: the first six characters of a random UUID.
	 */
	private String GetHashCode(Connection conn) {
		String uuid = UUID.randomUUID().toString();
		return uuid.substring(0,6);
	}

}
