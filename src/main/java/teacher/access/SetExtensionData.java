/*
 * Merges named Extension XML elements from a request into per-record extension documents held in
 * the database; the record tag, the identity attribute, both SQL templates and the not-found
 * message all come from configured resources. Request children whose tag equals the record name
 * become DataRecords keyed by identity. If there are none, the method returns without setting a
 * response. The matching rows are loaded with the select template, each request record's
 * extensions replace or add to those of its row, and each changed row is written back through one
 * prepared statement run as a batch. The summed row count is returned as EffectRows.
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
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetExtensionData extends DocumentService{
    @Override
    public void execute()
    {
        Connection objConn = null;
        try
        {
            objConn = createConnection();
            EnvParameters params = new EnvParameters(resources, userInfo);
            DataRecordCollection reqRecords = createRequestRecords(request, params);
            boolean executeRequired = false;
            
            if(reqRecords.getIdentities().equals(""))
            {
                return;
            }
            
            // Example: identities a and O'B give the list 'a','O''B', which the select template
            // takes in place of @@List.Identity; the order follows HashMap iteration.
            DataRecordCollection dbRecords = createDatabaseRecords(objConn, reqRecords.getQuotedIdentities(), params);
            // Throws code 4 if any request identity has no database row, before any statement is
            // built, so nothing is written.
            UpdateToDatabaseRecord(reqRecords, dbRecords, params);
            PreparedStatement cmd = null;
            
            for(DataRecord eachRecord : dbRecords.values())
            {
                if(eachRecord.getDirty())
                {
                    List<String> values = new ArrayList<String>();
                    String sqlString = createSqlStatement(eachRecord, params, values);
                    // The statement is prepared from the first dirty record only; later records
                    // can reuse it because createSqlStatement yields the same SQL text for every
                    // record, and only the bound values differ.
                    if(cmd == null)
                    {
                        cmd = objConn.prepareStatement(sqlString);
                    }
                    for(int i = 0; i < values.size(); i++)
                    {
                        // Each value is bound with Types.OTHER, which leaves the type conversion
                        // to the driver and the database.
                        cmd.setObject(i + 1, values.get(i), Types.OTHER);
                    }
                    cmd.addBatch();
                    executeRequired = true;
                }
            }
            
            XmlHelper rsp = new XmlHelper("Response");                     
            if (executeRequired)
            {
                rsp.addElement(".", "EffectRows", executeBatch(cmd));
            }
            else
            {
                // Reached when no request record carried any Extension element, since only
                // SetExtension marks a record dirty.
                rsp.addElement(".", "EffectRows", "0");
            }
            
            response.setContent(rsp.getBaseXml());
        }        
        catch(DSAServiceException ex)
        {
            throw ex;
        }
        catch(SQLException ex) 
        {
            throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
        }
		catch(ClassNotFoundException ex)
		{
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		}
        catch(Exception ex)
        {
            throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
        }
        finally
        {
            // Also runs on the early return taken when there are no request records.
            ConnectionUtil.closeConnection(objConn);
        }
    }
    
    /**
     * Adds up the per-statement counts the driver returns; for example, [1, 1] gives "2".
     */
    private String executeBatch(Statement cmd) throws SQLException
    {
        int[] counts = cmd.executeBatch();
        int sum = 0;        
        for (int count : counts) 
        {
            sum += count;
        }
        return String.valueOf(sum);
    }
    
    // Extensions 與識別的替代字串改為參數，其值依參數順序加入 values。
    private String createSqlStatement(DataRecord record, EnvParameters params, List<String> values)
    {    
        // Example: with identity name RefID and teacher 5, the template "UPDATE t SET
        // ext=@@Extensions WHERE id=@@RefID AND tid=@@TeacherID" becomes "UPDATE t SET ext=? WHERE
        // id=? AND tid=5", with values [extensions XML, identity].
        String sql = params.getUpdateSqlTemplate();
        sql = sql.replace("@@TeacherID", params.getTeacherID());
        String identity = "@@" + params.getIdentityName();
        // Pattern.quote makes the identity name match literally. Because @@Extensions comes first
        // in the alternation, an identity name such as Ext does not split the @@Extensions marker.
        Matcher placeholder = Pattern.compile("@@Extensions|" + Pattern.quote(identity)).matcher(sql);
        StringBuffer builder = new StringBuffer();
        while(placeholder.find())
        {
            values.add(placeholder.group().equals(identity) ? record.getIdentity() : record.getExtensionsXml());
            // The replacement "?" contains no $ or backslash, so appendReplacement inserts it
            // literally.
            placeholder.appendReplacement(builder, "?");
        }
        return placeholder.appendTail(builder).toString();
    }
    
    /**
     * For each request record, its extensions are copied onto the database record with the same
     * identity, and each copy marks that record dirty.
     */
    private void UpdateToDatabaseRecord(DataRecordCollection reqRecords, DataRecordCollection dbRecords, EnvParameters params) 
    {
        for(DataRecord eachRecord : reqRecords.values())
        {            
            String identity = eachRecord.getIdentity();
            if(!dbRecords.containsKey(identity))
            {
                throw new DSAServiceException(this.getClass().getName(), "4", params.getNotFoundErrorMessage());
            }
            
            DataRecord record = dbRecords.get(identity);
            for(Extension eachExt : eachRecord.getExtensions().values())
            {
                record.SetExtension(eachExt);
            }
        }
    }
    
    /**
     * Only direct children of the request content are examined; if two records share an identity,
     * the later one replaces the earlier one in the map.
     */
    private DataRecordCollection createRequestRecords(DSRequest request, EnvParameters params)
    {
        Element elmRequest = request.getContent();
        DataRecordCollection records = new DataRecordCollection();
        for(int nodeIndex = 0; nodeIndex < elmRequest.getChildNodes().getLength(); nodeIndex++)
        {
            Node eachNode = elmRequest.getChildNodes().item(nodeIndex);
            if(eachNode.getNodeType() == Node.ELEMENT_NODE && eachNode.getNodeName().equals(params.getRecordName()))
            {
                DataRecord objRecord = new DataRecord((Element)eachNode, params);
                records.put(objRecord.getIdentity(), objRecord);
            }
        }
        return records;
    }
    
    private DataRecordCollection createDatabaseRecords(Connection conn, String identities, EnvParameters params) throws SQLException 
    {        
        DataRecordCollection records = new DataRecordCollection();        
        String sql = params.getSelectSqlTemplate();
        sql = sql.replace("@@List.Identity", identities);
        sql = sql.replace("@@TeacherID", params.getTeacherID());
        Statement cmd = conn.createStatement();
        ResultSet result = cmd.executeQuery(sql); 
        while(result.next()) 
        {            
            String identity = result.getString("Identity");
            String strXmlString = result.getString("Extensions");
            Element objXmlData = null;
            // A null or empty Extensions column gives a record with no extensions, so the
            // request's extensions become its whole set.
            if(strXmlString != null && !strXmlString.equals(""))
            { 
                objXmlData = XmlHelper.parseXml(strXmlString);
            }
            // Keyed by the Identity column text, which must equal the request attribute text
            // exactly for UpdateToDatabaseRecord to find the row.
            DataRecord record = new DataRecord(identity, objXmlData, params); 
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
    
    //-----類別-----//
    class EnvParameters
    {        
        private String _teacher_id;
        private String _request_record_name;
        private String _request_identity_name;
        private String _select_sql_template;
        private String _update_sql_template;
        private String _not_found_error_message;
        
        /// <summary>
        /// 由 ResourceProvider 的設定值與使用者資訊初始化參數。
        /// </summary>
        /// <param name="configData">包含設定值的 ResourceProvider 資料集</param>
        /// <param name="userInfo">使用者資訊</param>
        public EnvParameters(IResourceProvider configData, IUserInfo userInfo)
        {
            _teacher_id = userInfo.getProperties().getProperty("TeacherID");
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
    
    //-----資料集合-----//
    class ExtensionCollection extends HashMap<String, Extension> { } 
    /**
     * Maps identity to record; the request and the database each build their own collection.
     */
    class DataRecordCollection extends HashMap<String, DataRecord>
    {
        /**
         * Joins the keys with commas in HashMap order; in the shown code it serves only to test
         * whether any records exist.
         */
        public String getIdentities()
        {
            StringBuilder builder = new StringBuilder();            
            for(String each :this.keySet())
            {
                builder.append(each);
                builder.append(",");
            }
            
            if(builder.length() > 0)
            {
                builder.deleteCharAt(builder.length()-1);
                return builder.toString();
            }
            else
            {
                return "";
            }
        }
        
        // 以單引號包住並跳脫每個識別值，供 SQL 清單使用。
        public String getQuotedIdentities()
        {
            StringBuilder builder = new StringBuilder();
            for(String each :this.keySet())
            {
                builder.append("'").append(each.replace("'", "''")).append("'");
                builder.append(",");
            }
            
            if(builder.length() > 0)
            {
                builder.deleteCharAt(builder.length()-1);
            }
            return builder.toString();
        }
        
    }
    
    //-----物件-----//
    class Extension
    {
        private String _name;
        private Element _data;
        
        /**
         * The Name attribute becomes the key in ExtensionCollection, and the whole element,
         * including Name, is kept for serialization later.
         */
        public Extension(Element data, EnvParameters params)
        {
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
    
    class DataRecord
    {
        private String _identity;
        private ExtensionCollection _extensions;
        private boolean _dirty;
        
        /**
         * The identity is read from the attribute named by the configured RequestIdentityName.
         */
        public DataRecord(Element data, EnvParameters params)
        {
            XmlHelper hlpData = new XmlHelper(data);
            _identity = hlpData.getAttribute(params.getIdentityName());
            initializeRecord(data, params);            
        }
        
        public DataRecord(String identity, Element data, EnvParameters params)
        {
            _identity = identity;
            initializeRecord(data, params);
        }
        
        /**
         * Both constructors share this setup; when Extension elements share a Name, the later one
         * replaces the earlier one.
         */
        private void initializeRecord(Element data, EnvParameters params)
        {
            _extensions = new ExtensionCollection();
            _dirty = false;
            
            if(data == null)
            {
                return;
            }
            
            XmlHelper hlpData = new XmlHelper(data);
            for(Element each : hlpData.getElements("Extension"))
            {
                Extension ext = new Extension(each, params);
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
        
        /**
         * Whether the name is new or already present, the net effect is that the given extension
         * is stored under its name. The record is marked dirty even if the data is unchanged.
         */
        public void SetExtension(Extension extension)
        {
            String name = extension.getName();
            if(_extensions.containsKey(name))
            {
                _extensions.remove(name);
                _extensions.put(name, extension);
            }
            else
            {
                _extensions.put(name, extension);
            }
            
            _dirty = true;
        }
        
        public String getExtensionsXml()
        {
            // A new Extensions root is built on each call. The extension elements come from other
            // documents (the request and the parsed database XML), so importNode makes deep copies
            // that appendChild will accept; the order follows HashMap iteration, not the request.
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
}
