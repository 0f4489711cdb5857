/*
 * Executes the single Command text from the request as an update statement. It replies with a
 * Response holding one Result element whose text is the affected row count. The connection is
 * closed in every case, including on failure.
 */
package ischool.dsa.navtivedb;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Update extends DocumentService {

	public void execute() throws Exception {
		Element content = this.request.getContent();
		String command = XmlUtil.getElementText(content, "Command");
		Connection conn = newDefaultConnection();

		try {
			Statement stat = conn.createStatement();
			// executeUpdate returns the row count, or 0 for statements that return nothing.
			int result = stat.executeUpdate(command);
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			Document doc = db.newDocument();
			Element r = doc.createElement("Response");
			Element res = doc.createElement("Result");
			res.setTextContent(result + "");
			r.appendChild(res);
			this.response.setContent(r);
			stat.close();
		} catch (Exception ex) {
			throw ex;
		} finally {
			conn.close();
		}
	}
}
