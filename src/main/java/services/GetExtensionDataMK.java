/*
 * Answers a request that lists, for each identity1 value, the names of the extensions wanted,
 * using extension XML stored per record in the database. execute turns the request into a
 * ConditionCollection keyed by identity1. It fetches matching rows with a SQL template from the
 * resources into a DataRecordCollection keyed by "identity1|identity2". It then writes one
 * response element per fetched row whose identity1 was requested. Each element holds the stored
 * Extension elements whose names were asked for, plus an empty Extension with only a Name for each
 * name the row lacks. EnvParameters carries the resource-driven element names and SQL templates
 * that every step reads.
 */
package services;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/* 目的
 * 1.可以由消費端取得已經自訂的 Extension 資料。
 * 2.可以經由消費端取得的資料找到沒有自訂的 Extension 資料。
 *
 *
 * 傳進來的資料格式
 *
 * <Request>
 * <條件 identity1="1">
 * <條件名字>Extension 名字</條件名字>
 * <條件名字>Extension 名字2</條件名字>
 * </條件>
 * </Request>
 *
 *
 * 傳回去的資料格式
 *
 * <Response>
 * <RecordName identity1="identity1" identity2="identity2">
 * <Extension Name="xxx">這裡是 data</Extension>
 * <Extension Name="xxx2"/>       -- 資料庫中沒有此 extension
 * </RecordName>
 * …
 * </Response>
 *
 * RecordName、identity1、identity2 的名字由 Resources 決定。
 */
public class GetExtensionDataMK extends DocumentService
{
	/**
	 * Only rows returned by the query produce output, so an identity1 in the request with no
	 * database row yields no record element at all; one identity1 with several identity2 rows
	 * yields one element per row.
	 */
	public void execute()
	{
		Connection objConn = null;
		try
		{
			// The connection is opened first so the finally block can close it whichever step
			// fails.
			objConn = this.createConnection();

			EnvParameters params = new EnvParameters(this.resources, this.userInfo);
			// 把傳入的 request, 轉成 condition，然後查詢 sql 後，再根據查出來的東西來製作傳回的 XML.
			ConditionCollection reqConds = this.createConditions(request.getContent(), params);
			// The request's identity1 values are joined with commas and bound one by one into the
			// query, so the database is only asked for rows the request names.
			DataRecordCollection dbRecords = this.createDatabaseRecords(objConn, reqConds.getIdentities1(), params);


			/* 產生傳回的 XML */
			
			Element rsp = XmlHelper.parseXml("<Response/>");
			Document doc = rsp.getOwnerDocument();
			// Iteration follows HashMap order, so the order of record elements in the response is
			// not tied to request or database order.
			for (DataRecord each : dbRecords.values())
			{
				// 沒有查詢條件的資料不傳回
				if (!reqConds.containsKey(each.getIdentity1()))
					continue;
				// createChildElement already attaches the new element to rsp, and the attributes
				// are then set on it in place.
				Element xmlrecord = this.createChildElement(rsp, params.getRecordName());
				xmlrecord.setAttribute(params.getIdentityName1(), each.getIdentity1());
				xmlrecord.setAttribute(params.getIdentityName2(), each.getIdentity2());
				ExtensionCollection exts = each.getExtensions();
				// Extension names come from a HashSet, so a name listed twice in one condition is
				// written once, and output order follows set iteration.
				ExtensionCondition extcond = reqConds.get(each.getIdentity1());

				/* 找兩邊都有的孩子，放入 xml 中
				 * 如果搜尋條件中，有 extension 資料庫中沒有, 則產生如下的 element
				 * <Extension Name="xxx"/>
				 */
				for (String eachCond : extcond.getExtensions())
				{
					if (exts.containsKey(eachCond) == true)
					{
						Element ext = exts.get(eachCond).getData();
						// The stored Extension element belongs to the document parsed from the
						// database column; a deep importNode copy is needed because DOM refuses to
						// append a node owned by another document.
						Element impTemp = (Element) doc.importNode(ext, true);
						xmlrecord.appendChild(impTemp);
					}
					else
					{
						// An Extension element carrying only the Name attribute marks a requested
						// extension that the row does not store.
						Element ext = this.createChildElement(xmlrecord, "Extension");
						ext.setAttribute("Name", eachCond);
					}
				}
				
				rsp.appendChild(xmlrecord);
			}

			this.response.setContent(rsp);
		}
		catch (SQLException ex) {
			// SQL failures map to code "1", driver loading failures to "2" and anything else to
			// "3", each wrapped with the original exception.
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		}
		catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		}
		catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		}
		finally
		{
			ConnectionUtil.closeConnection(objConn);
		}
	}

	/**
	 * Returns the child that appendChild reports as added, which is the element just created in
	 * the parent's own document.
	 */
	private Element createChildElement(Element parent, String name)
	{
		Document doc = parent.getOwnerDocument();
		Element newone = doc.createElement(name);
		return (Element) parent.appendChild(newone);
	}

	/**
	 * 直接完成 EnvParameter 的製作
	 */
	@SuppressWarnings("serial")
	class EnvParameters
	{
		private String _teacher_id = "";
		private String _response_record_name;
		private String _request_identity_name1;
		private String _request_identity_name2;
		private String _identity1_condition_tempalte;
		private String _select_sql_template;
		
		// configData == resources
		// userInfo == userInfo
		public EnvParameters(IResourceProvider configData, IUserInfo userInfo)
		{
			// 找出關於 資源供給者 的東西
			
			// 回傳 XML 的 elementName
			_response_record_name = configData.get("ResponseRecordName").getTextContent();

			// These two names are used both to read identity attributes from request conditions
			// and to write them on response records.
			_request_identity_name1 = configData.get("RequestIdentityName1").getTextContent();
			
			_request_identity_name2 = configData.get("RequestIdentityName2").getTextContent();

			// 其中的 @@List.Identity 會換成 identity1 的清單
			_identity1_condition_tempalte = configData.get("Identity1ConditionTempalte").getTextContent();

			// 需傳回 Identity1、Identity2、Extensions 三個欄位，其中的 @@Condition.Identity1 會換成 identity1 的條件
			_select_sql_template = configData.get("SelectSqlTemplate").getTextContent();
		}

		public String getTeacherID() { return _teacher_id; }
		public String getRecordName() { return _response_record_name; }
		public String getIdentityName1() { return _request_identity_name1; }
		public String getIdentityName2() { return _request_identity_name2; }
		public String getIdentity1ConditionTempalte() { return _identity1_condition_tempalte; }
		public String getSelectSqlTemplate() { return _select_sql_template; }
	}

	/**
	 * Keyed by each Extension's Name attribute, so a later extension with the same name replaces
	 * the earlier one.
	 */
	class ExtensionCollection extends HashMap<String, Extension>
	{
	}

	/**
	 * Keyed by combineIdentities, so rows with equal identity1 but different identity2 are kept
	 * apart, while a repeated pair keeps only the last row read.
	 */
	class DataRecordCollection extends HashMap<String, DataRecord>
	{
		/**
		 * Builds "a,b,c" from the stored records and strips the trailing comma; an empty
		 * collection gives "".
		 */
		public String getIdentities1()
		{
			StringBuilder builder = new StringBuilder();
			for (DataRecord each : this.values())
			{
				builder.append(each.getIdentity1());
				builder.append(",");
			}
			if (builder.length() > 0)
			{
				builder.deleteCharAt(builder.length() - 1);
				return builder.toString();
			}
			else
				return "";
		}

		public String getIdentities2()
		{
			StringBuilder builder = new StringBuilder();
			for (DataRecord each : this.values())
			{
				builder.append(each.getIdentity2());
				builder.append(",");
			}
			if (builder.length() > 0)
			{
				builder.deleteCharAt(builder.length() - 1);
				return builder.toString();
			}
			else
				return "";
		}
	}

	class DataRecord
	{
		private String _identity1;
		private String _identity2;
		private ExtensionCollection _extensions;
		private boolean _dirty;
		
		// 取出  identity1 / identity2
		public DataRecord(Element data, EnvParameters params)
		{
			// Reads both identity values as attributes of the given element, under the attribute
			// names set in resources.
			XmlHelper hlpData = new XmlHelper(data);
			_identity1 = hlpData.getAttribute(params.getIdentityName1());
			_identity2 = hlpData.getAttribute(params.getIdentityName2());
			initializeRecord(data, params); // 取得 extension
		}

		// 表示從資料庫讀出來的
		public DataRecord(String identity1, String identity2, Element data, EnvParameters params)
		{
			// Rows read from the database pass identities straight from the result columns and may
			// pass null data when the Extensions column is empty.
			_identity1 = identity1;
			_identity2 = identity2;
			initializeRecord(data, params); // 取得 extension
		}

		/**
		 * Always creates a fresh extension map and clears the dirty flag, so a record built from
		 * null data has no extensions and is not dirty.
		 */
		private void initializeRecord(Element data, EnvParameters params)
		{
			this._extensions = new ExtensionCollection();
			this._dirty = false;
			
			if (data == null)
				return;
			
			XmlHelper hlpData = new XmlHelper(data);
			for (Element each : hlpData.getElements("Extension"))
			{
				// <Extension Name="XXXX" />
				// <Extension Name="XXXX" Version="2"><ABCD AA="ff" /></Extension>
				Extension ext = new Extension(each, params);
				// An Extension element with a repeated Name overwrites the one stored earlier.
				this._extensions.put(ext.getName(), ext);
			}
		}

		/**
		 * For example identity1 "A1" and identity2 "B2" give the key "A1|B2".
		 */
		public String getIdentityCombine()
		{
			return combineIdentities(this.getIdentity1(), this.getIdentity2());
		}

		public String getIdentity1()
		{
			return _identity1;
		}

		public String getIdentity2()
		{
			return _identity2;
		}
		
		public boolean getDirty()
		{
			return this._dirty;
		}

		public ExtensionCollection getExtensions()
		{
			return this._extensions;
		}

		/**
		 * Replaces any extension with the same name, or adds a new one, and in both cases marks
		 * the record dirty.
		 */
		public void SetExtension(Extension extension)
		{
			String name = extension.getName();
			if (this._extensions.containsKey(name) == true)
			{
				this._extensions.remove(name);
				this._extensions.put(name, extension);
			}
			else
				this._extensions.put(name, extension);
			this._dirty = true;
		}

		/**
		 * Serialises all stored extensions as deep copies inside one new Extensions root, leaving
		 * the stored elements where they were.
		 */
		public String getExtensionsXml()
		{
			Element exts = XmlHelper.parseXml("<Extensions/>");
			Document doc = exts.getOwnerDocument();
			for (Extension each : this._extensions.values())
			{
				Node importTemp = doc.importNode(each.getData(), true);
				exts.appendChild(importTemp);
			}
			return XmlHelper.convertToString(exts);
		}
	}

	class Extension
	{
		private String _name;
		private Element _data;
		
		/**
		 * Keeps the whole Extension element, not only its content, so callers that import it copy
		 * the Name attribute and children as well.
		 */
		public Extension(Element data, EnvParameters config)
		{
			//<Extension Name="XXXX" Version="2"><ABCD AA="ff" /></Extension>
			XmlHelper hlpData = new XmlHelper(data);
			_name = hlpData.getAttribute("Name");
			_data = data;
		}

		public String getName()
		{
			return _name;
		}

		public Element getData()
		{
			return _data;
		}
	}

	
	
	/**
	 * 裝查詢條件
	 */
	@SuppressWarnings("serial")
	class ExtensionCondition
	{
		private String _identity1;
		private Set<String> _extensions; // 只紀錄 extension 的名字，至於 extension 內的東西就不看了.
		
		public ExtensionCondition(Element condition, EnvParameters params)
		{
			// DOM getAttribute returns an empty string when the attribute is missing, so such a
			// condition is keyed by "".
			this._identity1 = condition.getAttribute(params.getIdentityName1());

			this._extensions = new HashSet<String>();
			// 把  extension 的名字放到 _extensions 中
			for (int i = 0; i < condition.getChildNodes().getLength(); i++)
			{
				// Only element children count, so whitespace text between the name elements is
				// ignored; each child's full text becomes one extension name.
				Node eachNode = condition.getChildNodes().item(i);
				if (eachNode.getNodeType() == Node.ELEMENT_NODE)
				{
					this._extensions.add(eachNode.getTextContent());
				}
			}
		}

		public String getIdentity1()
		{
			return this._identity1;
		}
		
		public Set<String> getExtensions()
		{
			return this._extensions;
		}
	}

	/**
	 * Keyed by identity1, so when the request repeats an identity1 only the condition put last
	 * survives.
	 */
	@SuppressWarnings("serial")
	class ConditionCollection extends HashMap<String, ExtensionCondition>
	{
		/**
		 * Joins the identity1 values the same way as DataRecordCollection, returning "" for an
		 * empty request.
		 */
		public String getIdentities1()
		{
			StringBuilder builder = new StringBuilder();
			for (ExtensionCondition each : this.values())
			{
				builder.append(each.getIdentity1());
				builder.append(",");
			}
			if (builder.length() > 0)
			{
				builder.deleteCharAt(builder.length() - 1);
				return builder.toString();
			}
			else
				return "";
		}
	}

	// 把 Request 包成條件
	private ConditionCollection createConditions(Element condData, EnvParameters params)
	{
		// Only element children of the request root become conditions, so whitespace and comments
		// between them are skipped.
		ConditionCollection conds = new ConditionCollection();
		for (int i = 0; i < condData.getChildNodes().getLength(); i++)
		{
			Node each = condData.getChildNodes().item(i);
			if (each.getNodeType() == Node.ELEMENT_NODE)
			{
				ExtensionCondition cond = new ExtensionCondition((Element)each, params);
				conds.put(cond.getIdentity1(), cond);
			}
		}
		return conds;
	}
	
	// 從資料庫取得一堆 record
	private DataRecordCollection createDatabaseRecords(Connection conn, String identities1, EnvParameters params) throws SQLException
	{
		// The select template must return columns named Identity1, Identity2 and Extensions, which
		// the result loop reads by name.
		DataRecordCollection records = new DataRecordCollection();
		String sql = params.getSelectSqlTemplate();
		String ids1;
		String[] idList = null;
		int listUses = 0;
		// With no identities, the condition is replaced by the literal true, so the query is not
		// narrowed by identity1 at all.
		if (identities1 != null && identities1.equals("") == false)
		{
			// The limit -1 keeps empty entries, so "a,,b" gives three ids and three placeholders,
			// matching the bind loop below.
			idList = identities1.split(",", -1);
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < idList.length; i++)
			{
				if (i > 0)
					marks.append(",");
				marks.append("?");
			}
			String condTemplate = params.getIdentity1ConditionTempalte();
			// Each list placeholder in the condition template appears once per condition
			// placeholder in the SQL; with one list placeholder, two condition placeholders and
			// ids "5,7", listUses is 2 and the bind loop sets 5,7,5,7 at indexes 1 to 4.
			listUses = countOccurrences(condTemplate, "@@List.Identity") * countOccurrences(sql, "@@Condition.Identity1");
			ids1 = condTemplate.replace("@@List.Identity", marks.toString());
		}
		else
		{
			ids1 = "true";
		}
		// String.replace substitutes every occurrence, matching the count used for listUses.
		sql = sql.replace("@@Condition.Identity1", ids1);
		
		PreparedStatement cmd = conn.prepareStatement(sql);
		// Parameters are bound in text order, repeating the full id list once per use of the
		// condition.
		if (idList != null)
		{
			int index = 0;
			for (int u = 0; u < listUses; u++)
			{
				for (String id : idList)
					cmd.setString(++index, id);
			}
		}
		ResultSet result = cmd.executeQuery();
		while (result.next() == true)
		{
			DataRecord record;
			String identity1 = result.getString("Identity1");
			String identity2 = result.getString("Identity2");
			String strXmlString = result.getString("Extensions");
			Element objXmlData = null;
			if (strXmlString != null && strXmlString.equals("") == false)
				objXmlData = XmlHelper.parseXml(strXmlString);
			
			// A null or empty Extensions column yields a record with no extensions rather than a
			// parse failure.
			record = new DataRecord(identity1, identity2, objXmlData, params);
			records.put(record.getIdentityCombine(), record);
		}
		result.close();
		cmd.close();
		return records;
	}

	private static int countOccurrences(String text, String token)
	{
		int count = 0;
		int pos = text.indexOf(token);
		while (pos >= 0)
		{
			count++;
			pos = text.indexOf(token, pos + token.length());
		}
		return count;
	}

	private Connection createConnection() throws ClassNotFoundException, SQLException
	{
		return this.newDefaultConnection();
	}

	/**
	 * Public and static so other code can build the same "identity1|identity2" key used by
	 * DataRecordCollection.
	 */
	public static String combineIdentities(String identity1, String identity2)
	{
		return identity1 + "|" + identity2;
	}
}
