/*
 * Overwrites the signed-in user's stored password with a hash of the new one from the request.
 * execute reads the id property name and the update statement from the service resources. It
 * hashes NewPassword through getCipherPassword and computeHash, refuses Google login accounts, and
 * then runs the update on a default connection that the finally block closes.
 */
package share;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;

public class ChangePassword extends DocumentService {
	public void execute() {
		Connection conn=null;

		try {
			conn=createConnection();
			
			String idPtyName=this.resources.get("IDPropertyName").getTextContent();
			String updateSql=this.resources.get("UpdateSql").getTextContent();
			
			String dataId=this.userInfo.getProperties().getProperty(idPtyName);
			String password=getCipherPassword();			
			// A missing LoginType property makes toUpperCase throw, which reaches the caller as
			// error code "3" from the generic handler.
			String accountType=this.userInfo.getProperties().getProperty("LoginType");			
			
			if(accountType.toUpperCase().equals("GOOGLE")){
				throw new DSAServiceException(this,"0","此帳號是 Google 帳號，請使用 Google 功能變更變密碼。");
			}
			
			// Parameter 1 receives the hashed password and parameter 2 the numeric user id, so
			// UpdateSql must list its placeholders in that order.
			PreparedStatement cmd=conn.prepareStatement(updateSql);
			cmd.setString(1, password);
			cmd.setInt(2, Integer.parseInt(dataId));
			cmd.execute();
			cmd.close();
		} catch (DSAServiceException ex) {
			throw ex;
		} catch (SQLException ex) {
			throw new DSAServiceException(this.getClass().getName(),"1",ex.getMessage(),ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException(this.getClass().getName(),"2",ex.getMessage(),ex);
		} catch (Exception ex) {
			throw new DSAServiceException(this.getClass().getName(),"3",ex.getMessage(),ex);
		} finally{
			try{
				if(conn!=null){
					conn.close();
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Digests the string's bytes in the platform default charset with SHA-1 and Base64-encodes the
	 * result, so the 20-byte digest always gives a 28-character string. If SHA-1 is unavailable,
	 * the input is returned as given.
	 */
	public String computeHash(String value){
        try {
        	MessageDigest md=MessageDigest.getInstance("SHA-1");
        	md.update(value.getBytes());
			byte[] data=md.digest();
        	return Base64.getEncoder().encodeToString(data);
		} catch (NoSuchAlgorithmException ex) {
			return value;
		}
	}

	private String getCipherPassword(){
		XmlHelper hlp=new XmlHelper(this.request.getContent());
		return computeHash(hlp.getElementText("NewPassword"));
	}
	
	private Connection createConnection() throws ClassNotFoundException, SQLException{
		return this.newDefaultConnection();
	}
}
