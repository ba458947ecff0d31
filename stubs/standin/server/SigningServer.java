// Stand-in for the signing service (MSSPServer) and its SMS gateway: a small working server on loopback that keeps
// apps' users, devices, tokens, auth and SMS codes, cooperative keys, certificates and sign jobs in memory.
package standin.server;

import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.msspjce.jcajce.provider.asymmetric.util.SM2Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.mssp.CoRsa;
import standin.mssp.CoSm2;
import standin.mssp.StandInCa;

/**
 * Serves JSON requests under /MSSPServer/ on the loopback address, handling each one while holding
 * the instance lock. It answers errCode "0" on success, "1" with a message when a ServiceError or
 * any other exception is thrown, and 404 for an unknown path. Precheck, registration, SMS and
 * login paths need no token; every other path first maps accessToken to a User, from a token
 * issued by registration or login. Setup runs in order: registration binds the device imei,
 * m/reactive sends an SMS code, m2/useractive opens the client values sealed with that code to
 * build cooperative RSA or SM2 keys, and m2/reqcert requires each P10 public key to match those
 * keys. A sign job is finished by combining the client's part with the server's; a part that
 * fails, like a wrong PIN in checkPin, adds to a failure count, and MAX_PIN_TRIES failures lock
 * the user for LOCK_SECONDS.
 */
public class SigningServer {
    public static final int MAX_PIN_TRIES = 5;
    public static final long LOCK_SECONDS = 1800;
    private static final String[][] POLICIES = {
            // id, certGenType, algoPolicy, signType, usePINPolicy, keyLength
            {"RSA_SIGN", "COORDINATION", "RSA", "SIGN", "USE_PIN", "2048"},
            {"RSA_AUTH", "COORDINATION", "RSA", "AUTH", "NO_PIN", "2048"},
            {"SM2_SIGN", "COORDINATION", "SM2", "SIGN", "USE_PIN", "256"},
            {"SM2_AUTH", "COORDINATION", "SM2", "AUTH", "NO_PIN", "256"},
            {"OFFLINE_RSA_SIGN", "SOFT_CERT", "RSA", "SIGN", "USE_PIN", "2048"},
            {"OFFLINE_SM2_SIGN", "SOFT_CERT", "SM2", "SIGN", "USE_PIN", "256"}};

    /** One account of the service. */
    public static class User {
        public final String msspID = UUID.randomUUID().toString().replace("-", "");
        public String name;
        public String idCard;
        public String idCardType;
        public String mobile;
        public String account;
        public String encPin4Back;
        public String sealImage = "";
        public String liveImage;
        public final List<String> devices = new ArrayList<>();
        public final Map<String, String> idCardPictures = new HashMap<>();
        public final Map<String, CoRsa> rsaKeys = new HashMap<>();
        public final Map<String, CoSm2> sm2Keys = new HashMap<>();
        public final Map<String, String> certs = new HashMap<>();
        public final Map<String, String> offlineCerts = new HashMap<>();
        public final List<JsonObject> offlineSignatures = new ArrayList<>();
        int pinFailures;
        long lockedUntil;
    }

    /** A sign group: one or more jobs signed together with one key. */
    public static class Group {
        public final String id = UUID.randomUUID().toString();
        public final User user;
        public final String algoPolicy;
        public final String dataType;
        public final String signType;
        public final String memo;
        public final List<Job> jobs = new ArrayList<>();
        public boolean signed;

        Group(User user, String algoPolicy, String dataType, String signType, String memo) {
            this.user = user;
            this.algoPolicy = algoPolicy;
            this.dataType = dataType;
            this.signType = signType;
            this.memo = memo;
        }
    }

    /** One item to sign; signature holds the finished signature. */
    public static class Job {
        public final String id = UUID.randomUUID().toString();
        public final Group group;
        public final String businessId;
        public final String data;
        BigInteger k2;
        public String signature;

        Job(Group group, String businessId, String data) {
            this.group = group;
            this.businessId = businessId;
            this.data = data;
        }
    }

    public boolean mobileLiveCheck;
    public final List<String> crashLogs = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, JsonObject> idCardInfos = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Group> groups = new HashMap<>();
    public final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> authCodes = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final StandInCa ca;
    private final HttpServer http;

    public SigningServer(int port) throws Exception {
        ca = new StandInCa();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/MSSPServer/", this::handle);
        http.start();
    }

    /** The SERVICE_URL the client is given: http://127.0.0.1:port/MSSPServer/m/. */
    public String serviceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/MSSPServer/m/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to the account, as printed to the log. */
    public synchronized String smsCode(String msspID) {
        return smsCodes.get(msspID);
    }

    /** A client key value as Signet.generateClientKey bound it to the SMS code, opened with smsCode; Base64. */
    public static String unseal(String smsCode, String sealed) {
        try {
            byte[] all = Base64.decode(sealed);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CipherUtil.hash("SHA256", smsCode.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new GCMParameterSpec(128, all, 0, 12));
            return Base64.toBase64String(c.doFinal(all, 12, all.length - 12));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new ServiceError("短信验证码错误");
        }
    }

    /** Enrols a person in advance (as an organisation does), so that a precheck finds a new user. */
    public synchronized User enrol(String name, String idCard, String mobile) {
        User user = new User();
        user.name = name;
        user.idCard = idCard;
        user.idCardType = "SF";
        user.mobile = mobile;
        users.put(user.msspID, user);
        return user;
    }

    /** An active code for an enrolled person, as its QR code reads: {"operType":"ActivePersonalOperator","activeCode":"..."}. */
    public synchronized String activeCode(String msspID) {
        String code = newCode(16);
        authCodes.put(code, users.get(msspID));
        JsonObject qr = new JsonObject();
        qr.addProperty("operType", "ActivePersonalOperator");
        qr.addProperty("activeCode", code);
        return qr.toString();
    }

    /** Creates a sign group for a user; datas are Base64 (the text itself for CLEAR_DATA, else its hash). */
    public synchronized Group createSignGroup(String msspID, String algoPolicy, String dataType, String signType, String memo,
                                              List<String> datas) {
        Group group = new Group(users.get(msspID), algoPolicy, dataType, signType, memo);
        for (int i = 0; i < datas.size(); i++) {
            Job job = new Job(group, "B" + (i + 1), datas.get(i));
            group.jobs.add(job);
            jobs.put(job.id, job);
        }
        groups.put(group.id, group);
        return group;
    }

    public static void main(String[] args) throws Exception {
        SigningServer server = new SigningServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8090")));
        System.out.println("signing service stand-in at " + server.serviceUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/MSSPServer/".length());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject answer;
        int status = 200;
        try {
            synchronized (this) {
                answer = dispatch(path, body);
            }
        } catch (ServiceError e) {
            answer = error(e.getMessage());
        } catch (Exception e) {
            answer = error(String.valueOf(e));
        }
        if (answer == null) {
            status = 404;
            answer = error("no such path: " + path);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject dispatch(String path, String body) throws Exception {
        if (path.equals("m/reportbug")) {
            crashLogs.add(body);
            return ok();
        }
        JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        switch (path) {
            case "m2/getappconfig":
                return ok("appConfig", "{\"idcardType\":[{\"type\":\"SF\"}]}");
            case "m2/precheck":
                return precheck(req);
            case "m2/activedevice":
                return activeDevice(req);
            case "m2/selfreg":
                return selfReg(req);
            case "m2/regwithauthcode":
                return regWithAuthCode(req);
            case "m2/regwithuseraccount":
                return regWithUserAccount(req);
            case "m/reactive":
                return sendSms(req);
            case "m2/userlogin":
                return login(req);
            case "m2/uploadimagefile":
                return uploadFile(req);
            case "m2/uploadidcardimage":
                idCardInfos.put(str(req, "idCard"), req);
                return ok();
            default:
                return withUser(path, req, user(req));
        }
    }

    private JsonObject withUser(String path, JsonObject req, User user) throws Exception {
        switch (path) {
            case "m2/useractive":
                return userActive(req, user);
            case "m2/reqcert":
                return reqCert(req, user);
            case "m/checkpin":
                return checkPin(req, user);
            case "m2/getuserkeystate": {
                long left = Math.max(0, (user.lockedUntil - System.currentTimeMillis()) / 1000);
                JsonObject answer = ok("state", left > 0 ? "PIN_LOCKED" : "NORMAL");
                answer.addProperty("lockTime", left);
                return answer;
            }
            case "m2/getapppolicy":
                return ok("appPolicy", appPolicy());
            case "m/updatepersonalseal":
                user.sealImage = str(req, "image");
                return ok();
            case "m2/uploadliveimage":
                user.liveImage = str(req, "image");
                return ok();
            case "m2/signinit":
                return signInit(group(user, str(req, "signDataGroupId")));
            case "m2/addsigndatajob":
                return addSignDataJob(req, user);
            case "m2/getsigndata":
                return getSignData(job(str(req, "signDataJobID"), user));
            case "m2/signdatafinish":
                return signDataFinish(req, group(user, str(req, "signDataGroupId")));
            case "m2/signdata":
                return signData(req, job(str(req, "signDataJobID"), user));
            case "m2/signdocu": {
                Job job = job(str(req, "taskID"), user);
                byte[] part = gson.fromJson(req.get("signData"), byte[].class);
                checkLock(user);
                finish(job, part == null ? null : Base64.toBase64String(part));
                return ok("signature", job.signature);
            }
            case "m2/reqchallengesign":
                return addSignDataJob(challenge(user), user);
            case "m2/reqlocalcert":
                return reqLocalCert(req, user);
            case "m2/recordlocalsigndata":
                for (JsonElement item : req.getAsJsonArray("signDataInfos")) {
                    user.offlineSignatures.add(item.getAsJsonObject());
                }
                return ok();
            default:
                return null;
        }
    }

    private JsonObject precheck(JsonObject req) {
        String authCode = issued(str(req, "authCode"));
        if (!authCode.isEmpty() && authCodes.containsKey(authCode)) {
            return ok("result", "AUTHCODE_RIGHT");
        }
        if (!authCode.isEmpty()) {
            throw new ServiceError("激活码无效或已使用");
        }
        JsonObject info = req.has("userInfo") && req.get("userInfo").isJsonObject() ? req.getAsJsonObject("userInfo") : null;
        User user = info == null ? null : byIdCard(str(info, "idCard"));
        if (user == null) {
            return ok("result", "SELF_REG");
        }
        String imei = str(req.getAsJsonObject("deviceInfo"), "imei");
        String result = user.certs.isEmpty() ? "NEW_USER" : user.devices.contains(imei) ? "OLD_DEVICE" : "ADD_DEVICE";
        return ok("result", result);
    }

    private JsonObject activeDevice(JsonObject req) {
        JsonObject info = req.getAsJsonObject("userInfo");
        User user = byIdCard(str(info, "idCard"));
        if (user == null) {
            throw new ServiceError("用户不存在");
        }
        if (!user.name.equals(str(info, "name"))) {
            throw new ServiceError("姓名与证件号不符");
        }
        return registered(user, req);
    }

    private JsonObject selfReg(JsonObject req) {
        JsonObject info = req.getAsJsonObject("userInfo");
        User user = byIdCard(str(info, "idCard"));
        if (user == null) {
            user = enrol(str(info, "name"), str(info, "idCard"), str(info, "mobile"));
            user.idCardType = str(info, "idCardType");
        }
        user.idCardPictures.put("positive", str(info, "idCardPositivePicture"));
        user.idCardPictures.put("negtive", str(info, "idCardNegtivePicture"));
        String authCode = newCode(16);
        authCodes.put(authCode, user);
        JsonObject answer = ok("msspID", user.msspID);
        answer.addProperty("authCode", authCode);
        return answer;
    }

    private JsonObject regWithAuthCode(JsonObject req) {
        User user = authCodes.remove(issued(str(req, "authCode")));
        if (user == null) {
            throw new ServiceError("授权码无效");
        }
        return registered(user, req);
    }

    private JsonObject regWithUserAccount(JsonObject req) {
        String account = str(req.getAsJsonObject("userInfo"), "USER_ACCOUNT");
        if (account.isEmpty()) {
            throw new ServiceError("账号为空");
        }
        User user = null;
        for (User u : users.values()) {
            if (account.equals(u.account)) {
                user = u;
            }
        }
        if (user == null) {
            user = enrol(account, "", "");
            user.account = account;
        }
        return registered(user, req);
    }

    /** Binds the device, issues a token and answers msspID, accessToken, name and appPolicy. */
    private JsonObject registered(User user, JsonObject req) {
        String imei = str(req.getAsJsonObject("deviceInfo"), "imei");
        if (!user.devices.contains(imei)) {
            user.devices.add(imei);
        }
        JsonObject answer = ok("msspID", user.msspID);
        answer.addProperty("accessToken", token(user));
        answer.addProperty("name", user.name);
        answer.addProperty("appPolicy", appPolicy());
        return answer;
    }

    private JsonObject sendSms(JsonObject req) {
        User user = users.get(str(req, "msspID"));
        if (user == null) {
            throw new ServiceError("用户不存在");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(user.msspID, code);
        System.out.println("SMS to " + user.mobile + " (" + user.msspID + "): " + code);
        return ok();
    }

    private JsonObject login(JsonObject req) {
        User user = users.get(str(req, "msspID"));
        if (user == null || user.certs.isEmpty()) {
            throw new ServiceError("用户未注册");
        }
        if (!user.devices.contains(str(req.getAsJsonObject("deviceInfo"), "imei"))) {
            throw new ServiceError("设备未激活");
        }
        JsonObject answer = ok("accessToken", token(user));
        answer.addProperty("userName", user.name);
        answer.addProperty("signImage", user.sealImage);
        return answer;
    }

    private JsonObject uploadFile(JsonObject req) {
        String fileId = UUID.randomUUID().toString();
        files.put(fileId, Base64.decode(str(req, "image")));
        return ok("fileId", fileId);
    }

    private JsonObject userActive(JsonObject req, User user) throws Exception {
        JsonObject params = req.getAsJsonObject("certParams");
        JsonObject result = new JsonObject();
        String dn = "CN=" + user.name + ",UID=" + user.msspID + ",C=CN";
        for (String[] policy : POLICIES) {
            if (!params.has(policy[0])) {
                continue;
            }
            JsonObject param = JsonParser.parseString(new String(Base64.decode(params.get(policy[0]).getAsString()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject tbs = new JsonObject();
            if (policy[2].equals("RSA")) {
                CoRsa key = CoRsa.split(Integer.parseInt(policy[5]), unseal(smsCodes.get(user.msspID), str(param, "encPin")));
                byte[] req10 = StandInCa.tbsRequest(dn, key.publicKey());
                tbs.addProperty("rsaTBSCertReq", Base64.toBase64String(req10));
                tbs.addProperty("rsaPubKey", key.publicKey());
                tbs.addProperty("rsaServerSign", key.partialSign("SHA256withRSA", CipherUtil.hash("SHA256", req10)));
                tbs.addProperty("rsaSignAlg", "SHA256withRSA");
                user.rsaKeys.put(policy[0], key);
            } else {
                CoSm2 key = new CoSm2(unseal(smsCodes.get(user.msspID), str(param, "sm2PubKey")));
                byte[] req10 = StandInCa.tbsRequest(dn, key.publicKey());
                tbs.addProperty("sm2TBSCertReq", Base64.toBase64String(req10));
                tbs.addProperty("sm2ServerPubKey", key.publicKey());
                tbs.addProperty("sm2ServerSign", key.p10Sign(str(param, "sm2Parame"), req10));
                user.sm2Keys.put(policy[0], key);
            }
            result.addProperty(policy[0], tbs.toString());
        }
        user.encPin4Back = str(req, "encPin4Back");
        JsonObject answer = ok();
        answer.add("userActiveResult", result);
        return answer;
    }

    private JsonObject reqCert(JsonObject req, User user) throws Exception {
        JsonObject certs = new JsonObject();
        for (Map.Entry<String, JsonElement> p10 : req.getAsJsonObject("p10Map").entrySet()) {
            String key = user.rsaKeys.containsKey(p10.getKey()) ? user.rsaKeys.get(p10.getKey()).publicKey()
                    : user.sm2Keys.containsKey(p10.getKey()) ? user.sm2Keys.get(p10.getKey()).publicKey() : null;
            byte[] der = Base64.decode(p10.getValue().getAsString());
            if (key == null || !Arrays.equals(Base64.decode(key),
                    new PKCS10CertificationRequest(der).getSubjectPublicKeyInfo().getEncoded())) {
                throw new ServiceError("证书请求与密钥不符: " + p10.getKey());
            }
            String cert = ca.issue(p10.getValue().getAsString());
            user.certs.put(p10.getKey(), cert);
            certs.addProperty(p10.getKey(), cert);
        }
        JsonObject answer = ok();
        answer.add("certs", certs);
        return answer;
    }

    private JsonObject checkPin(JsonObject req, User user) {
        checkLock(user);
        if (user.encPin4Back == null || !user.encPin4Back.equals(str(req, "pin"))) {
            throw pinFailed(user);
        }
        user.pinFailures = 0;
        return ok();
    }

    private JsonObject signInit(Group group) {
        JsonObject answer = groupAnswer(group);
        answer.addProperty("memo", group.memo);
        return answer;
    }

    private JsonObject addSignDataJob(JsonObject req, User user) {
        List<String> datas = new ArrayList<>();
        for (JsonElement item : req.getAsJsonArray("signDataInfos")) {
            datas.add(str(item.getAsJsonObject(), "data"));
        }
        return groupAnswer(createSignGroup(user.msspID, str(req, "algoPolicy"), str(req, "dataType"), str(req, "signType"),
                str(req, "memo"), datas));
    }

    /** The random challenge a user signs with the cooperative RSA key before local certificates are issued. */
    private JsonObject challenge(User user) {
        JsonObject req = new JsonObject();
        req.addProperty("algoPolicy", "SHA256withRSA");
        req.addProperty("dataType", "CLEAR_DATA");
        req.addProperty("signType", "SIGN");
        req.addProperty("memo", "challenge");
        JsonObject item = new JsonObject();
        item.addProperty("data", Base64.toBase64String(newCode(32).getBytes(StandardCharsets.UTF_8)));
        JsonArray items = new JsonArray();
        items.add(item);
        req.add("signDataInfos", items);
        return req;
    }

    /** signDataGroupId, algoPolicy, signType, dataType and signDataInfos, each SM2 item with a fresh k2*G. */
    private JsonObject groupAnswer(Group group) {
        JsonObject answer = ok("signDataGroupId", group.id);
        answer.addProperty("algoPolicy", group.algoPolicy);
        answer.addProperty("signType", group.signType);
        answer.addProperty("dataType", group.dataType);
        JsonArray items = new JsonArray();
        for (Job job : group.jobs) {
            items.add(jobInfo(job));
        }
        answer.add("signDataInfos", items);
        return answer;
    }

    private JsonObject jobInfo(Job job) {
        JsonObject item = new JsonObject();
        item.addProperty("signDataJobID", job.id);
        item.addProperty("businessId", job.businessId);
        item.addProperty("data", job.data);
        if (isSm2(job.group.algoPolicy)) {
            job.k2 = CoSm2.drawK();
            item.addProperty("signParame", CoSm2.signParam(job.k2));
        }
        return item;
    }

    private JsonObject getSignData(Job job) {
        JsonObject answer = jobInfo(job);
        answer.addProperty("errCode", "0");
        answer.addProperty("errMsg", "");
        answer.addProperty("algoPolicy", job.group.algoPolicy);
        answer.addProperty("signType", job.group.signType);
        answer.addProperty("dataType", job.group.dataType);
        answer.addProperty("memo", job.group.memo);
        return answer;
    }

    private JsonObject signDataFinish(JsonObject req, Group group) throws Exception {
        checkLock(group.user);
        if (group.signed) {
            throw new ServiceError("签名任务已完成");
        }
        Map<String, String> parts = new HashMap<>();
        for (JsonElement item : req.getAsJsonArray("signDataInfos")) {
            parts.put(str(item.getAsJsonObject(), "signDataJobID"), str(item.getAsJsonObject(), "signature"));
        }
        JsonArray items = new JsonArray();
        for (Job job : group.jobs) {
            finish(job, parts.get(job.id));
            JsonObject item = new JsonObject();
            item.addProperty("signDataJobID", job.id);
            item.addProperty("businessId", job.businessId);
            item.addProperty("signature", job.signature);
            items.add(item);
        }
        group.signed = true;
        JsonObject answer = ok("signDataGroupId", group.id);
        answer.add("signDataInfos", items);
        return answer;
    }

    private JsonObject signData(JsonObject req, Job job) throws Exception {
        checkLock(job.group.user);
        finish(job, str(req, "signature"));
        return ok("signature", job.signature);
    }

    /** Finishes one job's signature from the client's part; a part that does not verify counts as a wrong PIN. */
    private void finish(Job job, String clientPart) throws Exception {
        Group group = job.group;
        String policy = (isSm2(group.algoPolicy) ? "SM2_" : "RSA_") + ("AUTH".equalsIgnoreCase(group.signType) ? "AUTH" : "SIGN");
        boolean clear = "CLEAR_DATA".equalsIgnoreCase(group.dataType);
        byte[] data = Base64.decode(job.data);
        String signature = null;
        if (clientPart != null && !clientPart.isEmpty()) {
            if (isSm2(group.algoPolicy)) {
                CoSm2 key = group.user.sm2Keys.get(policy);
                byte[] e = clear ? SM2Util.SM3ForSignature(data, key.p) : data;
                signature = job.k2 == null ? null : key.finish(job.k2, e, clientPart);
                job.k2 = null;
            } else {
                String alg = group.algoPolicy.toLowerCase(Locale.ROOT).contains("sha1") ? "SHA1withRSA" : "SHA256withRSA";
                byte[] hash = clear ? CipherUtil.hash(alg.substring(0, alg.indexOf("with")), data) : data;
                signature = group.user.rsaKeys.get(policy).finish(alg, hash, clientPart);
            }
        }
        if (signature == null) {
            throw pinFailed(group.user);
        }
        group.user.pinFailures = 0;
        job.signature = signature;
    }

    private JsonObject reqLocalCert(JsonObject req, User user) throws Exception {
        Group challenge = group(user, str(req, "signDataJobID"));
        if (!challenge.signed) {
            throw new ServiceError("挑战未签名");
        }
        JsonObject certs = new JsonObject();
        for (Map.Entry<String, JsonElement> p10 : req.getAsJsonObject("p10Map").entrySet()) {
            String cert = ca.issue(p10.getValue().getAsString());
            user.offlineCerts.put(p10.getKey(), cert);
            certs.addProperty(p10.getKey(), cert);
        }
        groups.remove(challenge.id);
        JsonObject answer = ok();
        answer.add("certs", certs);
        return answer;
    }

    private String appPolicy() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] p : POLICIES) {
            Map<String, Object> policy = new LinkedHashMap<>();
            policy.put("id", p[0]);
            policy.put("certGenType", p[1]);
            policy.put("algoPolicy", p[2]);
            policy.put("signType", p[3]);
            policy.put("usePINPolicy", p[4]);
            policy.put("keyLength", Integer.parseInt(p[5]));
            list.add(policy);
        }
        Map<String, Object> appPolicy = new LinkedHashMap<>();
        appPolicy.put("mobileLiveCheck", mobileLiveCheck);
        appPolicy.put("liveCheckAction", "700;701");
        appPolicy.put("certPolicys", list);
        return gson.toJson(appPolicy);
    }

    private void checkLock(User user) {
        long left = (user.lockedUntil - System.currentTimeMillis()) / 1000;
        if (left > 0) {
            throw new ServiceError("PIN_LOCKED:口令已锁定,请" + left + "秒后重试");
        }
    }

    private ServiceError pinFailed(User user) {
        if (++user.pinFailures >= MAX_PIN_TRIES) {
            user.pinFailures = 0;
            user.lockedUntil = System.currentTimeMillis() + LOCK_SECONDS * 1000;
            return new ServiceError("PIN_LOCKED:口令已锁定,请" + LOCK_SECONDS + "秒后重试");
        }
        return new ServiceError("口令错误,还可尝试" + (MAX_PIN_TRIES - user.pinFailures) + "次");
    }

    private User user(JsonObject req) {
        User user = tokens.get(str(req, "accessToken"));
        if (user == null) {
            throw new ServiceError("令牌无效");
        }
        return user;
    }

    private Group group(User user, String id) {
        Group group = groups.get(id);
        if (group == null || group.user != user) {
            throw new ServiceError("签名任务不存在");
        }
        return group;
    }

    private Job job(String id, User user) {
        Job job = jobs.get(id);
        if (job == null || job.group.user != user) {
            throw new ServiceError("签名任务不存在");
        }
        return job;
    }

    private User byIdCard(String idCard) {
        for (User user : users.values()) {
            if (!idCard.isEmpty() && idCard.equalsIgnoreCase(user.idCard)) {
                return user;
            }
        }
        return null;
    }

    /** An issued code as sent: itself, or the activeCode inside a scanned active code sent as Base64 JSON. */
    private String issued(String authCode) {
        if (authCodes.containsKey(authCode)) {
            return authCode;
        }
        try {
            return str(JsonParser.parseString(new String(Base64.decode(authCode), StandardCharsets.UTF_8)).getAsJsonObject(), "activeCode");
        } catch (RuntimeException e) {
            return authCode;
        }
    }

    private String token(User user) {
        String token = newCode(32);
        tokens.put(token, user);
        return token;
    }

    private String newCode(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return new BigInteger(1, b).toString(36);
    }

    private static boolean isSm2(String algoPolicy) {
        return algoPolicy.toLowerCase(Locale.ROOT).contains("sm2");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", "0");
        o.addProperty("errMsg", "");
        return o;
    }

    private static JsonObject ok(String key, String value) {
        JsonObject o = ok();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", "1");
        o.addProperty("errMsg", msg);
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A refusal of the service, answered as errCode "1" with the message. */
    static class ServiceError extends RuntimeException {
        ServiceError(String msg) {
            super(msg);
        }
    }
}
