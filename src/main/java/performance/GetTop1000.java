/*
 * Returns up to 1000 student rows as XML. get runs one fixed query and turns each row into a
 * Record element under a PerformanceResponse root. Each column becomes a child element named by
 * that column's label and holding the column's string value.
 */
package performance;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetTop1000 extends DocumentService {

    public void get() throws Exception {
        
        // The quoted aliases keep their mixed case, and these labels become element names. For
        // example, student_id is emitted as StudentID and zh_name as Name.
        String sql = "select student_id as \"StudentID\",zh_name as \"Name\",sex as \"Gender\",birthday as \"Birthday\",ssn as \"SSN\",class_id as \"ClassID\",snum as \"SNum\" from student limit 1000";
        
        Connection conn = this.newDefaultConnection();
        try {
            Statement cmd = conn.createStatement();
            ResultSet result = cmd.executeQuery(sql);
            ResultSetMetaData meta = result.getMetaData();
        
            Element root = XmlHelper.parseXml("<PerformanceResponse/>");
            Document doc = root.getOwnerDocument();

            String fieldName;
            Element objField, record;
            while (result.next()) {
                record = doc.createElement("Record");
                // Columns are taken from the result metadata, so the child elements follow the
                // SELECT list in order, one per column, with 1-based JDBC indexes.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    fieldName = meta.getColumnLabel(i);
                    objField = doc.createElement(fieldName);
                    objField.setTextContent(result.getString(i));
                    record.appendChild(objField);
                }
                root.appendChild(record);
            }

            result.close();
        
            this.response.setContent(root);
        } finally {
            // Closed in finally, so the connection is released even when the query or the XML
            // building throws.
            conn.close();
        }
    }

}
