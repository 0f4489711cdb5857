/*
 * Loads an XML document stored in a database column and returns, inside one response root, the XML
 * fragments held as text in its selected elements. execute runs the configured query and parses
 * the XmlData column of the first row only. It re-parses the text of each element found at
 * XmlStringPath, optionally wrapped in a SurroundRoot element, and appends each result to the
 * response. The connection runs without auto-commit and is committed only after the response
 * content is set.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ConfigurationParser extends DocumentService{
	public static final String DateTimePattern="yyyy/MM/dd HH:mm";
	public void execute(){
		Connection conn=null;
		try {
			conn=newDefaultConnection();
			conn.setAutoCommit(false);
			                                           //需符合Sql的型式 XmlData是欄位名稱
			String xmlquery= this.resources.get("XmlFieldQuery").getTextContent();
			                        //取得XML欄位的位置
			String xmlstringpath= this.resources.get("XmlStringPath").getTextContent();
			String surroundroot= this.resources.get("SurroundRoot").getTextContent();
			String rsprootname=this.resources.get("ResponseRootName").getTextContent();
			
			Statement cmd = conn.createStatement();
			ResultSet result = cmd.executeQuery(xmlquery);
		
		    XmlHelper xmlresult = new XmlHelper(rsprootname);
		
		// When the query returns no row, the response is just the empty root element.
		if(result.next())
		{
			//將XML資料讀入
		    XmlHelper xmldata = new XmlHelper(XmlHelper.parseXml(result.getString("XmlData")));
		   //取得 XmlStringPath 指定的所有元素
		    for(Element each : xmldata.getElements(xmlstringpath))
		    {
		    	//設定surroudroot如果沒有要設定ischool的Root 就打無就可以了
		    	if(surroundroot.equalsIgnoreCase("")==true){
		    		try
		    		{
		    			Element eachconf=XmlHelper.parseXml(each.getTextContent());
	 		    		xmlresult.addElement(eachconf);
		    		}
		    		catch(Exception e)
		    		{
		    			
		    		}
		    	}
		    	else
		    	{
		    		//以surroundroot包覆後進行反序列化，失敗則略過
			    	try{
			    		// Wrapping lets text with several top-level elements parse as one
			    		// document: with SurroundRoot "Root", the text "<A/><B/>" becomes
			    		// "<Root><A/><B/></Root>". Fragments that still fail to parse are dropped
			    		// without notice.
			    		Element eachconf=XmlHelper.parseXml("<"+surroundroot+">"+each.getTextContent()+"</"+surroundroot+">");
		 		    	xmlresult.addElement(eachconf);
			    	}
			    	catch(Exception e)
			    	{
			    		
			    	}
		    	}
		    	
		    	
		    	
		    }
		}
		//將結果回傳
		this.response.setContent(xmlresult.getBaseXml());
		conn.commit();
		}
		catch (DSAServiceException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(),"3",ex.getMessage(),ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
		
		
	}
}
