// Stand-in for the service host (the host is not part of this project).
package ischool.dsa.interfaces;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Does the host's part for one call: loads the contract (contract.xml, where ${name:default} is
 * replaced by a setting), creates the handler of a service by name, hands it the request, its
 * definition's resources, the user and the contract, and calls the method that the definition
 * names. Settings are system properties, or environment variables named in capitals with _ for .
 * 
 * Usage: Host service request.xml user [Name=Value ...]
 */
public class Host implements IContract, IDSARuntimeContext, IServiceHandler, IUserInfo {
	private final Element services;
	private final DSRequest request;
	private final DSResponse response = new DSResponse();
	private final String userName;
	private final Properties properties = new Properties();
	private Element definition;

	private Host(String requestXml, String userName, String... properties) throws Exception {
		try (InputStream in = Host.class.getResourceAsStream("/contract.xml")) {
			Matcher setting = Pattern.compile("\\$\\{([\\w.]+):([^}]*)\\}").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			StringBuffer contract = new StringBuffer();
			while (setting.find())
				setting.appendReplacement(contract, Matcher.quoteReplacement(setting(setting.group(1), setting.group(2))));
			services = XmlHelper.parseXml(setting.appendTail(contract).toString());
		}
		Element content = XmlHelper.parseXml(requestXml);
		if (content == null)
			throw new IllegalArgumentException("The request is not well-formed XML.");
		request = new DSRequest(content);
		this.userName = userName;
		for (String each : properties)
			this.properties.setProperty(each.substring(0, each.indexOf('=')), each.substring(each.indexOf('=') + 1));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: Host service request.xml user [Name=Value ...]");
			System.exit(2);
		}
		try {
			System.out.println(run(args[0], Files.readString(Paths.get(args[1])), args[2], Arrays.copyOfRange(args, 3, args.length)));
		} catch (DSAServiceException ex) {
			System.err.println("DSAServiceException " + ex.getCode() + ": " + ex.getMessage());
			System.exit(1);
		} catch (DSAServerException ex) {
			System.err.println("DSAServerException " + ex.getCode() + ": " + ex.getMessage());
			System.exit(1);
		}
	}

	/** Runs a service and returns its response: the header when it is not empty, then the content. */
	public static String run(String service, String requestXml, String user, String... properties) throws Exception {
		Host host = new Host(requestXml, user, properties);
		host.definition = host.getService(service).getDefinition();
		host.invoke();
		StringBuilder text = new StringBuilder();
		if (host.response.getHeader().hasChildNodes())
			text.append(XmlHelper.convertToString(host.response.getHeader())).append('\n');
		for (Element each : XmlUtil.selectElements(host.response.getBody()))
			text.append(XmlHelper.convertToString(each));
		return text.toString();
	}

	/** A setting: the system property, else the environment variable, else the default. */
	public static String setting(String name, String defaultValue) {
		String env = System.getenv(name.toUpperCase().replace('.', '_'));
		return System.getProperty(name, env == null ? defaultValue : env);
	}

	@Override
	public IService getService(String name) {
		Element found = XmlUtil.selectElementByAttribute(services, "Service", "Name", name, false);
		if (found == null)
			throw new IllegalArgumentException("No service " + name + " in the contract.");
		return new IService() {
			public IServiceHandler getServiceHandler() {
				return Host.this;
			}

			public Element getDefinition() {
				return found;
			}
		};
	}

	@Override
	public void setServiceDefinition(Element definition) {
		this.definition = definition;
	}

	@Override
	public String getApplicationUrl() {
		return setting("app.url", "http://localhost:8080/");
	}

	@Override
	public void execute(IDSARuntimeContext context) throws SQLException {
		try {
			invoke();
		} catch (SQLException | RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.ServiceExecutionError(), ex);
		}
	}

	private void invoke() throws Exception {
		Element service = definition;
		DocumentService handler = (DocumentService) Class.forName(service.getAttribute("Handler")).getConstructor().newInstance();
		handler.request = request;
		handler.response = response;
		handler.userInfo = this;
		handler.contract = this;
		handler.context = this;
		handler.resources = name -> {
			Element resource = XmlUtil.selectElement(service, name);
			return resource == null ? null : (Element) resource.cloneNode(true);
		};
		try {
			handler.getClass().getMethod(service.getAttribute("Method")).invoke(handler);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof Error)
				throw (Error) ex.getCause();
			throw (Exception) ex.getCause();
		}
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}
}
