/*
 * Saves course-level scores for the signed-in teacher in one transaction. The request holds either
 * Course (or CourseScore) elements with Student children carrying StudentID and Score, or
 * SemesterScore elements carrying Condition/CourseID, Condition/StudentID and Field/Score. Each
 * score is accepted only if the teacher owns the course, the student belongs to it, the upload
 * window is open and the course semester equals the system default. Accepted scores fill the
 * UpdateCourseScore template and join one batch, which runs once. The response reports the summed
 * row count as EffectRows before the commit.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SetCourseScore extends DocumentService {
	/**
	 * Pattern used by CourseUploadConfig to parse the stored start and end times.
	 */
	public static final String DateTimePattern = "yyyy/MM/dd HH:mm:ss";

	@Override
	public void execute() {

		Connection conn = null;
		try {
			conn = newDefaultConnection();
			XmlHelper hlpreq = new XmlHelper(request.getContent());
			int teacher_id = Integer.parseInt(this.userInfo.getProperties().getProperty("TeacherID"));

			// CourseScore is read only when no Course element exists; SemesterScore is used only
			// when neither yields anything.
			List<Element> courses = hlpreq.getElements("Course");
			if (courses.size() <= 0)
				courses = hlpreq.getElements("CourseScore");

			List<Element> studentScores = hlpreq.getElements("SemesterScore");

			conn.setAutoCommit(false);

			Map<Integer, String> validCourse = this.getValidCourses(conn, teacher_id);

			boolean executeRequired = false;
			// A single Statement gathers the updates for every course and runs them together after
			// the loops.
			Statement statements = conn.createStatement();
			String template = this.resources.get("UpdateCourseScore").getTextContent();

			if (courses.size() > 0) {
				// 以課程成績單位儲存。
				for (Element elmCourse : courses) {
					XmlHelper hlpCourse = new XmlHelper(elmCourse);
					int courseId = this.getInteger(hlpCourse.getAttribute("CourseID"));
					// The student list is loaded before the ownership check; for a course the
					// teacher doesn't own, the throw still follows.
					Map<Integer, Integer> validStus = this.getValidStudentID(teacher_id, courseId, conn);

					if (!validCourse.containsKey(courseId))
						throw new DSAServiceException(this, "6", "您未被授權上傳此課程成績。(" + courseId + ")");

					// 檢查是否開放上傳成績。
					CourseUploadConfig config = this.CheckAllowUpload(teacher_id, courseId, conn);

					// For example, a course stored as "110:1" against a default of "110:2" fails
					// with code 10.
					if (!config.getSchoolYearSemester().equals(validCourse.get(courseId)))
						throw new DSAServiceException(this, "10", "成績輸入開放時間已超過。");

					for (Element elmScore : hlpCourse.getElements("Student")) {
						XmlHelper hlpStudent = new XmlHelper(elmScore);
						int studentId = this.getInteger(hlpStudent.getAttribute("StudentID"));

						if (!validStus.containsKey(studentId))
							throw new DSAServiceException(this, "7", "此學生非您課程的學生。(" + studentId + ")");

						String strScore = hlpStudent.getAttribute("Score");

						// Only an exactly empty Score is skipped; "  " reaches getFloat and fails
						// with code 5.
						if (strScore.equalsIgnoreCase("")) {
							continue;
						}

						// String.valueOf of the float is what gets substituted, so "85" is written
						// as "85.0".
						float score = this.getFloat(strScore);

						String result = template.replace("@CourseID", String.valueOf(courseId));
						result = result.replace("@StudentID", String.valueOf(studentId));
						result = result.replace("@Score", String.valueOf(score));

						statements.addBatch(result);
						executeRequired = true; // 有一筆以上的學生成績可提交。
					}
				}
			} else if (studentScores.size() > 0) {
				// 以學生成績單位儲存。
				for (Element elmCourse : studentScores) {
					XmlHelper hlpCourse = new XmlHelper(elmCourse);
					int courseId = this.getInteger(hlpCourse.getElementText("Condition/CourseID"));
					int studentId = this.getInteger(hlpCourse.getElementText("Condition/StudentID"));
					String strScore = hlpCourse.getElementText("Field/Score");

					if (strScore.equalsIgnoreCase("")) {
						continue;
					}

					float score = this.getFloat(strScore);
					// In this branch the student list and upload settings are queried again for
					// every SemesterScore element, even for a course already seen.
					Map<Integer, Integer> validStus = this.getValidStudentID(teacher_id, courseId, conn);

					if (!validStus.containsKey(studentId))
						throw new DSAServiceException(this, "7", "此學生非您課程的學生。(" + studentId + ")");

					if (!validCourse.containsKey(courseId))
						throw new DSAServiceException(this, "6", "您未被授權上傳此課程成績。(" + courseId + ")");

					// 檢查是否開放上傳成績。
					CourseUploadConfig config = this.CheckAllowUpload(teacher_id, courseId, conn);

					if (!config.getSchoolYearSemester().equals(validCourse.get(courseId)))
						throw new DSAServiceException(this, "10", "成績輸入開放時間已超過。");

					String result = template.replace("@CourseID", String.valueOf(courseId));
					result = result.replace("@StudentID", String.valueOf(studentId));
					result = result.replace("@Score", String.valueOf(score));

					statements.addBatch(result);
					executeRequired = true; // 至少有一筆學生成績可提交。
				}
			}

			// The Response root is always returned. EffectRows is added only when something was
			// batched, and the commit still runs when nothing was.
			XmlHelper rsp = new XmlHelper("Response");

			// 假如有排入要更新的批次命令。
			if (executeRequired) {
				// 開始更新成績。
				int[] counts = statements.executeBatch();
				int sum = 0;
				for (int count : counts)
					sum += count;

				rsp.addElement(".", "EffectRows", String.valueOf(sum));
			}

			this.response.setContent(rsp.getBaseXml());

			// 全部更新完成後，再儲存變更。
			conn.commit();

		} catch (BatchUpdateException ex) {
			throw new DSAServiceException(this.getClass().getName(), "5",
					(ex.getNextException() == null ? ex : ex.getNextException()).getMessage(), ex);
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		} catch (DSAServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		} finally {
			// 未儲存的變更隨連線關閉而取消。
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * Any parse failure, including null input, becomes code 4 carrying the offending text.
	 */
	private int getInteger(String input) {
		try {
			return Integer.parseInt(input);
		} catch (Exception ex) {
			throw new DSAServiceException(this, "4", "此資料不是數字。(" + input + ")", ex);
		}
	}

	/**
	 * Float.parseFloat on null throws NullPointerException, which is caught here and reported as
	 * code 5.
	 */
	private float getFloat(String input) {
		try {
			return Float.parseFloat(input);
		} catch (Exception ex) {
			throw new DSAServiceException(this, "5", "此資料不是數字。(" + input + ")", ex);
		}
	}

	/**
	 * Code 8 covers three cases, all with the same message: no start time or a start in the
	 * future, no end time or an end in the past, and the allow flag being false.
	 */
	private CourseUploadConfig CheckAllowUpload(int teacherId, int courseId, Connection conn) throws Exception {
		CourseUploadConfig config = new CourseUploadConfig(teacherId, courseId, conn);

		Date now = new Date();
		Date start_time = config.getStartTime();
		Date end_time = config.getEndTime();

		if (start_time == null || start_time.after(now) == true)
			throw new DSAServiceException(this, "8", "成績輸入未開放。(" + courseId + ")");

		if (end_time == null || end_time.before(now) == true)
			throw new DSAServiceException(this, "8", "成績輸入未開放。(" + courseId + ")");

		if (!config.getAllowUpload())
			throw new DSAServiceException(this, "8", "成績輸入未開放。(" + courseId + ")");

		return config;
	}

	private class CourseUploadConfig {

		private Date _start_time;
		private Date _end_time;
		private boolean _allow_upload;
		private int _default_schoolyear;
		private int _default_semester;

		/**
		 * Unlike the exam version, QueryCourseUploadTime here gets only the course id.
		 */
		public CourseUploadConfig(int teacherID, int courseID, Connection conn) throws SQLException, ParseException {
			Statement semesterCmd = conn.createStatement();
			ResultSet semesterResult = semesterCmd.executeQuery(resources.get("QueryDefaultSemester").getTextContent());

			if (semesterResult.next()) {
				XmlHelper hlpSemester = new XmlHelper(XmlHelper.parseXml(semesterResult.getString("content")));
				this._default_schoolyear = Integer.parseInt(hlpSemester.getElementText("DefaultSchoolYear"));
				this._default_semester = Integer.parseInt(hlpSemester.getElementText("DefaultSemester"));

				semesterResult.close();

				PreparedStatement cmd = conn.prepareStatement(resources.get("QueryCourseUploadTime").getTextContent());
				cmd.setInt(1, courseID);

				ResultSet result = cmd.executeQuery();
				if (result.next()) {
					this._allow_upload = result.getBoolean("allow_upload");

					// A null or unparsable time leaves the field null, which CheckAllowUpload
					// treats as closed.
					try {
						String dateString = result.getString("start_time");
						DateFormat df = new SimpleDateFormat(SetCourseScore.DateTimePattern);
						this._start_time = df.parse(dateString);
					} catch (Exception ex) {
						this._start_time = null;
					}

					try {
						String dateString = result.getString("end_time");
						DateFormat df = new SimpleDateFormat(SetCourseScore.DateTimePattern);
						this._end_time = df.parse(dateString);
					} catch (Exception ex) {
						this._end_time = null;
					}

				} else {
					// Without a settings row the flag is false, so CheckAllowUpload rejects the
					// course.
					this._allow_upload = false;
					this._start_time = Calendar.getInstance().getTime();
					this._end_time = this._start_time;
				}

				result.close();
			} else {
				// A missing default-semester row fails with code 9.
				throw new DSAServiceException(this, "9", "取得系統預設學年度學期錯誤。");
			}
		}

		public int getSchoolYear() {
			return this._default_schoolyear;
		}

		public int getSemester() {
			return this._default_semester;
		}

		public String getSchoolYearSemester() {
			return this.getSchoolYear() + ":" + this.getSemester();
		}

		public boolean getAllowUpload() {
			return this._allow_upload;
		}

		public Date getStartTime() {
			return this._start_time;
		}

		public Date getEndTime() {
			return this._end_time;
		}
	}

	/**
	 * Same lookup as in the exam service: course id mapped to "school_year:semester"; a repeated
	 * id keeps the later row.
	 */
	private Map<Integer, String> getValidCourses(Connection conn, int teacherID) throws Exception {
		PreparedStatement cmd = conn.prepareStatement(resources.get("QueryTeacherCourse").getTextContent());
		cmd.setInt(1, teacherID);
		ResultSet result = cmd.executeQuery();

		Map<Integer, String> map = new HashMap<Integer, String>();

		while (result.next())
			map.put(
					result.getInt("id"),
					result.getString("school_year") + ":" +
							result.getString("semester"));

		return map;
	}

	/**
	 * 取得合法的學生編號。
	 */
	private Map<Integer, Integer> getValidStudentID(int teacherId, int courseId, Connection conn) throws Exception {
		// This query takes the teacher id and then the course id. Only the map's keys are used
		// here, to test that the student belongs to the course.
		PreparedStatement cmd = conn.prepareStatement(resources.get("QueryCourseStudent").getTextContent());
		cmd.setInt(1, teacherId);
		cmd.setInt(2, courseId);

		ResultSet result = cmd.executeQuery();
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();

		while (result.next())
			map.put(result.getInt("StudentID"), result.getInt("SCAttendID"));

		return map;
	}
}
