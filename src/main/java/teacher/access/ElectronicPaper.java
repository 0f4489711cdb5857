/*
 * Serves one stored document as a downloadable binary response. download binds the request body,
 * parsed as an integer, to the configured Sql. For a matching row it puts the content column into
 * a BinaryContent response element and describes the file in the response header.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ElectronicPaper extends DocumentService {
	public void download(){
		Connection conn=null;
		try {
			conn=createConnection();
			PreparedStatement cmd=conn.prepareStatement(this.resources.get("Sql").getTextContent());
			// Request text that is not an integer throws NumberFormatException, which is reported
			// as code "3".
			cmd.setInt(1, Integer.valueOf(this.request.getContent().getTextContent()));
			ResultSet paper=cmd.executeQuery();
			// Only the first row is used; if none matches, the response content is left unset.
			if(paper.next()){
				XmlHelper binarycontent=new XmlHelper("BinaryContent");
				binarycontent.setText(paper.getString("content"));
				XmlHelper binaryheader=new XmlHelper(this.response.getHeader());
				XmlHelper bc=new XmlHelper(binaryheader.addElement(".", "BinaryContent"));
				bc.addElement(".", "HTTPContentType","APPLICATION/MS-Word");
				// Only the name is URL-encoded, as UTF-8, and the format is appended without
				// encoding: name "a b" with format "doc" gives "a+b.doc".
				bc.addElement(".","AttachmentFileName",URLEncoder.encode(paper.getString("name"),"utf-8")+"."+paper.getString("format"));
				this.response.setContent(binarycontent.getBaseXml());
			}
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(),"1",ex.getMessage(),ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(),"2",ex.getMessage(),ex);
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(),"3",ex.getMessage(),ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}
	
	private Connection createConnection() throws ClassNotFoundException, SQLException{
		return this.newDefaultConnection();
	}
}
