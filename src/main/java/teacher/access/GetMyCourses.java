/*
 * Returns the signed-in teacher's courses as Course elements, built from a configured Query whose
 * @FieldList, @CourseList and @OrderByField markers are filled from the request. Field children
 * enable entries in a per-call map, and that map both shapes the select list and decides which
 * child elements each row gets. Condition/CourseID values become an "in (?,...)" filter, and Order
 * children become an order-by clause limited to course id and name. The teacher id and course ids
 * are bound as parameters in the order their markers appear in the template.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetMyCourses extends DocumentService {

	@Override
	public void execute() {

		Connection conn = null;
		try {
			conn = newDefaultConnection();
			String strSql;
			strSql = resources.get("Query").getTextContent();
			// The untouched text is kept so marker offsets can be found after the replacements
			// below change its length.
			String strTemplate = strSql;
			List<String> courseIds = new ArrayList<String>();

			XmlHelper hlpreq = new XmlHelper(request.getContent());
			XmlHelper hlprsp = new XmlHelper("Courses");

			Map<String, FieldInfo> field_map = getFieldMap();

			String selectedfields = getSelectedFields(hlpreq, field_map);
			strSql = strSql.replace("@FieldList", selectedfields);

			// If 有指定課程ID查詢條件
			if (hlpreq.hasElement("Condition/CourseID")) {
				StringBuilder objCourses = new StringBuilder();
				// For two CourseID elements this yields " and course.id in (?,?)"; the ids are
				// bound later in the same document order.
				generateCondition(hlpreq, objCourses);
				for (Element each : hlpreq.getElements("Condition/CourseID")) {
					courseIds.add(each.getTextContent());
				}

				// 設定查詢條件
				strSql = strSql.replace("@CourseList", objCourses.toString());
			} else {
				strSql = strSql.replace("@CourseList", "");
			}
			
			// If 有指定排序欄位及方式
			if (hlpreq.hasElement("Order")) {

				StringBuilder objOrders = new StringBuilder();
				// A count of zero means Order had no element children, and the bare " order by "
				// text is then discarded.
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
			TreeMap<Integer, List<String>> params = new TreeMap<Integer, List<String>>();
			// Offsets in the unsubstituted template order the lists: when the '?' comes before
			// @CourseList, the teacher id takes index 1 and the course ids take 2 onward. Only the
			// first '?' in the template receives the teacher id.
			params.put(strTemplate.indexOf('?'), Collections.singletonList(teacher_id));
			// Course ids are bound only when the template actually contains the marker that would
			// have produced their placeholders.
			if (!courseIds.isEmpty() && strTemplate.indexOf("@CourseList") >= 0) {
				params.put(strTemplate.indexOf("@CourseList"), courseIds);
			}
			int paramIndex = 1;
			for (List<String> values : params.values()) {
				for (String value : values) {
					cmd.setString(paramIndex++, value);
				}
			}
			ResultSet courses = cmd.executeQuery();

			Element root = hlprsp.getBaseXml();

			while (courses.next()) {
				Element record = createChildElement(root, "Course");

				FieldInfo fi;
				
				// Fields are checked in a fixed sequence, so child elements always appear as
				// CourseID, CourseName, SchoolYear, Semester, Scores regardless of request order.
				fi = field_map.get("CourseID");
				if (fi.Enable == true) {
					Element field = createChildElement(record, "CourseID");
					field.setTextContent(courses.getString("CourseID"));
				}

				fi = field_map.get("CourseName");
				if (fi.Enable == true) {
					Element field = createChildElement(record, "CourseName");
					field.setTextContent(courses.getString("CourseName"));
				}

				fi = field_map.get("SchoolYear");
				if (fi.Enable == true) {
					Element field = createChildElement(record, "SchoolYear");
					field.setTextContent(courses.getString("SchoolYear"));
				}

				fi = field_map.get("Semester");
				if (fi.Enable == true) {
					Element field = createChildElement(record, "Semester");
					field.setTextContent(courses.getString("Semester"));
				}

				fi = field_map.get("Scores");
				if (fi.Enable == true) {
					// 取得原始成績 xml
					String strScores = courses.getString("Scores");
					// The stored scores text is parsed into its own document, so importNode makes
					// a deep copy owned by the response before it is appended. A failure here
					// drops only the Scores element of this row; the other fields and rows are
					// still returned.
					try {
						// 讀取成績 xml
						Element objScores = XmlHelper.parseXml(strScores);
						// 複製到回應的訊息中
						objScores = (Element) record.getOwnerDocument().importNode(objScores, true);
						record.appendChild(objScores);
					} catch (Exception e) {
						// 若讀取錯誤，略過成績。
					}
				}

			}

			response.setContent(root);
		} catch (SQLException ex) {
			// 例外處理
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		} catch (DSAServiceException ex) {
			// Rethrown unchanged so codes "0" and "4" from the helpers are not rewrapped as code
			// "3".
			throw ex;
		} catch (Exception ex) {
			// 例外處理
			throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
		} finally {
			// Always runs, so the connection is released whether the query succeeds or any step
			// throws.
			ConnectionUtil.closeConnection(conn);
		}

	}

	/**
	 * Precondition: at least one Condition/CourseID element exists, which the caller checks; with
	 * none, the deletion would remove the "(" instead of a comma.
	 */
	private void generateCondition(XmlHelper hlpreq, StringBuilder objCourses) {
		objCourses.append(" and course.id in (");

		// 以參數帶入
		for (Element each : hlpreq.getElements("Condition/CourseID")) {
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
	 * Only CourseID and CourseName are sortable; any other element child throws code "4". For
	 * example, <Order><CourseName/><CourseID/></Order> gives " order by
	 * course.course_name,course.id" and returns 2.
	 */
	private int generateOrderBy(XmlHelper hlpreq, StringBuilder objOrders) {
		objOrders.append(" order by ");

		NodeList ns = hlpreq.getElement("Order").getChildNodes();
		
		//取得子節點長度
		int childnodelength = 0;
		
		// for 依照使用端XML順序排序
		for (int i = 0; i < ns.getLength(); i++) {
			Node each = ns.item(i);
			if (each.getNodeType() == Node.ELEMENT_NODE) {
				
				childnodelength ++;
				
				if ("CourseID".equals(each.getLocalName())) {
					objOrders.append("course.id,");
				} else if (each.getNodeName().equals("CourseName")) {
					objOrders.append("course.course_name,");
				} else {
					throw new DSAServiceException(this.getClass().getName(), "4", "不支援此欄位排序。(" + each.getLocalName() + ")");
				}
			}
		}

		// 判斷最後一個字元是否為逗號
		// 若是則刪除
		if (objOrders.charAt(objOrders.length() - 1) == ',') {
			// With no element children, the text ends in the space after "by", so nothing is
			// deleted.
			objOrders.deleteCharAt(objOrders.length() - 1);
		}
		
		return childnodelength;
	}

	/**
	 * Marks requested entries as enabled and joins their select expressions with commas. Code "0"
	 * is thrown when Field is missing or names no known field, so the select list is never empty.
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
	 * Keys are the names accepted under Field; each alias matches the column label that execute
	 * reads back for that field.
	 */
	private Map<String, FieldInfo> getFieldMap() {
		Map<String, FieldInfo> field_map = new HashMap<String, FieldInfo>();

		field_map.put("CourseID", new FieldInfo(false, "course.id as \"CourseID\""));
		field_map.put("CourseName", new FieldInfo(false, "course.course_name as \"CourseName\""));
		field_map.put("SchoolYear", new FieldInfo(false, "course.school_year as \"SchoolYear\""));
		field_map.put("Semester", new FieldInfo(false, "course.semester as \"Semester\""));
		field_map.put("Scores", new FieldInfo(false, "course.scores as \"Scores\""));

		return field_map;
	}

	/**
	 * Holds a field's SQL select expressions and whether the request enabled it; no output name is
	 * kept because execute writes each element under a fixed name.
	 */
	private class FieldInfo {
		public List<String> FieldList;
		public boolean Enable;

		public FieldInfo(boolean enable, String... field) {
			Enable = enable;
			FieldList = new ArrayList<String>();
			for (String each : field) {
				FieldList.add(each);
			}
		}
	}

}
