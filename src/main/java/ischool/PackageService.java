/*
 * Builds a user's package list from SQL kept in the service resources, and hands the request to
 * package.list_old0 when the _web_package table is missing or empty. Each stored definition XML is
 * parsed and tagged with its target type. It then gets a Params element carrying the application
 * URL before it is appended to the response. Guest packages are listed only when the user query
 * returns no rows.
 */
package ischool;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class PackageService extends DocumentService {

	private static final String Query_Table_Exists = 
			"select count(*) c from information_schema.tables where table_name='_web_package'";
	
	private static final String Query_Table_ContainsData = 
			"select count(*) c from _web_package";
	
	public void listPackages() {
		// Surrounding whitespace is trimmed before the id is bound to the user query.
		String userId = XmlUtil.getElementText(request.getContent(), "UserID").trim();
		
		Element rsp = XmlUtil.createElement("Packages");
		
		// When ReturnQuery is true, the two SQL texts are echoed into the response ahead of the
		// packages.
		if(XmlUtil.getElementText(request.getContent(), "ReturnQuery").
				equalsIgnoreCase("true")){
			XmlUtil.addElement(rsp, "UserPackage", 
					resources.get("UserPackages").getTextContent());
			XmlUtil.addElement(rsp, "GuestPackage",
					resources.get("GuestPackages").getTextContent());
		}
		
		String queryUserPackages = resources.get("UserPackages").getTextContent();
		String queryGuestPackages = resources.get("GuestPackages").getTextContent();
		
		Connection conn = newDefaultConnection();
		
		if (conn == null)
			throw new DSAServerException(
					DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		
		try {
			
			Statement q = conn.createStatement();
			ResultSet qr = q.executeQuery(Query_Table_Exists);
			// A missing table and an empty table both hand off to package.list_old0 and return,
			// and the response built so far is never set.
			if (qr.next()) {
				if (qr.getInt("c") <= 0) {
					CallOldService(qr, "package.list_old0");
					return;
				}
				
				q = conn.createStatement();
				qr = q.executeQuery(Query_Table_ContainsData);
				if (qr.next() && qr.getInt("c") <= 0) {
					CallOldService(qr, "package.list_old0");
					return;
				}
			}
				
			// find user packages
			PreparedStatement pcmd = conn.prepareStatement(queryUserPackages);
			// The UserPackages SQL receives the same user id at positions 1 through 6, so it must
			// declare six parameters.
			pcmd.setString(1, userId);
			pcmd.setString(2, userId);
			pcmd.setString(3, userId);
			pcmd.setString(4, userId);
			pcmd.setString(5, userId);
			pcmd.setString(6, userId);
			
			ResultSet result = pcmd.executeQuery();
			
			boolean isGuest = true;
			
			while (result.next()) {
				// A definition that fails to parse stops the whole listing with service error 101
				// and the raw text.
				Element definition = XmlHelper.parseXml(result.getString("definition"));
				if (definition == null)
		        	throw new DSAServiceException(this, "101",
		                    "Package 解析錯誤：" + result.getString("definition"));

				
				
				definition.setAttribute("target_type", result.getString("targetType"));
				Element params = XmlUtil.selectElement(definition, "Params");
				// Params is added only when the definition has none; an existing Params just gains
				// or overwrites its application attribute.
				if(params==null){
					params = XmlUtil.addElement(definition, "Params");
				}
				params.setAttribute("application", 
						getRawContext().getApplicationUrl());
				XmlUtil.appendElement(rsp, definition);
				
				isGuest = false;
			}
			
			result.close();
			pcmd.close();
			
			// isGuest turns false on the first user row, so any user package hides all guest
			// packages.
			if (isGuest) {
				Statement cmd = conn.createStatement();
				result = cmd.executeQuery(queryGuestPackages);

				// get guest packages
				while (result.next()) {

					Element definition = XmlHelper.parseXml(result.getString("definition"));
					if (definition == null)
			        	throw new DSAServiceException(this, "102",
			                    "Guest Package 解析錯誤：" + result.getString("definition"));

					
					
					definition.setAttribute("target_type", result.getString("targetType"));
					Element params = XmlUtil.selectElement(definition, "Params");
					if(params==null){
						params = XmlUtil.addElement(definition, "Params");
					}
					params.setAttribute("application", 
							getRawContext().getApplicationUrl());
					XmlUtil.appendElement(rsp, definition);

				}
				result.close();
				cmd.close();
			}
			
			response.setContent(rsp);
		} catch (DSAServiceException ex) {
			// No transaction is opened because this path only reads; service errors pass through
			// unchanged.
			throw ex;
		} catch (Exception ex) {
			throw new DSAServerException(
					DSStatus.ServiceExecutionError(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * Looks up the named service in the contract and sets the shared runtime context to that
	 * service's definition. It then runs the service's handler on that same context, so the
	 * handler serves this request.
	 */
	private void CallOldService(ResultSet qr, String serviceName) throws SQLException {
		IService service = ((IContract)this.contract).getService(serviceName);
		IServiceHandler handler = service.getServiceHandler();
		IDSARuntimeContext rc = (IDSARuntimeContext)getRawContext();
		
		rc.setServiceDefinition(service.getDefinition());
		handler.execute(rc);
	}

}
