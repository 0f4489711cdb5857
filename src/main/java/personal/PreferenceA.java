/*
 * Reads and writes a user's stored preference XML in the preference table, matching usernames
 * without regard to case. getPreference looks up the content for the UserName given in the request
 * and copies the children of its root into a GetPreferenceResponse. setPreference wraps the
 * request's child nodes in a Content element. It then inserts a row for the upper-cased username,
 * or replaces the content when a row already exists.
 */
package personal;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class PreferenceA extends DocumentService {

    /**
     * Returns the stored preference content of the user.
     */
    public void getPreference() {
        Connection conn = null;
        try
        {
            XmlHelper rsp;
            Element preference;
            rsp = new XmlHelper("GetPreferenceResponse");

            String sql;
            PreparedStatement cmd;
            ResultSet result;
            XmlHelper user = new XmlHelper(this.request.getContent());

            // The name is upper-cased here and upper() is also applied to the stored column, so
            // "alice" matches a row saved as "Alice" or "ALICE".
            String username = user.getElementText("UserName").toUpperCase();
            sql = "select content from preference where upper(username)=upper(?) limit 1";

            conn = this.newDefaultConnection();
            cmd = conn.prepareStatement(sql);
            cmd.setString(1, username);
            result = cmd.executeQuery();
            // Because of limit 1 the loop runs at most once. An empty result leaves the response
            // as a bare GetPreferenceResponse.
            while (result.next()) {
                preference = null;

                try {
                    preference = XmlHelper.parseXml(result.getString("content"));
                }
                catch (Exception ex) {
                    // Content that fails to parse ends the loop, and the response is sent without
                    // preference children instead of raising an error.
                    break;
                }

                if (preference != null) {
                    rsp.addElements(preference.getChildNodes());
                }
            }
            result.close();

            // save rsp into response
            this.response.setContent(rsp.getBaseXml());
        }
        catch (Exception ex)
        {
            // Any failure, including a request without UserName, is reported as
            // DSAServiceException code "0".
            throw new DSAServiceException(this.getClass().getName(), "0", "取得個人資訊錯誤。", ex);
        }
        finally
        {
            ConnectionUtil.closeConnection(conn);
        }
    }

    public void setPreference() throws SQLException {

        XmlHelper preference;
        PreparedStatement cmd;
        Connection conn;

        preference = new XmlHelper("Content");

        boolean doInsert = true;

        XmlHelper user = new XmlHelper(this.request.getContent());
        // UserName is read as an attribute of the request root here, while getPreference reads it
        // as the text of a child element.
        String username = user.getAttribute("UserName").toUpperCase();

        if (this.request.getContent() == null) {
            return;
        }

        // Every child node of the request becomes a child of Content, and the serialized Content
        // element is what gets stored.
        preference.addElements(this.request.getContent().getChildNodes());

        conn = this.newDefaultConnection();

        try {
            // A count above zero switches the write below from insert to update. A count of zero,
            // or no row returned, keeps the insert.
            String countSql = "select count(*) as usercount  from preference where upper(username)=upper(?)";
            cmd = conn.prepareStatement(countSql);
            cmd.setString(1, username);

            try {
                ResultSet objCount = cmd.executeQuery();
                if (objCount.next()) {
                    int usercount = objCount.getInt("usercount");
                    if (usercount > 0) {
                        doInsert = false;
                    }
                }
            }
            catch (Exception ex) {
                // A failure of the count query is reported as DSAServiceException code "1", with
                // the SQL text in the message.
                throw new DSAServiceException(this.getClass().getName(), "1", "SetPreference 錯誤：" + countSql);
            }

            if (doInsert) {
                // Inserted usernames are already upper-cased, so new rows are stored in upper
                // case.
                cmd = conn.prepareStatement("insert into preference(username,content) values(?,?)");
                cmd.setString(1, username);
                cmd.setString(2, preference.toString(false));
                cmd.executeUpdate();
            }
            else {
                // The parameter is already upper case, so comparing it with upper(username) also
                // updates rows whose stored name is in mixed case.
                cmd = conn.prepareStatement("update preference set content=? where upper(username)=?");
                cmd.setString(1, preference.toString(false));
                cmd.setString(2, username);
                cmd.executeUpdate();
            }
        }
        finally {
            // The response is set only after the write succeeds and the connection is closed; a
            // thrown SQLException leaves it unset.
            conn.close();
        }

        // save response
        this.response.setContent(XmlHelper.parseXml("<SetPreferenceResponse/>"));
    }
}
