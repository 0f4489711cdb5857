/*
 * Answers a batch request for extension data. Each child element of the request names a data item
 * through an identity attribute and lists the extension names wanted. execute builds EnvParameters
 * from the service resources, turns the request into ExtensionConditions keyed by identity, and
 * loads one DataRecord per row returned by a configured SQL template. For each condition that has
 * a record, it emits a record element with copies of the requested Extension elements. A requested
 * name the record lacks gets an empty Extension carrying only its Name.
 */
package services;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// 功能：批次取得指定資料項目的延伸資料。
// 要求中每個子元素為一筆條件，以識別屬性指定資料項目，其子元素文字為要取得的延伸資料名稱。
public class GetExtensionData extends DocumentService {

    /**
     * Errors are mapped to DSAServiceException codes: "1" for SQLException, "2" for
     * ClassNotFoundException and "3" for anything else. The connection is closed in finally in
     * every case.
     */
    public void execute() {
        Connection objConn = null;
        try {
            objConn = createConnection();
            EnvParameters params = new EnvParameters(this.resources, this.userInfo);
            // Conditions are kept in a HashMap by identity, so a later request element with the
            // same identity replaces an earlier one. Output order follows map iteration, not
            // request order.
            ConditionCollection reqConds = createConditions(this.request.getContent(), params);
            DataRecordCollection dbRecords = createDatabaseRecords(objConn, reqConds.getIdentities(), params);
            Element objRsp = XmlHelper.parseXml("<Response/>");
            Document doc = objRsp.getOwnerDocument();
            for (ExtensionCondition each : reqConds.values()) {
                // A requested identity with no database row is left out of the response entirely,
                // not returned as an empty record.
                if (!dbRecords.containsKey(each.getIdentity())) {
                    continue;
                }
                Element xmlrecord = createChildElement(objRsp, params.getRecordName());
                xmlrecord.setAttribute(params.getIdentityName(), each.getIdentity());

                DataRecord objrecord = dbRecords.get(each.getIdentity());
                ExtensionCollection exts = objrecord.getExtensions();
                for (String eachName : each.getExtensions()) {
                    if (exts.containsKey(eachName)) {
                        Extension ext = exts.get(eachName);
                        // Each stored Element belongs to the document parsed from its own row, so
                        // it is deep-imported into the response document before it is appended.
                        Element impTemp = (Element) doc.importNode(ext.getData(), true);
                        xmlrecord.appendChild(impTemp);
                    }
                    else {
                        // 查無此延伸資料時回傳只含名稱的空項目
                        Element ext = createChildElement(xmlrecord, "Extension");
                        ext.setAttribute("Name", eachName);
                    }
                }
                objRsp.appendChild(xmlrecord);
            }

            this.response.setContent(objRsp);
        }
        catch (SQLException ex) {
            throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
        }
        catch (ClassNotFoundException ex) {
            throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
        }
        catch (Exception ex) {
            throw new DSAServiceException(this.getClass().getName(), "3", ex.getMessage(), ex);
        }
        finally {
            ConnectionUtil.closeConnection(objConn);
        }
    }

    /**
     * Creates the element in the parent's owner document and appends it, returning the attached
     * child so callers can fill it in place.
     */
    private Element createChildElement(Element parent, String name) {
        Document doc = parent.getOwnerDocument();
        Element newone = doc.createElement(name);
        return (Element) parent.appendChild(newone);
    }

    private ConditionCollection createConditions(Element condData, EnvParameters params) {
        ConditionCollection conds = new ConditionCollection();
        // Only element children count as conditions, so whitespace text and comment nodes between
        // them are skipped.
        for (int i = 0; i < condData.getChildNodes().getLength(); i++) {
            Node each = condData.getChildNodes().item(i);
            if (each.getNodeType() == Node.ELEMENT_NODE) {
                ExtensionCondition cond = new ExtensionCondition((Element) each, params);
                conds.put(cond.getIdentity(), cond);
            }
        }
        return conds;
    }

    private DataRecordCollection createDatabaseRecords(Connection conn, String identities, EnvParameters params) throws SQLException {
        DataRecordCollection records = new DataRecordCollection();
        String template = params.getSelectSqlTemplate();
        String token = "@@List.Identity";
        // An empty string would split into one empty id, so it is turned into no ids. The token is
        // then replaced by nothing, and no parameters are bound.
        String[] ids = identities.isEmpty() ? new String[0] : identities.split(",", -1);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                marks.append(",");
            }
            marks.append("?");
        }
        int occurrences = 0;
        // Counts matches without overlap by restarting the search just past each one, so the
        // number of bound groups equals the number of ? lists that replace produces.
        for (int pos = template.indexOf(token); pos >= 0; pos = template.indexOf(token, pos + token.length())) {
            occurrences++;
        }
        String sql = template.replace(token, marks.toString());
        PreparedStatement cmd = conn.prepareStatement(sql);
        int index = 1;
        for (int n = 0; n < occurrences; n++) {
            for (String id : ids) {
                // Types.OTHER sends each id string without fixing its SQL type as text, leaving
                // the database to resolve the type against the column it is compared with.
                cmd.setObject(index++, id, Types.OTHER);
            }
        }
        ResultSet result = cmd.executeQuery();
        while (result.next()) {
            // The template must return columns labeled Identity and Extensions. A null or empty
            // Extensions value gives a record with no extensions.
            String identity = result.getString("Identity");
            String strXmlString = result.getString("Extensions");
            Element objXmlData = null;
            if (strXmlString != null && !strXmlString.equals("")) {
                objXmlData = XmlHelper.parseXml(strXmlString);
            }
            DataRecord record = new DataRecord(identity, objXmlData, params);
            // If two rows share an Identity, the later row's record replaces the earlier one.
            records.put(record.getIdentity(), record);
        }
        result.close();
        cmd.close();
        return records;
    }

    private Connection createConnection() throws ClassNotFoundException, SQLException {
        return newDefaultConnection();
    }

    /**
     * Holds three resource entries read once per call: the response record element name, the
     * identity attribute name used in both the request and the response, and the SQL template.
     */
    class EnvParameters {
        private String _teacher_id = "";
        private String _response_record_name;
        private String _request_identity_name;
        private String _select_sql_template;

        public EnvParameters(IResourceProvider configData, IUserInfo userInfo) {
            _response_record_name = configData.get("ResponseRecordName").getTextContent();
            _request_identity_name = configData.get("RequestIdentityName").getTextContent();
            _select_sql_template = configData.get("SelectSqlTemplate").getTextContent();
        }

        public String getTeacherID() {
            return _teacher_id;
        }

        public String getRecordName() {
            return _response_record_name;
        }

        public String getIdentityName() {
            return _request_identity_name;
        }

        public String getSelectSqlTemplate() {
            return _select_sql_template;
        }
    }

    class DataRecordCollection extends HashMap<String, DataRecord> {
        /**
         * Joins the keys with commas and no trailing comma, for example "a,b", and returns "" for
         * an empty map; order follows hash iteration.
         */
        public String getIdentities() {
            StringBuilder builder = new StringBuilder();
            for (String each : this.keySet()) {
                builder.append(each);
                builder.append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                return builder.toString();
            }
            else {
                return "";
            }
        }
    }

    /**
     * One data item with its extensions keyed by Name. The dirty flag starts false and is set only
     * by SetExtension.
     */
    class DataRecord {
        private String _identity;
        private ExtensionCollection _extensions;
        private boolean _dirty;

        public DataRecord(Element data, EnvParameters params) {
            XmlHelper hlpData = new XmlHelper(data);
            // Takes the identity from the attribute named by RequestIdentityName on the given
            // element.
            _identity = hlpData.getAttribute(params.getIdentityName());
            initializeRecord(data, params);
        }

        public DataRecord(String identity, Element data, EnvParameters params) {
            _identity = identity;
            initializeRecord(data, params);
        }

        /**
         * A null element gives an empty extension map. Otherwise each Extension element found is
         * stored under its Name, and a repeated Name keeps the last one.
         */
        private void initializeRecord(Element data, EnvParameters params) {
            _extensions = new ExtensionCollection();
            _dirty = false;
            if (data == null) {
                return;
            }
            XmlHelper hlpData = new XmlHelper(data);
            for (Element each : hlpData.getElements("Extension")) {
                Extension ext = new Extension(each, params);
                _extensions.put(ext.getName(), ext);
            }
        }

        public String getIdentity() {
            return _identity;
        }

        public boolean getDirty() {
            return _dirty;
        }

        public ExtensionCollection getExtensions() {
            return _extensions;
        }

        /**
         * Adds or replaces the extension stored under its name, then marks the record as changed.
         */
        public void SetExtension(Extension extension) {
            String name = extension.getName();
            if (_extensions.containsKey(name)) {
                _extensions.remove(name);
                _extensions.put(name, extension);
            }
            else {
                _extensions.put(name, extension);
            }

            _dirty = true;
        }

        /**
         * Deep-copies every stored extension under a new Extensions root and returns that tree
         * serialized as a string.
         */
        public String getExtensionsXml() {
            Element exts = XmlHelper.parseXml("<Extensions/>");
            Document doc = exts.getOwnerDocument();
            for (Extension each : _extensions.values()) {
                Node importTemp = doc.importNode(each.getData(), true);
                exts.appendChild(importTemp);
            }
            return XmlHelper.convertToString(exts);
        }
    }

    class ExtensionCollection extends HashMap<String, Extension>

    {
    }

    class Extension {
        private String _name;
        private Element _data;

        /**
         * Keeps a reference to the given element rather than a copy, so the element's owner
         * document remains the one it was parsed into.
         */
        public Extension(Element data, EnvParameters config) {
            XmlHelper hlpData = new XmlHelper(data);
            _name = hlpData.getAttribute("Name");
            _data = data;
        }

        public String getName() {
            return _name;
        }

        public Element getData() {
            return _data;
        }
    }

    class ConditionCollection extends HashMap<String, ExtensionCondition> {
        /**
         * Builds the comma-joined identity list that createDatabaseRecords splits back on commas
         * to bind its parameters.
         */
        public String getIdentities() {
            StringBuilder builder = new StringBuilder();
            for (String each : this.keySet()) {
                builder.append(each);
                builder.append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                return builder.toString();
            }
            else {
                return "";
            }
        }
    }

    class ExtensionCondition {
        private String _identity;
        private Set<String> _extensions;

        /**
         * The identity comes from the attribute named by RequestIdentityName. Each child element's
         * text becomes a requested extension name, and repeated names collapse in the set.
         */
        public ExtensionCondition(Element condition, EnvParameters params) {
            _identity = condition.getAttribute(params.getIdentityName());
            _extensions = new HashSet<String>();
            for (int i = 0; i < condition.getChildNodes().getLength(); i++) {
                Node eachNode = condition.getChildNodes().item(i);
                if (eachNode.getNodeType() == Node.ELEMENT_NODE) {
                    _extensions.add(eachNode.getTextContent());
                }
            }
        }

        public String getIdentity() {
            return _identity;
        }

        public Set<String> getExtensions() {
            return _extensions;
        }
    }
}
