/*
 * Links the calling account to a class found by its join code, checks the class's remaining join
 * count, then updates or inserts the student row. The join count is lowered only when the
 * student's class actually changes. The database work runs in one transaction with auto-commit
 * off. It is committed before the class name and the class and student ids are written to the
 * response, and rolled back on any failure.
 */
package ischool;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.w3c.dom.Element;

public class ClassService extends DocumentService {

	// 鎖住班級列，同時加入的帳號依序檢查剩餘次數。
	private final String queryClass = "select id,class_name,join_limit from class where lower(class_code)=lower(?) for update";
	
	/**
	 * The left join keeps a student who has no class, with cid null.
	 */
	private final String queryStudent = 
			"select student.id,name,class.id \"cid\",class.class_code,class.class_name " +
			"from student left join class on student.ref_class_id=class.id " +
			"where sa_login_name=?";
	
	private final String insertStudent = 
			"insert into student(name,sa_login_name,ref_class_id,seat_no,parent_code) " +
			"values(?,?,?,?,?);";
	
	private final String updateStudent = 
			"update student set ref_class_id=?,seat_no=? where id=?;";
	
	private final String decreaseJoinLimit =
			"update class set join_limit=join_limit-1 where id=?;";
	
	/**
	 * These codes are passed to DSAServiceException so the caller can tell a bad class code, a bad
	 * seat number and an exhausted class apart.
	 */
	private final String ErrCode_ClassCodeNotFound = "001";
	private final String ErrCode_SeatNoInvalidate  = "002";
	private final String ErrCode_OutOfJoinLimit    = "003";
	
	public void linkAccount() {
		String code = XmlUtil.getElementText(request.getContent(), "ClassCode");
		String reqName = XmlUtil.getElementText(request.getContent(), "Name");
		
		String strSeatNo = XmlUtil.getElementText(request.getContent(), "SeatNo");
		int intSeatNo = 0;		
		try {
			// Parsing runs before any connection is opened, so a missing or non-numeric SeatNo
			// fails with code 002 and needs no rollback.
			intSeatNo = Integer.valueOf(strSeatNo);
		} catch (Exception ex) {
			throw new DSAServiceException(this, ErrCode_SeatNoInvalidate, "您輸入的座號格式不正確。");
		}
		
		if(StringHelper.isNullOrWhiteSpace(reqName)) {
			// A blank name falls back to the class code and is used only when a new student row is
			// inserted.
			reqName = code;
		}
		
		Element rsp = XmlUtil.createElement("Response");
		Connection conn = newDefaultConnection();
		
		if (conn == null)
			throw new DSAServerException(
					DSStatus.ConnectionError("Unable to get database connection, may be excessive client."));
		
		try {
			conn.setAutoCommit(false);
			
			String classRefID = "";
			String className = "";
			
			String studRefID = "";
			String oldClassRefId = "";
			
			int joinLimit = 0;
			
			String account = userInfo.getUserName();
			
			PreparedStatement cmd = conn.prepareStatement(queryClass);
			cmd.setString(1, code);
			
			ResultSet result = cmd.executeQuery();
			
			if (result.next()) {
				classRefID = result.getString("id");
				className = result.getString("class_name");
				
				joinLimit = result.getInt("join_limit");
			}
			else {
				throw new DSAServiceException(this, ErrCode_ClassCodeNotFound, "班級代碼不正確。");
			}
			
			cmd.close();
			result.close();
			
			
			// 判斷數量是否已達上限
			if (joinLimit <= 0)
				throw new DSAServiceException(this, ErrCode_OutOfJoinLimit, "班級代碼使用次數已達上限。");
				
			cmd = conn.prepareStatement(queryStudent);
			cmd.setString(1, account);
			result = cmd.executeQuery();
			if (result.next()) {
				// Student exist.
				
				studRefID = result.getString("id");
				// Stays null for an existing student with no class, and equalsIgnoreCase(null) is
				// false, so such a student uses up a join.
				oldClassRefId = result.getString("cid");
				result.close();
				
				cmd = conn.prepareStatement(updateStudent);	
				cmd.setInt(1, Integer.valueOf(classRefID));
				cmd.setInt(2, intSeatNo);
				cmd.setInt(3, Integer.valueOf(studRefID));
				
				cmd.executeUpdate();
			} else {				
				cmd = conn.prepareStatement(insertStudent);	
				cmd.setString(1, reqName);
				cmd.setString(2, account);
				cmd.setInt(3, Integer.valueOf(classRefID));
				cmd.setInt(4, intSeatNo);
				cmd.setString(5, GetHashCode(conn));
				
				cmd.executeUpdate();
				cmd.close();
				
				// After the insert, the generated id is read back by login name; a new student
				// keeps oldClassRefId empty.
				cmd = conn.prepareStatement(queryStudent);
				cmd.setString(1, account);
				result = cmd.executeQuery();
				result.next();
				studRefID = result.getString("id");
				cmd.close();
			}
			
			// Example: a class with join_limit 3 drops to 2 when a student moves in from another
			// class, but stays at 2 if that student links to the same class again.
			if (!classRefID.equalsIgnoreCase(oldClassRefId)) {
				// 一樣代表沒有換班
				cmd = conn.prepareStatement(decreaseJoinLimit);	
				cmd.setInt(1, Integer.valueOf(classRefID));
				cmd.executeUpdate();
			}
			
			
			ConnectionUtil.commit(conn);
			XmlUtil.addElement(rsp, "ClassName", className);
			XmlUtil.addElement(rsp, "RefClassID",classRefID);
			XmlUtil.addElement(rsp, "RefStudentID", studRefID);
			response.setContent(rsp);
		} catch(DSAServiceException ex){
			ConnectionUtil.rollback(conn);
			throw ex;
		} catch (Exception ex) {
			ConnectionUtil.rollback(conn);
			throw new DSAServerException(
					DSStatus.ServiceExecutionError(), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * Returns the first six characters of a random UUID's text form, which are six hexadecimal
	 * digits, stored as the student's parent_code.
	 */
	private String GetHashCode(Connection conn) {
		String uuid = UUID.randomUUID().toString();
		return uuid.substring(0,6);
	}

}
