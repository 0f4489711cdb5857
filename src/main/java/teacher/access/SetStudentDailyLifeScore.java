/*
 * Saves a teacher's daily-life text scores for students in the teacher's class into
 * sems_moral_score, for the default school year and semester. execute first loads four things: the
 * input window for each grade and the default term, the students who already have a record for
 * that term, the teacher's students with their grades, and the request's Student elements as score
 * records. Each record must belong to the class and fall inside its grade's window. It then
 * becomes an UPDATE or INSERT, added to a batch on a prepared statement keyed by its SQL text. All
 * batches run in one transaction, committed after the response is set.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class SetStudentDailyLifeScore extends DocumentService
{
	/**
	 * Parses the Start and End attributes of each input-time setting, to the minute and on a
	 * 24-hour clock.
	 */
	public static final String DateTimePattern = "yyyy/MM/dd HH:mm";

	@Override
	public void execute()
	{
		Connection conn = null;
		try
		{
			conn = newDefaultConnection();
			// A missing or non-numeric TeacherID throws NumberFormatException, which the generic
			// catch reports as code 3.
			int teacher_id = Integer.parseInt(userInfo.getProperties()
					.getProperty("TeacherID"));

			// Autocommit is off, so no batch is committed until every record has passed the class
			// and time checks and all batches have run; closing the connection drops the rest.
			conn.setAutoCommit(false);
			// 讀取各年級輸入時間設定與預設學年度學期
			DailyLifeInputConfig config = new DailyLifeInputConfig(conn);
			// 重要:這邊為取得該系統的時間
			Calendar current = Calendar.getInstance();
			// Read once, so every record in the request is checked against the same instant.
			Date cd = current.getTime();
			// 取得目前已存在日常生活成績的學生名單
			ExistsDailyLifes exists_records = new ExistsDailyLifes(conn, config,
					teacher_id);
			// 老師班級有效學生名單
			StudentValidList ok_students = new StudentValidList(conn,
					teacher_id);
			// 產生SQL語法
			DailyLifeScoreCollection sql_gener = new DailyLifeScoreCollection(
					request.getContent(), config);
			// 一般回應結果
			XmlHelper rsp = new XmlHelper("Response");
			// Set for every record that passes the checks, even one that yields no SQL. A request
			// whose students carry no scores still answers EffectRows 0, while an empty request
			// gets no EffectRows element.
			boolean executeRequired = false;
			// 執行SQL
			Map<String, PreparedStatement> cmds = new LinkedHashMap<String, PreparedStatement>();

			// The first record that fails a check throws, which aborts the whole request before
			// any batch runs.
			for (DailyLifeScore each : sql_gener)
			{

				if (ok_students.contains(each.getStudentID()) == false) // 不是本班學生
				{
					throw new DSAServiceException(
							this,
							"9",
							"此學生並不是您班級的學生(學生編號："
									+ each.getStudentID() + ")。");
				}
				int grade = ok_students.getGrade(each.getStudentID());
				// A grade with no configured window gets a start 100 years ahead and an end 100
				// years back, so both tests hold and input is refused with code 8.
				if (config.getStart(grade).after(cd)
						|| config.getEnd(grade).before(cd))
				{
					throw new DSAServiceException(this, "8", "目前並未開放輸入資料。");
				}

				String sql;
				// A student with an existing record for the term is updated in place; anyone else
				// gets a new row inserted.
				if (exists_records.contains(each.getStudentID()))
					sql = each.generateUpdateStatement();
				else
					sql = each.generateInsertStatement();
				if (sql.length() > 0)
				{
					// The year, semester and student ID are written into the SQL text. A statement
					// is therefore reused only when the same student appears more than once in the
					// request.
					PreparedStatement cmd = cmds.get(sql);
					if (cmd == null)
					{
						cmd = conn.prepareStatement(sql);
						cmds.put(sql, cmd);
					}
					each.setParameters(cmd);
					cmd.addBatch();
				}
				executeRequired = true;
			}
			if (executeRequired)
			{
				int sum = 0;
				for (PreparedStatement cmd : cmds.values())
					for (int i : cmd.executeBatch())
						sum += i;
				// Adds together the update counts that the driver returns for every batched row.
				rsp.addElement(".", "EffectRows", String.valueOf(sum));
			}
			// The response is set before the commit, so a failing commit still surfaces as an
			// SQLException with code 1.
			response.setContent(rsp.getBaseXml());
			conn.commit();
		}
		catch (BatchUpdateException ex)
		{
			// Code 5 reports the message of the chained exception that the driver attaches to a
			// failed batch, or the batch's own message when there is none.
			throw new DSAServiceException(this.getClass().getName(), "5",
					(ex.getNextException() == null ? ex : ex.getNextException()).getMessage(), ex);
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this.getClass().getName(), "1",
					ex.getMessage(), ex);
		}
		catch (DSAServiceException ex)
		{
			// Passed through unchanged so codes raised by the checks (4, 6, 8, 9) are not
			// rewrapped as code 3.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new DSAServiceException(this.getClass().getName(), "3",
					ex.getMessage(), ex);
		}
		finally
		{
			ConnectionUtil.closeConnection(conn);
		}
	}

	private static DateFormat getDateFormater()
	{
		// Built fresh on each call because SimpleDateFormat keeps mutable parse state.
		return new SimpleDateFormat(DateTimePattern);
	}

	/**
	 * Holds the default school year and semester, plus per-grade start and end times of the input
	 * window.
	 */
	private class DailyLifeInputConfig
	{
		private int _school_year;
		private int _semester;

		private HashMap<Integer, Date> _start_times = new HashMap<Integer, Date>();
		private HashMap<Integer, Date> _end_times = new HashMap<Integer, Date>();

		public DailyLifeInputConfig(Connection dbconn) throws SQLException,
				DSAServiceException
		{
			Statement cmd = dbconn.createStatement();
			Statement cmdSemester = dbconn.createStatement();

			// Both query texts come from the service's resources. Only the first row of each
			// result is read.
			ResultSet setConfig = cmd
					.executeQuery(resources.get("DailyLifeInputConfig")
							.getTextContent());
			ResultSet setSemester = cmdSemester
					.executeQuery(resources.get("SemesterConfig")
							.getTextContent());

			// With no configuration row the maps stay empty, so every grade is treated as closed.
			if (setConfig.next())
			{
				XmlHelper xhConfig = new XmlHelper(XmlHelper
						.parseXml(setConfig.getString("content")));
				String strInputtimes = xhConfig.getElement(
						"Configuration[@Name='XmlData']").getTextContent();

				XmlHelper inputTimes = new XmlHelper(
						XmlHelper.parseXml(strInputtimes));

				DateFormat format = getDateFormater();

				for (XmlHelper each : inputTimes
						.getAsHelpers("InputTimeControl/Time"))
				{
					try
					{
						String strStart = each.getAttribute("Start");
						String strEnd = each.getAttribute("End");

						// A blank Start or End leaves that grade without a window. A bad Grade or
						// date is dropped by the catch, and a later Time element for the same
						// grade overwrites an earlier one.
						if (strStart.equalsIgnoreCase("")
								|| strEnd.equalsIgnoreCase(""))
							continue;

						int grade = Integer.parseInt(each.getAttribute("Grade"));
						Date start = format.parse(strStart);
						Date end = format.parse(strEnd);

						_start_times.put(grade, start);
						_end_times.put(grade, end);
					}
					catch (Exception exx)
					{
						// 格式錯誤的設定略過不處理
						continue;
					}
				}
			}

			setSemester.next();
			XmlHelper xhSemester = new XmlHelper(XmlHelper.parseXml(setSemester
					.getString("content")));
			setConfig.close();
			setSemester.close();

			try
			{
				// If the semester content lacks either value or holds a non-integer, the upload is
				// refused with code 4.
				_school_year = Integer.parseInt(xhSemester
						.getElementText("DefaultSchoolYear"));
				_semester = Integer.parseInt(xhSemester
						.getElementText("DefaultSemester"));
			}
			catch (Exception ex)
			{
				throw new DSAServiceException(this, "4", "目前無法上傳資料。", ex);
			}
		}

		public int getSchoolYear()
		{
			return _school_year;
		}

		public int getSemester()
		{
			return _semester;
		}

		public Date getStart(int grade)
		{
			// Returns a date 100 years in the future so that a start check against the current
			// time always reports the window as not yet open.
			if (_start_times.containsKey(grade) == false)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.YEAR, 100); // 現在時間+100年
				return calendar.getTime();
			}

			return _start_times.get(grade);
		}

		public Date getEnd(int grade)
		{
			// Returns a date 100 years in the past so that an end check always reports the window
			// as closed.
			if (_end_times.containsKey(grade) == false)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.YEAR, -100); // 現在時間-100年
				return calendar.getTime();
			}

			return _end_times.get(grade);
		}

	}

	/**
	 * 目前已存在日常生活成績資料集合
	 */
	private class ExistsDailyLifes
	{
		Set<Integer> _students;

		public ExistsDailyLifes(Connection dbconn,
				DailyLifeInputConfig config, int teacherId)
				throws SQLException, DSAServiceException
		{
			PreparedStatement cmd = dbconn.prepareStatement(resources.get(
					"CurrentDiffList").getTextContent());
			// Bound in the order school year, semester, teacher ID, which the CurrentDiffList
			// query's placeholders must follow.
			cmd.setInt(1, config.getSchoolYear());
			cmd.setInt(2, config.getSemester());
			cmd.setInt(3, teacherId);
			ResultSet setRecords = cmd.executeQuery();
			_students = new HashSet<Integer>();

			while (setRecords.next())
			{
				int student_id = setRecords.getInt("RefStudentID");
				// Two rows for one student in the term are reported as code 6 rather than silently
				// merged.
				if (_students.contains(student_id))
				{
					throw new DSAServiceException(
							this,
							"6",
							"資料狀態不正確，學生編號："
									+ student_id
									+ "，在同一學期有兩筆德行加減分成績。");
				}
				_students.add(setRecords.getInt("RefStudentID"));
			}
			setRecords.close();
		}

		public boolean contains(int studentId)
		{
			return _students.contains(studentId);
		}
	}

	/*
	 * 取得有效學生名單(以及相對之班級年級)
	 */
	private class StudentValidList
	{
		Set<Integer> _students;
		HashMap<Integer, Integer> _studentsgrade;

		public StudentValidList(Connection dbconn, int teacherId)
				throws SQLException, DSAServiceException
		{
			PreparedStatement cmd = dbconn.prepareStatement(resources.get(
					"ValidStudents").getTextContent());
			// The ValidStudents query takes only the teacher ID.
			cmd.setInt(1, teacherId);
			ResultSet rsStudents = cmd.executeQuery();
			_studentsgrade = new HashMap<Integer, Integer>();
			_students = new HashSet<Integer>();

			while (rsStudents.next())
			{
				// If a student is returned more than once, the grade from the last row wins.
				_studentsgrade.put(rsStudents.getInt("RefStudentID"),
						rsStudents.getInt("Grade"));
				_students.add(rsStudents.getInt("RefStudentID"));
			}
			rsStudents.close();
		}

		public boolean contains(int studentId)
		{
			return _students.contains(studentId);
		}

		public int getGrade(int studentId) // 如果查詢的ID不在名單，會產生錯誤
		{
			return _studentsgrade.get(studentId);
		}
	}

	/**
	 * 代表一學生的日常生活成績資料
	 */
	private class DailyLifeScore
	{
		/**
		 * Keys are column names and values are raw text. The map is empty when the Student has no
		 * DailyLifeScore element, and then both generators return "" so no SQL is produced.
		 */
		private Map<String, String> _fields = new HashMap<String, String>();
		private int _student_id;
		private DailyLifeInputConfig _config;

		public DailyLifeScore(Element scoreRecord, DailyLifeInputConfig config)
		{
			// 初始化原生資料

			_config = config;
			// Deep-cloned, so this record reads from its own copy of the element's subtree.
			XmlHelper xhscore = new XmlHelper((Element) scoreRecord
					.cloneNode(true));
			// A missing or non-numeric StudentID throws while the collection is being built, which
			// surfaces as code 3.
			_student_id = Integer.parseInt(xhscore.getAttribute("StudentID"));

			if (xhscore.hasElement("DailyLifeScore")) // 可能沒有任何日常生活成績
			{
				// 轉換
				_fields.put("text_score",
						XmlHelper.convertToString(xhscore
								.getElement("DailyLifeScore/TextScore")));
			}
		}

		public int getStudentID()
		{
			return _student_id;
		}

		/**
		 * With school year 110, semester 1 and student 42 this yields "update sems_moral_score set
		 * text_score=? where school_year=110 and semester=1 and ref_student_id=42;\n".
		 */
		public String generateUpdateStatement()
		{
			if (_fields.size() <= 0)
				return "";

			StringBuilder builder = new StringBuilder();

			builder.append("update sems_moral_score set ");

			// 加入欄位資料更新
			for (Map.Entry<String, String> each : _fields.entrySet())
			{
				builder.append(each.getKey() + "=");
				builder.append("?,");
			}
			// 將最後一個","取代為所需的where預設學年度學期查詢條件
			builder.deleteCharAt(builder.length() - 1);
			builder.append(" where school_year=" + _config.getSchoolYear());
			builder.append(" and semester=" + _config.getSemester());
			builder.append(" and ref_student_id=" + getStudentID());
			builder.append(";\n");
			return builder.toString();
		}

		/**
		 * With the same values this yields "insert into
		 * sems_moral_score(school_year,semester,ref_student_id,text_score) values(110,1,42,?);\n".
		 * Only the score columns become parameters.
		 */
		public String generateInsertStatement()
		{
			if (_fields.size() <= 0)
				return "";

			StringBuilder statement = new StringBuilder();

			StringBuilder fields = new StringBuilder();
			StringBuilder values = new StringBuilder();

			fields.append("school_year,semester,ref_student_id,");
			values.append(_config.getSchoolYear() + ","
					+ _config.getSemester() + "," + getStudentID() + ",");

			for (Map.Entry<String, String> each : _fields.entrySet())
			{
				fields.append(each.getKey() + ",");
				values.append("?,");
			}
			// 將最後一個","刪除
			fields.deleteCharAt(fields.length() - 1);
			values.deleteCharAt(values.length() - 1);

			statement.append("insert into sems_moral_score(");
			statement.append(fields + ") ");
			statement.append("values(" + values + ");\n");
			return statement.toString();
		}
		
		/**
		 * 依欄位順序設定SQL參數值
		 * 
		 * @param cmd
		 *            cmd
		 */
		private void setParameters(PreparedStatement cmd) throws SQLException
		{
			// Walks the same entrySet order the generators used, so the nth parameter matches the
			// nth column. This holds only while _fields is unchanged between generating and
			// binding.
			int index = 1;
			for (Map.Entry<String, String> each : _fields.entrySet())
				cmd.setString(index++, getSqlValue(each.getValue()));
		}

		/**
		 * 將值轉為SQL參數值
		 * 
		 * @param value
		 *            value
		 */
		private String getSqlValue(String value)
		{

			// 空字串或 "null" 視為 null

			if (value.equals("") || value.equals("null"))
				return null;
			else
				return value;
		}
	}
	/**
	 * Holds one DailyLifeScore per element returned for "Student" under the request content, in
	 * that order.
	 */
	private class DailyLifeScoreCollection implements Iterable<DailyLifeScore>
	{
		private List<DailyLifeScore> _records = new ArrayList<DailyLifeScore>();

		public DailyLifeScoreCollection(Element scoreRecords,
				DailyLifeInputConfig config)
		{
			XmlHelper xhRequest = new XmlHelper(scoreRecords);
			System.out.println(xhRequest.getElements("Student").size());
			for (Element each : xhRequest.getElements("Student"))
			{
				_records.add(new DailyLifeScore(each, config));
			}
		}

		public List<DailyLifeScore> getDailyLifeScores()
		{
			return _records;
		}

		@Override
		public Iterator<DailyLifeScore> iterator()
		{
			return _records.iterator();
		}
	}
}
