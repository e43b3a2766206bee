package start;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a SOAP 1.1 web service at /soap/calc on the app server: its WSDL at ?wsdl, and
 * operations that compute their answers from the parameters sent. Add and Divide take ints a and
 * b (Divide by 0 is a fault), Concat joins strings a and b, Not negates boolean flag, and Types
 * tells each parameter's xsi:type.
 */
class SoapService {
    static final String NS = "urn:landlord:calc";
    private static final String[] OPERATIONS = {"Add", "Divide", "Concat", "Not", "Types"};
    private static final Pattern PARAM = Pattern.compile("<(?:\\w+:)?(\\w+)((?:\\s[^>]*)?)>([^<]*)</(?:\\w+:)?\\1>");

    void handle(HttpExchange ex) throws IOException {
        if ("wsdl".equals(ex.getRequestURI().getQuery())) {
            // This WSDL has only the port type and bare operation names, with no messages, binding
            // or service, which WSDL 1.1 documents carry.
            StringBuilder wsdl = new StringBuilder("<?xml version=\"1.0\"?>\n<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"")
                    .append(NS).append("\">\n<wsdl:portType name=\"CalcSoap\">\n");
            for (String op : OPERATIONS)
                wsdl.append("<wsdl:operation name=\"").append(op).append("\"/>\n");
            AppServer.answer(ex, 200, wsdl.append("</wsdl:portType>\n</wsdl:definitions>\n").toString().getBytes("utf-8"));
            return;
        }
        String request = new String(AppServer.read(ex.getRequestBody()), "utf-8");
        Matcher op = Pattern.compile("Body>\\s*<(?:\\w+:)?(\\w+)").matcher(request);
        if (!op.find()) {
            reply(ex, 500, fault("Client", "no operation"));
            return;
        }
        String name = op.group(1);
        Map<String, String> params = new LinkedHashMap<String, String>(), types = new LinkedHashMap<String, String>();
        Matcher m = PARAM.matcher(request.substring(op.end()));
        while (m.find()) {
            params.put(m.group(1), m.group(3));
            Matcher type = Pattern.compile("type=\"(?:\\w+:)?(\\w+)\"").matcher(m.group(2));
            types.put(m.group(1), type.find() ? type.group(1) : "");
        }
        String result;
        try {
            if (name.equals("Add"))
                result = "" + (Integer.parseInt(params.get("a")) + Integer.parseInt(params.get("b")));
            else if (name.equals("Divide"))
                result = "" + (Integer.parseInt(params.get("a")) / Integer.parseInt(params.get("b")));
            else if (name.equals("Concat"))
                result = params.get("a") + params.get("b");
            else if (name.equals("Not"))
                result = "" + !Boolean.parseBoolean(params.get("flag"));
            else if (name.equals("Types"))
                result = types.toString().replaceAll("[{}]", "").replace("=", ":").replace(",", "");
            else {
                reply(ex, 500, fault("Client", "no operation " + name));
                return;
            }
        } catch (RuntimeException e) {
            reply(ex, 500, fault("Server", String.valueOf(e.getMessage())));
            return;
        }
        reply(ex, 200, "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + result
                .replace("&", "&amp;").replace("<", "&lt;") + "</" + name + "Result></" + name + "Response>");
    }

    private static String fault(String code, String text) {
        return "<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + text.replace("<", "&lt;") + "</faultstring></soap:Fault>";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        AppServer.answer(ex, code, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes("utf-8"));
    }
}
