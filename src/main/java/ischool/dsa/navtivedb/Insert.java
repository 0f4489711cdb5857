/*
 * Requires IDColumn and TableName attributes on the request root and runs each Command as a batch
 * inside one transaction. It then reads back as many ids as the batch reported affected rows and
 * returns them as NewID elements. Commit happens only after the response is built, and the
 * connection is closed either way.
 */
package ischool.dsa.navtivedb;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Insert extends DocumentService {

	public void execute() throws Exception {
		Element content = this.request.getContent();

		if (!content.hasAttribute("IDColumn")) {
			throw new Exception("根節點中缺少屬性:IDColumn");
		}

		if (!content.hasAttribute("TableName")) {
			throw new Exception("根節點中缺少屬性:TableName");
		}

		Connection conn = newDefaultConnection();

		try {
			conn.setAutoCommit(false);

			String idcolumn = content.getAttribute("IDColumn");
			String tablename = content.getAttribute("TableName");

			Statement stat = conn.createStatement();

			for (Element e : XmlUtil.selectElements(content, "Command")) {
				String cmd = e.getTextContent();
				stat.addBatch(cmd);
			}

			// Summing the update counts gives the total row count; for example, counts 1, 1 and 2
			// give a newid of 4, which becomes the LIMIT in the query below.
			int[] results = stat.executeBatch();
			int newid = 0;

			for (int i = 0; i < results.length; i++) {
				newid += results[i];
			}

			// The query takes the highest values of the id column in descending order, so the
			// NewID elements come out newest first.
			String sql = "select " + idcolumn + " from " + tablename
					+ " order by " + idcolumn + " desc limit " + newid;

			ResultSet rs = stat.executeQuery(sql);

			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			Document doc = db.newDocument();
			Element r = doc.createElement("Response");

			while (rs.next()) {
				Element e = doc.createElement("NewID");
				e.setTextContent(rs.getString(idcolumn));
				r.appendChild(e);
			}

			this.response.setContent(r);
			conn.commit();
			rs.close();
			stat.close();
		} catch (Exception ex) {
			throw ex;
		} finally {
			conn.close();
		}
	}
}
