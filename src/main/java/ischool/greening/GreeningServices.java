/*
 * Stores greening packages and finds the ones that apply to a user. setPackage saves the content
 * XML of each GreeningPackage, keyed by its Name, and replaces its BelongTo targets, all in one
 * transaction. getUserPackages resolves a login name to a teacher or, failing that, a student, and
 * collects a role tag plus that person's tags. It expands them through TagList.listTags and
 * returns the distinct stored contents whose targets match any tag. delegateGetUserPackage closes
 * the connection it is given.
 */
package ischool.greening;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class GreeningServices extends DocumentService {

	public void setPackage() {
		Element req = request.getContent();
		Connection connection = newDefaultConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql;

		try {
			// All packages in the request share one transaction, so a SQL or service error rolls
			// back every package saved so far, and commit happens only after the last one.
			connection.setAutoCommit(false);

			for (Element e : XmlUtil.selectElements(req, "GreeningPackage")) {
				// A value of -1 means no row with this name exists yet, and it selects the insert
				// branch below.
				int packageid = -1;
				Element p = XmlUtil.selectElementByAttribute(e, "Property", "Name", "content", true);
				p = XmlUtil.selectFirstElement(p); // package content root

				if (p == null) {
					throw new DSAServiceException(this, "001", "content 不可空白");
				}

				String name = p.getAttribute("Name");

				if (name.isEmpty()) {
					throw new DSAServiceException(this, "001", "Package 內容中必須含有屬性 Name.");
				}

				// 從資料庫查詢 PackageID
				sql = "select id from greening_package where name=?";
				ps = connection.prepareStatement(sql);
				ps.setString(1, name);
				rs = ps.executeQuery();

				if (rs.next()) {
					packageid = rs.getInt("id");
				}

				rs.close();
				ps.close();

				if (packageid == -1) {
					// Insert
					sql = "insert into greening_package (name,content) values (?,?)";
					ps = connection.prepareStatement(sql);
					ps.setString(1, name);
					ps.setString(2, XmlHelper.convertToString(p));
					ps.executeUpdate();
					ps.close();
					
					// 從資料庫查詢本連線剛新增的 PackageID
					sql = "select lastval() as id";
					ps = connection.prepareStatement(sql);
					rs = ps.executeQuery();

					if (rs.next()) {
						packageid = rs.getInt("id");
					}

					rs.close();
					ps.close();
				} else {
					// Update
					sql = "update greening_package set content=? where id=?";
					ps = connection.prepareStatement(sql);
					ps.setString(1, XmlHelper.convertToString(p));
					ps.setInt(2, packageid);	
					ps.executeUpdate();
					ps.close();
				}
				
				// Relations Delete
				sql = "delete from greening_package_belong where ref_package_id=?";
				ps = connection.prepareStatement(sql);
				ps.setInt(1, packageid);
				ps.executeUpdate();
				ps.close();

				// Relations Insert
				p = XmlUtil.selectElementByAttribute(e, "Property", "Name", "BelongTo", true);
				// One prepared insert is reused for every Target; an absent attribute comes back
				// from getAttribute as an empty string.
				sql = "insert into greening_package_belong (ref_package_id,target_category,target_prefix,target_tag) values (?,?,?,?)";
				ps = connection.prepareStatement(sql);

				for (Element targetElement : XmlUtil.selectElements(p, "Target")) {
					String prefix = targetElement.getAttribute("Prefix");
					String category = targetElement.getAttribute("Category");
					String tag = targetElement.getAttribute("Tag");
					ps.setInt(1, packageid);
					ps.setString(2, category);
					ps.setString(3, prefix);
					ps.setString(4, tag);
					ps.addBatch();
				}

				ps.executeBatch();
				ps.close();
			}

			ConnectionUtil.commit(connection);
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException(this, "002", "發生資料庫執行錯誤.", ex);
		} catch (DSAServiceException ex) {
			ConnectionUtil.rollback(connection);
			throw ex;
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		// The Succeed marker is added only after commit and close, so a failure leaves no success
		// element in the body.
		Element e = XmlUtil.addElement(this.response.getBody(), "Response");
		XmlUtil.addElement(e, "Succeed");
	}

	public void getUserPackages() {
		// 1. 從 Request 取得 UserID
		String userid = XmlUtil.getElementText(this.request.getContent(), "UserID").toLowerCase().trim();

		if (userid.equalsIgnoreCase("")) {
			throw new DSAServiceException(this, "001", "UserID 不可空白");
		}
		
		// 2. 找出使用者標籤後，查詢 GreeningPackage，並組成回傳訊息給 Client。
		Connection connection = newDefaultConnection();
		// The delegate closes this connection, so it is not closed here.
		Element rsp = delegateGetUserPackage(userid, connection);
		this.response.setContent(rsp);
	}

	/**
	 * Collects the user's tags and returns the matching greening packages.
	 * The connection is closed when done.
	 */
	public Element delegateGetUserPackage(String userid, Connection connection) {
		TagList tags = new TagList();

		// The teacher lookup comes first, and the student tables are searched only when no teacher
		// has this login name, so a login present in both tables resolves as a teacher.
		int teacherid = -1;
		String sql = "select id from teacher where lower(st_login_name)=?";

		try {
			Element rsp = XmlUtil.createElement("Response");

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, userid);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				teacherid = rs.getInt("id");

				// The role tag has only a category and an empty prefix and name, so it matches
				// targets stored with an empty prefix and an empty tag.
				TagEntity t = new TagEntity();
				t.setTagCategory("Teacher");
				tags.add(t);
			}

			rs.close();
			ps.close();

			if (teacherid != -1) {
				// Get User's Tags
				sql = "select tag.prefix,tag.category,tag.name from tag_teacher inner join tag on tag_teacher.ref_tag_id=tag.id where ref_teacher_id=?";
				ps = connection.prepareStatement(sql);
				ps.setInt(1, teacherid);
				rs = ps.executeQuery();

				while (rs.next()) {
					String tagName = rs.getString("name");
					String tagCategory = rs.getString("category");
					String tagPrefix = rs.getString("prefix");

					TagEntity te = new TagEntity();
					te.setTagCategory(tagCategory);
					te.setTagName(tagName);
					te.setTagPrefix(tagPrefix);
					tags.add(te);
				}

				rs.close();
				ps.close();
			}

			int studentid = -1;

			if (teacherid == -1) {
				sql = "select id from student where lower(sa_login_name)=?";

				ps = connection.prepareStatement(sql);
				ps.setString(1, userid);
				rs = ps.executeQuery();

				if (rs.next()) {
					studentid = rs.getInt("id");

					TagEntity t = new TagEntity();
					t.setTagCategory("Student");
					tags.add(t);
				}

				rs.close();
				ps.close();
			}

			if (studentid != -1) {
				// Get User's Tags
				sql = "select tag.prefix,tag.category,tag.name from tag_student inner join tag on tag_student.ref_tag_id=tag.id where ref_student_id=?";

				ps = connection.prepareStatement(sql);
				ps.setInt(1, studentid);
				rs = ps.executeQuery();

				while (rs.next()) {
					// build user's tags
					String tagName = rs.getString("name");
					String tagCategory = rs.getString("category");
					String tagPrefix = rs.getString("prefix");
					
					TagEntity te = new TagEntity();
					te.setTagCategory(tagCategory);
					te.setTagName(tagName);
					te.setTagPrefix(tagPrefix);
					tags.add(te);
				}

				rs.close();
				ps.close();
			}

			// An empty list means neither a teacher nor a student was found, since finding a
			// person always adds a role tag.
			if (tags.size() == 0) {
				throw new DSAServiceException(this, "003", "查無此人");
			}

			// Get User's Greening
			StringBuilder sb = new StringBuilder();
			sb.append("select distinct content from greening_package_belong as a inner join greening_package as b on a.ref_package_id=b.id ");
			// Starting from false lets every tag append an OR clause the same way; for example,
			// two tags give "where false or (...) or (...)" with six parameters.
			sb.append("where false");	// each tag adds an "or" condition

			// listTags adds prefix-only entries, so a user with a named tag also matches packages
			// targeted at that tag's whole prefix.
			TagList matchTags = tags.listTags();

			for (TagEntity tag : matchTags) {
				sb.append(" or (");
				sb.append("a.target_category=? ");
				sb.append("and a.target_prefix=? ");
				sb.append("and a.target_tag=? ");
				sb.append(")");
			}

			sql = sb.toString();

			PreparedStatement st = connection.prepareStatement(sql);
			int index = 1;

			// Parameters are bound in the order the clauses were appended: category, then prefix,
			// then tag name.
			for (TagEntity tag : matchTags) {
				st.setString(index++, tag.getTagCategory());
				st.setString(index++, tag.getTagPrefix());
				st.setString(index++, tag.getTagName());
			}

			rs = st.executeQuery();

			while (rs.next()) {
				// build Greening Package
				String content = rs.getString("content");
				// Each stored content string is parsed back into XML and appended, so the Response
				// holds one package root per distinct content.
				Element contentXml = XmlHelper.parseXml(content);
				XmlUtil.appendElement(rsp, contentXml);
			}

			rs.close();
			st.close();

			return rsp;
		} catch (SQLException ex) {
			// Only SQLException is wrapped here; the 003 not-found error passes through, and the
			// finally block closes the connection on every path.
			throw new DSAServiceException(this, "002", "發生 SQL 執行錯誤", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * Manual check that builds a connection from a Connection description element and prints the
	 * packages for a sample login to standard output.
	 */
	public static void main(String[] args) {
		// Test
		String userid = "student3";

		Element connectionInfo = XmlUtil.createElement("Connection");
		XmlUtil.addElement(connectionInfo, "Driver", "org.postgresql.Driver");
		XmlUtil.addElement(connectionInfo, "URL",
				"jdbc:postgresql://localhost:5432/ischool.test");
		XmlUtil.addElement(connectionInfo, "UserName", "postgres");
		XmlUtil.addElement(connectionInfo, "Password", "postgres");

		Connection connection = ConnectionUtil.createConnection(connectionInfo,
				"");

		GreeningServices gs = new GreeningServices();
		Element rsp = gs.delegateGetUserPackage(userid, connection);
		System.out.println(XmlHelper.convertToString(rsp));
	}
}
