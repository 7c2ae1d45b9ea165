// Stand-in for the carrier billing service that MobileBillingJNI talks to: a plain server on
// loopback, its REST calls (JSON) and its SOAP 1.1 subscription service, kept in memory. It answers
// unpaid: charges and product codes fail and subscriptions are kept unpaid; only a test may
// override isPaid().
// From the command line: BillingServer PORT APK_ID APK_SECRET ANI.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Unlike a live carrier service, this one keeps its codes and subscriptions in memory only, and
 * charging moves no money. Every REST call except getServerTime must carry a signature: the
 * lowercase hex SHA-1 of apkSecret + apkId + installationId + requestId + timestamp + the call's
 * own fields, in the order listed in rest(). A bad signature gives success 0 inside a normal 200
 * "data" answer, not an HTTP error.
 */
public class BillingServer {
	public static final String SOAP_PATH = "/BillingDummy/Facade";
	private static final String NAMESPACE = "http://service.example/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServer server;
	private final String apkId;
	private final String apkSecret;
	private final String ani;
	private final SecureRandom random = new SecureRandom();
	/** The last validation code sent to each installation. */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	/** Subscriptions by code, each as ani, suscriptionCode, telco, suscriptionStatus, service. */
	private final Map<String, Map<String, String>> suscriptions = new ConcurrentHashMap<String, Map<String, String>>();

	public BillingServer(int port, String apkId, String apkSecret, String ani) throws IOException {
		this.apkId = apkId;
		this.apkSecret = apkSecret;
		this.ani = ani;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		BillingServer billing = new BillingServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("BillingServer at " + billing.restUrl() + " and " + billing.wsdlUrl());
	}

	/** The setting billing.rest_url. */
	public String restUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The setting billing.wsdl_url. */
	public String wsdlUrl() {
		return restUrl() + SOAP_PATH + "?wsdl";
	}

	/** Whether charges, product codes and subscriptions are paid: never, but where a test says so. */
	protected boolean isPaid() {
		return false;
	}

	/** The last validation code sent by SMS to an installation, or null. */
	public String sentCode(String installationId) {
		return codes.get(installationId);
	}

	/** The code of the subscription of an ANI to a service, or null. */
	public String suscriptionCode(String service, String ani) {
		Map<String, String> suscription = find("service", service, "ani", ani);
		return suscription == null ? null : suscription.get("suscriptionCode");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = AdServer.read(exchange.getRequestBody());
		System.out.println("BillingServer: " + exchange.getRequestMethod() + " " + path + " " + body);
		try {
			if (path.equals(SOAP_PATH)) {
				soap(exchange, body);
			} else if (path.equals("/Server/getServerTime")) {
				data(exchange, new JSONObject().put("serverTime", String.valueOf(System.currentTimeMillis() / 1000)));
			} else {
				data(exchange, rest(path, new JSONObject(body)));
			}
		} catch (Exception e) {
			AdServer.answer(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	private JSONObject rest(String path, JSONObject in) throws Exception {
		String installation = in.getString("installationId");
		String fields;
		if (path.equals("/user/requestAni")) {
			fields = "";
		} else if (path.equals("/user/chargeRequest")) {
			fields = in.getString("immediate") + in.getString("ani") + in.getString("amount") + in.getString("product");
		} else if (path.equals("/user/sendValidationMessage")) {
			fields = in.getString("ani") + in.getString("product") + in.getString("text");
		} else if (path.equals("/user/checkValidationCode")) {
			fields = in.getString("code");
		} else if (path.equals("/user/checkProductCode")) {
			fields = in.getString("product") + in.getString("code");
		} else {
			throw new IllegalArgumentException("no such call: " + path);
		}
		String composed = apkSecret + apkId + installation + in.getString("requestId") + in.getString("timestamp") + fields;
		if (!sha1(composed).equals(in.getString("signature"))) {
			return new JSONObject().put("success", 0).put("error", "bad signature");
		}
		JSONObject out = new JSONObject().put("success", 1);
		if (path.equals("/user/requestAni")) {
			out.put("ani", ani);
		} else if (path.equals("/user/sendValidationMessage")) {
			// The code is always six digits, 100000 to 999999. A new request replaces the
			// installation's earlier code, so only the latest one passes checkValidationCode.
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(installation, code);
			System.out.println("BillingServer SMS to " + in.getString("ani") + ": " + in.getString("text") + " " + code);
		} else if (path.equals("/user/checkValidationCode")) {
			out.put("success", in.getString("code").equals(codes.get(installation)) ? 1 : 0);
		} else if (!isPaid()) {
			out.put("success", 0);
		}
		return out;
	}

	private void soap(HttpExchange exchange, String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Element call = firstElement(firstElement(envelope, "Body"), null);
		Map<String, String> in = new HashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				in.put(n.getLocalName(), n.getTextContent());
			}
		}
		String method = call.getLocalName();
		Map<String, String> suscription;
		if (method.equals("suscribe")) {
			suscription = new HashMap<String, String>();
			suscription.put("ani", in.get("ani"));
			suscription.put("suscriptionCode", UUID.randomUUID().toString().substring(0, 8));
			suscription.put("telco", in.get("telco"));
			suscription.put("suscriptionStatus", String.valueOf(isPaid()));
			suscription.put("service", in.get("service"));
			suscriptions.put(suscription.get("suscriptionCode"), suscription);
			System.out.println("BillingServer suscription of " + in.get("ani") + " to " + in.get("service") + ": " + suscription.get("suscriptionCode"));
		} else if (method.equals("checkSuscriptionCode")) {
			suscription = find("service", in.get("service"), "suscriptionCode", in.get("suscriptionCode"));
		} else if (method.equals("getSuscriptionInfo")) {
			suscription = find("service", in.get("service"), "ani", in.get("ani"));
		} else {
			AdServer.answer(exchange, 500, "text/xml", envelope("<v:Fault><faultcode>v:Client</faultcode><faultstring>"
					+ "no such operation: " + escape(method) + "</faultstring></v:Fault>"));
			return;
		}
		StringBuilder answer = new StringBuilder("<ns2:" + method + "Response xmlns:ns2=\"" + NAMESPACE + "\">");
		if (suscription != null) {
			answer.append("<return>");
			// The stored service is not echoed back. When no subscription matches, the answer has
			// an empty response element and no return.
			for (String field : new String[] {"ani", "suscriptionCode", "telco", "suscriptionStatus"}) {
				answer.append("<" + field + ">" + escape(suscription.get(field)) + "</" + field + ">");
			}
			answer.append("</return>");
		}
		AdServer.answer(exchange, 200, "text/xml", envelope(answer.append("</ns2:" + method + "Response>").toString()));
	}

	private Map<String, String> find(String key1, String value1, String key2, String value2) {
		for (Map<String, String> suscription : suscriptions.values()) {
			if (String.valueOf(value1).equals(suscription.get(key1)) && String.valueOf(value2).equals(suscription.get(key2))) {
				return suscription;
			}
		}
		return null;
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no " + (localName == null ? "element" : localName) + " in " + parent.getLocalName());
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>" + body + "</v:Body></v:Envelope>";
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void data(HttpExchange exchange, JSONObject data) throws Exception {
		AdServer.answer(exchange, 200, "application/json", new JSONObject().put("data", data).toString());
	}

	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA1").digest(text.getBytes())) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
