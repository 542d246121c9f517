/*
 * Stand-in for one SPS unit, the SMS side of the messaging worker stand-in (WorkerStandIn). It keeps
 * what a unit keeps (operation mode, activation end, SMS count, component versions, FOTA progress,
 * the URL chunks received) and answers each command with the payload tuples a unit reports. Its
 * starting values come from its profile in units.properties.
 */
package com.mivaza.stubs.worker;

import com.mivaza.dal.dao.model.device.EncryptionMode;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.ActivationPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.DailyTelemetryPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaAbort;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaSetDataAPN;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaSetUrlPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaStatusPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaTriggerPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.GeneralField;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.SetCurrentPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.SetOperationalModePayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.SetPhonePayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.SetSelfInvokedSMSDestPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.WhoAmIPayload;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.mivaza.messaging.sps.protocol.verification.CRC32;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest.CmdType;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SimulatedUnit {
    private static final Logger logger = LoggerFactory.getLogger(SimulatedUnit.class);

    // FOTA status and message codes of the unit firmware (FotaStatus, FotaStatusMessage)
    private static final int FOTA_IDLE = 0;
    private static final int FOTA_WAITING_FOR_DOWNLOAD = 1;
    private static final int FOTA_MSG_NONE = 0;
    private static final int FOTA_MSG_UPGRADE_DONE = 1;
    private static final int FOTA_MSG_ABORT_COMMAND = 2;
    private static final int FOTA_MSG_DOWNLOAD_FAILED = 3;
    // The unit keeps the FOTA URL in a zero-filled buffer of this size and checks the CRC of the whole buffer.
    private static final int URL_BUFFER_SIZE = 768;
    private static final int DAY_SECONDS = 86400;
    private static final int LOAD_FROM_HOUR = 18;

    private final String phone;
    private final Properties profiles;
    private byte mode;
    private int activationEnd;
    private short receivedSms;
    private String iduVersion;
    private final String batteryVersion;
    private final String panelVersion;
    private int fotaStatus = FOTA_IDLE;
    private int fotaMessage = FOTA_MSG_NONE;
    private final TreeMap<Integer, byte[]> urlChunks = new TreeMap<>();
    // The upgrade a FOTA trigger started, until it reports (set by WorkerStandIn).
    Future<?> upgrade;

    SimulatedUnit(String phone, Properties profiles) {
        this.phone = phone;
        this.profiles = profiles;
        mode = Byte.parseByte(value("operation.mode"));
        iduVersion = value("idu.sw.version");
        batteryVersion = value("battery.version");
        panelVersion = value("panel.version");
    }

    String getPhone() {
        return phone;
    }

    /**
     * Unit clock, epoch UTC seconds.
     */
    int clock() {
        return ProtocolHelper.getEpochTimeUtcNow() + Integer.parseInt(value("clock.offset.seconds"));
    }

    boolean isEncrypted() {
        return EncryptionMode.resolveFromByte(mode).isEncrypted();
    }

    boolean awaitsUpgrade() {
        return fotaStatus == FOTA_WAITING_FOR_DOWNLOAD;
    }

    /**
     * Carries out a command and returns the reply's payload tuples, CMD_TYPE first.
     */
    Map<String, String> execute(CmdType command, Map<String, String> args) {
        receivedSms++;
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put(GeneralField.CMD_TYPE.getKey(), command.name());
        switch (command) {
            case WHO_AM_I:
                whoAmI(reply);
                break;
            case DAILY_TELEMETRY:
                // ISO-8859-1 carries each byte of the body as one char.
                int dataIndex = Integer.parseInt(args.get(DailyTelemetryPayload.DATA_INDEX.getKey()));
                reply.put(DailyTelemetryPayload.BODY_SEGMENT.getKey(), new String(dailyBody(dataIndex), StandardCharsets.ISO_8859_1));
                break;
            case ACTIVATION:
                activationEnd = Integer.parseInt(args.get(ActivationPayload.ACTIVATION_END_TIME.getKey()));
                echo(reply, args, ActivationPayload.ACTIVATION_END_TIME.getKey(), ActivationPayload.TICKS.getKey());
                break;
            case SET_OPERATIONAL_MODE:
                mode = Byte.parseByte(args.get(SetOperationalModePayload.MODE.getKey()));
                echo(reply, args, SetOperationalModePayload.MODE.getKey());
                break;
            case SET_INCOMING_PHONE_NUMBER:
            case SET_OUTGOING_PHONE_NUMBER:
                echo(reply, args, SetPhonePayload.PHONE_NUMBER.getKey());
                break;
            case FOTA_SET_DATA_APN:
                echo(reply, args, FotaSetDataAPN.FOTA_APN.getKey());
                break;
            case SET_SELF_INVOKED_SMS_DESTINATION:
                echo(reply, args, SetSelfInvokedSMSDestPayload.DESTINATION_MASK.getKey());
                break;
            case SET_BATTERY_CURRENT:
                echo(reply, args, SetCurrentPayload.START_TIME.getKey(), SetCurrentPayload.DURATION.getKey());
                reply.put(SetCurrentPayload.CURRENT_STATUS.getKey(), "0");
                break;
            case FOTA_SET_URL:
                setUrlChunk(reply, args);
                break;
            case FOTA_TRIGGER:
                // Status 1: the URL put together from the chunks does not have the CRC the LMS computed.
                String urlCrc = args.get(FotaTriggerPayload.URL_CRC32.getKey());
                boolean urlValid = urlCrc == null || Integer.parseInt(urlCrc) == urlCrc();
                reply.put(FotaTriggerPayload.STATUS.getKey(), urlValid ? "0" : "1");
                if (urlValid) {
                    setFotaState(FOTA_WAITING_FOR_DOWNLOAD, FOTA_MSG_NONE);
                }
                break;
            case FOTA_STATUS:
                fotaStatus(reply);
                break;
            case FOTA_ABORT:
                if (upgrade != null) {
                    upgrade.cancel(false);
                }
                setFotaState(FOTA_IDLE, FOTA_MSG_ABORT_COMMAND);
                echo(reply, args, FotaAbort.FILE_TYPE.getKey());
                break;
            default:
                break;
        }
        return reply;
    }

    /**
     * Downloads the image from the URL received in chunks and installs it as the IDU firmware of the
     * version its location names ("fw-1.2.3" gives 1.2). Returns the unit's FOTA status notification.
     */
    Map<String, String> upgrade(Map<String, String> triggerArgs) {
        if (download(new String(url()))) {
            String[] version = triggerArgs.get(FotaPayload.IMAGE_LOCATION.getKey()).replaceAll(".*-", "").split("\\.");
            if (version.length > 1) {
                iduVersion = version[0] + "." + version[1];
            }
            setFotaState(FOTA_IDLE, FOTA_MSG_UPGRADE_DONE);
        } else {
            setFotaState(FOTA_IDLE, FOTA_MSG_DOWNLOAD_FAILED);
        }
        Map<String, String> notification = new LinkedHashMap<>();
        notification.put(GeneralField.CMD_TYPE.getKey(), CmdType.FOTA_STATUS.name());
        fotaStatus(notification);
        echo(notification, triggerArgs, FotaTriggerPayload.PROCESS_TOKEN.getKey());
        return notification;
    }

    private void whoAmI(Map<String, String> reply) {
        reply.put(WhoAmIPayload.ICC_ID.getKey(), value("iccid"));
        reply.put(WhoAmIPayload.MSISDN.getKey(), phone);
        reply.put(WhoAmIPayload.GW_ID.getKey(), value("gw.id"));
        reply.put(WhoAmIPayload.PANEL_ID.getKey(), value("panel.id"));
        reply.put(WhoAmIPayload.BATTERY_ID.getKey(), value("battery.id"));
        reply.put(WhoAmIPayload.IDU_HW_VERSION.getKey(), value("idu.hw.version"));
        reply.put(WhoAmIPayload.IDU_SW_VERSION.getKey(), iduVersion);
        reply.put(WhoAmIPayload.PANEL_VER.getKey(), panelVersion);
        reply.put(WhoAmIPayload.BATTERY_VER.getKey(), batteryVersion);
        reply.put(WhoAmIPayload.SOC.getKey(), value("soc"));
        reply.put(WhoAmIPayload.LAC.getKey(), value("lac"));
        reply.put(WhoAmIPayload.CELL_ID.getKey(), value("cell.id"));
        reply.put(WhoAmIPayload.RSSI.getKey(), value("rssi"));
        reply.put(WhoAmIPayload.RECEIVED_SMS.getKey(), Short.toString(receivedSms));
        reply.put(WhoAmIPayload.OPERATION_MODE.getKey(), Byte.toString(mode));
    }

    /**
     * Body of the day that ended dataIndex days before the last midnight, in the layout of
     * DailyTelemetryBodySegment: panel energy from 7 to 17 h, the load from 18 h.
     */
    private byte[] dailyBody(int dataIndex) {
        int dayStart = (clock() / DAY_SECONDS - 1 - dataIndex) * DAY_SECONDS;
        byte soc = Byte.parseByte(value("soc"));
        short panelWatts = Short.parseShort(value("panel.watts"));
        short loadWatts = Short.parseShort(value("load.watts"));
        short halfVolts = (short) (2 * Double.parseDouble(value("battery.volts")));
        short loadMinutes = (short) ((24 - LOAD_FROM_HOUR) * 60);
        ByteBuffer body = ByteBuffer.allocate(40 + 24 * 6);
        body.putInt(dayStart);
        body.putInt(Math.max(0, activationEnd - (dayStart + DAY_SECONDS)) / 60); // credit minutes left at the day's end
        body.putShort(loadMinutes).putShort((short) (24 * 60 - loadMinutes)).putShort((short) 0); // on, standby, no reception
        body.putShort((short) 0).putShort((short) 0); // critical events, key presses
        body.put(Byte.parseByte(value("rssi"))).putShort((short) 0); // average reception, reception changes
        body.put(Byte.parseByte(value("temperature"))).put((byte) 1); // max temperature, charging status
        body.putShort((short) (2 * panelWatts / halfVolts)).putShort((short) (2 * loadWatts / halfVolts))
                .putShort((short) (2 * Math.max(panelWatts, loadWatts) / halfVolts)); // max currents (A)
        body.putShort(halfVolts).putShort(halfVolts).putShort(halfVolts); // max volts: panel, load, battery
        body.putShort(Short.parseShort(value("battery.cycles"))).put(Byte.parseByte(value("battery.health")))
                .putShort(receivedSms);
        for (int hour = 0; hour < 24; hour++) {
            boolean sun = hour >= 7 && hour < 17;
            body.put((byte) 1) // valid, full hour
                    .putShort(sun ? panelWatts : 0).putShort(hour >= LOAD_FROM_HOUR ? loadWatts : 0).put(soc);
        }
        return body.array();
    }

    private void setUrlChunk(Map<String, String> reply, Map<String, String> args) {
        int index = Integer.parseInt(args.get(FotaSetUrlPayload.INDEX.getKey()));
        if (index == 0) {
            urlChunks.clear();
        }
        urlChunks.put(index, args.get(FotaSetUrlPayload.DATA.getKey()).getBytes());
        reply.put(FotaSetUrlPayload.STATUS.getKey(), url().length <= URL_BUFFER_SIZE ? "0" : "1");
        reply.put(FotaSetUrlPayload.INDEX.getKey(), Integer.toString(index));
        reply.put(FotaSetUrlPayload.URL_CRC32_RESPONSE.getKey(), Integer.toString(urlCrc()));
    }

    private byte[] url() {
        ByteArrayOutputStream url = new ByteArrayOutputStream();
        urlChunks.values().forEach(chunk -> url.write(chunk, 0, chunk.length));
        return url.toByteArray();
    }

    private int urlCrc() {
        return CRC32.crc32(Arrays.copyOf(url(), URL_BUFFER_SIZE));
    }

    private boolean download(String url) {
        try {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofByteArray());
            logger.info("Unit {} downloaded {} bytes of its FOTA image: HTTP {}", phone, response.body().length, response.statusCode());
            return response.statusCode() == 200;
        } catch (Exception e) {
            logger.info("Unit {} could not download its FOTA image from '{}': {}", phone, url, e.toString());
            return false;
        }
    }

    private void setFotaState(int status, int message) {
        fotaStatus = status;
        fotaMessage = message;
    }

    private void fotaStatus(Map<String, String> reply) {
        reply.put(FotaStatusPayload.STATUS.getKey(), Integer.toString(fotaStatus));
        reply.put(FotaStatusPayload.ERROR.getKey(), Integer.toString(fotaMessage));
        reply.put(FotaStatusPayload.IDU_VER.getKey(), versionChars(iduVersion));
        reply.put(FotaStatusPayload.BATTERY_VER.getKey(), versionChars(batteryVersion));
        reply.put(FotaStatusPayload.PANEL_VER.getKey(), versionChars(panelVersion));
    }

    /**
     * FOTA status versions are two chars whose codes are the major and minor number: "1.4" gives (char) 1, (char) 4.
     */
    private static String versionChars(String version) {
        String[] parts = version.split("\\.");
        return new String(new char[]{(char) Integer.parseInt(parts[0]), (char) Integer.parseInt(parts[1])});
    }

    private static void echo(Map<String, String> reply, Map<String, String> args, String... keys) {
        for (String key : keys) {
            if (args.get(key) != null) {
                reply.put(key, args.get(key));
            }
        }
    }

    /**
     * The unit's profile value: "<phone>.<key>", else "default.<key>"; "{phone}" stands for the phone.
     */
    private String value(String key) {
        return profiles.getProperty(phone + "." + key, profiles.getProperty("default." + key)).replace("{phone}", phone);
    }
}
