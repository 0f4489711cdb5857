/*
 * Fills six FieldValidators in the "ValidateRuleTemplate" resource with allowed values and returns
 * the filled template. execute runs the six generators in a fixed order on one connection. Each
 * generator finds its validator by an XPath on the Name attribute and appends Item elements whose
 * Value attribute holds one allowed value. The class validator is filled from the class table. The
 * other five are filled by parsing an XML document stored in the content column of a list row, and
 * each of them ends with one Item whose Value is empty, so "" is among the allowed values. The
 * connection is closed in finally.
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

public class GetStudentValidRule extends DocumentService {
	public void execute() {
		Connection conn = null;
		try {
			conn = newDefaultConnection();

			// The template is modified in place, and all six generators write into this one
			// document before it becomes the response.
			XmlHelper hlpRuleTemplate = new XmlHelper(resources.get("ValidateRuleTemplate"));
			// Each XPath matches the validator by its Name attribute, so renaming a validator in
			// the template means changing the matching string here.
			String strXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法班級']";
			
			generateValidClasses(hlpRuleTemplate.getElement(strXpath), conn);
			
			strXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法國籍']";
			generateValidNationality(hlpRuleTemplate.getElement(strXpath), conn);
			
			strXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法稱謂']";
			generateValidRelationship(hlpRuleTemplate.getElement(strXpath), conn);
			
			strXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法學歷']";
			generateValidEducationDegree(hlpRuleTemplate.getElement(strXpath), conn);
			
			strXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法所在地縣市']";
			generateValidSchoolLocation(hlpRuleTemplate.getElement(strXpath), conn);
			
			strXpath = "ValidateRule/ValidatorList/FieldValidator[@Name='合法新生異動代號']";
			generateValidEnrollmentCode(hlpRuleTemplate.getElement(strXpath), conn);
			
			response.setContent(hlpRuleTemplate.getFirstElement());
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}
	
	/**
	 * Adds one Item per class row, with Value taken from the ClassName alias, in query order.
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
	}
	/**
	 * If several list rows match, the loop keeps the content of the last row read. If none match,
	 * the "<Root/>" default parses to an element with no Nationality children and only the empty
	 * Item is added. For example, content holding two Nationality elements gives three Items: the
	 * two texts, then "".
	 */
	private void generateValidNationality(Element emValidNation,Connection conn) throws SQLException {
		XmlHelper hlpValidNationality = new XmlHelper(emValidNation);
		Statement stmGetNationality = conn.createStatement();
		
		String strSql = "select content from list where name='國家列表'";

		ResultSet setNationality = stmGetNationality.executeQuery(strSql);
		
		String strNationalityList = "<Root/>";
		
		while (setNationality.next()) {
			// The query selects content, but reading "Content" works because JDBC column labels
			// are matched without regard to case.
			strNationalityList = setNationality.getString("Content").toString();
		}
		
		XmlHelper hlpNationality = new XmlHelper(XmlHelper.parseXml(strNationalityList));
		
		// Each Nationality element's text becomes one allowed value, in document order.
		for (Element each : hlpNationality.getElements("Nationality")) {
			Element emItem = hlpValidNationality.addElement("Item");
			emItem.setAttribute("Value", each.getTextContent());
		}
		
		// The empty-valued Item is added last in every case, including when the list yields
		// nothing.
		Element emItem = hlpValidNationality.addElement("Item");
		emItem.setAttribute("Value", "");
		
		setNationality.close();
	}
	
	private void generateValidRelationship(Element emValidContainer,Connection conn) throws SQLException {
		XmlHelper hlpValidRelationship = new XmlHelper(emValidContainer);
		Statement stmGetRelationship = conn.createStatement();
		
		String strSql = "select content from list where name='稱謂列表'";

		ResultSet setRelationship = stmGetRelationship.executeQuery(strSql);
		
		String strRelationshipList = "<Root/>";
		
		while (setRelationship.next()) {
			strRelationshipList = setRelationship.getString("Content").toString();
		}
		
		XmlHelper hlpRelationship = new XmlHelper(XmlHelper.parseXml(strRelationshipList));
		
		for (Element each : hlpRelationship.getElements("Relationship")) {
			Element emItem = hlpValidRelationship.addElement("Item");
			emItem.setAttribute("Value", each.getTextContent());
		}
		
		Element emItem = hlpValidRelationship.addElement("Item");
		emItem.setAttribute("Value", "");
		
		setRelationship.close();
	}
	
	private void generateValidEducationDegree(Element emValidContainer,Connection conn) throws SQLException {
		XmlHelper hlpValidEducationDegree = new XmlHelper(emValidContainer);
		Statement stmGetEducationDegree = conn.createStatement();
		
		String strSql = "select content from list where name='最高學歷列表'";

		ResultSet setEducationDegree = stmGetEducationDegree.executeQuery(strSql);
		
		String strEducationDegreeList = "<Root/>";
		
		while (setEducationDegree.next()) {
			strEducationDegreeList = setEducationDegree.getString("Content").toString();
		}
		
		XmlHelper hlpEducationDegree = new XmlHelper(XmlHelper.parseXml(strEducationDegreeList));
		
		for (Element each : hlpEducationDegree.getElements("EducationDegree")) {
			Element emItem = hlpValidEducationDegree.addElement("Item");
			emItem.setAttribute("Value", each.getTextContent());
		}
		
		Element emItem = hlpValidEducationDegree.addElement("Item");
		emItem.setAttribute("Value", "");
		
		setEducationDegree.close();
	}
	
	/**
	 * Follows the same pattern with Location elements; only the element text is used, and any
	 * attributes on Location are not read here.
	 */
	private void generateValidSchoolLocation(Element emValidContainer,Connection conn) throws SQLException {
		XmlHelper hlpValidSchoolLocation = new XmlHelper(emValidContainer);
		Statement stmGetSchoolLocation = conn.createStatement();
		
		String strSql = "select content from list where name='學校所在區域列表'";

		ResultSet setSchoolLocation = stmGetSchoolLocation.executeQuery(strSql);
		
		String strSchoolLocation = "<Root/>";
		
		while (setSchoolLocation.next()) {
			strSchoolLocation = setSchoolLocation.getString("Content").toString();
		}
		
		XmlHelper hlpSchoolLocation = new XmlHelper(XmlHelper.parseXml(strSchoolLocation));
		
		for (Element each : hlpSchoolLocation.getElements("Location")) {
			Element emItem = hlpValidSchoolLocation.addElement("Item");
			emItem.setAttribute("Value", each.getTextContent());
		}
		
		Element emItem = hlpValidSchoolLocation.addElement("Item");
		emItem.setAttribute("Value", "");
		
		setSchoolLocation.close();
	}
	
	/**
	 * Keeps only the "異動" entries whose "分類" child equals "新生異動", ignoring case, and uses each
	 * kept entry's "代號" text as the value. For example, three entries of which two carry that
	 * category give two coded Items plus the empty one.
	 */
	private void generateValidEnrollmentCode(Element emValidContainer,Connection conn) throws SQLException {
		XmlHelper hlpValidEnrollmentCode = new XmlHelper(emValidContainer);
		Statement stmGetEnrollmentCode = conn.createStatement();
		
		String strSql = "select content from list where name='異動代號對照表'";

		ResultSet setEnrollmentCode = stmGetEnrollmentCode.executeQuery(strSql);
		
		String strEnrollmentCode = "<Root/>";
		
		while (setEnrollmentCode.next()) {
			strEnrollmentCode = setEnrollmentCode.getString("Content").toString();
		}
		
		XmlHelper hlpEnrollmentCode = new XmlHelper(XmlHelper.parseXml(strEnrollmentCode));
		
		for (Element each : hlpEnrollmentCode.getElements("異動")) {
			XmlHelper aEach = new XmlHelper(each);
			String category = aEach.getElementText("分類");
			// Entries in any other category are skipped, so their codes never become allowed
			// values here.
			if (!category.equalsIgnoreCase("新生異動")) {
				continue;
			}
			String code = aEach.getElementText("代號");
			Element emItem = hlpValidEnrollmentCode.addElement("Item");
			emItem.setAttribute("Value", code);
		}
		
		Element emItem = hlpValidEnrollmentCode.addElement("Item");
		emItem.setAttribute("Value", "");
		
		setEnrollmentCode.close();
	}
}
