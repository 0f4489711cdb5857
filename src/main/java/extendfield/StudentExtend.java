/*
 * One student's extended fields: an identity plus a map from field name to value, iterable as map
 * entries. createFromXml builds an instance from an element whose ID attribute gives the identity
 * and whose child elements give the fields. ServiceImpls compares request instances with instances
 * read from the database.
 */
package extendfield;

import ischool.dsa.exception.DSAServiceException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StudentExtend implements Iterable<Map.Entry<String, String>> {
	/**
	 * Iteration follows HashMap order, not the order of the source elements or rows.
	 */
	private HashMap<String, String> exts;
	private String identity;

	public StudentExtend() {
		exts = new HashMap<String, String>();
		identity = "";
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		return exts.entrySet().iterator();
	}

	public String getIdentity() {
		return identity;
	}

	// 資料驗證。
	public void setIdentity(String identity) {
		// Null or empty identities are rejected with IdentityDataException, so once set, an
		// identity is never blank.
		if (identity == null || identity.equals(""))
			throw new DSAServiceException(getClass().getName(),
					ErrorCodes.IdentityDataException, "識別資料不可以空白。");

		this.identity = identity;
	}

	public void put(String fieldName, String value) {
		exts.put(fieldName, value);
	}

	public String get(String fieldName) {
		return exts.get(fieldName);
	}

	public boolean contains(String fieldName) {
		return exts.containsKey(fieldName);
	}

	/**
	 * A missing ID attribute reads as "", which setIdentity rejects.
	 */
	public static StudentExtend createFromXml(Element extdata) {
		StudentExtend stuext = new StudentExtend();
		// 設定屬性
		stuext.setIdentity(extdata.getAttribute("ID"));
		// 取得欄位資料
		for (Element each : new ChildElementIterator(extdata)) {
			// 欄位名稱重複，不允許。
			if (stuext.contains(each.getNodeName()))
				throw new DSAServiceException(StudentExtendCollection.class,
						ErrorCodes.FieldNameDuplicate, "欄位名稱重覆。");

			// 取出內容包含 CDATA 的 XML
			boolean normalText = true;
			// If any child is CDATA, the whole text content is stored wrapped in a CDATA marker,
			// e.g. <Note><![CDATA[x<y]]></Note> stores <![CDATA[x<y]]>. Otherwise the plain text
			// content is stored.
			for (int i = 0; i < each.getChildNodes().getLength(); i++) {
				Node node = each.getChildNodes().item(i);
				if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
					stuext.put(each.getNodeName(), "<![CDATA[" + each.getTextContent() + "]]>");
					normalText = false;
					break;
				}
			}

			if (normalText) {
				stuext.put(each.getNodeName(), each.getTextContent());
			}
		}

		return stuext;
	}
}
