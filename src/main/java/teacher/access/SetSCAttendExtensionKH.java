/*
 * Updates the extension XML of sc_attend rows for the student and course pairs named in a request.
 * execute gathers the IDs from each AttendExtension's Condition, reads the matching rows in one
 * query, merges each request Extension's child elements into the stored XML, and runs one update
 * per request element as a batch inside a single transaction. An SQL or service error rolls back
 * all of them. A Debug element in the request adds the ID lists and the generated SQL to the
 * Result.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

public class SetSCAttendExtensionKH extends DocumentService {

	public void execute() {

		Element req = request.getContent();
		Element rsp = XmlHelper.parseXml("<Result/>");
		Connection connection = newDefaultConnection();
		Element debug = XmlUtil.selectElement(req, "Debug");
		boolean isDebug = debug != null;

		try {
			// Auto-commit is off so the whole batch commits together at the end or is rolled back
			// on error.
			connection.setAutoCommit(false);

			StringBuilder SIDs = new StringBuilder();

			StringBuilder CIDs = new StringBuilder();

			GetStudentIDCourseID(req, SIDs, CIDs);

			// Empty lists mean the request held no AttendExtension element; this fails before any
			// query runs.
			if (SIDs.length() <= 0 || CIDs.length() <= 0) {
				throw new DSAServiceException(this, "001", "沒有任何資料可以更新，請確定 Request 文件格式正確。");
			}

			String cmdstring = SelectSQL.replace("@SID", SIDs.toString());

			cmdstring = cmdstring.replace("@CID", CIDs.toString());

			cmdstring = cmdstring.replace("'", "''");

			Statement cmd = connection.createStatement();

			ResultSet result = cmd.executeQuery(cmdstring);

			// Keys are "studentID:courseID"; a row with an empty extension maps to null, which the
			// merge treats as an empty document.
			HashMap<String, Element> dbScores = GetDBScoreMap(result);

			ArrayList<String> cmdstrings = new ArrayList<>();

			CompareDataAndGenerateSql(req, dbScores, cmdstrings);

			if (isDebug) {
				StringBuilder cmdtext = new StringBuilder();

				for (String each : cmdstrings) {
					cmdtext.append(each + "\n");
				}
				XmlUtil.addElement(rsp, "SID", SIDs.toString());

				XmlUtil.addElement(rsp, "CID", CIDs.toString());

				XmlUtil.addElement(rsp, "SelectSQL", cmdstring);

				XmlUtil.addCDATASection(rsp, "UpdateSQL", cmdtext.toString());
			}
			int effectRowCount = ExecuteCommands(cmd, cmdstrings);

			rsp.setAttribute("EffectRows", String.valueOf(effectRowCount));
			XmlUtil.addElement(rsp, "ExecuteCount", String.valueOf(cmdstrings.size()));
			this.response.setContent(rsp);
			// Commit comes after setContent; an exception before it still rolls everything back.
			connection.commit();
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);

			throw new DSAServiceException(this, "002", "發生資料庫執行錯誤.", ex);
		} catch (DSAServiceException ex) {
			ConnectionUtil.rollback(connection);

			throw ex;
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
	}

	private int ExecuteCommands(Statement cmd, ArrayList<String> cmdstrings) throws SQLException {
		for (String each : cmdstrings) {
			cmd.addBatch(each);
		}

		int[] effectRowsArray = cmd.executeBatch();
		int effectRowCount = 0;

		for (int count : effectRowsArray) {
			effectRowCount += count;
		}
		return effectRowCount;
	}

	/**
	 * Builds one update per AttendExtension, even when a pair repeats; an unknown pair aborts the
	 * whole request with code 002.
	 */
	private void CompareDataAndGenerateSql(Element req, HashMap<String, Element> dbScores, ArrayList<String> cmdstrings) {
		for (Element reqExt : XmlUtil.selectElements(req, "AttendExtension")) {
			// Accepts both a nested Extension/Extension payload and a single Extension, using the
			// inner one when it exists.
			Element ext = XmlUtil.selectElement(reqExt, "Extension");
			ext = XmlUtil.selectElement(ext, "Extension");
			if (ext == null) {
				ext = XmlUtil.selectElement(reqExt, "Extension");
			}
			Element cond = XmlUtil.selectElement(reqExt, "Condition");
			String sid = XmlUtil.getElementText(cond, "StudentID");
			String cid = XmlUtil.getElementText(cond, "CourseID");
			String key = GetKey(sid, cid);
			// containsKey tells a pair with no row apart from a row whose extension is empty,
			// since get returns null for both.
			if (!dbScores.containsKey(key)) {
				throw new DSAServiceException(this, "002", "學生「" + sid + "」並沒有修習「" + cid + "」。");
			}
			Element dbExt = dbScores.get(key);
			if (dbExt == null) {
				dbExt = XmlHelper.parseXml("<Extension/>");
			}

			// Each child of the request payload sets the text of the same-named stored element, or
			// is appended when missing; stored elements the request omits stay. Example: stored
			// <A>1</A><B>2</B> with request <B>5</B><C>6</C> gives <A>1</A><B>5</B><C>6</C>.
			for (Element reqScore : XmlUtil.selectElements(ext)) {
				String nn = reqScore.getNodeName();
				String sc = reqScore.getTextContent();

				Element dbScore = XmlUtil.selectElement(dbExt, nn);

				if (dbScore == null) {
					XmlUtil.addElement(dbExt, nn, sc);
				} else {
					dbScore.setTextContent(sc);
				}
			}
			// 單引號需跳脫，才能放進 SQL 字串常值
			String sql = UpdateSql.replace("@Ext", XmlHelper.convertToString(dbExt).replace("'", "''"));

			// IDs go in as the integer text produced by toIdLiteral.
			sql = sql.replace("@SID", toIdLiteral(sid));
			sql = sql.replace("@CID", toIdLiteral(cid));
			cmdstrings.add(sql);
		}
	}

	private HashMap<String, Element> GetDBScoreMap(ResultSet result) throws SQLException {
		HashMap<String, Element> dbScores = new HashMap<>();
		while (result.next()) {
			String sid = result.getString("ref_student_id");
			String cid = result.getString("ref_course_id");
			String scoreData = result.getString("extension");

			Element xmlData = null;
			// Null and empty text both map to null.
			if ("".equalsIgnoreCase(scoreData) || scoreData == null) {
				xmlData = null;
			} else {
				xmlData = XmlHelper.parseXml(scoreData);
			}
			dbScores.put(GetKey(sid, cid), xmlData);
		}

		return dbScores;
	}

	/**
	 * Appends the parsed IDs with commas, one per request element, so repeats are kept; pairs
	 * (5,9) and (6,9) give SIDs "5,6" and CIDs "9,9". The select matches any combination of the
	 * two lists, and the merge then picks rows by exact pair.
	 */
	private void GetStudentIDCourseID(Element req, StringBuilder SIDs, StringBuilder CIDs) {
		for (Element attend : XmlUtil.selectElements(req, "AttendExtension")) {
			Element cond = XmlUtil.selectElement(attend, "Condition");

			String sid = XmlUtil.getElementText(cond, "StudentID");

			String cid = XmlUtil.getElementText(cond, "CourseID");

			if (SIDs.length() <= 0) {
				SIDs.append(toIdLiteral(sid));
			} else {
				SIDs.append("," + toIdLiteral(sid));
			}
			if (CIDs.length() <= 0) {
				CIDs.append(toIdLiteral(cid));
			} else {
				CIDs.append("," + toIdLiteral(cid));
			}
		}
	}

	/**
	 * Accepts only text that parses as a long after trimming and returns its canonical form, so "
	 * 007 " becomes "7"; null or other text raises error 001 naming the value.
	 */
	private String toIdLiteral(String value) {
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException | NullPointerException ex) {
			throw new DSAServiceException(this, "001", "編號「" + value + "」格式不正確。");
		}
	}

	private String GetKey(String sid, String cid) {
		return sid + ":" + cid;
	}

	private static String SelectSQL = "select ref_student_id,ref_course_id,extension from sc_attend where ref_student_id in (@SID) and ref_course_id in (@CID)";

	private static String UpdateSql = "update sc_attend set extension='@Ext' where ref_student_id=@SID and ref_course_id=@CID;";
}
