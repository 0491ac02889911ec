/*
 * update is fed each presence that comes from our own bare jid. An available presence adds or
 * replaces the entry for its resource, and any other presence removes it. Either way a refresh
 * broadcast follows. getDevices returns a fresh list with this device first. Every read and write
 * of the map locks it, so update, clear and getDevices never see it half changed.
 */
package xmpp;

import android.content.Intent;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import general.DeviceInfo;
import srimax.outputmessenger.MyApplication;

/**
 * The account's devices, this one first. The server passes the presence of one's own other
 * resources (deviceid = resource); a device may describe itself in a
 * {@code <device xmlns="urn:livehelp:device">} extension with nid (network icon), detail and
 * location ("lat,lng"). Changes are announced with the "Devices Refresh" broadcast.
 */
public class MyDevices {

    public static final String ELEMENT = "device", NAMESPACE = "urn:livehelp:device";

    /**
     * Keyed by resource; LinkedHashMap keeps devices in first-seen order, and a re-announced
     * device keeps its place.
     */
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<String, DeviceInfo>();

    public void update(Presence presence) {
        MyApplication app = MyApplication.appInstance;
        // Our own connection's presence echoed back is skipped, because getDevices always adds
        // this device itself.
        if (presence.getFrom().equals(app.client.getUser()))
            return;
        String deviceid = StringUtils.parseResource(presence.getFrom());
        synchronized (devices) {
            if (presence.isAvailable()) {
                DefaultPacketExtension extension = (DefaultPacketExtension) presence.getExtension(ELEMENT, NAMESPACE);
                String nid = extension == null ? null : extension.getValue("nid");
                String detail = extension == null ? null : extension.getValue("detail");
                // A device with no extension is listed with nid 0, its resource as detail and no
                // location; a later available presence replaces the whole entry.
                devices.put(deviceid, new DeviceInfo(nid == null ? 0 : Integer.parseInt(nid), deviceid,
                        detail == null ? deviceid : detail, extension == null ? null : extension.getValue("location"), false));
            } else {
                devices.remove(deviceid);
            }
        }
        // Sent outside the lock, after both adds and removes, so listeners read the map once it is
        // settled.
        app.sendBroadcast(new Intent("Devices Refresh"));
    }

    public void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }

    public ArrayList<DeviceInfo> getDevices() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        // This device is built on each call from RESOURCE, with no location and true as its last
        // flag; entries stored by update always pass false there.
        list.add(new DeviceInfo(0, XmppClient.RESOURCE, XmppClient.RESOURCE, null, true));
        synchronized (devices) {
            list.addAll(devices.values());
        }
        return list;
    }
}
