/*
 * Runs the text of every Command element in the request as one JDBC batch on the default
 * connection. It answers with a Response element holding one Result per batch entry. The
 * connection is closed in every case, even when the batch fails.
 */
package ischool.dsa.navtivedb;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BatchUpdate extends DocumentService {

	public void execute() throws Exception {
		Element content = this.request.getContent();
		Connection conn = newDefaultConnection();

		if (conn == null)
			throw new DSAServiceException(this, "000",
					"Default Connection is null.");

		try {
			Statement stat = conn.createStatement();

			for (Element e : XmlUtil.selectElements(content, "Command")) {
				String cmd = e.getTextContent();
				stat.addBatch(cmd);
			}

			// Each entry is the driver's update count for the Command at the same position, so the
			// order of the Result elements follows the order of the Commands.
			int[] results = stat.executeBatch();
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			Document doc = db.newDocument();
			Element r = doc.createElement("Response");

			for (int i = 0; i < results.length; i++) {
				Element res = doc.createElement("Result");
				res.setTextContent(results[i] + "");
				r.appendChild(res);
			}

			this.response.setContent(r);
			stat.close();
		} catch (Exception ex) {
			throw ex;
		} finally {
			conn.close();
		}
	}
}
