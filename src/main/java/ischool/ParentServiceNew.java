/*
 * Links the calling account, as a parent, to a student by parent code. The account record lives in
 * a table named by the placeholder $campuslite.directory.profile, which an IDMLEngine rewrites to
 * the real table name before a statement is prepared. setParentRelationship reads ParentCode,
 * Relationship and an optional Name, and looks for the caller's login_name in the profile table.
 * If no row is found it creates one, then resolves the code to a student id and inserts into
 * student_parent. The error codes raised through DSAServiceException are held in the fields below;
 * other exceptions become server errors, and finally closes the connection.
 */
package ischool;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ParentServiceNew extends DocumentService
{
	/**
	 * 目前服務中使用的錯誤代碼有那些。
	 */
	// 這是用於「家長代碼」不存在時的代碼。
	private final String ErrCode_ParentCodeNotExists = "001";
	
	// 這是用來表達此「家長代碼」已經用過了，只能使用一次。
	private final String ErrCode_ParentCodeUsed = "002";
	
	// 這是與家長建立關聯時發生的其他資料庫錯誤碼。
	private final String ErrCode_CreateRelationshipError = "003";
	
	// 「家長帳號資料表」不存在。
	private final String ErrCode_TableNotFound = "004";
	
	/**
	 * 登記家長帳號。
	 */
	public void setParentRelationship()
	{
		String parentCode = XmlUtil.getElementText(request.getContent(), "ParentCode");
		String relation = XmlUtil.getElementText(request.getContent(), "Relationship");
		String name = XmlUtil.getElementText(request.getContent(), "Name");
		
		Element rsp = XmlUtil.createElement("Success");
		
		Connection conn = newDefaultConnection();		
		if (conn == null)
		{
			throw new DSAServerException(DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		}
		
		// 建立一個解析器將來要用來換掉某些名稱的變數。(本處指的是換掉 "$campuslite.directory.profile" 家長個資表名)
		IDMLEngine engine=UDTFactory.createDML(conn);
		
		try
		{
			String accountExists = "select * from $campuslite.directory.profile where login_name=?";
			
			// 把 $campuslite.directory.profile 換成實際的資料表名稱
			accountExists = engine.replaceSQL(accountExists);
			
			// If the placeholder is still present after replaceSQL, the table is not registered,
			// and the request stops with 004 before any statement runs. A check for a position
			// above zero is enough because the placeholder never starts this string.
			if (accountExists.indexOf("$campuslite.directory.profile")>0)
			{
				// 代表上面這句 replaceSQL 沒有把資料表對應名稱作出替換，因此我們可以預期該資料表「尚未」註冊。
				throw new DSAServiceException(this, this.ErrCode_TableNotFound, "資料表「$campuslite.directory.profile」不存在。");
			}
			PreparedStatement pcmd = conn.prepareStatement(accountExists);
			pcmd.setString(1, this.userInfo.getUserName());

			ResultSet result = pcmd.executeQuery();
			// Only a missing profile row triggers creation; when the row already exists, the
			// supplied Name is not written.
			if (!result.next())
			{
				// 若還沒有任何記錄，則先建立一筆
				createParentAccountRecord(conn, name);				
			}
			result.close();
			pcmd.close();

			// The student lookup runs after the profile row is ensured, so an unknown code still
			// fails with 001 and no student_parent row is inserted.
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
			// maps to ErrCode_ParentCodeUsed and any other SQL error maps to
			// ErrCode_CreateRelationshipError.
			if (ex.getSQLState().equals("23505"))
			{
				// 這代表重複記錄
				throw new DSAServiceException(this, this.ErrCode_ParentCodeUsed, "此代碼已經設定過了。", ex);
			}
			else
			{
				throw new DSAServiceException(this, this.ErrCode_CreateRelationshipError, "與家長建立關聯時發生錯誤。", ex);
			}
		}		
	}

	private void createParentAccountRecord(Connection conn, String name) throws SQLException
	{
		// This helper builds its own engine on the same connection so that it can rewrite the
		// placeholder itself; only the statement for the chosen branch is rewritten.
		IDMLEngine engine=UDTFactory.createDML(conn);
		String createAccount = "insert into $campuslite.directory.profile(login_name) values(?);";
		String createAccountWithName = "insert into $campuslite.directory.profile(login_name,name) values(?,?);";

		PreparedStatement acmd = null;
		// A null, empty or whitespace-only name, such as "  ", inserts login_name alone. Any other
		// value is written to name exactly as received.
		if (StringHelper.isNullOrWhiteSpace(name))
		{
			// 名字是空白的，那就只寫入 login_name 即可，
			createAccount = engine.replaceSQL(createAccount);
			acmd = conn.prepareStatement(createAccount);
			acmd.setString(1, this.userInfo.getUserName());	
		}
		else
		{
			// 名字不是空白，把名字也寫入進去。
			createAccountWithName = engine.replaceSQL(createAccountWithName);
			acmd = conn.prepareStatement(createAccountWithName);
			acmd.setString(1, this.userInfo.getUserName());
			acmd.setString(2, name);
		}
		acmd.executeUpdate();
		acmd.close();
	}

	private String getRefStudentID(String parentCode,Connection conn) throws SQLException
	{
		// Lower-casing both sides makes the match case-insensitive, so "Ab12" finds "AB12"; only
		// the first row's id is returned.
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
			throw new DSAServiceException(this, this.ErrCode_ParentCodeNotExists, "家長代碼不正確。");
		}
	}


}
