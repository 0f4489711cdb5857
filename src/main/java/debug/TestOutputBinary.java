package debug;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import sun.misc.BASE64Encoder;

public class TestOutputBinary extends DocumentService {

	@Override
	public void execute() {
		try {
			FileInputStream fs = new FileInputStream(new File("C:/log.xml"));

			byte[] binary = new byte[1024];
			int readcount = 0;
			StringBuilder sb = new StringBuilder();
			while ((readcount = fs.read(binary, 0, 1024)) > 0) {
				sb.append(toBase64String(Arrays.copyOf(binary,
						readcount)));
			}

			XmlHelper binarycontent = new XmlHelper("BinaryContent");
			binarycontent.setText(sb.toString());

			XmlHelper binaryheader = new XmlHelper(response.getHeader());
			XmlHelper bc = new XmlHelper(binaryheader.addElement(".",
					"BinaryContent"));
			bc.addElement(".", "HTTPContentType", "APPLICATION/MS-Word");
			bc.addElement(".", "AttachmentFileName", "binary.doc");

			response.setContent(binarycontent.getBaseXml());
		} catch (Exception e) {
		}
	}

	private static String toBase64String(byte[] data) {
		BASE64Encoder enc = new BASE64Encoder();
		return enc.encodeBuffer(data).replaceAll("\r\n", "");
	}

}
