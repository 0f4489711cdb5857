/*
 * Links the caller's account to a teacher by a one-time teacher code, in one transaction.
 * linkAccount looks up the teacher id by code and rejects the request if the account is already
 * linked to another teacher. It then sets st_login_name, clears teacher_code, commits and returns
 * the id as RefID. Either catch rolls back, so a failed request changes nothing.
 */
package ischool;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class TeacherService extends DocumentService
{
	/**
	 * 啟用教師。
	 */
	public void linkAccount()
	{
		String code = XmlUtil.getElementText(request.getContent(), "TeacherCode");

		Element rsp = XmlUtil.createElement("Response");
		
		Connection conn = newDefaultConnection();		
		if (conn == null)
		{
			throw new DSAServerException(DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		}
		
		try
		{
			// With auto-commit off, the update only becomes visible at the commit below, and
			// either catch can undo it.
			conn.setAutoCommit(false);
			
			String getRefID="select id from teacher where lower(teacher_code)=lower(?)";
			String refid = "";
			String account = this.userInfo.getUserName();
			
			// 先找到教師 id
			PreparedStatement cmd = conn.prepareStatement(getRefID);
			cmd.setString(1, code);
			
			ResultSet result = cmd.executeQuery();
			if (result.next())
			{
				// 取得教師 id
				refid = result.getString("id");
				cmd.close();
				result.close();
			}
			else
			{
				// A linked teacher's code is null, so reusing a code lands here with 001, which
				// the message reflects.
				throw new DSAServiceException(this, "001", "教師代碼不正確或是已經被使用過了。");
			}
			
			// 假設有找到教師 id
			// 先檢查如果有同一組 account 已經被連結上了教師
			String cmdQueryExistsAccount = "select id,teacher_name from teacher where st_login_name=?";
			cmd = conn.prepareStatement(cmdQueryExistsAccount);
			cmd.setString(1, account);
			result = cmd.executeQuery();
			
			if (result.next())
			{
				String name = result.getString("teacher_name");
				String linkedID = result.getString("id");
				
				result.close();
				
				// account 已經被連結上了，但剛好跟目前要連結的教師相同的話，就當作為沒事
				if (linkedID.equalsIgnoreCase(refid))
				{
					// 不處理
				}
				else
				{
					throw new DSAServiceException(this, "002", "您的帳號已經聯結到「" + name + "」，一個帳號無法重覆連結。");
				}				
			}
			cmd.close();
			
			// Nulling teacher_code makes the code single-use.
			String cmdUpdateStudentAccount = "update teacher set st_login_name=?,teacher_code=null where id=?;";
			cmd = conn.prepareStatement(cmdUpdateStudentAccount);
			cmd.setString(1, account);
			cmd.setInt(2, Integer.valueOf(refid));
			cmd.executeUpdate();
			cmd.close();
					
			ConnectionUtil.commit(conn); // 要記得commit，資料才會寫入DB
			

			
			// 回傳 RefID 給客戶端程式。
			XmlUtil.addElement(rsp, "RefID", refid);
			response.setContent(rsp);
		} 
		catch (DSAServiceException ex)
		{
			ConnectionUtil.rollback(conn);
			throw ex;
		}
		catch (Exception ex)
		{
			ConnectionUtil.rollback(conn);
			throw new DSAServerException(DSStatus.ServiceExecutionError(), ex);
		}
		finally
		{
			ConnectionUtil.closeConnection(conn); // 最後一定要關閉Connection
		}	
	}
}
