/*
 * Tests the package services: PackageService and PackageServiceNew choose packages for a login,
 * and GreeningServices stores packages and lists them for the users their targets reach. Each test
 * seeds the package tables with sql and compares the exact XML answer.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ischool.dsa.exception.DSAServiceException;
import ischool.greening.GreeningServices;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PackagesTest extends TestSupport {
	/**
	 * Every Params element in an answer gets this application attribute.
	 */
	private static final String APP = " application=\"http://localhost:8080/\"";

	@Test
	public void listPackagesGivesTheUsersPackagesElseTheGuestPackages() throws Exception {
		// _web_package is emptied first so only the two seeded definitions can be chosen.
		sql("delete from _web_package; insert into student(name,sa_login_name) values('甲','kid');"
				+ "insert into _web_package values('<Package title=\"學生\"/>','Student',null),"
				+ "('<Package title=\"訪客\"><Params/></Package>','Guest',null)");
		// " kid " is trimmed and found as a student, so the Student package is given, with a
		// Params element added even though the definition had none.
		assertEquals("<Packages><Package target_type=\"Student\" title=\"學生\"><Params" + APP + "/></Package></Packages>",
				run("ischool.PackageService.listPackages", "<Request><UserID> kid </UserID></Request>", "kid"));
		// A login with no account gets the Guest package.
		assertEquals("<Packages><Package target_type=\"Guest\" title=\"訪客\"><Params" + APP + "/></Package></Packages>",
				run("ischool.PackageService.listPackages", "<Request><UserID>nobody</UserID></Request>", "nobody"));
	}

	@Test
	public void listPackagesReportsAnUnparseableDefinition() throws Exception {
		// The definition '<Package' is not well-formed XML.
		sql("delete from _web_package; insert into _web_package values('<Package','User','bad')");
		DSAServiceException ex = assertThrows(DSAServiceException.class,
				() -> run("ischool.PackageService.listPackages", "<Request><UserID>bad</UserID></Request>", "bad"));
		assertEquals("101", ex.getCode());
		// The message includes the text that could not be parsed.
		assertEquals("Package 解析錯誤：<Package", ex.getMessage());
	}

	@Test
	public void bothPackageListsFallBackToTheOldServicesWhenTheirTablesAreEmpty() throws Exception {
		sql("delete from _web_package; delete from _gadget");
		// With both tables empty, each service falls back to a fixed Guest package. The new
		// service's fallback also has an empty Gadgets element.
		assertEquals("<Packages><Package title=\"Guest\"/></Packages>",
				run("ischool.PackageService.listPackages", "<Request><UserID>kid</UserID></Request>", "kid"));
		assertEquals("<Packages><Package title=\"Guest\"><Gadgets/></Package></Packages>",
				run("ischool.PackageServiceNew.listPackages", "<Request><UserID>kid</UserID></Request>", "kid"));
	}

	@Test
	public void listPackagesNewGivesTheGadgetsOfTheUsersRoles() throws Exception {
		sql("insert into _gadget values(1,'calendar#v2','<Gadget name=\"行事曆\"/>'),(2,'mail',null);"
				+ "insert into _gadget_use values(1,'Teacher'),(2,'Guest'); insert into _user_role values('Chen','Teacher');"
				+ "insert into _gadget_lang values('Teacher','zh-TW','教師')");
		// 'Chen' in the role table matches login 'chen', so case is ignored. The title comes from
		// the zh-TW language row, and 'calendar#v2' is cut at '#' to give the deployPath.
		assertEquals("<Packages><Package title=\"教師\"><Title lang=\"zh-TW\">教師</Title><Params" + APP
				+ "/><Gadgets><Gadget deployPath=\"calendar\" name=\"行事曆\"/></Gadgets></Package></Packages>",
				run("ischool.PackageServiceNew.listPackages", "<Request><UserID>chen</UserID></Request>", "chen"));
		// Gadget 2 has no definition, so it appears as a bare Gadget carrying only its deployPath.
		assertEquals("<Packages><Package title=\"Guest\"><Params" + APP + "/><Gadgets><Gadget deployPath=\"mail\"/></Gadgets></Package></Packages>",
				run("ischool.PackageServiceNew.listPackages", "<Request><UserID>guest</UserID></Request>", "guest"));
	}

	@Test
	public void greeningPackagesAreStoredAndGivenToTheUsersOfTheirTargets() throws Exception {
		sql("insert into teacher(id,st_login_name) values(5,'t5'); insert into student(id,sa_login_name) values(6,'s6');"
				+ "insert into tag values(1,'社團','Teacher','園藝'); insert into tag_teacher values(1,5)");
		// The format fills, in order, the package name, target category, tag prefix and tag.
		String pkg = "<GreeningPackage><Property Name='content'><Package Name='%s'/></Property>"
				+ "<Property Name='BelongTo'><Target Category='%s' Prefix='%s' Tag='%s'/></Property></GreeningPackage>";
		// The second package targets Student with an empty prefix and tag.
		assertEquals("<Response><Succeed/></Response>", run("ischool.greening.GreeningServices.setPackage", "<Request>"
				+ String.format(pkg, "園藝", "Teacher", "社團", "園藝") + String.format(pkg, "學生", "Student", "", "") + "</Request>", "admin"));
		assertEquals("<Response><Package Name=\"園藝\"/></Response>",
				run("ischool.greening.GreeningServices.getUserPackages", "<Request><UserID>T5</UserID></Request>", "t5"));
		assertEquals("<Response><Package Name=\"學生\"/></Response>",
				run("ischool.greening.GreeningServices.getUserPackages", "<Request><UserID>s6</UserID></Request>", "s6"));
		// A login with no account gives 003.
		assertEquals("003", errorCode("ischool.greening.GreeningServices.getUserPackages", "<Request><UserID>who</UserID></Request>", "who"));
	}

	@Test
	public void greeningPackagesForATagPrefixReachTagsWithoutACategory() throws Exception {
		// The tag has a null category, and the target names only a prefix.
		sql("insert into teacher(id,st_login_name) values(7,'t7'); insert into tag values(3,'球類',null,'籃球'); insert into tag_teacher values(3,7)");
		run("ischool.greening.GreeningServices.setPackage", "<Request><GreeningPackage><Property Name='content'><Package Name='球隊'/></Property>"
				+ "<Property Name='BelongTo'><Target Prefix='球類'/></Property></GreeningPackage></Request>", "admin");
		assertEquals("<Response><Package Name=\"球隊\"/></Response>",
				run("ischool.greening.GreeningServices.getUserPackages", "<Request><UserID>t7</UserID></Request>", "t7"));
	}

	@Test
	public void getUserPackagesRefusesAnEmptyUserId() {
		// A UserID of only whitespace gives 001.
		assertEquals("001", errorCode("ischool.greening.GreeningServices.getUserPackages",
				"<Request><UserID> </UserID></Request>", "x"));
	}

	@Test
	public void greeningMainPrintsThePackagesOfStudent3() throws Exception {
		// currval ties the belong row to the package inserted just before it.
		sql("insert into student(id,sa_login_name) values(3,'student3'); insert into tag values(2,'年級','Student','三年級');"
				+ "insert into tag_student values(2,3); insert into greening_package(name,content) values('閱讀','<Package Name=\"閱讀\"/>');"
				+ "insert into greening_package_belong values(currval('greening_package_id_seq'),'Student','年級','三年級')");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is replaced so main's printing can be captured, and the finally block
		// restores it.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			GreeningServices.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<Package Name=\"閱讀\"/>"));
	}
}
