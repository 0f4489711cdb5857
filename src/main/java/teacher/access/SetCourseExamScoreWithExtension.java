/*
 * Saves one course's exam scores for the signed-in teacher, with optional extension data for each
 * student, inside a single transaction. The request's CourseID must be one of the teacher's
 * courses. ExamInfoCollection loads the system default semester and the exam settings for the
 * course. CourseExamUpdater then checks each Exam element against those settings and runs one
 * batch for it: the DeleteCourseScore statement followed by one insert per scored student. The
 * commit happens only after every exam succeeds, and each failure is mapped to a
 * DSAServiceException code.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetCourseExamScoreWithExtension extends DocumentService {

	public void execute() {
		Connection conn = null;

		try {
			conn = newDefaultConnection();

			XmlHelper hlpreq = new XmlHelper(request.getContent());

			// The teacher id comes from the caller's user properties, not from the request. A
			// missing or non-numeric value throws NumberFormatException, which the final catch
			// reports as code 3.
			int teacher_id = Integer.parseInt(this.userInfo.getProperties().getProperty("TeacherID"));
			int course_id = Integer.parseInt(hlpreq.getAttribute("CourseID"));

			// Auto-commit is off so that the batches from every Exam element are committed
			// together by the single commit below.
			conn.setAutoCommit(false);

			// Keys are the ids of the teacher's courses and values are "school_year:semester"
			// strings, later compared with the exam's default-semester string.
			Map<Integer, String> validCourse = this.getValidCourse(conn, teacher_id);
			if (!validCourse.containsKey(course_id))
				throw new DSAServiceException(this.getClass().getName(), "4", "您未被授權上傳此課程成績。");

			ExamInfoCollection templateInfo = new ExamInfoCollection(teacher_id, course_id, conn);

			CourseExamUpdater update = new CourseExamUpdater(course_id, teacher_id, conn, templateInfo);

			for (Element each : hlpreq.getElements("Exam")) {
				// Each Exam element is checked and executed in turn, so a failure on a later exam
				// throws before the commit is reached.
				update.updateExamScore(each, validCourse.get(course_id));
			}

			conn.commit();

		} catch (BatchUpdateException ex) {
			// The message comes from the chained next exception when there is one, otherwise from
			// the batch exception itself.
			throw new DSAServiceException(this.getClass().getName(), "5",
					(ex.getNextException() == null ? ex : ex.getNextException()).getMessage(), ex);
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		} catch (DSAServiceException ex) {
			// Rethrown unchanged so that validation codes such as 4, 6 or 7 are not rewrapped as
			// code 3.
			throw ex;
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex1) {
				}
			}
		}
	}

	/**
	 * Runs QueryTeacherCourse with the teacher id as its only parameter; if a course id appears
	 * twice, the later row's semester string wins.
	 */
	private Map<Integer, String> getValidCourse(Connection conn, int teacherID) throws Exception {
		PreparedStatement cmd = conn.prepareStatement(this.resources.get("QueryTeacherCourse").getTextContent());
		cmd.setInt(1, teacherID);
		ResultSet result = cmd.executeQuery();

		Map<Integer, String> map = new HashMap<Integer, String>();
		while (result.next())
			map.put(result.getInt("id"),
					result.getString("school_year") + ":" +
							result.getString("semester"));

		return map;
	}

	/**
	 * The student-to-attendance map is loaded once in the constructor and reused for every Exam
	 * element of the request.
	 */
	private class CourseExamUpdater {
		private int _course_id;
		private int _teacher_id;
		private Connection _conn;
		private Map<String, Integer> _attend_id_map;
		private ExamInfoCollection exam_infos;

		public CourseExamUpdater(int courseID, int teacherID, Connection conn, ExamInfoCollection templateInfo)
				throws Exception {
			this._course_id = courseID;
			this._teacher_id = teacherID;
			this._conn = conn;
			this.exam_infos = templateInfo;

			this._attend_id_map = this.getAttendIDCollection();
		}

		public void updateExamScore(Element examInfo, String schoolYearSemester) throws Exception {
			XmlHelper hlpeach = new XmlHelper(examInfo);

			int exam_id = Integer.parseInt(examInfo.getAttribute("ExamID"));

			// The checks run in this order: exam set up for the course (7), teacher access open
			// (8), score entry used (9), current time inside the window (also 9), default semester
			// equal to the course's semester (11). The first check that fails throws.
			ExamInfo ei = this.exam_infos.getExamInfo(exam_id);
			if (ei == null)
				throw new DSAServiceException(this.getClass().getName(), "7", "此課程並未使用此試別(" + exam_id + ")。");

			if (ei.getOpenTeacherAccess() != true)
				throw new DSAServiceException(this.getClass().getName(), "8", "目前此試別並未開放教師輸入成績。");

			if (ei.getUseScore() != true)
				throw new DSAServiceException(this.getClass().getName(), "9", "此試別不需要輸入「分數評量」。");

			if (ei.isValidDate() != true)
				throw new DSAServiceException(this.getClass().getName(), "9", "此試別並未開放輸入成績。");

			// For example, a course stored as "110:1" while the system default is "110:2" fails
			// here with code 11.
			if (!ei.getSchoolYearSemester().equals(schoolYearSemester)) {
				throw new DSAServiceException(this, "11", "成績輸入開放時間已超過");
			}

			Statement cmd = this._conn.createStatement();

			// The DeleteCourseScore statement is queued first, so it runs ahead of this exam's
			// inserts within the same batch.
			cmd.addBatch(this.getDeleteCourseScoreSql(exam_id));

			for (Element each : hlpeach.getElements("Student")) {
				String sid = each.getAttribute("StudentID");
				String score = each.getAttribute("Score");
				Element elmext = this.GetFirstElementChild(each);
				// The extension is the inner content of the Student's first element child. For
				// example, <Student><Ext><A/></Ext></Student> yields the serialized <A/>.
				String extension = (elmext == null) ? "" : this.GetInnerXml(elmext);

				// A blank or whitespace-only Score skips the student, so that student gets no
				// insert for this exam.
				if (score.trim().equals("")) {
					continue;
				}

				// An unknown student aborts the whole request with code 6, even when other
				// students were already queued.
				if (!this._attend_id_map.containsKey(sid))
					throw new DSAServiceException(this.getClass().getName(), "6", "StudentID not exists：" + sid);

				cmd.addBatch(this.getInsertSql(this._attend_id_map.get(sid), exam_id, score, extension));
			}

			// Executes this exam's batch now; the results become permanent only at the commit in
			// execute.
			cmd.executeBatch();
		}

		/**
		 * Text and comment nodes are passed over. Returns null when the argument is null or has no
		 * element child.
		 */
		private Element GetFirstElementChild(Element each) {

			if (each == null)
				return null;

			for (int i = 0; i < each.getChildNodes().getLength(); i++) {
				Node child = each.getChildNodes().item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) child;
				}
			}
			return null;
		}

		/**
		 * Element children are appended in serialized form and CDATA sections as raw text; plain
		 * text and comment nodes are dropped. For example, children "x", <B/> and CDATA "y" give
		 * serialized <B/> followed by y.
		 */
		private String GetInnerXml(Element each) {

			StringBuilder builder = new StringBuilder();
			if (each == null)
				return "";

			for (int i = 0; i < each.getChildNodes().getLength(); i++) {
				Node child = each.getChildNodes().item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					builder.append(XmlHelper.convertToString((Element) child));
				} else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
					builder.append(child.getTextContent());
				}
			}

			return builder.toString();
		}

		private String getDeleteCourseScoreSql(int examID) {
			String sql = resources.get("DeleteCourseScore").getTextContent();

			sql = sql.replace("@ExamID", String.valueOf(examID));
			sql = sql.replace("@CourseID", String.valueOf(this._course_id));
			sql = sql.replace("@ExamID", String.valueOf(this._teacher_id));
			sql = sql.replace("@TeacherID", String.valueOf(this._teacher_id));

			sql = sql.replace("'", "''");

			return sql;
		}

		/**
		 * This query takes only the course id. Keys stay as StudentID strings so they match the
		 * request attribute without parsing.
		 */
		private Map<String, Integer> getAttendIDCollection() throws Exception {
			PreparedStatement cmd = this._conn.prepareStatement(resources.get("QueryCourseStudent").getTextContent());
			cmd.setInt(1, this._course_id);

			ResultSet result = cmd.executeQuery();
			Map<String, Integer> map = new HashMap<String, Integer>();

			while (result.next())
				map.put(result.getString("StudentID"), result.getInt("SCAttendID"));

			return map;
		}

		private String getInsertSql(int attendID, int examID, String score, String extension) {

			String sql = "";

			if (extension.equalsIgnoreCase(""))
				sql = resources.get("InsertScoreTemplate").getTextContent();
			else {
				sql = resources.get("InsertScoreTemplateWithExtension").getTextContent();
			}

			sql = sql.replace("@SCAttendID", String.valueOf(attendID));
			sql = sql.replace("@ExamID", String.valueOf(examID));

			// The literal marker 缺 is stored as -1.
			if (score.equals("缺")) {
				sql = sql.replace("@Score", "-1");
			} else {
				// Only numeric scores may be placed into the statement text.
				Double.parseDouble(score);
				// For non-numeric text, Double.parseDouble throws NumberFormatException, which
				// becomes code 3. The original text, not the parsed number, goes into the
				// statement.
				sql = sql.replace("@Score", score);
			}
			// 延伸資料最後才替換，其中的文字不再被替換。
			sql = sql.replace("@Extension", extension.replace("'", "''"));

			return sql;
		}
	}

	/**
	 * The default semester is read from the XML in the content column of QueryDefaultSemester.
	 * Every ExamInfo built here carries that same semester.
	 */
	private class ExamInfoCollection {

		private Map<Integer, ExamInfo> exams;

		public ExamInfoCollection(int teacherID, int courseID, Connection conn) throws SQLException, ParseException {
			Statement semesterCmd = conn.createStatement();
			ResultSet semesterResult = semesterCmd.executeQuery(resources.get("QueryDefaultSemester").getTextContent());

			// Only the first row is read. With no row, the request fails with code 10.
			if (semesterResult.next()) {
				XmlHelper hlpSemester = new XmlHelper(XmlHelper.parseXml(semesterResult.getString("content")));
				int schoolYear = Integer.parseInt(hlpSemester.getElementText("DefaultSchoolYear"));
				int semester = Integer.parseInt(hlpSemester.getElementText("DefaultSemester"));

				semesterResult.close();

				PreparedStatement cmd = conn
						.prepareStatement(resources
								.get("QueryCourseUploadTime")
								.getTextContent());
				cmd.setInt(1, teacherID);
				cmd.setInt(2, courseID);

				ResultSet result = cmd.executeQuery();

				this.exams = new HashMap<Integer, ExamInfo>();

				while (result.next()) {

					ExamInfo ei = new ExamInfo(
							result.getInt("ref_exam_id"),
							result.getBoolean("use_score"),
							result.getBoolean("open_ta"),
							result.getString("start_time"),
							result.getString("end_time"),
							schoolYear,
							semester);

					this.exams.put(ei.getExamID(), ei);
				}

				result.close();
			} else {
				throw new DSAServiceException(this, "10", "取得系統預設學年度學期錯誤。");
			}
		}

		/**
		 * Returns null for an exam that has no row for this teacher and course; updateExamScore
		 * turns that into code 7.
		 */
		public ExamInfo getExamInfo(int examId) {
			if (exams.containsKey(examId)) {
				return this.exams.get(examId);
			} else {
				return null;
			}
		}
	}

	private class ExamInfo {
		private int exam_id;
		private boolean use_score;
		private boolean open_ta;
		private Date start_time;
		private Date end_time;

		private int _default_schoolyear;
		private int _default_semester;

		public ExamInfo(int examId, boolean useScore, boolean openTA, String startTime, String endTime, int schoolYear,
				int semester) throws ParseException {
			// Times must match "yyyy/MM/dd HH:mm". Any other text throws ParseException, which
			// reaches execute as code 3; null leaves the time unset.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

			if (startTime == null)
				this.start_time = null;
			else
				this.start_time = df.parse(startTime);

			if (endTime == null)
				this.end_time = null;
			else
				this.end_time = df.parse(endTime);

			this.exam_id = examId;
			this.use_score = useScore;
			this.open_ta = openTA;

			this._default_schoolyear = schoolYear;
			this._default_semester = semester;
		}

		/**
		 * A missing start or end counts as closed. A start exactly equal to now passes, because
		 * only after(now) rejects it.
		 */
		public boolean isValidDate() {
			Date now = new Date();

			if (this.start_time == null || this.start_time.after(now))
				return false;

			if (this.end_time == null || this.end_time.before(now))
				return false;

			return true;
		}

		public int getExamID() {
			return this.exam_id;
		}

		public boolean getUseScore() {
			return this.use_score;
		}

		public boolean getOpenTeacherAccess() {
			return this.open_ta;
		}

		public String getDateTimeSpan() {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			if (this.start_time == null) {
				return "時間設定錯誤。";
			}

			return df.format(this.start_time) + " ~ " + df.format(this.end_time);
		}

		/**
		 * Builds "year:semester" in the same form as getValidCourse's values, so the two can be
		 * compared with equals.
		 */
		public String getSchoolYearSemester() {
			return _default_schoolyear + ":" + _default_semester;
		}
	}
}
