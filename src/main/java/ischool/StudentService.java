/*
 * Links the caller's account to a student by a one-time student code, inside one transaction.
 * linkAccount finds the student id by code and refuses if the account already belongs to a
 * different student. It then writes the account into sa_login_name, clears student_code, commits
 * and returns the id as RefID. Any failure rolls back, so a rejected request leaves both checks
 * and the update undone.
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

public class StudentService extends DocumentService
{
	/**
	 * 以學生代碼將目前帳號聯結到學生。
	 */
	public void linkAccount()
	{
		String stuCode = XmlUtil.getElementText(request.getContent(), "StudentCode");

		Element rsp = XmlUtil.createElement("Response");
		
		Connection conn = newDefaultConnection();		
		if (conn == null)
		{
			throw new DSAServerException(DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		}
		
		try
		{
			// Auto-commit is off, so the update is written only by the commit below or undone by
			// the rollback in either catch.
			conn.setAutoCommit(false);
			
			String getRefStudentIDSql="select id from student where lower(student_code)=lower(?)";
			String refID = "";
			String account = this.userInfo.getUserName();
			
			// 先找到學生 id
			PreparedStatement cmd = conn.prepareStatement(getRefStudentIDSql);
			cmd.setString(1, stuCode);
			
			ResultSet result = cmd.executeQuery();
			if (result.next())
			{
				// 取得學生 id
				refID = result.getString("id");
				cmd.close();
				result.close();
			}
			else
			{
				// A successful link nulls student_code, so a second use of the same code finds no
				// row and ends here with 001.
				throw new DSAServiceException(this, "001", "學生代碼不正確或是已經被使用過了。");
			}
			
			// 假設有找到學生 id
			// 先檢查如果有同一組 account 已經被連結上了學生
			String cmdQueryExistsAccount = "select id,name from student where sa_login_name=?";
			cmd = conn.prepareStatement(cmdQueryExistsAccount);
			cmd.setString(1, account);
			result = cmd.executeQuery();
			
			if (result.next())
			{
				String name = result.getString("name");
				String linkedID = result.getString("id");
				
				result.close();
				
				// account 已經被連結上了，但剛好跟目前要連結的學生相同的話，就當作為沒事
				if (linkedID.equalsIgnoreCase(refID))
				{
					// 不處理
				}
				else
				{
					throw new DSAServiceException(this, "002", "您的帳號已經聯結到「" + name + "」，一個帳號無法重覆連結。");
				}				
			}
			cmd.close();
			
			// Clearing student_code is what makes the code single-use.
			String cmdUpdateStudentAccount = "update student set sa_login_name=?,student_code=null where id=?;";
			cmd = conn.prepareStatement(cmdUpdateStudentAccount);
			cmd.setString(1, account);
			cmd.setInt(2, Integer.valueOf(refID));
			cmd.executeUpdate();
			cmd.close();
					
			ConnectionUtil.commit(conn); // 要記得commit，資料才會寫入DB
			

			
			// 回傳 RefID 給客戶端程式。
			XmlUtil.addElement(rsp, "RefID", refID);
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
