/*
 * Merges extension XML sent in a request into the stored extension XML of records, each identified
 * by a pair of identities joined into one key such as "A|B". execute parses the request records
 * keyed by that combined key. It loads candidate rows with a select whose two identity conditions
 * come from separate templates, overlays the requested extensions, and batches an update for every
 * changed row. The update template may reference both identities and the extensions XML as
 * placeholders, all bound as parameters. EffectRows in the response carries the summed update
 * count, and failures surface as DSAServiceException codes 1 to 4.
 */
package services;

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
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetExtensionDataMK extends DocumentService 
{
	
	public void execute() 
	{
        Connection objConn = null;
        try
        {	
            objConn = createConnection();
            EnvParameters config = new EnvParameters(resources, userInfo);

            DataRecordCollection reqRecord = createRequestRecords(request, config);
            boolean executeRequired = false;
            
            // getIdentities1 is "" when there are no request records. It is also "" when the only
            // record has an empty first identity, since "" plus "," is trimmed back to "". In
            // either case the method returns with the response content unset.
            if (reqRecord.getIdentities1().equals(""))
                return;
            
            // The two identity lists are built and substituted separately, one per condition
            // template.
            DataRecordCollection dbRecord = createDatabaseRecords(objConn, 
            		reqRecord.getSqlIdentities1(), reqRecord.getSqlIdentities2(), config);
            
            // Throws code 4 before any update is queued, so nothing is written when one pair is
            // missing from the database.
            UpdateToDatabaseRecord(reqRecord, dbRecord, config);
			
            PreparedStatement cmd = null;

            for(DataRecord eachRecord : dbRecord.values())
            {
            	// A record that received no extension stays clean and produces no batch entry.
            	if (eachRecord.getDirty())
            	{
            		List<String> values = new ArrayList<String>();
            		String sqlString = createSqlStatement(eachRecord, config, values);
            		// The statement is prepared once, from the first dirty record. Its text
            		// depends only on the template, because every placeholder becomes ?, so the
            		// other records reuse it with their own bound values.
            		if (cmd == null)
            			cmd = objConn.prepareStatement(sqlString);
            		for (int i = 0; i < values.size(); i++)
            			cmd.setObject(i + 1, values.get(i), Types.OTHER);
            		cmd.addBatch();
            		executeRequired = true;
            	}
            }
            
            XmlHelper rsp = new XmlHelper("Response");
            
            if (executeRequired)
            {
	            // cmd is non-null here, because executeRequired is set only after a batch entry
	            // has been added.
	            rsp.addElement(".", "EffectRows", 
	            		executeBatch(cmd));
            }
            else
            {
            	rsp.addElement(".", "EffectRows", "0");
            }
            
            response.setContent(rsp.getBaseXml());
        } 
        catch (DSAServiceException ex)
        {
            // Caught first so that the code-4 not-found error keeps its code instead of being
            // rewrapped as code 3 by the generic handler.
            throw ex;
        }
        catch (SQLException ex)
        {
            // Codes 1, 2 and 3 separate driver errors, a missing driver class and any other
            // failure.
            throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
        }
        catch (ClassNotFoundException ex)
        {
            throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
        }
        catch (Exception ex)
        {
            throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
        }
        finally
        {
            // Runs on the early return too, so the connection opened at the start is always
            // closed.
            ConnectionUtil.closeConnection(objConn);
        }
	}
	
	/**
	 * Sums the update counts the driver reports per batch entry; for example, {1, 0, 1} gives "2".
	 */
	private String executeBatch(Statement cmd) throws SQLException
	{
	    int[] counts = cmd.executeBatch();
	    int sum = 0;
	    for(int count : counts)
	    {
	        sum += count;
	    }
	    
	    return String.valueOf(sum);
	}

	/**
	 * Doubles single quotes and wraps the value in quotes, so it's becomes 'it''s'; null becomes
	 * the bare keyword null.
	 */
	private static String toSqlLiteral(String value)
	{
		if (value == null)
			return "null";
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Each extensions and identity placeholder of the template becomes a parameter; their values
	 * are added to values in the order of the parameters.
	 */
	private String createSqlStatement(DataRecord record, EnvParameters config, List<String> values) 
	{
		String identity1 = "@@" + config.getIdentityName1();
		String identity2 = "@@" + config.getIdentityName2();
		// Both identity names are quoted so they match literally. For example, names A and B with
		// the template "UPDATE t SET x=@@Extensions WHERE a=@@A AND b=@@B" give "UPDATE t SET x=?
		// WHERE a=? AND b=?" and values [extensions XML, first identity, second identity].
		Matcher placeholder = Pattern.compile("@@Extensions|" + Pattern.quote(identity1) + "|" + Pattern.quote(identity2))
				.matcher(config.getUpdateSqlTemplate());
		StringBuffer sql = new StringBuffer();
		
		while (placeholder.find())
		{
			// Picks the value by which placeholder matched; any match that is not one of the
			// identities is @@Extensions.
			values.add(placeholder.group().equals(identity1) ? record.getIdentity1()
					: placeholder.group().equals(identity2) ? record.getIdentity2() : record.getExtensionsXml());
			// ? contains no $ or backslash, so appendReplacement inserts it literally.
			placeholder.appendReplacement(sql, "?");
		}
		
		return placeholder.appendTail(sql).toString();
	}

	/**
	 * A request record finds its database record only when both identities match exactly, since
	 * the lookup uses the combined key. dbRecord is changed in place.
	 */
	private void UpdateToDatabaseRecord(DataRecordCollection reqRecord,
			DataRecordCollection dbRecord, EnvParameters config) {

		for(DataRecord eachRecord: reqRecord.values())
		{
			String identity = eachRecord.getIdentityCombine();
			
			//reject request records that have no matching database data.
			if (!dbRecord.containsKey(identity))
			{
				throw new DSAServiceException(this.getClass().getName(), "4", config.getNotFoundErrorMessage());
			}
			
			DataRecord record = dbRecord.get(identity);
			
			for(Extension eachExt : eachRecord.getExtensions().values())
			{
				// Replaces a same-named extension whole and marks the record dirty.
				record.SetExtension(eachExt);
			}
		}
	}

	/**
	 * Only direct child elements named by RequestRecordName are read. Keying by the combined
	 * identity means a repeated pair keeps only the later element.
	 */
	private DataRecordCollection createRequestRecords(DSRequest request, 
			EnvParameters config)
    {
        Element elmRequest = request.getContent();
        
        DataRecordCollection records = new DataRecordCollection();
        
        for(int i=0;i<elmRequest.getChildNodes().getLength();i++)
        {
            Node eachNode = elmRequest.getChildNodes().item(i);
            if (!(eachNode.getNodeType() == Node.ELEMENT_NODE ) ||
            	!eachNode.getNodeName().equals(config.getRecordName()))
            {
                continue;
            }
            
            DataRecord objRecord = new DataRecord((Element) eachNode, config);
            
            records.put(objRecord.getIdentityCombine(), objRecord);
        }
        
        return records;
    }
	
	private DataRecordCollection createDatabaseRecords(Connection conn, 
			String identities1, String identities2, EnvParameters config) throws SQLException
	{
		DataRecordCollection records = new DataRecordCollection();

        String sql = config.getSelectSqlTemplate();
        
        // an empty identity list leaves the condition always true
        String ids1 = ((identities1 == null || identities1.equals("") == true) ? "true" : 
        	config.getIdentity1ConditionTempalte().replace("@@List.Identity", identities1));

        String ids2 = ((identities2 == null || identities2.equals("") == true) ? "true" : 
        	config.getIdentity2ConditionTempalte().replace("@@List.Identity", identities2));

        // For example, with Identity1ConditionTempalte "a.id IN (@@List.Identity)" and the list
        // 'A','B', the select receives "a.id IN ('A','B')". @@TeacherID is replaced with the empty
        // teacher id.
        sql = sql.replace("@@Condition.Identity1", ids1);
        sql = sql.replace("@@Condition.Identity2", ids2);
        sql = sql.replace("@@TeacherID", config.getTeacherID());

        Statement cmd = conn.createStatement();
        ResultSet result = cmd.executeQuery(sql);
        
        while(result.next())
        {
            // The query must return columns named Identity1, Identity2 and Extensions.
            String identity1 = result.getString("Identity1");
            String identity2 = result.getString("Identity2");
            String strXmlString = result.getString("Extensions");
            
            Element objXmlData = null;
            
            // A null or empty Extensions column gives a record with no extensions instead of a
            // parse.
            if (strXmlString != null && !strXmlString.equals(""))
            {
            	objXmlData = XmlHelper.parseXml(strXmlString);
            }
            
            DataRecord record = new DataRecord(identity1, identity2, objXmlData, config);
            // The two lists are matched independently, so the select can return pairs that were
            // never requested, such as A|D when A|C and B|D were asked for. Those records stay
            // clean and get no update.
            records.put(record.getIdentityCombine(), record);
        }
        result.close();
        cmd.close();
        
        return records;
	}
	
    private Connection createConnection() throws ClassNotFoundException, SQLException
    {
        return newDefaultConnection();
    }
	
	/**
	 * Holds one record's extensions, keyed by their Name attribute.
	 */
	class ExtensionCollection extends HashMap<String, Extension> 
	{ 

	}
	
	class DataRecordCollection extends HashMap<String, DataRecord> 
	{ 
		/**
		 * Joins each record's first identity with commas and drops the trailing one. A null
		 * identity is appended as the text "null", and the same identity appears once per record
		 * that holds it.
		 */
		public String getIdentities1()
		{
			StringBuilder builder = new StringBuilder();
			
			for(DataRecord each : this.values())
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
			{
				return "";
			}
		}
		
		/**
		 * Works like getIdentities1 on the second identity.
		 */
		public String getIdentities2()
		{
			StringBuilder builder = new StringBuilder();
			
			for(DataRecord each : this.values())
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
			{
				return "";
			}
		}
		
		/**
		 * Writes one quoted literal per record, in HashMap order, so a first identity shared by
		 * several records is listed several times.
		 */
		public String getSqlIdentities1()
		{
			if (getIdentities1().equals(""))
				return "";
			
			StringBuilder builder = new StringBuilder();
			
			for(DataRecord each : this.values())
			{
				if (builder.length() > 0)
					builder.append(",");
				builder.append(toSqlLiteral(each.getIdentity1()));
			}
			
			return builder.toString();
		}
		
		/**
		 * Works like getSqlIdentities1 on the second identity; it returns "" under the same
		 * condition that makes getIdentities2 empty.
		 */
		public String getSqlIdentities2()
		{
			if (getIdentities2().equals(""))
				return "";
			
			StringBuilder builder = new StringBuilder();
			
			for(DataRecord each : this.values())
			{
				if (builder.length() > 0)
					builder.append(",");
				builder.append(toSqlLiteral(each.getIdentity2()));
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * A null identity becomes the text "null", so a missing attribute still gives a key such as
	 * "null|B"; an identity that itself contains "|" can give the same key as a different pair.
	 */
	public static String combineIdentities(String identity1, String identity2)
	{
		// For example, "A" and "B" give "A|B".
		return identity1 + "|" + identity2;
	}
	
	/**
	 * Holds a record's two identities and its extensions. _dirty starts false and becomes true
	 * only through SetExtension.
	 */
	class DataRecord
	{
		private String _identity1;
		private String _identity2;
		private ExtensionCollection _extensions;
		private boolean _dirty;
		
		public DataRecord(Element data, EnvParameters config)
		{
			XmlHelper hlpData = new XmlHelper(data);
			
			_identity1 = hlpData.getAttribute(config.getIdentityName1());
			
			// Both identities are read from the attributes whose names RequestIdentityName1 and
			// RequestIdentityName2 configure.
			_identity2 = hlpData.getAttribute(config.getIdentityName2());
			
			initializeRecord(data, config);
		}
		
		public DataRecord(String identity1, String identity2, Element data, EnvParameters config)
		{
			_identity1 = identity1;
			
			_identity2 = identity2;
			
			initializeRecord(data, config);
		}
		
		private void initializeRecord(Element data, EnvParameters config)
		{
			_extensions = new ExtensionCollection();

			_dirty = false;
			
			// A null element, meaning no stored XML, leaves the record with no extensions.
			if (data == null)
				return;
			
			XmlHelper hlpData = new XmlHelper(data);
			
			for(Element each : hlpData.getElements("Extension"))
			{
				Extension ext = new Extension(each, config);
				// When two Extension elements share a Name, the later one wins.
				_extensions.put(ext.getName(), ext);
			}
		}

		/**
		 * This key is what both record collections are keyed by, so request and database records
		 * pair up through it.
		 */
		public String getIdentityCombine()
		{
			return combineIdentities(getIdentity1(), getIdentity2());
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
			return _dirty;
		}
		
		public ExtensionCollection getExtensions()
		{
			return _extensions;
		}
		
		public void SetExtension(Extension extension)
		{
			String name = extension.getName();
			
			if (_extensions.containsKey( name ) )
			{
				// Removing and then putting acts like a plain put, so the new Extension replaces
				// the old one whole.
				_extensions.remove(name);
				_extensions.put(name, extension);
			}
			else
			{
				_extensions.put(name, extension);
			}
			
			_dirty = true;
		}
		
		/**
		 * Builds a fresh <Extensions> root and imports a deep copy of each extension, because DOM
		 * rejects appending a node from another document. The element order follows HashMap
		 * iteration.
		 */
		public String getExtensionsXml()
		{
			Element exts = XmlHelper.parseXml("<Extensions/>");
			Document doc = exts.getOwnerDocument();
			
			for(Extension each : _extensions.values())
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
		
		public Extension(Element data, EnvParameters config)
		{
			XmlHelper hlpData = new XmlHelper(data);
			
			_name = hlpData.getAttribute("Name");
			
			// Keeps the element itself; getExtensionsXml later imports it into the output
			// document.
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
	
	class EnvParameters
	{
		/**
		 * The constructor never assigns this field, so the teacher id stays an empty string.
		 */
		private String _teacher_id = "";
		private String _request_record_name;
		private String _request_identity_name1;
		private String _request_identity_name2;
		private String _identity1_condition_tempalte;
		private String _identity2_condition_tempalte;
		private String _select_sql_template;
		private String _update_sql_template;
		private String _not_found_error_message;

		/**
		 * Reads each name and template as the text content of the matching resource entry.
		 */
		public EnvParameters(IResourceProvider configData, IUserInfo userInfo)
		{
			_request_record_name = configData.get("RequestRecordName").getTextContent();
			_request_identity_name1 = configData.get("RequestIdentityName1").getTextContent();
			_request_identity_name2 = configData.get("RequestIdentityName2").getTextContent();
			_identity1_condition_tempalte = configData.get("Identity1ConditionTempalte").getTextContent();
			_identity2_condition_tempalte = configData.get("Identity2ConditionTempalte").getTextContent();
			_select_sql_template = configData.get("SelectSqlTemplate").getTextContent();
			_update_sql_template = configData.get("UpdateSqlTemplate").getTextContent();
			_not_found_error_message = configData.get("NotFoundErrorMessage").getTextContent();
		}

		public String getTeacherID()
		{
			return _teacher_id;
		}
		
		public String getRecordName()
		{
			return _request_record_name;
		}
		
		public String getIdentityName1()
		{
			return _request_identity_name1;
		}
		
		public String getIdentityName2()
		{
			return _request_identity_name2;
		}

		public String getIdentity1ConditionTempalte()
		{
			return _identity1_condition_tempalte;
		}
		
		public String getIdentity2ConditionTempalte()
		{
			return _identity2_condition_tempalte;
		}
		
		public String getSelectSqlTemplate()
		{
			return _select_sql_template;
		}
		
		public String getUpdateSqlTemplate()
		{
			return _update_sql_template;
		}
		
		public String getNotFoundErrorMessage()
		{
			return _not_found_error_message;
		}
	}
}
