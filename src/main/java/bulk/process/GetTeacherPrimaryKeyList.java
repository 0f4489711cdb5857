/*
 * Returns every teacher whose status is 1 as an Item under a GetTeacherPrimaryKeyListResponse
 * root. Each Item carries ID, IDNumber and LoginName attributes, taken from id, id_number and
 * st_login_name. The connection is closed in finally, and SQL errors become DSAServiceException
 * code "1".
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

public class GetTeacherPrimaryKeyList extends DocumentService{
	public void execute() {
		Connection conn = null;
		try {
			conn = newDefaultConnection();
			XmlHelper rsp = new XmlHelper("GetTeacherPrimaryKeyListResponse");

			Statement stmTeacherID = conn.createStatement();
			String strSql = "select id,id_number,st_login_name from teacher where status=1";
			ResultSet setTeacherIDs = stmTeacherID.executeQuery(strSql);
			while (setTeacherIDs.next()) {
				Element emItem = rsp.addElement("Item");
				emItem.setAttribute("ID", setTeacherIDs.getString("id"));
				emItem.setAttribute("IDNumber", setTeacherIDs.getString("id_number"));
				emItem.setAttribute("LoginName", setTeacherIDs.getString("st_login_name"));
			}
			setTeacherIDs.close();

			// With no matching rows the response is the bare root element.
			response.setContent(rsp.getBaseXml());
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}
}
