/*
 * Sends a text message by POSTing a form to an SMS gateway over a raw socket. Mobile and Message
 * come from the request, and the gateway host and port come from the SMSGateway resource or a
 * fixed default. The response always carries the full outgoing HTTP text. When the CloseSMS
 * resource is absent, the gateway's raw reply and a success status are added. When it is present,
 * nothing is sent and a closed status is written instead.
 */
package services;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * 發送簡訊
 * 
 * <Request>
 *				<Mobile><!--' Char(10), 接收手機--></Mobile>
 *				<Message><!--' Nvarchar(210), 簡訊內容--></Message>
 *		</Request>
 * 
 *	<Response>
 *		<OutData><!-- CDATA --></OutData>
 *		<InData><!-- CDATA --></InData>
 * 		<Status><!-- 發送結果 --></Status>
 *	</Response>
 *
 *<Resources>
 *		<CloseSMS /> 表示停用這個服務。
 *		<SMSGateway>host:port</SMSGateway> 簡訊閘道位址，未設定時為 203.0.113.10:80。
 *	</Resources>
 * 
 */
public class SendSMS extends DocumentService
{
	public void sendMessage() throws Exception
	{
		String username = "YOUR_SMS_USERNAME";
		String password = "YOUR_SMS_PASSWORD";
		String type = "now";
		String popup = "";
		String mo = "";
		String encoding = "big5";
		String vldtime = "";
		String dlvtime = "";
		// The resource text must be "host:port"; index 0 is used as the Host header and socket
		// host, and index 1 is parsed as the port.
		String[] gateway = (resources.get("SMSGateway") == null ? "203.0.113.10:80" : resources.get("SMSGateway").getTextContent()).split(":");
		
		XmlHelper reqHelper = new XmlHelper(request.getContent());
		String mobile = reqHelper.getElementText("Mobile");
		String msg = reqHelper.getElementText("Message");

		// 沒有手機或簡訊內容就不發送
		if (mobile.isEmpty() || msg.isEmpty())
			return;
		
		// 1. 組合 POST 要送出的參數
		
		StringBuffer message = new StringBuffer();
		// Mobile and message are URL-encoded as Big5 to match the declared encoding, and the
		// result is plain ASCII, so message.length() counts bytes for Content-Length.
		message.append("username=" + username)
			   .append("&password=" + password)
			   .append("&type=" + type)
			   .append("&encoding=" + encoding)
			   .append("&pupup=" + popup)
			   .append("&mo=" + mo)
			   .append("&mobile=" + URLEncoder.encode(mobile, "Big5"))
			   .append("&message=" + URLEncoder.encode(msg, "Big5"))
			   .append("&vldtime=" + vldtime)
			   .append("&dlvtime=" + dlvtime);

		// 2. 組合 要 Post 到 vendor 的 HTTP 字串
		
		StringBuffer outData = new StringBuffer();

		// The header block ends with the blank line after Connection: Close, and the form body
		// follows it.
		outData.append("POST /send_sms.php HTTP/1.1\r\n")
				.append("Host: " + gateway[0] + "\r\n")
				.append("Content-Length: " + message.length() + "\r\n")
				.append("Content-Type: application/x-www-form-urlencoded\r\n")
				.append("Connection: Close\r\n\r\n")
				.append(message + "\r\n");

		// 傳回時，所有送出的資料也傳回
		XmlHelper result = new XmlHelper();
		result.addElement("Response");
		result.addElement("Response", "OutData");
		result.setCDATASection("Response/OutData", outData.toString());

		// Closing the service still returns OutData, so the request that would have been sent can
		// be inspected.
		if (resources.get("CloseSMS") == null)
		{
			StringBuffer inData = new StringBuffer();
			// try-with-resources closes the socket even if writing or reading throws, and the
			// exception then leaves sendMessage without setting a response.
			try (Socket socket = new Socket(gateway[0], Integer.parseInt(gateway[1])))
			{
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream(), "Big5");
				osw.write(outData.toString());
				osw.flush();

				// 傳回時，所有收回來的完整資料
				String readData = null;
				// The gateway is asked to close the connection, so reading stops when it does.
				while ((readData=dis.readLine()) != null)
					inData.append(readData + "\r\n");

				dis.close();
				osw.close();
			}
			
			result.addElement("Response");
			result.addElement("Response", "InData");
			result.setCDATASection("Response/InData", inData.toString());
			result.addElement("Response", "Status", "SMS Service Send Succeed.");
		}
		else
		{
			// Only the Status element is added in this branch, so no InData element appears.
			result.addElement("Response", "Status", "SMS Service Closed.");
		}

		this.response.setContent(result.getBaseXml());
	}
}
