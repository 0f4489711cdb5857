/*
 * Two service entry points over student_exts data. setExtendFields parses students and fields from
 * the request and loads the stored rows for those students through the QueryExtend resource. It
 * then turns each request field into an insert or an update and runs them as one batch.
 * getExtendFields loads rows for the listed ids and writes the requested fields, or all fields,
 * back as XML. Both close the connection in finally, rethrow any exception wrapped with
 * UnhandledException, and add phase timings to the response header when ReturnInformation is
 * "True".
 */
package extendfield;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;

public class ServiceImpls extends DocumentService {
	public void setExtendFields() {
		StatementExecutor db = new StatementExecutor(newDefaultConnection());

		try {
			long t1 = System.currentTimeMillis();
			StudentExtendCollection req_exts = StudentExtendCollection
					.createFromXml(request.getContent());
			addInformation("CreateObjectFromXmlTime",
					String.valueOf(System.currentTimeMillis() - t1));

			t1 = System.currentTimeMillis();
			// 準備快取的學生資料
			String sql = prepareSqlStatement(req_exts);

			ResultSet resultset = db.executeQuery(sql);

			addInformation("PrepareReadSqlTime",
					String.valueOf(System.currentTimeMillis() - t1));

			t1 = System.currentTimeMillis();
			StudentExtendCollection db_exts = StudentExtendCollection
					.createFromDB(resultset, req_exts.getNamespace());

			addInformation("CreateObjectFromDBTime",
					String.valueOf(System.currentTimeMillis() - t1));

			t1 = System.currentTimeMillis();
			ModifyStatements modifies = new ModifyStatements(
					req_exts.getNamespace());

			// 分析需要更新、刪除及新增的欄位。
			for (StudentExtend reqext : req_exts) {
				// A stored student gets updates for fields it has and inserts for new ones; a
				// student not yet stored gets only inserts. Stored fields absent from the request
				// are left as they are, e.g. stored {a,b} with request {a,c} gives an update of a
				// and an insert of c, and b stays.
				if (db_exts.contains(reqext)) {
					StudentExtend dbext = db_exts.get(reqext.getIdentity());
					for (Map.Entry<String, String> eachField : reqext) {
						if (dbext.contains(eachField.getKey())) {
							modifies.update(reqext, eachField.getKey(),
									eachField.getValue());
						} else {
							modifies.add(reqext, eachField.getKey(),
									eachField.getValue());
						}
					}
				} else {
					for (Map.Entry<String, String> eachField : reqext) {
						modifies.add(reqext, eachField.getKey(),
								eachField.getValue());
					}
				}
			}

			addInformation("GenerateFieldUpdateSqlTime",
					String.valueOf(System.currentTimeMillis() - t1));
			// The complete generated SQL text goes into the header, but only when execution
			// information is requested.
			addInformation("SqlStatements", modifies.toString());

			t1 = System.currentTimeMillis();

			// EffectRows is the sum of the update counts returned for the batch.
			int effectRow = db.executeUpdate(modifies.getSqlStatements());

			addInformation("ExecuteFieldUpdateTime",
					String.valueOf(System.currentTimeMillis() - t1));

			XmlHelper rsp = new XmlHelper("Response");
			rsp.addElement(".", "EffectRows", String.valueOf(effectRow));

			response.setContent(rsp.getBaseXml());
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(),
					ErrorCodes.UnhandledException, ex.getMessage(), ex);
		} finally {
			// Runs after success or failure, so the connection is released either way.
			db.close();
		}
	}

	private String prepareSqlStatement(StudentExtendCollection req_exts) {
		String sqltemplate = getResourceText("QueryExtend");

		StringBuilder identities = new StringBuilder();

		for (StudentExtend each : req_exts) {
			if (identities.length() > 0)
				identities.append(',');
			identities.append(each.getIdentity());
		}

		sqltemplate = sqltemplate.replaceAll("@Identities",
				identities.toString().replaceAll("'", "''"));
		sqltemplate = sqltemplate.replaceAll("@Namespace", req_exts
				.getNamespace().replaceAll("'", "''"));

		return sqltemplate;
	}

	private String getResourceText(String rcName) {
		return resources.get(rcName).getTextContent();
	}

	/**
	 * The check is an exact match with "True", so "true" or a missing attribute adds nothing. Each
	 * call appends one header element named after the phase.
	 */
	private void addInformation(String name, String value) {
		// 判斷是否需要回傳執行資訊。
		if (request.getContent().getAttribute("ReturnInformation")
				.equals("True")) {
			XmlHelper header = new XmlHelper(response.getHeader());
			header.addElement(".", name, value);
		}

	}

	public void getExtendFields() {
		StatementExecutor db = new StatementExecutor(newDefaultConnection());

		try {
			String namespace = request.getContent().getAttribute("Namespace");
			ArrayList<String> reqFields = parseRequestFields(request
					.getContent());
			// A child named All.Field under Field selects every stored field. Otherwise only the
			// listed names are written, each as an element even when the student has no value for
			// it.
			boolean allField = reqFields.contains("All.Field");

			long t1 = System.currentTimeMillis();
			ArrayList<String> idlist = getIdList(request.getContent());
			// 準備快取的學生資料
			String sql = prepareSqlStatement(idlist, namespace);
			ResultSet resultset = db.executeQuery(sql);

			addInformation("PrepareReadSqlTime",
					String.valueOf(System.currentTimeMillis() - t1));

			t1 = System.currentTimeMillis();
			StudentExtendCollection db_exts = StudentExtendCollection
					.createFromDB(resultset, namespace);

			addInformation("CreateObjectFromDBTime",
					String.valueOf(System.currentTimeMillis() - t1));

			t1 = System.currentTimeMillis();
			StringBuilder strrsp = new StringBuilder();
			strrsp.append("<Response>");
			// Output follows the request's id order. An id with no stored rows still gets an empty
			// Student element, and a repeated id appears twice.
			for (String each : idlist) {
				StudentExtend stuext;
				if (db_exts.contains(each))
					stuext = db_exts.get(each);
				else {
					stuext = new StudentExtend();
					stuext.setIdentity(each);
				}

				strrsp.append("<Student ");
				// Escapes &, < and " so the id cannot break the attribute when the text is parsed
				// again below.
				strrsp.append("ID=\"" + each.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
				strrsp.append(" >");
				if (allField) {
					for (Map.Entry<String, String> eachfield : stuext) {
						strrsp.append("<" + eachfield.getKey() + ">");
						// Splitting each ]]> across two CDATA sections keeps the value intact,
						// e.g. a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>, which parses
						// back to a]]>b. A null value is written as the text null.
						strrsp.append("<![CDATA[" + String.valueOf(eachfield.getValue()).replace("]]>", "]]]]><![CDATA[>") + "]]>");
						strrsp.append("</" + eachfield.getKey() + ">");
					}
				} else {
					for (String eachfield : reqFields) {
						strrsp.append("<" + eachfield + ">");
						if (stuext.contains(eachfield))
							strrsp.append("<![CDATA[" + String.valueOf(stuext.get(eachfield)).replace("]]>", "]]]]><![CDATA[>") + "]]>");
						strrsp.append("</" + eachfield + ">");
					}
				}
				strrsp.append("</Student>");
			}
			strrsp.append("</Response>");

			// The built text is parsed back into an Element so that Namespace can be set through
			// the DOM, which escapes it.
			Element elmrsp = XmlHelper.parseXml(strrsp.toString());
			elmrsp.setAttribute("Namespace", namespace);

			addInformation("GenerateResponseXmlTime",
					String.valueOf(System.currentTimeMillis() - t1));

			response.setContent(elmrsp);
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(),
					ErrorCodes.UnhandledException, ex.getMessage(), ex);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the tag names of the direct children of the Field element, in document order.
	 */
	private ArrayList<String> parseRequestFields(Element request) {
		XmlHelper hlpFields = new XmlHelper(request);
		ArrayList<String> arrfields = new ArrayList<String>();

		for (Element each : new ChildElementIterator(hlpFields
				.getElement("Field")))
			arrfields.add(each.getNodeName());

		return arrfields;
	}

	/**
	 * Each direct child of Condition adds its text content as one student id; the child's tag name
	 * is ignored.
	 */
	private ArrayList<String> getIdList(Element request) {
		XmlHelper hlpRequest = new XmlHelper(request);
		ArrayList<String> idlist = new ArrayList<String>();
		for (Element each : new ChildElementIterator(hlpRequest
				.getElement("Condition"))) {
			idlist.add(each.getTextContent());
		}
		return idlist;
	}

	/**
	 * Fills the template the same way as the overload above, but from a plain id list and a
	 * namespace given by the caller.
	 */
	private String prepareSqlStatement(ArrayList<String> idlist,
			String namespace) {
		String sqltemplate = getResourceText("QueryExtend");

		StringBuilder identities = new StringBuilder();

		for (String each : idlist) {
			if (identities.length() > 0)
				identities.append(',');
			identities.append(each);
		}

		sqltemplate = sqltemplate.replaceAll("@Identities",
				identities.toString().replaceAll("'", "''"));
		sqltemplate = sqltemplate.replaceAll("@Namespace",
				namespace.replaceAll("'", "''"));

		return sqltemplate;
	}
}
