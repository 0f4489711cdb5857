/*
 * Checks the services for a user's own account and for outside gateways by running each through
 * Host.run, then comparing the returned XML or the stored rows. One local HTTP server is started
 * for the whole class on a free port, and that port is published as the stub.port setting. The SMS
 * tests read OutsideServers.sent, a list shared by every test of the class, to see what reached
 * that server. Refused requests are checked only by the DSAServiceException code that errorCode
 * returns.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import outside.OutsideServers;

public class PersonalServicesTest extends TestSupport {
	/**
	 * Static so that the one server started before the first test serves all tests of the class
	 * and can be stopped after the last.
	 */
	private static HttpServer servers;

	@BeforeClass
	public static void startOutsideServers() throws Exception {
		// Port 0 lets the operating system pick a free port, so runs do not clash over a fixed
		// one.
		servers = OutsideServers.start(0);
		// Host.setting looks at system properties before the environment, so any setting named
		// stub.port now resolves to the port actually bound.
		System.setProperty("stub.port", String.valueOf(servers.getAddress().getPort()));
	}

	@AfterClass
	public static void stopOutsideServers() {
		servers.stop(0);
		// Cleared so that test classes run later in the same JVM do not resolve stub.port to a
		// server that is no longer listening.
		System.clearProperty("stub.port");
	}

	@Test
	public void changePasswordStoresTheHashOfTheNewPassword() throws Exception {
		// Row id 1 matches the TeacherID=1 property passed with the request, which is how the
		// service finds the row to update.
		sql("insert into teacher(id,password) values(1,'old')");
		run("share.ChangePassword.execute", "<Request><NewPassword>s3cret</NewPassword></Request>", "t1", "TeacherID=1", "LoginType=Local");
		// The expected value is the Base64 text of the SHA-1 digest of the password's bytes;
		// "s3cret" is ASCII, so the platform's default charset gives the same bytes.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest("s3cret".getBytes()));
		assertEquals(hash, value("select password from teacher where id=1"));
	}

	@Test
	public void changePasswordRefusesAGoogleLogin() {
		// Code 0 is expected for a google login, whether or not a teacher row with id 1 exists.
		assertEquals("0", errorCode("share.ChangePassword.execute",
				"<Request><NewPassword>x</NewPassword></Request>", "g", "TeacherID=1", "LoginType=google"));
	}

	@Test
	public void preferenceIsSetThenGot() throws Exception {
		assertEquals("<SetPreferenceResponse/>", run("personal.PreferenceA.setPreference", "<Request UserName='amy'><Theme>dark</Theme></Request>", "amy"));
		// The user name arrives in three casings (amy, Amy, AMY), yet the get answers the second
		// value and the table holds one row, so names match case-insensitively and a second set
		// replaces the first.
		run("personal.PreferenceA.setPreference", "<Request UserName='Amy'><Theme>light</Theme></Request>", "amy");
		assertEquals("<GetPreferenceResponse><Theme>light</Theme></GetPreferenceResponse>",
				run("personal.PreferenceA.getPreference", "<Request><UserName>AMY</UserName></Request>", "amy"));
		assertEquals("1", value("select count(*) from preference"));
	}

	@Test
	public void getAllowFeatureAnswersWithNothing() throws Exception {
		// Host.run returns an empty string when the header has no children and the body has no
		// elements.
		assertEquals("", run("personal.Feature.getAllowFeature", "<Request/>", "amy"));
	}

	@Test
	public void sendMessagePostsToTheGateway() throws Exception {
		String rsp = run("services.SendSMS.sendMessage", "<Request><Mobile>0912345678</Mobile><Message>明天停課</Message></Request>", "admin");
		// The gateway request must carry the message percent-encoded exactly as given here, and
		// the response must include the gateway's own reply before the status element.
		assertTrue(rsp, rsp.contains("&mobile=0912345678&message=%A9%FA%A4%D1%B0%B1%BD%D2") && rsp.contains("OK sent to 0912345678")
				&& rsp.endsWith("<Status>SMS Service Send Succeed.</Status></Response>"));
		// The last entry of the shared list is the request this test just sent; the server has
		// decoded it back to the original mobile and message text.
		Map<String, String> sent = OutsideServers.sent.get(OutsideServers.sent.size() - 1);
		assertEquals("0912345678 明天停課", sent.get("mobile") + " " + sent.get("message"));
	}

	@Test
	public void sendMessageSendsNothingWithoutAMobileOrWhenClosed() throws Exception {
		// Compared as before and after counts because the list keeps what the other tests of the
		// class sent.
		int before = OutsideServers.sent.size();
		assertEquals("", run("services.SendSMS.sendMessage", "<Request><Mobile/><Message>hi</Message></Request>", "admin"));
		// The .closed service is a separate contract entry; it answers the Closed status without
		// posting anything.
		String rsp = run("services.SendSMS.sendMessage.closed", "<Request><Mobile>0912345678</Mobile><Message>hi</Message></Request>", "admin");
		assertTrue(rsp, rsp.endsWith("</OutData><Status>SMS Service Closed.</Status></Response>"));
		assertEquals(before, OutsideServers.sent.size());
	}

	@Test
	public void queryCoordinatesGivesTheCoordinatesOfTheAddress() throws Exception {
		// The coordinates come back with six decimal places, longitude first.
		assertEquals("<QueryCoordinatesResponse><Longitude>121.543210</Longitude><Latitude>25.012345</Latitude></QueryCoordinatesResponse>",
				run("services.QueryCoordinates.execute", "<Request>範例市範例區學府路2號</Request>", "admin"));
	}

	@Test
	public void queryCoordinatesReportsAnUnknownAddress() throws Exception {
		// An address that cannot be found yields an Error element in a normal response, not a
		// DSAServiceException.
		assertEquals("<QueryCoordinatesResponse><Error>查詢失敗</Error></QueryCoordinatesResponse>",
				run("services.QueryCoordinates.execute", "<Request>無此地址</Request>", "admin"));
	}
}
