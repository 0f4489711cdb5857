/*
 * Sends a file's bytes back as a binary attachment. execute reads the whole file and
 * Base64-encodes it into a BinaryContent element, which becomes the response content. It also adds
 * a BinaryContent header that gives the content type and the attachment file name. Any exception
 * is rethrown as a DSAServiceException with code "1".
 */
package debug;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

public class TestOutputBinary extends DocumentService {

	@Override
	public void execute() {
		try (FileInputStream fs = new FileInputStream(new File("C:/log.xml"))) {

			byte[] binary = new byte[1024];
			int readcount = 0;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Copies in 1024-byte chunks until read returns -1 at end of file, so a file of any
			// size is fully buffered before encoding.
			while ((readcount = fs.read(binary, 0, 1024)) > 0) {
				data.write(binary, 0, readcount);
			}

			XmlHelper binarycontent = new XmlHelper("BinaryContent");
			binarycontent.setText(toBase64String(data.toByteArray()));

			XmlHelper binaryheader = new XmlHelper(response.getHeader());
			XmlHelper bc = new XmlHelper(binaryheader.addElement(".",
					"BinaryContent"));
			bc.addElement(".", "HTTPContentType", "APPLICATION/MS-Word");
			bc.addElement(".", "AttachmentFileName", "binary.doc");

			response.setContent(binarycontent.getBaseXml());
		} catch (Exception e) {
			throw new DSAServiceException(this, "1", e.getMessage(), e);
		}
	}

	private static String toBase64String(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

}
