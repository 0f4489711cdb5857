/*
 * Holds StudentExtend objects keyed by identity, together with one namespace. createFromXml builds
 * it from a request whose child elements are students, and createFromDB builds it from query rows.
 * ServiceImpls looks students up by identity to choose between inserts and updates. A duplicate
 * identity from either source is rejected with DuplicateStudentData.
 */
package extendfield;

import ischool.dsa.exception.DSAServiceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class StudentExtendCollection implements Iterable<StudentExtend> {
	private HashMap<String, StudentExtend> student_exts;
	private String namespace;

	public StudentExtendCollection() {
		student_exts = new HashMap<String, StudentExtend>();
	}

	public void put(StudentExtend stuExt) {
		// Identities are unique keys, so a second object with the same identity throws instead of
		// replacing the first.
		if (student_exts.containsKey(stuExt.getIdentity()))
			throw new DSAServiceException(getClass().getName(),
					ErrorCodes.DuplicateStudentData, "學生資料重複。",
					stuExt.getIdentity());

		student_exts.put(stuExt.getIdentity(), stuExt);
	}

	public StudentExtend get(String identity) {
		return student_exts.get(identity);
	}

	public boolean contains(StudentExtend stuExt) {
		return student_exts.containsKey(stuExt.getIdentity());
	}

	// 判斷指定的識別資料是否存在。
	public boolean contains(String identity) {
		return student_exts.containsKey(identity);
	}

	// 繼承物件以供疊代。
	@Override
	public Iterator<StudentExtend> iterator() {
		// Order follows HashMap, not the order in which students were added.
		return student_exts.values().iterator();
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public static StudentExtendCollection createFromXml(Element request) {
		StudentExtendCollection stuexts = new StudentExtendCollection();

		// A missing Namespace attribute gives an empty namespace.
		stuexts.setNamespace(request.getAttribute("Namespace"));

		for (Element each : new ChildElementIterator(request)) {
			stuexts.put(StudentExtend.createFromXml(each));
		}

		return stuexts;
	}

	// 從資料庫中讀取
	public static StudentExtendCollection createFromDB(ResultSet extdata,
			String namespace) {
		StudentExtendCollection stuexts = new StudentExtendCollection();
		stuexts.setNamespace(namespace);

		try {
			String previousIdentity = "";
			StudentExtend extend = null;
			// Rows are read as identity, field name and value from columns 1 to 3. A new
			// StudentExtend starts whenever the identity differs from the previous row, so rows
			// for one student must be adjacent. For example, A/x, A/y, B/x gives A{x,y} and B{x},
			// while A/x, B/x, A/y throws DuplicateStudentData at the second A. A null identity
			// never equals the previous one and is rejected by setIdentity.
			while (extdata.next()) {
				String identity = extdata.getString(1);
				String fieldName = extdata.getString(2);
				String fieldValue = extdata.getString(3);

				if (!previousIdentity.equals(identity)) {
					extend = new StudentExtend();
					extend.setIdentity(identity);
					stuexts.put(extend);
				}

				extend.put(fieldName, fieldValue);

				previousIdentity = identity;
			}
			// The result set is closed only after every row has been read; an exception skips this
			// close.
			extdata.close();

			return stuexts;
		} catch (SQLException ex) {
			throw new DSAServiceException(StudentExtendCollection.class,
					ErrorCodes.GeneralSQLError, ex.getMessage(), ex);
		}
	}
}
