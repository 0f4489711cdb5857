/*
 * Uploads a teacher's exam scores for one course from an XML request into the database as one
 * transaction. execute reads the teacher id from the user's properties and CourseID from the
 * request, checks that the course is among the teacher's courses, then loads the course's exam
 * settings into ExamInfoCollection and passes each Exam element to CourseExamUpdater. For each
 * exam the updater checks the access flags, the open time window and the semester, then batches a
 * delete of that exam's old scores followed by one insert per nonblank score. SQL text comes from
 * named entries in the service resources, and every failure leaves as a DSAServiceException
 * carrying a numeric code.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.math.BigDecimal;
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

/**
 * 上傳學生考試成績至資料庫。
 * 
 */
public class SetCourseExamScore extends DocumentService {

	public void execute() {

		Connection conn = null;
		try {

			conn = this.newDefaultConnection();

			XmlHelper hlpreq = new XmlHelper(this.request.getContent());

			// A missing TeacherID property makes parseInt fail with NumberFormatException, which
			// the final catch reports as code "3".
			int teacher_id = Integer.parseInt(this.userInfo.getProperties().getProperty("TeacherID"));

			int course_id = Integer.parseInt(hlpreq.getAttribute("CourseID"));

			// Auto-commit is switched off before any statement runs, so the delete and insert
			// batches of every exam stay uncommitted until the single commit below.
			conn.setAutoCommit(false);

			// 取得教師所授權的課程
			Map<Integer, String> validCourse = this.getValidCourse(conn, teacher_id);
			String courseSchoolYearSemester; // 課程學年度學期

			// 判斷要上傳的課程，教師是否獲得授權！
			if (!validCourse.containsKey(course_id)) {
				throw new DSAServiceException(this.getClass().getName(), "4", "您未被授權上傳此課程成績。");
			} else {
				// The value has the form "schoolYear:semester", for example "110:2", and is later
				// compared with the default semester of each exam.
				courseSchoolYearSemester = validCourse.get(course_id); // 取出課程學年度學期
			}

			// 取得預設學年度學期、教師課程開放時間、試別應用等資訊
			ExamInfoCollection templateInfo = new ExamInfoCollection(teacher_id, course_id, conn);

			// 課程成績更新物件實體
			CourseExamUpdater update = new CourseExamUpdater(course_id, teacher_id, conn, templateInfo);

			// 逐一處理試別成績更新！
			for (Element each : hlpreq.getElements("Exam")) {

				// Each exam is checked and executed in turn. If a later exam fails its checks, the
				// batches already executed for earlier exams are still uncommitted and are dropped
				// when the connection is closed.
				update.updateExamScore(each, courseSchoolYearSemester);

			} // end for

			// Commit is reached only if every exam passed its checks and its batch executed; any
			// earlier throw skips it.
			conn.commit();

		} catch (BatchUpdateException ex) {
			// 將 SQLException 包裝為 Web Service Exception！
			throw new DSAServiceException(this.getClass().getName(), "5",
					(ex.getNextException() == null ? ex : ex.getNextException()).getMessage(), ex);
		} catch (SQLException ex) {
			// 將 SQLException 包裝為 Web Service Exception！
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (ClassNotFoundException ex) {
			// 將 ClassNotFoundException 包裝為 Web Service Exception！
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		} catch (DSAServiceException ex) {
			// 重新拋出 DSA Web Service Exception！
			throw ex;
		} catch (Exception ex) {
			// 將 Exception 包裝為 Web Service Exception！
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		} finally {
			// Runs on success and on every failure path, so the connection is released whatever is
			// thrown.
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * 取得此教師授權可以修改的課程代碼與其學年度學期。
	 */
	private Map<Integer, String> getValidCourse(Connection conn, int teacherID) throws Exception {
		// The query takes one parameter, the teacher id, and must return columns id, school_year
		// and semester.
		PreparedStatement cmd = conn
				.prepareStatement(this.resources.get("QueryTeacherCourse").getTextContent());

		cmd.setInt(1, teacherID);
		ResultSet result = cmd.executeQuery();

		Map<Integer, String> map = new HashMap<Integer, String>();
		while (result.next()) {
			// A null school_year becomes the text "null", so the key still builds but will not
			// match any default semester.
			map.put(result.getInt("id"), result.getString("school_year") + ":" + result.getString("semester"));
		}

		// An empty map means the teacher has no courses, so any CourseID then fails with code "4";
		// a course id returned twice keeps only its last semester.
		return map;
	}

	/**
	 * Holds the course, teacher, connection and exam settings for one request, and builds its
	 * StudentID-to-SCAttendID map once, when it is constructed.
	 */
	private class CourseExamUpdater {
		private int _course_id;
		private int _teacher_id;
		private Connection _conn;
		private Map<String, Integer> _attend_id_map;

		/** 試別目前資訊集合。 */
		private ExamInfoCollection exam_infos;

		/**
		 * 課程考試更新物件建構子。
		 */
		public CourseExamUpdater(int courseID, int teacherID, Connection conn,
				ExamInfoCollection templateInfo) throws Exception {
			this._course_id = courseID;
			this._teacher_id = teacherID;
			this._conn = conn;
			this.exam_infos = templateInfo;
			// Loading the enrolled students here means every exam in the request is checked
			// against the same student list.
			this._attend_id_map = this.getAttendIDCollection();
		}

		/**
		 * Checks run in a fixed order before any SQL is batched: exam used by the course (7), open
		 * to teachers (8), score entry used (9), inside the time window (9), same semester (11);
		 * the first check that fails throws.
		 */
		public void updateExamScore(Element examInfo, String schoolYearSemester) throws Exception {

			// 取出試別代號
			XmlHelper hlpeach = new XmlHelper(examInfo);

			int exam_id = Integer.parseInt(examInfo.getAttribute("ExamID"));

			ExamInfo ei = this.exam_infos.getExamInfo(exam_id);

			if (ei == null) {
				throw new DSAServiceException(this.getClass().getName(), "7", "此課程並未使用此試別("
						+ exam_id + ")。");
			}

			if (!ei.getOpenTeacherAccess()) {
				throw new DSAServiceException(this.getClass().getName(), "8", "目前此試別並未開放教師輸入成績。");
			}

			if (!ei.getUseScore()) {
				throw new DSAServiceException(this.getClass().getName(), "9",
						"此試別不需要輸入「分數評量」。");
			}

			if (!ei.isValidDate()) {
				throw new DSAServiceException(this.getClass().getName(), "9", "此試別並未開放輸入成績(開放時間："
						+ ei.getDateTimeSpan() + ")。");
			}

			// 課程學年度學期須與系統預設學年度學期相同
			if (!ei.getSchoolYearSemester().equals(schoolYearSemester)) {
				throw new DSAServiceException(this, "11", "成績輸入開放時間已超過");
			}

			// 建立試別考試更新SQL命令集。
			Statement cmd = this._conn.createStatement();

			// 刪除舊有試別成績
			cmd.addBatch(this.getDeleteCourseScoreSql(exam_id));

			// Set only when a Student element adds an insert; if every Student score is blank or
			// there are no Student elements, Score elements are read instead.
			boolean isStudent = false;

			// 處理學生清單
			for (Element each : hlpeach.getElements("Student")) {

				// DOM getAttribute returns an empty string when the attribute is absent, so a
				// Student without Score is skipped as blank.
				String sid = each.getAttribute("StudentID");
				String score = each.getAttribute("Score");

				// 忽略空白分數
				if (score.trim().equals("")) {
					// A skipped student gets no insert, and the delete batched above still removes
					// that student's old score, so a blank entry clears it.
					continue;
				}

				// 檢查此學生是否修課！
				if (!this._attend_id_map.containsKey(sid)) {
					throw new DSAServiceException(this.getClass().getName(), "6", "StudentID not exists："
							+ sid);
				}

				// 建立新增學生成績試別SQL。
				cmd.addBatch(this.getInsertSql(this._attend_id_map.get(sid), exam_id, score));

				isStudent = true;

			} // end for

			// 如果學生清單中沒有任何成績，再處理「分數評量」
			if (!isStudent) {

				// Fallback format: the score is the element's text content rather than an
				// attribute, with the same blank-skip and enrollment rules.
				for (Element each : hlpeach.getElements("Score")) {

					String sid = each.getAttribute("StudentID");

					String score = each.getTextContent();

					// 忽略空白分數
					if (score.trim().equals("")) {
						continue;
					}

					// 檢查此學生是否修課！
					if (!this._attend_id_map.containsKey(sid)) {
						throw new DSAServiceException(this.getClass().getName(), "6",
								"StudentID not exists：" + sid);
					}

					// 建立新增學生成績試別SQL。
					cmd.addBatch(this.getInsertSql(this._attend_id_map.get(sid), exam_id, score));
				}
			}

			// 執行 SQL 命令。
			cmd.executeBatch();
		}

		private Element GetFirstElementChild(Element each) {
			if (each == null)
				return null;
			for (int i = 0; i < each.getChildNodes().getLength(); i++) {
				Node child = each.getChildNodes().item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE)
					return (Element) child;
			}
			return null;
		}

		private String GetInnerXml(Element each) {
			StringBuilder builder = new StringBuilder();
			if (each == null)
				return "";
			for (int i = 0; i < each.getChildNodes().getLength(); i++) {
				Node child = each.getChildNodes().item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE)
					builder.append(XmlHelper.convertToString((Element) child));
				else if (child.getNodeType() == Node.CDATA_SECTION_NODE)
					builder.append(child.getTextContent());
			}
			return builder.toString();
		}

		/**
		 * 取得刪除試別學生成績 SQL 命令字串。
		 */
		private String getDeleteCourseScoreSql(int examID) {
			String sql = resources.get("DeleteCourseScore").getTextContent();
			// Placeholders are filled by plain text replacement, so each occurrence of a
			// placeholder name in the resource text is replaced.
			sql = sql.replace("@ExamID", String.valueOf(examID));
			sql = sql.replace("@CourseID", String.valueOf(this._course_id));
			sql = sql.replace("@ExamID", String.valueOf(this._teacher_id));
			sql = sql.replace("@TeacherID", String.valueOf(this._teacher_id));
			// 單引號字串要以兩個單引號取代！
			sql = sql.replace("'", "''");
			return sql;
		}

		/**
		 * 取得資料庫中此課程的修課學生集合。
		 */
		private Map<String, Integer> getAttendIDCollection() throws Exception {
			// The query takes the course id as its only parameter and must return StudentID and
			// SCAttendID columns.
			PreparedStatement cmd = this._conn
					.prepareStatement(resources.get("QueryCourseStudent")
							.getTextContent());

			cmd.setInt(1, this._course_id);
			ResultSet result = cmd.executeQuery();

			Map<String, Integer> map = new HashMap<String, Integer>();
			while (result.next()) {
				// Keys are the StudentID strings exactly as stored, so request ids must match them
				// character for character.
				map.put(result.getString("StudentID"), result.getInt("SCAttendID"));
			}

			return map;
		}

		/**
		 * 將 XML 規格的成績轉換為 SQL 命令字串，準備更新資料庫，新增試別成績！
		 */
		private String getInsertSql(int attendID, int examID, String score) {
			String sql = resources.get("InsertScoreTemplate")
					.getTextContent();
			sql = sql.replace("@SCAttendID", String.valueOf(attendID));
			sql = sql.replace("@ExamID", String.valueOf(examID));

			// Only the exact text "缺" maps to -1; any other text must parse as a BigDecimal after
			// trimming, so "085.50" becomes 85.50 and "1E2" becomes 100, while "abc" throws
			// NumberFormatException, reported by execute as code "3".
			if (score.equals("缺")) {
				sql = sql.replace("@Score", "-1");
			} else {
				// 只允許數值分數寫入 SQL
				sql = sql.replace("@Score", new BigDecimal(score.trim()).toPlainString());
			}

			return sql;
		}
	}

	/**
	 * 試別資訊項目。
	 * 
	 */
	private class ExamInfo {

		private int exam_id;
		private boolean use_score;
		private boolean open_ta;
		/**
		 * Either time may be null when the database has no value, and isValidDate then treats the
		 * exam as closed.
		 */
		private Date start_time;
		private Date end_time;
		private int _default_schoolyear;
		private int _default_semester;

		public ExamInfo(int examId, boolean useScore, boolean openTA, String startTime,
				String endTime, int schoolYear, int semester) throws ParseException {

			// Database times must match this pattern, such as "2023/09/01 08:30"; any other form
			// makes parse throw ParseException, reported by execute as code "3".
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

			if (startTime == null) {
				this.start_time = null;
			} else {
				this.start_time = df.parse(startTime);
			}

			if (endTime == null) {
				this.end_time = null;
			} else {
				this.end_time = df.parse(endTime);
			}

			this.exam_id = examId;
			this.use_score = useScore;
			this.open_ta = openTA;

			this._default_schoolyear = schoolYear;
			this._default_semester = semester;
		}

		/**
		 * Open only when start is not after now and end is not before now: with start 08:00 and
		 * end 17:00, a request at 12:00 passes, while one at 07:59 or at 17:01 fails.
		 */
		public boolean isValidDate() {
			Date now = new Date();

			if (this.start_time == null || this.start_time.after(now)) {
				return false;
			}

			if (this.end_time == null || this.end_time.before(now)) {
				return false;
			}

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

		/**
		 * Gives the same pattern as the parser for the error message, or a fixed notice when
		 * either bound is missing.
		 */
		public String getDateTimeSpan() {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			if (this.start_time == null || this.end_time == null) {
				return "時間設定錯誤。";
			} else {
				return df.format(this.start_time) + " ~ " + df.format(this.end_time);
			}
		}

		/**
		 * Builds the "schoolYear:semester" key in the same form as getValidCourse so that the two
		 * strings can be compared with equals.
		 */
		public String getSchoolYearSemester() {
			return this._default_schoolyear + ":" + this._default_semester;
		}
	}

	/**
	 * 課程試別資訊收集。
	 * 
	 */
	private class ExamInfoCollection {
		/**
		 * Keyed by ref_exam_id; a duplicate exam row replaces the earlier one.
		 */
		private Map<Integer, ExamInfo> exams;

		public ExamInfoCollection(int teacherID, int courseID, Connection conn) throws SQLException,
				ParseException {
			// Only the first row of the default-semester query is read; its content column holds
			// XML with DefaultSchoolYear and DefaultSemester elements.
			Statement semesterCmd = conn.createStatement();

			ResultSet semesterResult = semesterCmd.executeQuery(resources
					.get("QueryDefaultSemester").getTextContent());

			if (semesterResult.next()) {
				XmlHelper hlpSemester = new XmlHelper(XmlHelper.parseXml(semesterResult
						.getString("content")));

				int schoolYear = Integer.parseInt(hlpSemester.getElementText("DefaultSchoolYear"));
				int semester = Integer.parseInt(hlpSemester.getElementText("DefaultSemester"));

				semesterResult.close();

				PreparedStatement cmd = conn
						.prepareStatement(resources
								.get("QueryCourseUploadTime").getTextContent());

				// Parameter order is teacher id first, then course id, matching the placeholders
				// in the QueryCourseUploadTime text.
				cmd.setInt(1, teacherID);
				cmd.setInt(2, courseID);

				ResultSet result = cmd.executeQuery();

				this.exams = new HashMap<Integer, ExamInfo>();

				while (result.next()) {

					// Every exam receives the same system default year and semester, not the
					// course's own, which is what lets updateExamScore reject courses from other
					// semesters.
					ExamInfo ei = new ExamInfo(result.getInt("ref_exam_id"),
							result.getBoolean("use_score"), result.getBoolean("open_ta"),
							result.getString("start_time"), result.getString("end_time"),
							schoolYear, semester);

					this.exams.put(ei.getExamID(), ei);
				}

				result.close();
			} else {
				// No default-semester row means no exam settings can be built, so the whole upload
				// stops with code "10".
				throw new DSAServiceException(this, "10", "取得系統預設學年度學期錯誤。");
			}
		}

		/**
		 * Returns null for an exam the course does not use, which updateExamScore turns into error
		 * code "7".
		 */
		public ExamInfo getExamInfo(int examId) {
			if (this.exams.containsKey(examId)) {
				return this.exams.get(examId);
			} else {
				return null;
			}
		}
	}
}
