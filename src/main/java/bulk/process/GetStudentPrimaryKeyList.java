/*
 * Returns every student whose status is 1 as an Item under a GetStudentPrimaryKeyListResponse
 * root. Each Item carries the row's id, id_number, student_number and sa_login_name as the
 * attributes ID, IDNumber, StudentNumber and SALoginName. The connection is closed in finally, and
 * SQL errors become DSAServiceException code "1".
 */
package bulk.process;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class GetStudentPrimaryKeyList extends DocumentService{
	public void execute() {
		Connection conn = null;
		try {
			conn = newDefaultConnection();
			XmlHelper rsp = new XmlHelper("GetStudentPrimaryKeyListResponse");

			Statement stmStudentID = conn.createStatement();
			String strSql = "select id,id_number,student_number,sa_login_name from student where status=1";
			ResultSet setStudentIDs = stmStudentID.executeQuery(strSql);
			while (setStudentIDs.next()) {
				Element emItem = rsp.addElement("Item");
				emItem.setAttribute("ID", setStudentIDs.getString("id"));
				emItem.setAttribute("IDNumber", setStudentIDs.getString("id_number"));
				emItem.setAttribute("StudentNumber", setStudentIDs.getString("student_number"));
				emItem.setAttribute("SALoginName", setStudentIDs.getString("sa_login_name"));
			}
			setStudentIDs.close();

			// The root element exists from construction, so a query with no rows still returns an
			// empty response element.
			response.setContent(rsp.getBaseXml());
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}
}
