/*
 * Returns requested extension XML blocks for records that carry two identities, where a request
 * names only the first. execute groups request entries by Identity1 and builds the SQL filter from
 * the Identity1ConditionTempalte resource. It loads each row into a DataRecord keyed by both
 * identities joined, then walks the loaded records. Every record that shares a requested Identity1
 * gets its own response element, tagged with both identity attributes and filled with the
 * extensions that request entry asked for.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetExtensionDataMK extends DocumentService {
	public void execute(){
		Connection objConn=createConnection();
		try{
			EnvParameters params=new EnvParameters(resources,userInfo);
			ConditionCollection reqConds=createConditions(request.getContent(),params);
			// This is the ConditionCollection's getIdentities1, which yields quoted literals.
			DataRecordCollection dbRecords=createDatabaseRecords(objConn,reqConds.getIdentities1(),params);
			Element objRsp=XmlHelper.parseXml("<Response/>");
			Document doc=objRsp.getOwnerDocument();

			// Iteration follows the record map, so one Identity1 can yield several record
			// elements, one per Identity2, in no fixed order.
			for(DataRecord each:dbRecords.values()){
				// Rows for an Identity1 nobody requested are skipped. With an empty request the
				// Identity1 filter becomes "true", and any rows the query returns are all skipped
				// here, leaving an empty Response.
				if(!reqConds.containsKey(each.getIdentity1())){
					continue;
				}
				Element xmlrecord=createChildElement(objRsp,params.getRecordName());
				xmlrecord.setAttribute(params.getIdentityName1(), each.getIdentity1());
				xmlrecord.setAttribute(params.getIdentityName2(), each.getIdentity2());

				ExtensionCollection exts=each.getExtensions();
				ExtensionCondition extcond=reqConds.get(each.getIdentity1());
				for(String eachCond:extcond.getExtensions()){
					// A name the record lacks still produces an empty Extension element with that
					// Name, so each requested name appears once per record.
					if(exts.containsKey(eachCond)){
						Element ext=exts.get(eachCond).getData();
						// importNode copies the element into the response document, because DOM
						// nodes cannot be appended across documents.
						Element impTemp=(Element)doc.importNode(ext,true);
						xmlrecord.appendChild(impTemp);
					}else{
						Element ext=this.createChildElement(xmlrecord, "Extension");
						ext.setAttribute("Name", eachCond);						
					}
				}

				objRsp.appendChild(xmlrecord);				
			}								
			this.response.setContent(objRsp);
		}catch(SQLException ex){
			throw new DSAServiceException(this.getClass().getName(),"1",ex.getMessage(),ex);
		}catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(),"3",ex.getMessage(),ex);
		} finally{
			ConnectionUtil.closeConnection(objConn);
		}
	}

	private Element createChildElement(Element parent,String name){
		Document doc=parent.getOwnerDocument();
		Element newone=doc.createElement(name);
		return (Element)parent.appendChild(newone);
	}

	/**
	 * Non-element children are skipped, and entries repeating an Identity1 overwrite earlier ones.
	 */
	private ConditionCollection createConditions(Element condData,EnvParameters params){
		ConditionCollection conds=new ConditionCollection();		
		for(int i=0;i<condData.getChildNodes().getLength();i++){
			Node each=condData.getChildNodes().item(i);			
			if(each.getNodeType()==Node.ELEMENT_NODE){
				ExtensionCondition cond=new ExtensionCondition((Element)each,params);
				conds.put(cond.getIdentity1(),cond);
			}
		}
		return conds;
	}

	private DataRecordCollection createDatabaseRecords(Connection conn,String identities1,EnvParameters params)throws SQLException{
		DataRecordCollection records=new DataRecordCollection();
		String sql=params.getSelectSqlTemplate();
		String ids1;
		// With identities 'A','B', the Identity1 template gets 'A','B' in place of
		// @@List.Identity, and that result replaces @@Condition.Identity1 in the select template.
		if(identities1!=null && !identities1.equals("")){
			ids1=params.getIdentity1ConditionTempalte().replace("@@List.Identity", identities1);
		}else{
			//沒有條件時不限制 Identity1
			ids1="true";
		}
		sql=sql.replace("@@Condition.Identity1", ids1);
		// The teacher id is inserted as raw text.
		sql=sql.replace("@@TeacherID", params.getTeacherID());
		Statement cmd= conn.createStatement();
		ResultSet result=cmd.executeQuery(sql);
		while(result.next()){
			String identity1=result.getString("Identity1");
			String identity2=result.getString("Identity2");			
			String strXmlString=result.getString("Extensions");
			Element objXmlData=null;
			// A null or empty Extensions column leaves the record without extensions.
			if(strXmlString!=null && !strXmlString.equals("")){
				objXmlData=XmlHelper.parseXml(strXmlString);
			}
			DataRecord record=new DataRecord(identity1,identity2,objXmlData,params);
			// Keying by both identities keeps rows that share an Identity1 apart, while an exact
			// repeat of the pair overwrites the earlier row.
			records.put(record.getIdentityCombine(), record);
		}		
		return records;
	}

	private Connection createConnection(){
		return this.newDefaultConnection();
	}

	/**
	 * Joins the two identities with a vertical bar, so 7 and 2 give "7|2"; a null identity is
	 * concatenated as the text "null".
	 */
	public static String combineIdentities(String identity1,String identity2){
		return identity1+"|"+identity2;
	}

	/**
	 * Single-quotes the value and doubles inner quotes, so it's becomes 'it''s'.
	 */
	private static String toSqlLiteral(String value){
		return "'"+value.replace("'", "''")+"'";
	}

	/**
	 * One request entry: its Identity1 attribute and the set of extension names taken from its
	 * child elements' text.
	 */
	class ExtensionCondition{
		private String _identity1;
		private Set<String> _extensions;

		public ExtensionCondition(Element condition,EnvParameters params){
			_identity1=condition.getAttribute(params.getIdentityName1());
			_extensions=new HashSet<String>();
			for(int i=0;i<condition.getChildNodes().getLength();i++){
				Node eachNode=condition.getChildNodes().item(i);
				if(eachNode.getNodeType()==Node.ELEMENT_NODE){
					_extensions.add(eachNode.getTextContent());
				}
			}
		}

		public String getIdentity1(){
			return _identity1;
		}

		public Set<String> getExtensions(){
			return _extensions;
		}
	}

	/**
	 * An Extension element paired with its Name attribute, which is its key in an
	 * ExtensionCollection.
	 */
	class Extension{
		private String _name;		
		private Element _data;

		public Extension(Element data,EnvParameters config){
			XmlHelper hlpData=new XmlHelper(data);
			_name=hlpData.getAttribute("Name");
			_data=data;
		}

		public String getName(){
			return _name;
		}

		public Element getData(){
			return _data;
		}
	}

	/**
	 * One row's two identities plus its extensions keyed by name; dirty starts false and only
	 * SetExtension sets it.
	 */
	class DataRecord{
		private String _identity1;
		private String _identity2;
		private ExtensionCollection _extensions;
		private boolean _dirty;

		/**
		 * Reads both identities from the element attributes named by the two RequestIdentityName
		 * resources.
		 */
		public DataRecord(Element data,EnvParameters params){
			XmlHelper hlpData=new XmlHelper(data);
			_identity1=hlpData.getAttribute(params.getIdentityName1());
			_identity2=hlpData.getAttribute(params.getIdentityName2());
			initializeRecord(data,params);
		}

		public DataRecord(String identity1,String identity2,Element data,EnvParameters params){
			_identity1=identity1;
			_identity2=identity2;
			initializeRecord(data,params);
		}

		private void initializeRecord(Element data,EnvParameters params){
			_extensions=new ExtensionCollection();
			_dirty=false;
			// A null element leaves the extension map empty.
			if(data==null){
				return;
			}

			XmlHelper hlpData=new XmlHelper(data);
			for(Element each: hlpData.getElements("Extension")){
				Extension ext=new Extension(each,params);
				_extensions.put(ext.getName(), ext);
			}
		}

		public String getIdentityCombine(){
			return combineIdentities(this.getIdentity1(),this.getIdentity2());
		}

		public String getIdentity1(){
			return _identity1;
		}

		public String getIdentity2(){
			return _identity2;
		}

		public boolean getDirty(){
			return _dirty;
		}

		public ExtensionCollection getExtensions(){
			return _extensions;			
		}

		/**
		 * Adds or replaces the extension by name and marks the record dirty.
		 */
		public void SetExtension(Extension extension){
			String name=extension.getName();
			if(_extensions.containsKey(name)){
				_extensions.remove(name);
				_extensions.put(name, extension);
			}else{
				_extensions.put(name, extension);
			}
			_dirty=true;
		}

		/**
		 * Copies every extension, in map order, under a new Extensions root and returns that root
		 * as a string.
		 */
		public String getExtensionsXml(){
			Element exts=XmlHelper.parseXml("<Extensions/>");
			Document doc=exts.getOwnerDocument();
			for(Extension each:_extensions.values()){
				Node importTemp=doc.importNode(each.getData(), true);
				exts.appendChild(importTemp);
			}
			return XmlHelper.convertToString(exts);
		}
	}

	class EnvParameters{
		private String _teacher_id;		
		private String _response_record_name;
		private String _request_identity_name1;
		private String _request_identity_name2;
		private String _identity1_condition_tempalte;
		private String _select_sql_template;

		/**
		 * Reads the teacher id from the user's properties, and reads the record name, both
		 * identity attribute names and both SQL templates from the resources.
		 */
		public EnvParameters(IResourceProvider configData,IUserInfo userInfo){
			_teacher_id=userInfo.getProperties().getProperty("TeacherID");

			_response_record_name=configData.get("ResponseRecordName").getTextContent();
			_request_identity_name1=configData.get("RequestIdentityName1").getTextContent();
			_request_identity_name2=configData.get("RequestIdentityName2").getTextContent();
			_identity1_condition_tempalte=configData.get("Identity1ConditionTempalte").getTextContent();
			_select_sql_template=configData.get("SelectSqlTemplate").getTextContent();
		}

		public String getTeacherID(){
			return _teacher_id;
		}

		public String getRecordName(){
			return _response_record_name;
		}

		public String getIdentityName1(){
			return _request_identity_name1;
		}

		public String getIdentityName2(){
			return _request_identity_name2;
		}

		public String getIdentity1ConditionTempalte(){
			return _identity1_condition_tempalte;
		}

		public String getSelectSqlTemplate(){
			return _select_sql_template;
		}
	}

	class ExtensionCollection extends HashMap<String,Extension>{}
	class DataRecordCollection extends HashMap<String,DataRecord>{
		/**
		 * Joins each record's Identity1 with commas and no quoting, so a value shared by several
		 * records repeats once per record; an empty map gives "".
		 */
		public String getIdentities1(){
			StringBuilder builder=new StringBuilder();
			for(DataRecord each :this.values()){
				builder.append(each.getIdentity1());
				builder.append(",");
			}
			if(builder.length()>0){
				builder.deleteCharAt(builder.length()-1);
				return builder.toString();
			}
			return "";
		}
		/**
		 * Same join, over each record's Identity2.
		 */
		public String getIdentities2(){
			StringBuilder builder=new StringBuilder();
			for(DataRecord each :this.values()){
				builder.append(each.getIdentity2());
				builder.append(",");
			}
			if(builder.length()>0){
				builder.deleteCharAt(builder.length()-1);
				return builder.toString();
			}
			return "";
		}
	}
	class ConditionCollection extends HashMap<String,ExtensionCondition>{
		/**
		 * Quotes each Identity1 with toSqlLiteral before joining, so A and B give "'A','B'".
		 */
		public String getIdentities1(){
			StringBuilder builder=new StringBuilder();
			for(ExtensionCondition each :this.values()){
				builder.append(toSqlLiteral(each.getIdentity1()));
				builder.append(",");
			}
			if(builder.length()>0){
				builder.deleteCharAt(builder.length()-1);
				return builder.toString();
			}
			return "";
		}
	}
}
