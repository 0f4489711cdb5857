/*
 * Links the calling account, as a parent, to the student whose parent code is in the request.
 * setParentRelationship reads ParentCode and Relationship and makes sure a student_parent_info row
 * exists for the caller's user name. It then resolves the code to a student id with
 * getRefStudentID and inserts the student_parent row with createParentRelationship. All helpers
 * share the one connection opened here, which the finally block closes. Service errors pass
 * through unchanged, and any other exception becomes a server error.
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
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ParentService extends DocumentService
{
	/**
	 * 登記家長帳號。
	 */
	public void setParentRelationship()
	{
		String parentCode = XmlUtil.getElementText(request.getContent(), "ParentCode");
		String relation = XmlUtil.getElementText(request.getContent(), "Relationship");
		
		Element rsp = XmlUtil.createElement("Success");
		
		Connection conn = newDefaultConnection();		
		if (conn == null)
		{
			throw new DSAServerException(DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		}
		
		try
		{
			// The row's columns are never read; the query only decides whether
			// createParentAccountRecord must run first.
			String accountExists = "select * from student_parent_info where account=?";
			// 先查詢有沒有這筆 account
			PreparedStatement pcmd = conn.prepareStatement(accountExists);
			pcmd.setString(1, this.userInfo.getUserName());

			ResultSet result = pcmd.executeQuery();
			if (!result.next())
			{
				// 若還沒有任何記錄，則先建立一筆
				createParentAccountRecord(conn);				
			}
			result.close();
			pcmd.close();

			// The code is looked up before the insert, so an unknown code fails with 001 and no
			// relationship row is written. A non-numeric id would raise NumberFormatException,
			// which the generic catch turns into a server error.
			createParentRelationship(getRefStudentID(parentCode,conn),relation,conn);
			response.setContent(rsp);
		} 
		catch (DSAServiceException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.ServiceExecutionError(), ex);
		}
		finally
		{
			ConnectionUtil.closeConnection(conn); // 最後一定要關閉Connection
		}	
	}

	private void createParentRelationship(String refStudentID, String relation, Connection conn)
	{
		try
		{
			String newStudentParent = "insert into student_parent(ref_student_id,account,relationship) values(?,?,?);";
			PreparedStatement pcmd = conn.prepareStatement(newStudentParent);
			pcmd.setInt(1, Integer.parseInt(refStudentID) );
			pcmd.setString(2, this.userInfo.getUserName());
			pcmd.setString(3, relation);
			pcmd.executeUpdate();		
			pcmd.close();
		} 
		catch (SQLException ex)
		{
			// 23505 is the standard SQLSTATE for a unique-constraint violation, so a repeated link
			// maps to 002 and every other database error maps to 003.
			if (ex.getSQLState().equals("23505"))
			{
				// 這代表重複記錄
				throw new DSAServiceException(this, "002", "此代碼已經設定過了。", ex);
			}
			else
			{
				throw new DSAServiceException(this, "003", "與家長建立關聯時發生錯誤。", ex);
			}
		}		
	}

	private void createParentAccountRecord(Connection conn) throws SQLException
	{
		String createAccount = "insert into student_parent_info(account) values(?);";
		PreparedStatement acmd = conn.prepareStatement(createAccount);
		acmd.setString(1, this.userInfo.getUserName());
		acmd.executeUpdate();
		acmd.close();
	}

	private String getRefStudentID(String parentCode,Connection conn) throws SQLException
	{
		// Both sides are lower-cased, so "Ab12" finds a student stored with "AB12"; only the first
		// matching row is used.
		String getRefStudentIDSql="select id from student where lower(parent_code)=lower(?)";
		// 先找到學生 id
		PreparedStatement cmd = conn.prepareStatement(getRefStudentIDSql);
		cmd.setString(1, parentCode);

		ResultSet result = cmd.executeQuery();
		if (result.next())
		{
			String id = result.getString("id");
			cmd.close();
			return id;
		}
		else
		{
			cmd.close();
			throw new DSAServiceException(this, "001", "家長代碼不正確。");
		}
	}
}
