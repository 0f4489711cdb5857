/*
 * Builds and runs a student query for the signed-in teacher and returns one Student element per
 * result row. The request's Field children switch on entries in a per-call field map, and that map
 * then decides both the SQL select list and which child elements each row gets. Condition/CourseID
 * and Condition/StudentID become "in (?,...)" filters, and Order children become an order-by
 * clause; each is spliced into the configured Query text at its @ marker. Values are bound as
 * parameters in the order their markers appear in the template, with the teacher id taking the
 * first '?'.
 */
package teacher.access;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetMyCourseStudents extends DocumentService {

	@Override
	public void execute() {

		Connection conn = null;
		try {
			conn = newDefaultConnection();
			String strSql;
			// The resource text is expected to hold the @FieldList, @CourseList, @StudentList and
			// @OrderByField markers plus a '?' for the teacher; a marker absent from the text is
			// simply never replaced. strTemplate keeps the untouched text so marker positions can
			// still be looked up after substitution.
			strSql = resources.get("Query").getTextContent();
			String strTemplate = strSql;
			List<String> courseIds = new ArrayList<String>();
			List<String> studentIds = new ArrayList<String>();

			XmlHelper hlpreq = new XmlHelper(request.getContent());
			XmlHelper hlprsp = new XmlHelper("Students");

			// A fresh map is built per call because getSelectedFields flips its Enable flags, and
			// the row loop below reads those same flags.
			Map<String, FieldInfo> field_map = getFieldMap();

			String selectedfields = getSelectedFields(hlpreq, field_map);
			strSql = strSql.replace("@FieldList", selectedfields);

			// If 有指定課程ID查詢條件
			if (hlpreq.hasElement("Condition/CourseID")) {
				StringBuilder objCourses = new StringBuilder();
				// For three CourseID elements this appends " and course.id in (?,?,?)"; the ids
				// themselves are bound later as parameters, in document order.
				generateCondition(hlpreq, objCourses, "CourseID", "course.id");
				for (Element each : hlpreq.getElements("Condition/CourseID")) {
					courseIds.add(each.getTextContent());
				}

				// 設定查詢條件
				strSql = strSql.replace("@CourseList", objCourses.toString());
			} else {
				strSql = strSql.replace("@CourseList", "");
			}
			
			// If 有指定學生ID查詢條件
			if (hlpreq.hasElement("Condition/StudentID")) {
				StringBuilder objCourses = new StringBuilder();
				// Same shape as the course filter, but over student.id, for example " and
				// student.id in (?,?)" for two ids.
				generateCondition(hlpreq, objCourses,"StudentID", "student.id");
				for (Element each : hlpreq.getElements("Condition/StudentID")) {
					studentIds.add(each.getTextContent());
				}

				// 設定查詢條件
				strSql = strSql.replace("@StudentList", objCourses.toString());
			} else {
				strSql = strSql.replace("@StudentList", "");
			}

			// 若有指定order by的資料
			if (hlpreq.hasElement("Order")) {

				StringBuilder objOrders = new StringBuilder();
				// Zero means Order had no element children; the builder then holds only " order by
				// " and is discarded below.
				int childnodelength = generateOrderBy(hlpreq, objOrders);

				// 無子節點為order
				if (childnodelength <= 0) {
					strSql = strSql.replace("@OrderByField", "");
				} else {
					strSql = strSql.replace("@OrderByField", objOrders.toString());
				}

			} else {
				// for 預設 order
				strSql = strSql.replace("@OrderByField", "");
			}

			// 開始執行sql
			PreparedStatement cmd = conn.prepareStatement(strSql);
			String teacher_id = userInfo.getProperties().getProperty("TeacherID");
			// Keys are character offsets in the unsubstituted template, so the TreeMap yields the
			// value lists in the order their markers appear in the SQL. Example: '?' at 40,
			// @CourseList at 90 with two ids and @StudentList at 120 with one id bind the teacher
			// to index 1, the courses to 2 and 3, and the student to 4.
			TreeMap<Integer, List<String>> params = new TreeMap<Integer, List<String>>();
			params.put(strTemplate.indexOf('?'), Collections.singletonList(teacher_id));
			// A list is added only when its marker exists in the template, so no values are bound
			// for a filter the SQL cannot contain.
			if (!courseIds.isEmpty() && strTemplate.indexOf("@CourseList") >= 0) {
				params.put(strTemplate.indexOf("@CourseList"), courseIds);
			}
			if (!studentIds.isEmpty() && strTemplate.indexOf("@StudentList") >= 0) {
				params.put(strTemplate.indexOf("@StudentList"), studentIds);
			}
			int paramIndex = 1;
			for (List<String> values : params.values()) {
				for (String value : values) {
					cmd.setString(paramIndex++, value);
				}
			}
			ResultSet courses = cmd.executeQuery();

			Element root = hlprsp.getBaseXml();

			// "t" = 男
			// "f" = 女
			Map<String, String> gender = new HashMap<String, String>();
			gender.put("t", "男");
			gender.put("f", "女");
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			// 將學生清單KEY值放入
			while (courses.next()) {

				// Child elements follow the HashMap's iteration order, not the order of the Field
				// children in the request.
				Element record = createChildElement(root, "Student");

				for (FieldInfo each : field_map.values()) {
					if (each.Enable == true) {
						Element field;
						
						if (each.OutputName.equals("Gender")) {
							field = createChildElement(record, each.OutputName);
							// Any gender code other than "t" or "f", including a null column, maps
							// to null here and leaves the element without text.
							field.setTextContent(gender.get(courses.getString(each.OutputName)));
						} else if (each.OutputName.equals("Birthdate")) {
							field = createChildElement(record, each.OutputName);
							// A database value such as "2001-02-03" becomes "2001/02/03" so it
							// parses with the slash pattern; no birthdate leaves the element empty.
							if (courses.getString(each.OutputName) != null) {
								Date output = df.parse(courses.getString(each.OutputName).replace("-", "/"));
								field.setTextContent(df.format(output));
							}
						} else {
							// The column label equals OutputName because each select expression is
							// aliased to that name in getFieldMap.
							field = createChildElement(record, each.OutputName);
							field.setTextContent(courses.getString(each.OutputName));
						}
					}
				}

			}

			response.setContent(root);
		} catch (SQLException ex) {
			// 例外處理
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (DSAServiceException ex) {
			// Rethrown unchanged so the "0" and "4" codes raised by the helpers reach the caller
			// instead of being wrapped as code "3".
			throw ex;
		} catch (Exception ex) {
			// 例外處理
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		} finally {
			// Runs on success and on every failure path, so the connection is released even when
			// parsing or the query throws.
			ConnectionUtil.closeConnection(conn);
		}

	}

	/**
	 * Precondition: at least one matching element exists, which callers check with hasElement;
	 * with none, the trailing deletion would remove the "(" instead of a comma.
	 */
	private void generateCondition(XmlHelper hlpreq, StringBuilder objCourses, String xmlName, String sqlName) {
		objCourses.append(" and " + sqlName + " in (");

		// 以參數帶入
		for (Element each : hlpreq.getElements("Condition/" + xmlName)) {
			objCourses.append("?,");
		}

		// 刪除最後的逗號
		objCourses.deleteCharAt(objCourses.length() - 1);
		objCourses.append(")");
	}

	private Element createChildElement(Element parent, String name) {
		Document doc = parent.getOwnerDocument();
		Element newone = doc.createElement(name);
		return (Element) parent.appendChild(newone);
	}

	/**
	 * Walks Order's children in document order, counting only element nodes, so whitespace text
	 * between them is skipped. For example, <Order><StudentName/><StudentID/></Order> gives "
	 * order by student.name,student.id" and returns 2. Any other element name throws code "4" and
	 * aborts the request.
	 */
	private int generateOrderBy(XmlHelper hlpreq, StringBuilder objOrders) {
		objOrders.append(" order by ");

		NodeList ns = hlpreq.getElement("Order").getChildNodes();

		// 取得子節點長度
		int childnodelength = 0;

		// for 依照使用端XML順序排序
		for (int i = 0; i < ns.getLength(); i++) {
			Node each = ns.item(i);
			if (each.getNodeType() == Node.ELEMENT_NODE) {

				childnodelength++;

				if ("StudentID".equals(each.getLocalName())) {
					objOrders.append("student.id,");
				} else if (each.getNodeName().equals("StudentName")) {
					objOrders.append("student.name,");
				} else if (each.getNodeName().equals("Gender")) {
					objOrders.append("student.gender,");
				} else if (each.getNodeName().equals("StudentNumber")) {
					objOrders.append("student.student_number,");
				} else {
					throw new DSAServiceException(this.getClass().getName(), "4", "不支援此欄位排序。(" + each.getLocalName() + ")");
				}

			}
		}

		// 判斷最後一個字元是否為逗號
		// 若是則刪除
		if (objOrders.charAt(objOrders.length() - 1) == ',') {
			// When no element child was seen, the last character is the space after "by", so
			// nothing is removed.
			objOrders.deleteCharAt(objOrders.length() - 1);
		}

		return childnodelength;
	}

	/**
	 * Enables each map entry whose name matches a child of Field and returns their select
	 * expressions joined by commas; unknown names and non-element nodes are ignored. Code "0" is
	 * thrown both when Field is absent and when none of its children matched, so an empty select
	 * list never reaches the SQL.
	 */
	private String getSelectedFields(XmlHelper hlpreq, Map<String, FieldInfo> field_map) {

		if (hlpreq.hasElement("Field")) {
			NodeList ns = hlpreq.getElement("Field").getChildNodes();
			for (int i = 0; i < ns.getLength(); i++) {
				Node n = ns.item(i);
				if (field_map.containsKey(n.getLocalName())) {
					field_map.get(n.getLocalName()).Enable = true;
				}
			}
		} else {
			throw new DSAServiceException(this.getClass().getName(), "0", "未指定任何欄位。");
		}

		StringBuilder fieldlist = new StringBuilder();

		for (FieldInfo each : field_map.values()) {
			if (each.Enable == true) {
				for (String field : each.FieldList) {
					fieldlist.append(field + ",");
				}
			}
		}

		if (fieldlist.length() > 0) {
			fieldlist.deleteCharAt(fieldlist.length() - 1);
			return fieldlist.toString();
		} else {
			throw new DSAServiceException(this.getClass().getName(), "0", "未指定任何欄位。");
		}
	}

	/**
	 * Keys are the element names accepted under Field; every entry starts disabled until the
	 * request names it.
	 */
	private Map<String, FieldInfo> getFieldMap() {
		Map<String, FieldInfo> field_map = new HashMap<String, FieldInfo>();

		field_map.put("StudentID", new FieldInfo(false, "StudentID", "student.id as \"StudentID\""));
		field_map.put("StudentName", new FieldInfo(false, "StudentName", "student.name as \"StudentName\""));
		field_map.put("Gender", new FieldInfo(false, "Gender", "student.gender as \"Gender\""));
		field_map.put("Photo", new FieldInfo(false, "Photo", "student.freshman_photo as \"Photo\""));

		field_map.put("StudentNumber", new FieldInfo(false, "StudentNumber", "student.student_number as \"StudentNumber\""));
		field_map.put("Birthdate", new FieldInfo(false, "Birthdate", "student.birthdate as \"Birthdate\""));

		return field_map;
	}

	/**
	 * Describes one selectable field. OutputName is both the result-set column label and the
	 * response element name, FieldList holds its SQL select expressions, and Enable records
	 * whether the request asked for it.
	 */
	private class FieldInfo {
		public List<String> FieldList;
		public boolean Enable;
		public String OutputName;

		public FieldInfo(boolean enable, String outputName, String... field) {
			Enable = enable;
			OutputName = outputName;
			FieldList = new ArrayList<String>();
			for (String each : field) {
				FieldList.add(each);
			}
		}
	}

}
