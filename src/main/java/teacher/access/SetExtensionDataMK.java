/*
 * Merges named Extension XML elements sent in a request into rows of a configured table for the
 * current teacher, then writes back only the rows that changed. execute turns request child
 * elements into DataRecords keyed by their two identities, loads the matching rows through a
 * configured select template, copies each request Extension over the same-named one in the loaded
 * record, and batches one parameterized update per changed record. EnvParameters holds the SQL
 * templates, element names and error text read from the service resources, and each SQL builder
 * reads from it. Identity lists travel as comma-joined strings from DataRecordCollection into the
 * select's bound parameters.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetExtensionDataMK extends DocumentService {

	// 將請求資料轉換為內部資料結構
	// 從資料庫查詢資料為內部結構
	// 覆寫資料庫資料(排除識別)
	// 從內部結構產生全部的 Update SQL
	// 執行 Update 或 do nothing.
	public void execute() {
		// Declared outside the try so the finally block can close it whichever step fails.
		Connection objConn = null;
		try {

			objConn = createConnection();
			objConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

			EnvParameters params = new EnvParameters(resources, this.userInfo);

			DataRecordCollection reqRecords = createRequestRecords(request, params);

			boolean executeRequired = false;

			// No request records give an empty list, and so does a single record whose first
			// identity attribute is empty; the method then returns without touching the database
			// or writing any response content.
			if (reqRecords.getIdentities1().equals("")) {
				return;
			}

			DataRecordCollection dbRecords = createDatabaseRecords(objConn, reqRecords.getIdentities1(),
					reqRecords.getIdentities2(), params);
			// Throws the configured not-found error if any request record has no matching row, so
			// nothing is batched in that case.
			UpdateToDatabaseRecord(reqRecords, dbRecords, params);

			PreparedStatement cmd = null;

			for (DataRecord eachRecord : dbRecords.values()) {
				if (eachRecord.getDirty()) {
					List<String> values = new ArrayList<String>();
					String sqlString = createSqlStatement(eachRecord, params, values);
					// The statement is prepared from the first dirty record's SQL only; every
					// record yields the same text because createSqlStatement fills the same
					// template and turns each per-record placeholder into '?'.
					if (cmd == null) {
						cmd = objConn.prepareStatement(sqlString);
					}
					for (int i = 0; i < values.size(); i++) {
						// Binding every value as Types.OTHER leaves it to the driver and database
						// to map each string onto its column type.
						cmd.setObject(i + 1, values.get(i), Types.OTHER);
					}
					cmd.addBatch();
					executeRequired = true;
				}
			}
			XmlHelper rsp = new XmlHelper("Response");

			// When no record is dirty, cmd is still null, so zero is reported without running
			// anything.
			if (executeRequired) {
				rsp.addElement(".", "EffectRows", executeBatch(cmd));
			} else {
				rsp.addElement(".", "EffectRows", "0");
			}
			response.setContent(rsp.getBaseXml());
		} catch (DSAServiceException ex) {
			throw ex;
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(objConn);
		}
	}

	/**
	 * Sums the per-statement counts of the batch; two updates reporting 1 each give "2".
	 */
	private String executeBatch(Statement cmd) throws SQLException {
		int[] counts = cmd.executeBatch();
		int sum = 0;

		for (int count : counts) {
			sum = sum + count;
		}
		return String.valueOf(sum);
	}

	// Extensions 與兩個識別的替代字串改為參數，其值依參數順序加入 values。
	private String createSqlStatement(DataRecord record, EnvParameters params, List<String> values) {
		String sql = params.getUpdateSqlTemplate();

		// The teacher ID is pasted into the SQL text as it is, before the remaining placeholders
		// are scanned.
		sql = sql.replace("@@TeacherID", params.getTeacherID());
		String identity1 = "@@" + params.getIdentityName1();
		String identity2 = "@@" + params.getIdentityName2();
		// One regex finds all three placeholder kinds in text order, so values receives each value
		// in the same order as the '?' marks. Example: with identity names StudentID and CourseID,
		// "set ext=@@Extensions where s=@@StudentID and c=@@CourseID" becomes "set ext=? where s=?
		// and c=?" with values [extensions XML, identity1, identity2].
		Matcher placeholder = Pattern.compile("@@Extensions|" + Pattern.quote(identity1) + "|" + Pattern.quote(identity2))
				.matcher(sql);
		StringBuffer builder = new StringBuffer();
		while (placeholder.find()) {
			// A match that is neither identity placeholder is @@Extensions, so it takes the
			// record's rebuilt Extensions XML.
			values.add(placeholder.group().equals(identity1) ? record.getIdentity1()
					: placeholder.group().equals(identity2) ? record.getIdentity2() : record.getExtensionsXml());
			placeholder.appendReplacement(builder, "?");
		}

		return placeholder.appendTail(builder).toString();
	}

	/**
	 * Overlays request extensions onto the loaded records; only records touched here become dirty,
	 * and extensions absent from the request keep their stored content.
	 */
	private void UpdateToDatabaseRecord(DataRecordCollection reqRecords, DataRecordCollection dbRecords,
			EnvParameters config) {
		for (DataRecord eachRecord : reqRecords.values()) {
			String identity = eachRecord.getIdentityCombine();
			// Each request record must match a loaded row by its combined identity; one miss
			// aborts the whole request with error code 4 and the configured message.
			if (!dbRecords.containsKey(identity)) {
				throw new DSAServiceException(this.getClass().getName(), "4", config.getNotFoundErrorMessage());
			}

			DataRecord record = dbRecords.get(identity);

			for (Extension eachExt : eachRecord.getExtensions().values()) {
				record.SetExtension(eachExt);
			}
		}
	}

	/**
	 * Only direct child elements named after the configured record name become records; a later
	 * element with the same two identities replaces an earlier one in the map.
	 */
	private DataRecordCollection createRequestRecords(DSRequest request, EnvParameters params) {
		Element elmRequest = request.getContent();
		DataRecordCollection records = new DataRecordCollection();
		for (int nodeIndex = 0; nodeIndex < elmRequest.getChildNodes().getLength(); nodeIndex++) {
			Node eachNode = elmRequest.getChildNodes().item(nodeIndex);

			if (eachNode.getNodeType() == Node.ELEMENT_NODE && eachNode.getNodeName().equals(params.getRecordName())) {
				DataRecord objRecord = new DataRecord((Element) eachNode, params);

				records.put(objRecord.getIdentityCombine(), objRecord);
			}
		}
		return records;
	}

	private DataRecordCollection createDatabaseRecords(Connection conn, String identities1, String identities2,
			EnvParameters params) throws SQLException {
		DataRecordCollection records = new DataRecordCollection();
		String sql = params.getSelectSqlTemplate();
		String ids1;
		if (identities1 == null || identities1.equals("")) {
			ids1 = "true";
		} else {
			ids1 = params.getIdentity1ConditionTempalte().replace("@@List.Identity", "@@List.Identity1");
		}
		String ids2;
		if (identities2 == null || identities2.equals("")) {
			ids2 = "true";
		} else {
			ids2 = params.getIdentity2ConditionTempalte().replace("@@List.Identity", "@@List.Identity2");
		}
		sql = sql.replace("@@Condition.Identity1", ids1);
		sql = sql.replace("@@Condition.Identity2", ids2);
		sql = sql.replace("@@TeacherID", params.getTeacherID());

		// 識別清單的每個值各成一個參數
		List<String> values = new ArrayList<String>();
		// Each list placeholder expands to one '?' per identity, with values added in the same
		// text order. Example: identities1 "11,12" turns @@List.Identity1 into "?,?" and adds "11"
		// and "12". split with limit -1 keeps empty entries, so an empty identity still gets its
		// own parameter.
		Matcher list = Pattern.compile("@@List\\.Identity([12])").matcher(sql);
		StringBuffer builder = new StringBuffer();
		while (list.find()) {
			String[] ids = (list.group(1).equals("1") ? identities1 : identities2).split(",", -1);
			values.addAll(Arrays.asList(ids));
			list.appendReplacement(builder, String.join(",", Collections.nCopies(ids.length, "?")));
		}
		PreparedStatement cmd = conn.prepareStatement(list.appendTail(builder).toString());
		for (int i = 0; i < values.size(); i++) {
			cmd.setObject(i + 1, values.get(i), Types.OTHER);
		}
		ResultSet result = cmd.executeQuery();

		// The select must return columns named Identity1, Identity2 and Extensions; rows are keyed
		// like request records so UpdateToDatabaseRecord can match them.
		while (result.next()) {
			String identity1 = result.getString("Identity1");
			String identity2 = result.getString("Identity2");
			String strXmlString = result.getString("Extensions");
			Element objXmlData = null;

			// A null or empty Extensions value gives a record with no extensions instead of a
			// parse error.
			if (strXmlString != null && !strXmlString.equals("")) {
				objXmlData = XmlHelper.parseXml(strXmlString);
			}

			DataRecord record = new DataRecord(identity1, identity2, objXmlData, params);
			records.put(record.getIdentityCombine(), record);
		}
		result.close();
		cmd.close();
		return records;
	}

	private Connection createConnection() throws ClassNotFoundException, SQLException {
		return newDefaultConnection();
	}

	/**
	 * Key shared by request and database records; identities "5" and "7" give "5|7".
	 */
	public static String combineIdentities(String identity1, String identity2) {
		return identity1 + "|" + identity2;
	}

	/**
	 * One row's two identities and its extensions by name; _dirty becomes true only through
	 * SetExtension and marks the row for update.
	 */
	class DataRecord {
		private String _identity1;
		private String _identity2;
		private ExtensionCollection _extensions;
		private boolean _dirty;

		/**
		 * Request form: the identities come from the attributes named by the configured identity
		 * names.
		 */
		public DataRecord(Element data, EnvParameters params) {
			XmlHelper hlpData = new XmlHelper(data);
			this._identity1 = hlpData.getAttribute(params.getIdentityName1());
			this._identity2 = hlpData.getAttribute(params.getIdentityName2());
			initializeRecord(data, params);
		}

		public DataRecord(String identity1, String identity2, Element data, EnvParameters params) {
			this._identity1 = identity1;
			this._identity2 = identity2;
			initializeRecord(data, params);
		}

		/**
		 * Each Extension child is keyed by its Name attribute, so a repeated name keeps only the
		 * last element.
		 */
		private void initializeRecord(Element data, EnvParameters params) {
			this._extensions = new ExtensionCollection();
			this._dirty = false;
			if (data == null) {
				return;
			}
			XmlHelper hlpData = new XmlHelper(data);
			for (Element each : hlpData.getElements("Extension")) {
				Extension ext = new Extension(each, params);
				this._extensions.put(ext.getName(), ext);
			}
		}

		public String getIdentityCombine() {
			return combineIdentities(getIdentity1(), getIdentity2());
		}

		public String getIdentity1() {
			return this._identity1;
		}

		public String getIdentity2() {
			return this._identity2;
		}

		public boolean getDirty() {
			return this._dirty;
		}

		public ExtensionCollection getExtensions() {
			return this._extensions;
		}

		/**
		 * Replaces or adds the extension under its name and marks the record dirty even when the
		 * content is unchanged.
		 */
		public void SetExtension(Extension extension) {
			String name = extension.getName();
			if (this._extensions.containsKey(name)) {
				this._extensions.remove(name);
				this._extensions.put(name, extension);
			} else {
				this._extensions.put(name, extension);
			}
			this._dirty = true;
		}

		/**
		 * Rebuilds the whole Extensions document from the merged map; importNode copies each
		 * element into the new document, because the elements belong to the request or to the
		 * parsed database XML. Child order follows the HashMap iteration, not the original order.
		 */
		public String getExtensionsXml() {
			Element exts = XmlHelper.parseXml("<Extensions/>");
			Document doc = exts.getOwnerDocument();
			for (Extension each : this._extensions.values()) {
				Node importTemp = doc.importNode(each.getData(), true);
				exts.appendChild(importTemp);
			}
			return XmlHelper.convertToString(exts);
		}
	}

	class Extension {
		private String _name;
		private Element _data;

		/**
		 * Keeps the element itself, and its Name attribute becomes the map key.
		 */
		public Extension(Element data, EnvParameters config) {
			XmlHelper hlpData = new XmlHelper(data);
			this._name = hlpData.getAttribute("Name");
			this._data = data;
		}

		public String getName() {
			return this._name;
		}

		public Element getData() {
			return this._data;
		}
	}

	/**
	 * Per-request settings: the teacher ID from the caller's user properties and every other value
	 * from a named service resource; the templates carry the @@ placeholders the SQL builders
	 * replace.
	 */
	class EnvParameters {
		private String _teacher_id;

		private String _request_record_name;

		private String _request_identity_name1;

		private String _request_identity_name2;

		private String _identity1_condition_tempalte;

		private String _identity2_condition_tempalte;

		private String _select_sql_template;

		private String _update_sql_template;

		private String _not_found_error_message;

		public EnvParameters(IResourceProvider configData, IUserInfo userInfo) {
			this._teacher_id = userInfo.getProperties().getProperty("TeacherID");
			this._request_record_name = configData.get("RequestRecordName").getTextContent();
			this._request_identity_name1 = configData.get("RequestIdentityName1").getTextContent();
			this._request_identity_name2 = configData.get("RequestIdentityName2").getTextContent();
			this._identity1_condition_tempalte = configData.get("Identity1ConditionTempalte").getTextContent();
			this._identity2_condition_tempalte = configData.get("Identity2ConditionTempalte").getTextContent();
			this._select_sql_template = configData.get("SelectSqlTemplate").getTextContent();
			this._update_sql_template = configData.get("UpdateSqlTemplate").getTextContent();
			this._not_found_error_message = configData.get("NotFoundErrorMessage").getTextContent();
		}

		public String getTeacherID() {
			return this._teacher_id;
		}

		public String getRecordName() {
			return this._request_record_name;
		}

		public String getIdentityName1() {
			return this._request_identity_name1;
		}

		public String getIdentityName2() {
			return this._request_identity_name2;
		}

		public String getIdentity1ConditionTempalte() {
			return this._identity1_condition_tempalte;
		}

		public String getIdentity2ConditionTempalte() {
			return this._identity2_condition_tempalte;
		}

		public String getSelectSqlTemplate() {
			return this._select_sql_template;
		}

		public String getUpdateSqlTemplate() {
			return this._update_sql_template;
		}

		public String getNotFoundErrorMessage() {
			return this._not_found_error_message;
		}
	}

	class ExtensionCollection extends HashMap<String, Extension> {
	}

	/**
	 * Maps combined identity to record; the getters join one identity of every record with commas,
	 * in map order, for the select's list parameters.
	 */
	class DataRecordCollection extends HashMap<String, DataRecord> {
		public String getIdentities1() {
			StringBuilder builder = new StringBuilder();

			for (DataRecord each : values()) {
				builder.append(each.getIdentity1());
				builder.append(",");
			}

			// Drops the trailing comma; records with first identities 11 and 12 give "11,12", and
			// a first identity shared by two records appears twice.
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
				return builder.toString();
			}
			return "";
		}

		public String getIdentities2() {
			StringBuilder builder = new StringBuilder();

			for (DataRecord each : values()) {
				builder.append(each.getIdentity2());
				builder.append(",");
			}

			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
				return builder.toString();
			}
			return "";
		}
	}
}
