// Stand-in for the doctor service of the doctor SDK (cn.org.bjca.sdk.core): certificate pages, user info, QR login and recipe signing, in memory on loopback.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The contract with the client (DoctorUrl, QRUtils, JSInterface, NetBean), all under the base URL
 * http://127.0.0.1:PORT/ that the client takes from -Dywq.serverUrl:
 * <ul>
 * <li>GET ywq/index.html, ywq/stamp.html, ywq/certupdate.html (PageNum 0, 1, 2): plain pages calling the bridge
 * "android": register(appId), findBack(appId), setStamp(stampBase64, stampPicUrl); the app answers callback(json).</li>
 * <li>POST APIs, UTF-8, answer {status, message, data}; status "200" is success:
 * ywq/api/userinfo, form msspId or openId or userId, clientId: the doctor (made for a signet account on first sight),
 * data {userId, openId, phoneNum, startDate, endDate, nowDate};
 * ywq/api/oauth, JSON {uuid, userCert, signData, openId, deviceId}: QR login, signData = SHA256withRSA of the
 * challenge by the doctor's signing certificate;
 * ywq/api/signdata, JSON {clientId, deviceId, openId, signDataIdList}: makes the signing service's sign group of the
 * recipes, data.businessGroupId = its id;
 * ywq/api/signsubmit, JSON {clientId, businessGroupId, signDatas: [{businessId, cert, signature, signDataJobID}]}:
 * verifies each recipe's signature with the doctor's signing certificate and keeps it.</li>
 * <li>QR texts: {"templateId":"b","uuid":..,"data":challenge} (login), {"templateId":"c","content":recipe id} (sign).</li>
 * <li>/MSSPServer/... goes on to the signing service (DoctorUrl.getXbyUrl()).</li>
 * </ul>
 */
public class DoctorServer {
    public static final String OK = "200";
    private static final String[] PAGES = {"index.html", "stamp.html", "certupdate.html"};

    /** A doctor: a signet account known to this service. */
    public static class Doctor {
        public final String openId = UUID.randomUUID().toString().replace("-", "");
        public final String userId;
        public final String msspId;

        Doctor(String userId, String msspId) {
            this.userId = userId;
            this.msspId = msspId;
        }
    }

    /** A recipe to sign; signature holds the verified signature. */
    public static class Recipe {
        public final String id;
        public final String text;
        public String signature;

        Recipe(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public String appId = "APP1";
    public final SigningServer signing;
    public final Map<String, Doctor> doctors = new LinkedHashMap<>();
    public final Map<String, Recipe> recipes = new LinkedHashMap<>();
    /** QR login sessions: uuid to challenge, and uuid to the openId logged in. */
    public final Map<String, String> logins = new HashMap<>();
    public final Map<String, String> loggedIn = new HashMap<>();
    private final Map<String, List<Recipe>> groups = new HashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer http;

    public DoctorServer(SigningServer signing, int port) throws IOException {
        this.signing = signing;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        DoctorServer server = new DoctorServer(new SigningServer(0), Integer.parseInt(System.getProperty("port", "8091")));
        System.out.println("doctor service stand-in at " + server.baseUrl() + " (run the app with -Dywq.serverUrl=" + server.baseUrl() + ")");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String addRecipe(String text) {
        Recipe recipe = new Recipe("R" + (recipes.size() + 1), text);
        recipes.put(recipe.id, recipe);
        return recipe.id;
    }

    /** A new QR login session: its QR text. */
    public synchronized String loginQr() {
        String uuid = UUID.randomUUID().toString();
        logins.put(uuid, "login " + uuid + " " + System.currentTimeMillis());
        return "{\"templateId\":\"b\",\"uuid\":\"" + uuid + "\",\"data\":\"" + logins.get(uuid) + "\"}";
    }

    public String signQr(String recipeId) {
        return "{\"templateId\":\"c\",\"content\":\"" + recipeId + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("MSSPServer/")) {
            forward(exchange, body);
            return;
        }
        String type = "application/json;charset=UTF-8";
        String answer;
        int status = 200;
        if (path.startsWith("ywq/") && indexOf(PAGES, path.substring(4)) >= 0) {
            type = "text/html;charset=UTF-8";
            answer = page(indexOf(PAGES, path.substring(4)), exchange.getRequestHeaders().getFirst("clientId"));
        } else {
            try {
                String text = new String(body, StandardCharsets.UTF_8);
                synchronized (this) {
                    answer = api(path, text);
                }
            } catch (Exception e) {
                answer = answer("500", String.valueOf(e), null);
            }
            if (answer == null) {
                status = 404;
                answer = answer("404", "no such path: " + path, null);
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String api(String path, String body) throws Exception {
        switch (path) {
            case "ywq/api/userinfo":
                return userInfo(form(body));
            case "ywq/api/oauth":
                return oauth(JsonParser.parseString(body).getAsJsonObject());
            case "ywq/api/signdata":
                return signData(JsonParser.parseString(body).getAsJsonObject());
            case "ywq/api/signsubmit":
                return signSubmit(JsonParser.parseString(body).getAsJsonObject());
            default:
                return null;
        }
    }

    private String userInfo(Map<String, String> form) throws Exception {
        Doctor doctor = null;
        for (Doctor d : doctors.values()) {
            if (d.msspId.equals(form.get("msspId")) || d.openId.equals(form.get("openId")) || d.userId.equals(form.get("userId"))) {
                doctor = d;
            }
        }
        String msspId = doctor != null ? doctor.msspId : form.get("msspId");
        String cert = signCert(msspId);
        if (cert == null) {
            return answer("404", "用户不存在", null);
        }
        if (doctor == null) {
            doctor = new Doctor("U" + (doctors.size() + 1), msspId);
            doctors.put(doctor.openId, doctor);
        }
        X509Certificate x509 = x509(cert);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JsonObject data = new JsonObject();
        data.addProperty("userId", doctor.userId);
        data.addProperty("openId", doctor.openId);
        synchronized (signing) {
            data.addProperty("phoneNum", signing.users.get(msspId).mobile);
        }
        data.addProperty("startDate", format.format(x509.getNotBefore()));
        data.addProperty("endDate", format.format(x509.getNotAfter()));
        data.addProperty("nowDate", format.format(new Date()));
        return answer(OK, "成功", data);
    }

    private String oauth(JsonObject req) throws Exception {
        String uuid = str(req, "uuid");
        Doctor doctor = doctors.get(str(req, "openId"));
        if (!logins.containsKey(uuid) || loggedIn.containsKey(uuid)) {
            return answer("410", "二维码已失效", null);
        }
        if (doctor == null || !str(req, "userCert").equals(signCert(doctor.msspId))
                || !verify(str(req, "userCert"), logins.get(uuid).getBytes(StandardCharsets.UTF_8), str(req, "signData"))) {
            return answer("401", "签名验证失败", null);
        }
        loggedIn.put(uuid, doctor.openId);
        return answer(OK, "登录成功", null);
    }

    private String signData(JsonObject req) {
        Doctor doctor = doctors.get(str(req, "openId"));
        if (doctor == null) {
            return answer("401", "用户不存在", null);
        }
        List<Recipe> list = new ArrayList<>();
        List<String> datas = new ArrayList<>();
        for (JsonElement id : req.getAsJsonArray("signDataIdList")) {
            Recipe recipe = recipes.get(id.getAsString());
            if (recipe == null || recipe.signature != null) {
                return answer("404", "待签数据不存在或已签: " + id.getAsString(), null);
            }
            list.add(recipe);
            datas.add(Base64.toBase64String(recipe.text.getBytes(StandardCharsets.UTF_8)));
        }
        SigningServer.Group group = signing.createSignGroup(doctor.msspId, "SHA256withRSA", "CLEAR_DATA", "SIGN", "处方签名", datas);
        groups.put(group.id, list);
        JsonObject data = new JsonObject();
        data.addProperty("businessGroupId", group.id);
        return answer(OK, "成功", data);
    }

    private String signSubmit(JsonObject req) throws Exception {
        String groupId = str(req, "businessGroupId");
        List<Recipe> list = groups.get(groupId);
        SigningServer.Group group;
        synchronized (signing) {
            group = signing.groups.get(groupId);
        }
        if (list == null || group == null) {
            return answer("404", "签名任务不存在", null);
        }
        String[] signatures = new String[list.size()];
        for (JsonElement e : req.getAsJsonArray("signDatas")) {
            JsonObject item = e.getAsJsonObject();
            int i = -1;
            for (int j = 0; j < group.jobs.size(); j++) {
                if (group.jobs.get(j).id.equals(str(item, "signDataJobID"))) {
                    i = j;
                }
            }
            if (i >= 0 && verify(signCert(group.user.msspID), list.get(i).text.getBytes(StandardCharsets.UTF_8), str(item, "signature"))) {
                signatures[i] = str(item, "signature");
            }
        }
        for (String signature : signatures) {
            if (signature == null) {
                return answer("400", "签名验证失败", null);
            }
        }
        for (int i = 0; i < signatures.length; i++) {
            list.get(i).signature = signatures[i];
        }
        groups.remove(groupId);
        return answer(OK, "签名成功", null);
    }

    private String signCert(String msspId) {
        synchronized (signing) {
            SigningServer.User user = msspId == null ? null : signing.users.get(msspId);
            return user == null ? null : user.certs.get("RSA_SIGN");
        }
    }

    private static X509Certificate x509(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    private static boolean verify(String cert, byte[] data, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(x509(cert).getPublicKey());
        verifier.update(data);
        return !signature.isEmpty() && verifier.verify(Base64.decode(signature));
    }

    private String page(int n, String clientId) {
        String script = "<script>function callback(r){document.getElementById('msg').innerText="
                + "(r.status=='0'?'成功 ':'失败 '+r.status+' ')+(r.message||'');}</script>";
        String body;
        if (n == 0) {
            body = "<h3>医生证书</h3><button onclick=\"android.register('" + appId + "')\">申请证书</button>"
                    + "<button onclick=\"android.findBack('" + appId + "')\">找回证书</button>"
                    + "<p><a href=\"stamp.html\">设置印章</a> <a href=\"certupdate.html\">更新证书</a></p>";
        } else if (n == 1) {
            body = "<h3>设置印章</h3><canvas id=\"c\" width=\"300\" height=\"150\" style=\"border:1px solid #999\""
                    + " ontouchmove=\"var t=event.touches[0],x=this.getContext('2d');x.fillRect(t.clientX-this.offsetLeft,"
                    + "t.clientY-this.offsetTop,3,3)\"></canvas><button onclick=\"var u=document.getElementById('c').toDataURL();"
                    + "android.setStamp(u.substring(u.indexOf(',')+1),u)\">保存印章</button>";
        } else {
            body = "<h3>更新证书</h3><button onclick=\"android.findBack('" + appId + "')\">更新证书</button>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body
                + "<p>clientId: " + clientId + "</p><p id=\"msg\"></p>" + script + "</body></html>";
    }

    /** Passes a signing-service request on as it is. */
    private void forward(HttpExchange exchange, byte[] body) throws IOException {
        String target = signing.serviceUrl().replace("MSSPServer/m/", "") + exchange.getRequestURI().getPath().substring(1);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setRequestMethod(exchange.getRequestMethod());
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (body.length > 0) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        byte[] answer = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private String answer(String status, String message, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        if (data != null) {
            answer.add("data", data);
        }
        return gson.toJson(answer);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
