/*
 * Merges extension XML sent in a request into the extension XML stored for each identified record,
 * then writes the changed records back in one JDBC batch. execute parses the request into records
 * keyed by identity and loads the matching rows with a select built from the configured template.
 * It then copies each requested extension into its database record, which marks that record dirty.
 * Only dirty records get an update, built from the update template with its placeholders bound as
 * parameters. The response reports the summed update count as EffectRows, and a failure surfaces
 * as a DSAServiceException whose code tells its kind.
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

public class SetExtensionData extends DocumentService 
{
	
	public void execute() 
	{
        Connection objConn = null;
        try
        {	
            objConn = createConnection();
            // Every template and name used below comes from the service's resource configuration,
            // read once here.
            EnvParameters config = new EnvParameters(resources, userInfo);

            DataRecordCollection reqRecord = createRequestRecords(request, config);
            boolean executeRequired = false;
            
            // With no matching record elements in the request, the method returns before any query
            // and leaves the response content unset; the finally block still closes the
            // connection.
            if (reqRecord.getIdentities().equals(""))
                return;
            
            DataRecordCollection dbRecord = createDatabaseRecords(objConn, reqRecord.getSqlIdentities(), config);
            
            // Throws code 4 before any update is queued, so one unmatched identity stops the whole
            // request with nothing written.
            UpdateToDatabaseRecord(reqRecord, dbRecord, config);
			
            PreparedStatement cmd = null;

            for(DataRecord eachRecord : dbRecord.values())
            {
            	// A record that received no extension stays clean and is left out of the batch.
            	if (eachRecord.getDirty())
            	{
            		List<String> values = new ArrayList<String>();
            		String sqlString = createSqlStatement(eachRecord, config, values);
            		// The statement is prepared once, from the first dirty record. The generated
            		// SQL depends only on the template, because every placeholder becomes ?, so
            		// later records reuse it with their own bound values.
            		if (cmd == null)
            			cmd = objConn.prepareStatement(sqlString);
            		for (int i = 0; i < values.size(); i++)
            			cmd.setObject(i + 1, values.get(i), Types.OTHER);
            		cmd.addBatch();
            		executeRequired = true;
            	}
            }
            
            XmlHelper rsp = new XmlHelper("Response");
            
            // cmd is non-null here, because executeRequired is set only after a statement has been
            // prepared and a batch entry added.
            if (executeRequired)
            {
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
            // Code 4 comes from the not-found check and reaches the caller as it is.
            throw ex;
        }
        catch (SQLException ex)
        {
            // Error codes 1, 2 and 3 tell driver errors, a missing driver class and anything else
            // apart.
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
            ConnectionUtil.closeConnection(objConn);
        }
	}
	
	/**
	 * Adds up the per-statement counts the driver returns for the queued updates; for example,
	 * counts {1, 1, 0} give "2".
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
	 * Makes a value fit for embedding in SQL text by doubling its single quotes, so it's becomes
	 * 'it''s'; null gives the bare keyword null, without quotes.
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
		String identity = "@@" + config.getIdentityName();
		// Pattern.quote makes the configured identity name match literally. The alternation finds
		// placeholders left to right, so values line up with the ? marks. For example, the
		// template "UPDATE t SET x=@@Extensions WHERE k=@@RefId" with identity name RefId yields
		// "UPDATE t SET x=? WHERE k=?" and values [extensions XML, identity].
		Matcher placeholder = Pattern.compile("@@Extensions|" + Pattern.quote(identity)).matcher(config.getUpdateSqlTemplate());
		StringBuffer sql = new StringBuffer();
		
		while (placeholder.find())
		{
			values.add(placeholder.group().equals(identity) ? record.getIdentity() : record.getExtensionsXml());
			// ? contains no $ or backslash, so appendReplacement inserts it literally.
			placeholder.appendReplacement(sql, "?");
		}
		
		// appendTail copies the template text that follows the last placeholder.
		return placeholder.appendTail(sql).toString();
	}

	/**
	 * Changes dbRecord in place; those merged records are what execute batches afterwards.
	 */
	private void UpdateToDatabaseRecord(DataRecordCollection reqRecord,
			DataRecordCollection dbRecord, EnvParameters config) {

		for(DataRecord eachRecord: reqRecord.values())
		{
			String identity = eachRecord.getIdentity();
			
			//reject request records that have no matching database data.
			if (!dbRecord.containsKey(identity))
			{
				throw new DSAServiceException(this.getClass().getName(), "4", config.getNotFoundErrorMessage());
			}
			
			DataRecord record = dbRecord.get(identity);
			
			for(Extension eachExt : eachRecord.getExtensions().values())
			{
				// Replaces a same-named extension whole, keeps extensions with other names, and
				// marks the record dirty; a request record with no Extension elements leaves its
				// database record clean.
				record.SetExtension(eachExt);
			}
		}
	}

	/**
	 * Only direct child elements named by RequestRecordName count, so text, comments and other
	 * elements are skipped. Records are keyed by identity, so a repeated identity keeps only the
	 * later element.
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
            
            records.put(objRecord.getIdentity(), objRecord);
        }
        
        return records;
    }
	
	private DataRecordCollection createDatabaseRecords(Connection conn, 
			String identities, EnvParameters config) throws SQLException
	{
		DataRecordCollection records = new DataRecordCollection();

        String sql = config.getSelectSqlTemplate();
        sql = sql.replace("@@List.Identity", identities);
        sql = sql.replace("@@TeacherID", config.getTeacherID());

        Statement cmd = conn.createStatement();
        ResultSet result = cmd.executeQuery(sql);
        
        while(result.next())
        {
            String identity = result.getString("Identity");
            String strXmlString = result.getString("Extensions");
            
            Element objXmlData = null;
            
            // A null or empty Extensions column gives a record with no extensions instead of a
            // parse.
            if (strXmlString != null && !strXmlString.equals(""))
            {
            	objXmlData = XmlHelper.parseXml(strXmlString);
            }
            
            DataRecord record = new DataRecord(identity, objXmlData, config);
            // A row is matched to a request record only when its Identity column equals the
            // request identity exactly.
            records.put(record.getIdentity(), record);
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
		 * Joins the keys with commas and drops the trailing one; an empty map gives "", which
		 * execute uses to stop early.
		 */
		public String getIdentities()
		{
			StringBuilder builder = new StringBuilder();
			
			for(String each : this.keySet())
			{
				builder.append(each);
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
		 * Uses the same keys as getIdentities, each passed through toSqlLiteral and
		 * comma-separated. The order follows HashMap iteration and is not defined.
		 */
		public String getSqlIdentities()
		{
			if (getIdentities().equals(""))
				return "";
			
			StringBuilder builder = new StringBuilder();
			
			for(String each : this.keySet())
			{
				if (builder.length() > 0)
					builder.append(",");
				builder.append(toSqlLiteral(each));
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Holds one record's identity and extensions. _dirty starts false in both constructors and
	 * becomes true only through SetExtension.
	 */
	class DataRecord
	{
		private String _identity;
		private ExtensionCollection _extensions;
		private boolean _dirty;
		
		public DataRecord(Element data, EnvParameters config)
		{
			XmlHelper hlpData = new XmlHelper(data);
			
			// The identity is read from the attribute whose name RequestIdentityName configures.
			_identity = hlpData.getAttribute(config.getIdentityName());
			
			initializeRecord(data, config);
		}
		
		public DataRecord(String identity, Element data, EnvParameters config)
		{
			_identity = identity;
			
			initializeRecord(data, config);
		}
		
		private void initializeRecord(Element data, EnvParameters config)
		{
			_extensions = new ExtensionCollection();

			_dirty = false;
			
			// A null element, meaning no stored XML, leaves the record empty but usable.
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
		
		public String getIdentity()
		{
			return _identity;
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
			
			if (_extensions.containsKey ( name))
			{
				// Removing and then putting has the same effect as a plain put: the new Extension
				// replaces the old one whole.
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
		 * Serializes the extensions under a fresh <Extensions> root. importNode makes deep copies
		 * owned by the new document, because DOM rejects appending a node that belongs to another
		 * document. Their order follows HashMap iteration.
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
			
			// Keeps the element itself, and getExtensionsXml later imports it into the output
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
		private String _teacher_id;
		private String _request_record_name;
		private String _request_identity_name;
		private String _select_sql_template;
		private String _update_sql_template;
		private String _not_found_error_message;

		public EnvParameters(IResourceProvider configData, IUserInfo userInfo)
		{
			// The teacher id is set to an empty string and never read from configuration.
			_teacher_id = "";
			_request_record_name = configData.get("RequestRecordName").getTextContent();
			_request_identity_name = configData.get("RequestIdentityName").getTextContent();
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
		
		public String getIdentityName()
		{
			return _request_identity_name;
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
