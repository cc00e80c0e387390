/*
 * Stand-in for the organization's web server (tests and the start command only): push notifications. The
 * app's XML calls (session token as "Authorization: Bearer") save, add, list and remove the signed-in user's
 * devices and read or review the user's email and phone for notifications. pushData sends a notification to
 * a registered device: it records it and builds what the messaging service hands the device - for a device
 * with detailed notifications on, the details encrypted for it (an AES/GCM payload whose key is
 * RSA-encrypted with the public key the device registered). The JSON details call answers what a recorded
 * notification opens: its deep link and the patient record it is for.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class PushHandler implements ServerHandler {
    private static final String[] PN_STATUS = {"UNKNOWN", "ON", "OFF"};
    private static final String[] DETAILED_PN_STATUS = {"OFF", "ON"};

    private final SecureRandom random = new SecureRandom();
    /** username -> (device id -> the device's fields as the app saved them) */
    private final Map<String, Map<String, Map<String, String>>> devices = new ConcurrentHashMap<>();
    /** username -> {Email, Phone} */
    private final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();
    /** username -> (notification id -> {FocusWPR, DeepLinkUrl}) */
    private final Map<String, Map<String, Map<String, String>>> notifications = new ConcurrentHashMap<>();
    private ServerState state;

    @Override
    public void register(TestServer server) {
        state = server.getState();
        server.route("POST", "_2019/pushnotifications/details", request -> withUser(request, user -> {
            JsonElement id = request.json().get("NotificationID");
            Map<String, String> notification = id == null || id.isJsonNull()
                    ? null : notifications.getOrDefault(user.toLowerCase(), Map.of()).get(id.getAsString());
            if (notification == null) {
                return TestServer.Response.status(404);
            }
            JsonObject details = new JsonObject();
            details.addProperty("NotificationID", id.getAsString());
            details.addProperty("FocusWPR", notification.get("FocusWPR"));
            details.addProperty("DeepLinkUrl", notification.get("DeepLinkUrl"));
            JsonObject response = new JsonObject();
            response.add("PushDetails", details);
            return TestServer.Response.json(response);
        }));
        server.route("POST", "_2016/auth/device/save", request -> withUser(request, user -> {
            Element save = parse(request.body);
            Map<String, String> device = new LinkedHashMap<>();
            for (String field : new String[]{"ID", "AppID", "PNToken", "DeviceName", "PNStatus", "OSVersion", "SenderID",
                    "ArrivalFeatureStatus", "DetailedPNStatus", "PublicKey"}) {
                device.put(field, text(save, field));
            }
            Map<String, Map<String, String>> userDevices = devicesOf(user);
            boolean known = userDevices.containsKey(device.get("ID"));
            // A device that asks for detailed notifications must give the key to encrypt them with.
            boolean saved = !device.get("ID").isEmpty()
                    && (known || !Boolean.parseBoolean(text(save, "SuppressDeviceCreation")))
                    && (!"1".equals(device.get("DetailedPNStatus")) || !device.get("PublicKey").isEmpty());
            if (saved) {
                userDevices.put(device.get("ID"), device);
            }
            return xml("SaveDeviceResponse", "<success>" + saved + "</success>");
        }));
        server.route("POST", "_2015/auth/device/add", request -> withUser(request, user -> {
            Element add = parse(request.body);
            Element device = (Element) add.getElementsByTagNameNS("*", "Device").item(0);
            String deviceId = device == null ? "" : text(device, "ID");
            JsonObject response = new JsonObject();
            if (deviceId.isEmpty() || !user.equalsIgnoreCase(text(add, "Username"))) {
                response.addProperty("Status", "ADD_DEVICE_FAILED");
            } else {
                Map<String, String> record = devicesOf(user).computeIfAbsent(deviceId, id -> new LinkedHashMap<>());
                record.put("ID", deviceId);
                record.put("AppID", text(device, "AppID"));
                record.put("DeviceName", text(device, "Name"));
                record.put("Model", text(device, "Model"));
                response.addProperty("Status", "ADD_DEVICE_SUCCEEDED");
                response.addProperty("DeviceId", deviceId);
                response.addProperty("DeviceToken", state.registerDevice(user, deviceId));
            }
            JsonObject root = new JsonObject();
            root.add("AddDeviceResponse", response);
            return TestServer.Response.json(root);
        }));
        server.route("GET", "_2015/auth/device/list", request -> withUser(request, user -> {
            StringBuilder list = new StringBuilder("<Devices>");
            for (Map<String, String> device : devicesOf(user).values()) {
                list.append("<Device>")
                        .append(element("ID", device.get("ID")))
                        .append(element("AppID", device.get("AppID")))
                        .append(element("PushToken", device.get("PNToken")))
                        .append(element("Name", device.get("DeviceName")))
                        .append(element("Model", device.get("Model")))
                        .append(element("PnStatus", status(PN_STATUS, device.get("PNStatus"))))
                        .append(element("OsVersion", device.get("OSVersion")))
                        .append(element("SenderId", device.get("SenderID")))
                        .append(element("DetailedPnStatus", status(DETAILED_PN_STATUS, device.get("DetailedPNStatus"))))
                        .append("</Device>");
            }
            return xml("ListDevicesResponse", list.append("</Devices>").toString());
        }));
        server.route("POST", "_2015/auth/device/remove", request -> withUser(request, user -> {
            NodeList toDelete = parse(request.body).getElementsByTagNameNS("*", "DeviceToDelete");
            boolean removed = false;
            for (int i = 0; i < toDelete.getLength(); i++) {
                removed |= devicesOf(user).remove(text((Element) toDelete.item(i), "ID")) != null;
            }
            return xml("RemoveDevicesResponse", "<success>" + removed + "</success>");
        }));
        server.route("GET", "_2016/preferences/getPatientPreferences", request -> withUser(request, user -> {
            Map<String, String> prefs = preferencesOf(user);
            return xml("GetPrefsResponse", element("Email", prefs.get("Email")) + element("Phone", prefs.get("Phone"))
                    + notificationSwitches(prefs));
        }));
        server.route("POST", "_2016/preferences/savePreferencesReview", request -> withUser(request, user -> {
            Element review = parse(request.body);
            String email = text(review, "Email").trim();
            String phone = text(review, "Phone").trim();
            boolean rejected = (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    || (!phone.isEmpty() && phone.replaceAll("\\D", "").length() < 7);
            Map<String, String> prefs = preferencesOf(user);
            if (!rejected) {
                prefs.put("Email", email);
                prefs.put("Phone", phone);
            }
            return xml("PreferencesReviewAlertResponse", element("Success", String.valueOf(!rejected))
                    + notificationSwitches(prefs) + element("ChangesRejected", String.valueOf(rejected)));
        }));
    }

    /**
     * Sends the user's device {@code deviceId} a notification about the record of patient
     * {@code patientAccountId} that opens {@code deepLink}.
     *
     * @return the data the device receives: a "payload" of customerID, notificationID and the general alert,
     * plus, when the device has detailed notifications on, the details encrypted for it (encapsulatedKey,
     * ePayload); null when the user has no such device
     */
    public Map<String, String> pushData(String username, String deviceId, String notificationId, String patientAccountId,
                                        String alert, String detailedSubject, String detailedBody, String deepLink) throws Exception {
        Map<String, String> device = devicesOf(username).get(deviceId);
        if (device == null) {
            return null;
        }
        Map<String, String> notification = new HashMap<>();
        notification.put("FocusWPR", patientAccountId);
        notification.put("DeepLinkUrl", deepLink);
        notifications.computeIfAbsent(username.toLowerCase(), u -> new ConcurrentHashMap<>()).put(notificationId, notification);
        JsonObject payload = new JsonObject();
        payload.addProperty("customerID", "1-1-" + state.getOrganization().get("id").getAsString());
        payload.addProperty("notificationID", notificationId);
        payload.addProperty("alert", alert);
        if ("1".equals(device.get("DetailedPNStatus"))) {
            JsonObject details = new JsonObject();
            details.addProperty("detailedSubject", detailedSubject);
            details.addProperty("detailedBody", detailedBody);
            details.addProperty("deeplink", deepLink);
            byte[] aesKey = new byte[32];
            random.nextBytes(aesKey);
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] cipherText = aes.doFinal(details.toString().getBytes(StandardCharsets.UTF_8));
            byte[] ePayload = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, ePayload, 0, iv.length);
            System.arraycopy(cipherText, 0, ePayload, iv.length, cipherText.length);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(device.get("PublicKey"))));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            // The device unwraps the key to its Base64 text, then decodes that to the AES key.
            byte[] wrappedKey = rsa.doFinal(Base64.getEncoder().encodeToString(aesKey).getBytes(StandardCharsets.UTF_8));
            payload.addProperty("encapsulatedKey", Base64.getEncoder().encodeToString(wrappedKey));
            payload.addProperty("ePayload", Base64.getEncoder().encodeToString(ePayload));
        }
        Map<String, String> data = new HashMap<>();
        data.put("payload", payload.toString());
        return data;
    }

    /** @return the user's device {@code deviceId} as the app last saved it (its SaveDeviceRequest fields), or null */
    public Map<String, String> getDevice(String username, String deviceId) {
        return devicesOf(username).get(deviceId);
    }

    /** @return the ids of the user's registered devices */
    public List<String> getDeviceIds(String username) {
        return new ArrayList<>(devicesOf(username).keySet());
    }

    private interface UserRoute {
        TestServer.Response handle(String username) throws Exception;
    }

    private TestServer.Response withUser(TestServer.Request request, UserRoute route) throws Exception {
        String user = state.getSessionUser(request.bearerToken());
        return user == null ? TestServer.Response.status(401) : route.handle(user);
    }

    private Map<String, Map<String, String>> devicesOf(String username) {
        return devices.computeIfAbsent(username.toLowerCase(), u -> new ConcurrentHashMap<>());
    }

    private Map<String, String> preferencesOf(String username) {
        return preferences.computeIfAbsent(username.toLowerCase(), u -> {
            Map<String, String> prefs = new ConcurrentHashMap<>();
            JsonObject user = state.getUser(username);
            prefs.put("Email", user.has("email") ? user.get("email").getAsString() : "");
            prefs.put("Phone", user.has("phone") ? user.get("phone").getAsString() : "");
            return prefs;
        });
    }

    /** Email notifications need an email, text notifications a phone; with neither the user opted out. */
    private static String notificationSwitches(Map<String, String> prefs) {
        boolean smtp = !prefs.get("Email").isEmpty();
        boolean sms = !prefs.get("Phone").isEmpty();
        return element("SmsChecked", String.valueOf(sms)) + element("SmtpChecked", String.valueOf(smtp))
                + element("UserOptedOut", String.valueOf(!sms && !smtp));
    }

    private static String status(String[] names, String backingInt) {
        try {
            return names[Integer.parseInt(backingInt)];
        } catch (RuntimeException e) {
            return names[0];
        }
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return document.getDocumentElement();
    }

    /** @return the text of the first element named {@code name} below {@code parent}, or "" */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String element(String name, String value) {
        String escaped = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static TestServer.Response xml(String root, String content) {
        return new TestServer.Response(200, "application/xml; charset=utf-8",
                "<" + root + " xmlns=\"urn:patient-portal:services\">" + content + "</" + root + ">");
    }
}
