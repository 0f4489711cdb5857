/*
 * Executes the single Command text from the request as a query and turns each result row into a
 * Record element under Response. Each Record has one child per column, named after the column and
 * holding that column's string value. The connection is closed in every case.
 */
package ischool.dsa.navtivedb;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Query extends DocumentService {

	public void execute() throws Exception {
		Element content = this.request.getContent();
		String command = XmlUtil.getElementText(content, "Command");
		Connection conn = newDefaultConnection();

		try {
			Statement stat = conn.createStatement();
			ResultSet rs = stat.executeQuery(command);
			String tagName = "Record";
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			Document doc = db.newDocument();
			Element r = doc.createElement("Response");
			ResultSetMetaData rsmd = rs.getMetaData();

			while (rs.next()) {
				Element record = doc.createElement(tagName);
				r.appendChild(record);

				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					// The column name is used directly as an XML tag name, so createElement throws
					// if the database returns a name that is not a valid XML name.
					Element column = doc.createElement(rsmd.getColumnName(i));
					record.appendChild(column);
					column.setTextContent(rs.getString(i));
				}
			}

			this.response.setContent(r);
			rs.close();
			stat.close();
		} catch (Exception ex) {
			throw ex;
		} finally {
			conn.close();
		}
	}
}
