/*
 * Collects SQL text that inserts, updates or deletes student_exts rows for one namespace.
 * ServiceImpls fills it while comparing request fields with stored ones, then runs
 * getSqlStatements as one batch. Each call appends at most one statement, in call order.
 */
package extendfield;

import java.util.ArrayList;

public class ModifyStatements {
	private String namespace;
	private ArrayList<String> statements;

	public ModifyStatements(String namespace) {
		// The namespace is quote-escaped once here and is then inserted as-is by every later
		// statement.
		this.namespace = secureValue(namespace);
		statements = new ArrayList<String>();
	}

	public void add(StudentExtend ext, String fieldName, String value) {
		// Value 為空字串不新增。
		if (value.equals(""))
			return;

		StringBuilder statement = new StringBuilder();

		statement
				.append("insert into student_exts(ref_student_id,field_name,value,namespace) values(");
		statement.append("'" + secureValue(ext.getIdentity()) + "',");
		statement.append("'" + secureValue(fieldName) + "',");
		statement.append("'" + secureValue(value) + "',");
		statement.append("'" + namespace + "'");

		statement.append(");\n");

		statements.add(statement.toString());
	}

	/**
	 * Used for fields that are already stored; the value is rewritten even when it has not
	 * changed.
	 */
	public void update(StudentExtend ext, String fieldName, String value) {
		// Value 為空字串將刪除資料。
		if (value.equals("")) {
			delete(ext, fieldName);
		} else {
			StringBuilder statement = new StringBuilder();

			statement.append("update student_exts set");
			statement.append(" value='" + secureValue(value) + "'");
			statement.append(" where ref_student_id='" + secureValue(ext.getIdentity()) + "' and ");
			statement.append(" field_name='" + secureValue(fieldName) + "' and ");
			statement.append(" namespace='" + namespace + "';\n");

			statements.add(statement.toString());
		}

	}

	public void delete(StudentExtend ext, String fieldName) {
		StringBuilder statement = new StringBuilder();

		statement.append("delete from  student_exts");
		statement.append(" where ref_student_id='" + secureValue(ext.getIdentity()) + "' and ");
		statement.append(" field_name='" + secureValue(fieldName) + "' and ");
		statement.append(" namespace='" + namespace + "';\n");

		statements.add(statement.toString());
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it also change later
	 * toString output.
	 */
	public ArrayList<String> getSqlStatements() {
		return statements;
	}

	public String toString() {
		StringBuilder cmds = new StringBuilder();
		for (String each : statements)
			cmds.append(each);

		return cmds.toString();
	}

	/**
	 * Doubles each single quote so a value stays inside its SQL literal, e.g. O'Neil becomes
	 * O''Neil.
	 */
	private String secureValue(String value) {
		return value.replaceAll("'", "''");
	}
}
