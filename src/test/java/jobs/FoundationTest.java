/*
 * Tests the debug and utility services, the native database commands, binary output and large
 * uploads, all run as admin. The native commands show how each one reports its results: row counts
 * per command, generated ids and query rows. The two file tests use fixed paths and delete what
 * they create in a finally block.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class FoundationTest extends TestSupport {
	@Test
	public void returnRequestEchoesTheBody() throws Exception {
		// The request is echoed back wrapped in a Body element.
		assertEquals("<Body><Request><A>1</A></Request></Body>",
				run("debug.ReturnRequest.main", "<Request><A>1</A></Request>", "admin"));
	}

	@Test
	public void returnResourceReturnsTheResourceThatWhatToReturnNames() throws Exception {
		assertEquals("<About><Name>School administration services</Name></About>",
				run("utility.ReturnResource.execute", "<Request/>", "admin"));
	}

	@Test
	public void nativeUpdateBatchInsertAndQuery() throws Exception {
		// Result carries the number of rows the command changed.
		assertEquals("<Response><Result>1</Result></Response>", run("ischool.dsa.navtivedb.Update.execute",
				"<Request><Command>insert into preference(username,content) values('a','x')</Command></Request>", "admin"));
		// A batch answers with one Result per command, in command order.
		assertEquals("<Response><Result>1</Result><Result>1</Result></Response>",
				run("ischool.dsa.navtivedb.BatchUpdate.execute", "<Request><Command>insert into preference(username) values('b')"
						+ "</Command><Command>update preference set content='y' where username='b'</Command></Request>", "admin"));
		String ids = run("ischool.dsa.navtivedb.Insert.execute", "<Request IDColumn='id' TableName='class'>"
				+ "<Command>insert into class(class_name) values('101')</Command>"
				+ "<Command>insert into class(class_name) values('102')</Command></Request>", "admin");
		// The two generated ids come back with the later insert's id first.
		assertEquals("<Response><NewID>2</NewID><NewID>1</NewID></Response>", ids);
		assertEquals("<Response><Record><username>b</username><content>y</content></Record></Response>",
				run("ischool.dsa.navtivedb.Query.execute",
						"<Request><Command>select username,content from preference where username='b'</Command></Request>", "admin"));
	}

	@Test
	public void insertWithoutIdColumnOrTableNameFailsWithItsOwnMessageAndNoConnectionLeft() throws Exception {
		int before = connections();
		Exception ex = assertThrows(Exception.class, () -> run("ischool.dsa.navtivedb.Insert.execute",
				"<Request TableName='class'><Command>insert into class(class_name) values('x')</Command></Request>", "admin"));
		// A missing IDColumn is reported with its own message.
		assertEquals("根節點中缺少屬性:IDColumn", ex.getMessage());
		// This request lacks TableName and has no Command, and the message names TableName.
		ex = assertThrows(Exception.class, () -> run("ischool.dsa.navtivedb.Insert.execute",
				"<Request IDColumn='id'/>", "admin"));
		assertEquals("根節點中缺少屬性:TableName", ex.getMessage());
		// Neither failed insert left a connection open.
		assertEquals(before, connections());
	}

	@Test
	public void testOutputBinaryReturnsTheWholeFileAsOneBase64Text() throws Exception {
		byte[] data = new byte[3000];
		// A fixed seed makes the 3000 random bytes the same on every run.
		new Random(7).nextBytes(data);
		Path file = Paths.get("C:/log.xml");
		Files.createDirectories(file.getParent());
		Files.write(file, data);
		try {
			String rsp = run("debug.TestOutputBinary.execute", "<Request/>", "admin");
			assertTrue(rsp, rsp.contains("<BinaryContent><HTTPContentType>APPLICATION/MS-Word</HTTPContentType>"
					+ "<AttachmentFileName>binary.doc</AttachmentFileName></BinaryContent>"));
			// 15 is the length of "<BinaryContent>". The last such element holds the data, because
			// an earlier one carries the content type and file name.
			String text = rsp.substring(rsp.lastIndexOf("<BinaryContent>") + 15, rsp.lastIndexOf("</BinaryContent>"));
			// Decoding the whole text gives back every byte of the file, so it was sent as one
			// Base64 text.
			assertArrayEquals(data, Base64.getDecoder().decode(text));
		} finally {
			Files.delete(file);
			Files.delete(file.getParent());
		}
	}

	@Test
	public void uploadBigFileWritesTheRequestXml() throws Exception {
		Path file = Paths.get("c:\\bigfile.xml");
		try {
			run("services.UploadBigFile.upload", "<Request><Data>abc</Data></Request>", "admin");
			// The written file holds the request XML as it was sent.
			assertTrue(Files.readString(file).contains("<Request><Data>abc</Data></Request>"));
		} finally {
			Files.deleteIfExists(file);
		}
	}
}
