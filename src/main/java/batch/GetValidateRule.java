/*
 * Builds a validation-rule XML document from the "ValidateRuleTemplate" resource and returns it as
 * the response. Before returning, it adds one Item to the matched FieldValidator for each row of
 * the class table. execute opens a connection and passes the template element and the connection
 * to generateValidClasses. It then sets the response and closes the connection in finally. SQL
 * failures become DSAServiceException with code "1" and ClassNotFoundException becomes code "2".
 */
package batch;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class GetValidateRule extends DocumentService {
	
	public void execute() {
		Connection conn = null;
		try {
			conn = getConnection();

			XmlHelper hlpRuleTemplate = new XmlHelper(resources.get("ValidateRuleTemplate"));
			String strValidClassesXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法班級']";
			
			// The Items are appended to the element inside the template itself, so getFirstElement
			// below returns them.
			generateValidClasses(hlpRuleTemplate.getElement(strValidClassesXpath), conn);
            
			response.setContent(hlpRuleTemplate.getFirstElement());
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}
	
	/**
	 * Appends one Item per class row, in query order, with the class name in its Value attribute;
	 * an empty class table leaves the validator without Items.
	 */
	private void generateValidClasses(Element emValidClasses,Connection conn) throws SQLException {
		XmlHelper hlpValidClasses = new XmlHelper(emValidClasses);
		Statement stmClasses = conn.createStatement();
		String strSql =  "select class_name as \"ClassName\" from class";

		
		ResultSet setClasses = stmClasses.executeQuery(strSql);
		while (setClasses.next()) {
			Element emItem = hlpValidClasses.addElement("Item");
			emItem.setAttribute("Value", setClasses.getString("ClassName"));	
		}
		setClasses.close();
		stmClasses.close();
	}
	
	/**
	 * Declares ClassNotFoundException, which execute maps to error code "2".
	 */
	private Connection getConnection() throws ClassNotFoundException,
	SQLException {
		return newDefaultConnection();
	}
}
