/*
 * Looks up longitude and latitude for an address given as the request text. The address is
 * URL-encoded and placed into a URL template from the resources, and doGet sends a hand-built HTTP
 * GET over a raw socket. The reply text is searched for a coordinates element. execute then splits
 * the result into Longitude and Latitude elements, or writes an Error element when nothing was
 * found.
 */
package services;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * 查詢地址相對應之經緯度。
 * 
 * <Request>範例市範例區範例路1號</Request>
 * 
 * <QueryCoordinatesResponse>
 * <Longitude>121.000000</Longitude>
 * <Latitude>24.000000</Latitude>
 * </QueryCoordinatesResponse>
 * 
 * 查詢失敗時：
 * <QueryCoordinatesResponse>
 * <Error>查詢失敗</Error>
 * </QueryCoordinatesResponse>
 * 
 * <Resources>
 * <QueryCoordinates>http://maps.google.com:80/maps/geo?q=@@Address&output=xml&key=YOUR_API_KEY</QueryCoordinates>
 * </Resources>
 */
public class QueryCoordinates extends DocumentService
{
	/**
	 * Runs one lookup against the example template and prints the raw "longitude,latitude" string
	 * or an empty line.
	 */
	public static void main(String[] args)
	{
		String url = "http://maps.google.com:80/maps/geo?q=@@Address&output=xml&key=YOUR_API_KEY";
		String address = "範例市範例區範例路1號";
		try
		{
			address = URLEncoder.encode(address, "UTF-8");
		}
		catch (Exception ex) {}
		url = url.replaceAll("@@Address", address);

		QueryCoordinates q = new QueryCoordinates();
		String result = q.doGet(url);
		System.out.println(result);
	}
	
	public void execute()
	{
		String address = null;
		
		Element element = request.getContent();
		address = element.getTextContent();
			
		try
		{
			// The UTF-8 encoding error is swallowed, leaving the raw address in place if encoding
			// fails.
			address = URLEncoder.encode(address, "UTF-8");
		}
		catch (Exception ex) {}		
		
		Element resource = resources.get("QueryCoordinates");
		String url = resource.getTextContent();
		// URLEncoder output contains no '$' or '\', so replaceAll's replacement syntax leaves the
		// encoded address unchanged.
		url = url.replaceAll("@@Address", address);
		
		String result = this.doGet(url);
		XmlHelper helper = new XmlHelper("QueryCoordinatesResponse");
		// An empty string is how doGet reports both a missing match and any exception.
		if (result.equals(""))
		{
			helper.addElement(".", "Error", "查詢失敗");
		}
		else
		{
			// The captured text is "longitude,latitude", for example "121.5,25.0" gives longitude
			// "121.5" and latitude "25.0".
			String longitude = result.split(",")[0];
			String latitude = result.split(",")[1];
			helper.addElement(".", "Longitude", longitude);
			helper.addElement(".", "Latitude", latitude);
		}
		this.response.setContent(helper.getBaseXml());
	}

	// 傳回 "經度,緯度"，失敗時傳回空字串
	private String doGet(String url)
	{
		// url = http://hostname:port/path?query
		Socket socket = null;
		try
		{
			URL u = new URL(url);
			String host = u.getHost();
			// URL.getPort returns -1 when the URL has no explicit port, so the default HTTP port
			// is used.
			int port = u.getPort() == -1 ? 80 : u.getPort();
			String other = u.getPath() + "?" + u.getQuery();
			
			StringBuffer outData = new StringBuffer();

			outData.append("GET " + other + " HTTP/1.1\r\n")
					.append("Host: " + host + "\r\n")
					.append("Accept-Language:zh-tw\r\n")
					.append("Content-Length: 0\r\n")
					.append("Content-Type: application/x-www-form-urlencoded\r\n")
					.append("Connection: Close\r\n\r\n")
					.append("\r\n");

			socket = new Socket(host, port);
			
			// 記錄所有送出的資料
			XmlHelper result = new XmlHelper("Root");
			result.addElement("Response");
			result.addElement("Response", "OutData");
			result.setCDATASection("Response/OutData", outData.toString());
			result.addElement("Response", "OutData", outData.toString());

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			osw.write(outData.toString());
			osw.flush();

			// 所有收回來的完整資料
			StringBuffer inData = new StringBuffer();
			String readData = null;
			// The request asks the server to close the connection, which is what makes readLine
			// return null and ends this loop.
			while ((readData=dis.readLine()) != null)
				inData.append(readData + "\r\n");

			dis.close();
			osw.close();
			
			result.addElement("Response");
			result.addElement("Response", "InData");
			result.setCDATASection("Response/InData", inData.toString());
			result.addElement("Response", "Status", "Google Service Send Succeed.");
			
			// 從回應中擷取出座標
			String s = inData.toString();
		
			// DataInputStream.readLine widens each byte to one char, so reading the chars back as
			// ISO-8859-1 recovers the original bytes, which are then decoded as Big5.
			s = new String(s.getBytes("ISO-8859-1"), "Big5");
			// The greedy group captures everything between the opening tag and the last
			// ",0</coordinates>", for example "121.5,25.0" from
			// "<coordinates>121.5,25.0,0</coordinates>".
			Pattern p = Pattern.compile("(<coordinates>)(.*),0</coordinates>");
			Matcher m = p.matcher(s);

			if (m.find()) // pattern 有配到呢
				return m.group(2);
			else
				return "";
		}
		catch (Exception ex)
		{
			// Errors are only printed; control falls through to the final return of an empty
			// string.
			System.out.println(ex.getMessage());
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (Exception ex) {}
		}
		return "";
	}
}
