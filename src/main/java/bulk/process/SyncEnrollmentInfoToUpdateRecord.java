/*
 * Rebuilds update records from per-student enrollment XML in a single transaction. execute loads
 * all SQL text from resources and builds the school-location and enrollment-code lookup maps from
 * the first row of their queries. It then runs the delete statement and reads the source rows.
 * Each row with enrollment content becomes one copy of the insert template, and the copies are run
 * as one SQL string before the reset statement and the commit. On a SQLException or
 * RuntimeException it rolls back, closes the connection and rethrows. Timings collected in info
 * become the response.
 */
package bulk.process;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncEnrollmentInfoToUpdateRecord extends DocumentService {
	/**
	 * Recreated by each execute call; CreateInsertStatement adds to it, so that method depends on
	 * execute having set it first.
	 */
	private XmlHelper info;
	public void execute() {
		// Declared outside the try so the generated SQL can be added to the error message; it
		// stays empty if the failure comes before the inserts are built.
		String strInsertNewUpdateRecord = "";
		try {
			long t1=System.currentTimeMillis();
			info = new XmlHelper("Info");
			Connection conn = newDefaultConnection();
			String strDeleteOldUpdateRecord = resources.get("DeleteOldUpdateRecord").getTextContent();
			String strGetNewUpdateRecord = resources.get("GetNewUpdateRecord").getTextContent();
			String strResetSyncedStatus = resources.get("ResetSyncedStatus").getTextContent();
			String strInsertUpdateRecordTemplate = resources.get("InsertUpdateRecordTemplate").getTextContent();
			String strGetSchoolLocationList = resources.get("GetSchoolLocationList").getTextContent();
			String strGetUpdateCodeList = resources.get("GetUpdateCodeList").getTextContent();
			String strContextInfoTemplate = resources.get("ContextInfoTemplate").getTextContent();
			
			// With auto-commit off, the delete, insert and reset statements commit together or
			// roll back together.
			conn.setAutoCommit(false);
			
			try {
				
				// 載入所在地域對照表
				ResultSet rsSchoolLocation = ExecuteQuery(conn, strGetSchoolLocationList);
				// The cursor is advanced once, so only the first row's Content is used.
				rsSchoolLocation.next();
				SchoolLocationList objSchoolLocation = new SchoolLocationList(rsSchoolLocation.getString("Content"));

				// 載入新生異動代碼
				ResultSet rsGetUpdateCodeList = ExecuteQuery(conn, strGetUpdateCodeList);
				rsGetUpdateCodeList.next();
				EnrollmentCodeList objEnrollmentCodeList = new EnrollmentCodeList(rsGetUpdateCodeList.getString("Content"));

				// This runs in the same transaction, so a later failure restores the removed rows
				// through the rollback.
				ExecuteUpdate(conn, strDeleteOldUpdateRecord);// 刪除舊的異動資料

				long t2=System.currentTimeMillis();
				
				ResultSet objNewUpdateRecord = ExecuteQuery(conn, strGetNewUpdateRecord);
				strInsertNewUpdateRecord = CreateInsertStatement(objNewUpdateRecord, strInsertUpdateRecordTemplate, objEnrollmentCodeList, objSchoolLocation, strContextInfoTemplate);// 建立異動資料
				
				info.addElement(".", "GenerateSqlTotal", Long.toString(System.currentTimeMillis()-t2));
				
				// The template copies are joined with no separator added, so the template text
				// itself must end with whatever the database needs between statements.
				ExecuteUpdate(conn, strInsertNewUpdateRecord);// 新增異動資料到異動紀錄中
				ExecuteUpdate(conn, strResetSyncedStatus);// 設定資料已同步的狀態
				conn.commit();
				conn.close();
				
				info.addElement(".", "TotalTime", Long.toString(System.currentTimeMillis()-t1));
				response.setContent(info.getBaseXml());
			} catch (SQLException | RuntimeException ex) {
				conn.rollback();
				conn.close();
				throw ex;
			}
			
		} catch (SQLException ex) {
			// The generated insert SQL follows the message on a new line, so the batch that was
			// running can be inspected.
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage()+"\n"+strInsertNewUpdateRecord, ex);
		}
	}

	private String CreateInsertStatement(ResultSet source, String sqlTemplate, EnrollmentCodeList codes, SchoolLocationList schools, String contextInfoTemplate) throws SQLException {
		
		StringBuilder sbStatements = new StringBuilder();
		int recordCount = 0;
		long totalTime=0;
		while (source.next()) {
			
			EnrollmentInfo enrollmentInfo = new EnrollmentInfo(source.getString("_enrollment_info"), codes, schools);
			
			if (enrollmentInfo.nothingContent()) {
				continue;
			}
			
			String id = source.getString("id");
			String name = source.getString("name");
			String studentNumber = source.getString("student_number");
			String gender = source.getString("gender");
			String idNumber = source.getString("id_number");
			String birthdate = source.getString("birthdate");
			// The grade year is the literal "1" for every record.
			String gradeYear = "1";
			String deptName = source.getString("dept_name");

			StringBuilder sbValues = new StringBuilder();
			appendValue(sbValues, id);
			appendValue(sbValues, name);
			appendValue(sbValues, studentNumber);
			appendValue(sbValues, gender);
			appendValue(sbValues, idNumber);
			appendValue(sbValues, birthdate);
			appendValue(sbValues, gradeYear);
			appendValue(sbValues, deptName);
			appendValue(sbValues, enrollmentInfo.getUpdateDate());
			appendValue(sbValues, enrollmentInfo.getUpdateCode());
			appendValue(sbValues, enrollmentInfo.getUpdateDescription());

			long t1=System.currentTimeMillis();
			// Reparsing gives each row a fresh element to fill. The template needs GraduateSchool
			// and GraduateSchoolLocationCode as direct children of its root, because getElement
			// searches only direct children.
			Element contextInfo=XmlHelper.parseXml(contextInfoTemplate);
			getElement(contextInfo, "GraduateSchool").setTextContent(enrollmentInfo.getGraduateSchool());
			getElement(contextInfo, "GraduateSchoolLocationCode").setTextContent(enrollmentInfo.getGraduateSchoolLocationCode());			
			// Single quotes in the serialized XML are doubled so the value stays inside one SQL
			// string literal.
			sbValues.append("'" + XmlHelper.convertToString(contextInfo, false).replace("'", "''")+"'");
			// totalTime covers only the building of the context XML and is reported as
			// SetContextInfo.
			totalTime=totalTime+(System.currentTimeMillis()-t1);
			
			// literal replacement, so '$' or '\' in the values is kept as is
			sbStatements.append(sqlTemplate.replace("@Values", sbValues.toString()));
			recordCount++;
		}

		info.addElement(".", "SetContextInfo", Long.toString(totalTime));
		
		if (recordCount > 0) {
			return sbStatements.toString();
		} else {
			return "";
		}
	}

	// 取得指定名稱的第一個子元素
	private Element getElement(Element parent,String childName){
		// Returns the first direct child whose node name matches, or null when none does.
		NodeList nl=parent.getChildNodes();
		
		for(int i=0;i<nl.getLength();i++){
			if(nl.item(i).getNodeName().equals(childName))
				return (Element) nl.item(i);
		}
		
		return null;
	}
	
	/**
	 * Null and empty values both become SQL null. Any other value is single-quoted with embedded
	 * quotes doubled, so O'Neil becomes 'O''Neil',.
	 */
	private void appendValue(StringBuilder builder, String value) {
		if (value != null && !value.equals("")) {
			builder.append("'" + value.replace("'", "''") + "',");
		} else {
			builder.append("null,");
		}
	}

	private void ExecuteUpdate(Connection conn, String sql) throws SQLException {
		Statement objStatement = conn.createStatement();
		objStatement.executeUpdate(sql);
	}

	/**
	 * The ResultSet is bound to its Statement on this connection, so it must be read before the
	 * connection is closed.
	 */
	private ResultSet ExecuteQuery(Connection conn, String sql) throws SQLException {
		Statement objStatement = conn.createStatement();
		return objStatement.executeQuery(sql);
	}

	/**
	 * Holds the fields read from one row's enrollment XML. Each field starts as "", so a missing
	 * child leaves it empty, and the lookup tables turn names and codes into location codes and
	 * descriptions.
	 */
	private class EnrollmentInfo {
		private String _graduate_school = "";
		private String _graduate_school_location = "";
		private String _code = "";
		private String _date = "";
		private SchoolLocationList _schools;
		private EnrollmentCodeList _codes;

		public EnrollmentInfo(String xmlString, EnrollmentCodeList codes, SchoolLocationList schools) {
			Element elm = XmlHelper.parseXml(xmlString);
			_schools = schools;
			_codes = codes;

			// When parsing yields null, every field stays "", so nothingContent is true and the
			// row is skipped.
			if (elm == null) {
				return;
			}

			// Only direct children are read; if a name repeats, the last occurrence wins.
			for (int i = 0; i < elm.getChildNodes().getLength(); i++) {
				Node eachNode = elm.getChildNodes().item(i);
				// Text and comment nodes are skipped.
				if (eachNode.getNodeType() == Node.ELEMENT_NODE) {
					Element each = (Element) eachNode;
					if (each.getNodeName().equals("GraduateSchool")) {
						_graduate_school = each.getTextContent();
					} else if (each.getNodeName().equals("GraduateSchoolLocation")) {
						_graduate_school_location = each.getTextContent();
					} else if (each.getNodeName().equals("Code")) {
						_code = each.getTextContent();
					} else if (each.getNodeName().equals("Date")) {
						_date = each.getTextContent();
					}
				}
			}
		}

		/**
		 * 取得中學校名
		 * 
		 * @return
		 */
		public String getGraduateSchool() {
			return _graduate_school;
		}

		/**
		 * 取得中學校名的縣市名稱
		 * 
		 * @return
		 */
		public String getGraduateSchoolLocation() {
			return _graduate_school_location;
		}

		/**
		 * 取得中學校名的縣市代碼
		 * 
		 * @return
		 */
		public String getGraduateSchoolLocationCode() {
			// Unknown or empty county names give "".
			return _schools.GetCodeByCountyName(_graduate_school_location);
		}

		/**
		 * 取得異代異動號碼
		 * 
		 * @return
		 */
		public String getUpdateCode() {
			return _code;
		}

		/**
		 * 取得異動原因
		 * 
		 * @return
		 */
		public String getUpdateDescription() {
			// A code missing from the table gives an empty description.
			return _codes.GetDescriptionByCode(_code);
		}

		/**
		 * 取得異動日期
		 * 
		 * @return
		 */
		public String getUpdateDate() {
			return _date;
		}

		/**
		 * 資料不存在
		 * 
		 * @return
		 */
		public boolean nothingContent() {
			// True only when all four raw fields are empty; a row holding just a Date still
			// produces a record.
			if (getGraduateSchool().equals("") && getGraduateSchoolLocation().equals("") && getUpdateCode().equals("") && getUpdateDate().equals("")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Maps each Location's text to its Code attribute; the first occurrence of a name wins and
	 * later duplicates are ignored. Any failure while parsing becomes DSAServiceException code
	 * "1".
	 */
	private class SchoolLocationList {
		private HashMap<String, String> _schools = new HashMap<String, String>();

		public SchoolLocationList(String xmlString) {
			try {
				XmlHelper rawSource = new XmlHelper(XmlHelper.parseXml(xmlString));
				for (Element each : rawSource.getElements("Location")) {
					if (_schools.containsKey(each.getTextContent())) {
						continue;
					}

					_schools.put(each.getTextContent(), each.getAttribute("Code"));
				}
			} catch (Exception ex) {
				throw new DSAServiceException("SyncEnrollmentInfoToUpdateaRecord", "1", "載入學校所在區域對照表失敗。", ex);
			}
		}

		/**
		 * 根據縣市名稱取得縣市代碼
		 * 
		 * @param name
		 *            縣市名稱
		 * @return 縣市代碼
		 */
		public String GetCodeByCountyName(String name) {
			if (_schools.containsKey(name)) {
				return _schools.get(name);
			} else {
				return "";
			}
		}

	}

	/**
	 * Maps each "異動" entry's "代號" text to its "原因及事項" text, with the first occurrence winning. No
	 * category filter is applied, so every entry's description is available. Any failure becomes
	 * DSAServiceException code "2".
	 */
	private class EnrollmentCodeList {
		private HashMap<String, String> _codes = new HashMap<String, String>();

		public EnrollmentCodeList(String xmlString) {
			try {
				XmlHelper rawSource = new XmlHelper(XmlHelper.parseXml(xmlString));
				for (Element each : rawSource.getElements("異動")) {
					XmlHelper hlpeach = new XmlHelper(each);
					String code = hlpeach.getElementText("代號");

					if (_codes.containsKey(code)) {
						continue;
					}
					_codes.put(code, hlpeach.getElementText("原因及事項"));
				}
			} catch (Exception ex) {
				throw new DSAServiceException("SyncEnrollmentInfoToUpdateaRecord", "2", "載入新生異動對照表失敗。", ex);

			}
		}

		public String GetDescriptionByCode(String code) {
			if (_codes.containsKey(code)) {
				return _codes.get(code);
			} else {
				return "";
			}
		}
	}
}
