/*
 * Lists gadget packages for a user from the _gadget tables, and falls back to package.list_old1
 * when _gadget is missing or empty. The user's roles choose which gadget rows are read. Each row's
 * definition goes under one package per role, and localized titles come from _gadget_lang.
 * Packages are gathered in a map keyed by role name and appended to the response after all rows
 * are read.
 */
package ischool;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.w3c.dom.Element;

public class PackageServiceNew extends DocumentService {

	private static final String Query_Table_Exists = 
			"select count(*) c from information_schema.tables where table_name='_gadget'";
	
	private static final String Query_Table_ContainsData = 
			"select count(*) c from _gadget";
	
	public void listPackages() {
		String userId = XmlUtil.getElementText(request.getContent(), "UserID");
		
		Element rsp = XmlUtil.createElement("Packages");
		
		Connection conn = newDefaultConnection();
		
		if (conn == null)
			throw new DSAServerException(
					DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		
		try {
			
			Statement q = conn.createStatement();
			ResultSet qr = q.executeQuery(Query_Table_Exists);
			// Both fallback cases return right after the handler runs, so nothing below executes
			// for them.
			if (qr.next()) {
				if (qr.getInt("c") <= 0) {
					CallOldService("package.list_old1");
					return;
				}
				
				q = conn.createStatement();
				qr = q.executeQuery(Query_Table_ContainsData);
				if (qr.next() && qr.getInt("c") <= 0) {
					CallOldService("package.list_old1");
					return;
				}
			}
			
			
			String roles = GetRoles(userId, conn);
			
			// A user with no roles sees only the gadgets assigned to the Guest role.
			if(roles.equalsIgnoreCase("")){ //沒有角色指定為Guest
				roles = "'Guest'";
			}
			else {
				// Example: Teacher,Admin becomes 'Teacher','Admin', which replaces @Role to form
				// the IN list.
				roles = "'" + roles.replace(",", "','") + "'";
			}
			
			String queryGadgets = "select role_name,global_identity,definition " +
					"from _gadget join _gadget_use on _gadget.id=_gadget_use.ref_gadget_id " + 
					"where role_name in (@Role);";
			
			HashMap<String, HashMap<String, String>> lang_map = GetLangTextMap(conn);
			
			Statement pcmd = conn.createStatement();
			
			queryGadgets = queryGadgets.replace("@Role", roles);
			ResultSet result = pcmd.executeQuery(queryGadgets);
			
			HashMap<String, Element> pkgs = new HashMap<String, Element>();
			
			while(result.next()){
				String role = result.getString("role_name");
				String title = role;	
				
				String identity = result.getString("global_identity");
				// The strip runs only when # comes after the first character; for example abc#v2
				// becomes abc, while a value starting with # is left as it is.
				if (identity.indexOf("#") > 0) {
					// 去除後方 的幾個字元
					identity = identity.replaceAll("#\\w*", "");
				}
				
				// 處理定義為空
				String defString = result.getString("definition");
				Element definition = null;
				// A null or empty definition becomes an empty Gadget element, so it still carries
				// deployPath.
				if (StringHelper.isNullOrEmpty(defString)) {
					definition = XmlHelper.parseXml("<Gadget/>");
				} else {
					definition = XmlHelper.parseXml(result.getString("definition"));
				}
				definition.setAttribute("deployPath", identity);

				
						
				// The first row of each role creates its Package with Params, localized Title
				// children and an empty Gadgets list; later rows for that role only add their
				// gadget.
				if(!pkgs.containsKey(title)){
					Element pkgelm = XmlHelper.parseXml("<Package/>");
					Element params = XmlHelper.parseXml("<Params/>");
					
					params.setAttribute("application", 
							getRawContext().getApplicationUrl());
					
					pkgelm.setAttribute("title", title);
					
					if(lang_map.containsKey(title)){
						HashMap<String, String> langs = lang_map.get(title);
						for(String lang : langs.keySet()){
							String lang_text = langs.get(lang);
							Element lang_title = XmlHelper.parseXml("<Title/>");
							lang_title.setAttribute("lang", lang);
							lang_title.setTextContent(lang_text);
							XmlUtil.appendElement(pkgelm, lang_title);
							// When zh-TW text is present, it replaces the role name in the title
							// attribute, while the map key stays the role name.
							if(lang.equalsIgnoreCase("zh-TW"))
								pkgelm.setAttribute("title", lang_text);
						}
					}
					
					XmlUtil.appendElement(pkgelm, params);
					XmlUtil.addElement(pkgelm, "Gadgets");
					pkgs.put(title, pkgelm);
				}
				
				Element gadgets = XmlUtil.selectElement(pkgs.get(title), "Gadgets");
				XmlUtil.appendElement(gadgets, definition);
			}
			
			// HashMap iteration order is unspecified, so the packages can appear in any order.
			for(Element pkg : pkgs.values()){
				XmlUtil.appendElement(rsp, pkg);
			}
			
			result.close();
			pcmd.close();
			
			response.setContent(rsp);
		} catch (Exception ex) {
			throw new DSAServerException(
					DSStatus.ServiceExecutionError(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * Returns the role names of the matching user, compared case-insensitively, joined by commas;
	 * returns an empty string when the user has none.
	 */
	private String GetRoles(String userId, Connection conn) throws SQLException {
		StringBuilder roles = new StringBuilder();

		PreparedStatement cmd = conn.prepareStatement("select role_name from _user_role where lower(user_name)=lower(?)");
		cmd.setString(1, userId);
		ResultSet result = cmd.executeQuery();
		while (result.next()) {
			roles.append(result.getString("role_name")).append(",");
		}
		result.close();
		cmd.close();

		//去除最後的逗號
		if(roles.length()>0){
			roles.delete(roles.length()-1, roles.length());
		}
		
		return roles.toString();
	}

	/**
	 * Builds a map from role name to language name to text; a repeated language for the same role
	 * keeps the last row read.
	 */
	private HashMap<String, HashMap<String, String>> GetLangTextMap(Connection conn) 
			throws SQLException {
		
		HashMap<String, HashMap<String, String>> langs = new HashMap<String, HashMap<String,String>>();
		
		String queryLang = "select role_name,lang_text,lang_name from _gadget_lang";
		
		Statement cmd = conn.createStatement();
		ResultSet result = cmd.executeQuery(queryLang);
		
		while(result.next()){
			String group = result.getString("role_name");
			String text = result.getString("lang_text");
			String lang_name = result.getString("lang_name");
			
			if(!langs.containsKey(group)){
				langs.put(group, new HashMap<String, String>());
			}
			langs.get(group).put(lang_name, text);
		}
		
		cmd.close();
		result.close();
		
		return langs;
	}

	/**
	 * Uses the same hand-off as the _web_package listing: the runtime context takes the named
	 * service's definition, and that service's handler runs on it.
	 */
	private void CallOldService(String serviceName) throws SQLException {
		IService service = ((IContract)this.contract).getService(serviceName);
		IServiceHandler handler = service.getServiceHandler();
		IDSARuntimeContext rc = (IDSARuntimeContext)getRawContext();
		
		rc.setServiceDefinition(service.getDefinition());
		handler.execute(rc);
	}

}
