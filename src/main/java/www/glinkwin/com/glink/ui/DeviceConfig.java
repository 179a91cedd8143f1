/*
 * Reads and writes a device's network and account settings over UDP. The settings form a fixed
 * 387-byte record, sent to port 8008 of deviceAddr behind an 18-byte header whose first two bytes
 * carry a request id. getConfig starts a sender that repeats the read request every 500 ms, and a
 * receiver that unpacks a 405-byte reply with updateConfig and posts MSG_GET_CONFIG. Callers then
 * change fields with modifyConfig and call setConfig, whose thread re-sends the packed record
 * until that same receiver sees an 18-byte write acknowledgement. Every thread shares mSock and
 * the run, readrun and writerun flags, and destroy closes the socket to end them.
 */
package www.glinkwin.com.glink.ui;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.TimeZone;

import www.glinkwin.com.glink.Utils.Utils;
import www.glinkwin.com.glink.common.JCType;

public class DeviceConfig {
    //////////////////// Type declare ///////////////////////////////////////////////
    public final static int MSG_GET_CONFIG              = 0x712A3001;
    /**
     * Posted once the device acknowledges a write with a bare 18-byte header carrying
     * DEVCONFIG_ID_WRITE.
     */
    public final static int MSG_SET_CONFIG              = 0x712A3002;
    /**
     * Posted when receive fails while a read request is still outstanding, for example after
     * destroy closes the socket mid-read.
     */
    public final static int MSG_GET_CONFIG_EXIT      = 0x712A3003;
    /** The device's address on its access point; a run off the phone points it where its stand-in listens. */
    public static String deviceIp = "192.168.8.1";

    //////////////////// Device Config Data /////////////////////////////////////////
    short crc16;
    /**
     * Record header: id at bytes 0-1, lens at 2-3 and dev_ver at 4-5, all through JCType's short
     * conversion.
     */
    short id;
    short lens;										// 2
    short dev_ver;									// 2

    /**
     * Fixed 64-byte fields at record offsets 8 and 72; the length bytes at 6 and 7 say how many
     * bytes of each are in use.
     */
    public byte[] wifi_ssid = new byte[0x40];				// 64
    public byte[] wifi_pwd = new byte[0x40];				// 64
    public byte wifi_ssid_lens;
    public byte wifi_pwd_lens;

    /**
     * dhcp sits at offset 136, followed by ip, gw, mask and dns as four-byte ints at 137, 141, 145
     * and 149.
     */
    public byte dhcp;                               // 1
    public int ip;                                        // 4
    public int gw;                                          // 4
    public int mask;                                        // 4
    public int dns;                                        //4

    /**
     * name is at 154 with its length byte at 153, cid at 186, and pwd at 203 with its length byte
     * at 202.
     */
    public byte[] name = new byte[0x20];					// 32
    public byte[] cid = new byte[0x10];						// 16
    byte name_lens;
    public byte[] pwd = new byte[0x20];					// 32
    public byte pwd_lens;

    /**
     * srvip is at 235 and srvport at 239.
     */
    int srvip;										// 4
    short srvport;									// 2


    /**
     * utc_name fills offsets 241-256; rev holds 128 bytes, but only 118 of them are moved to and
     * from the record at 267.
     */
    byte[] utc_name = new byte[0x10];						// 16
    byte[] rev = new byte[128];

    /**
     * Six bytes at 261, between the time-zone offset and rev.
     */
    public byte[] wifi_bssid = new byte[6];						// 6

    private Handler mHandle;

    private int configMode;

    /////////////////////// Socket define ///////////////////////////////////////////
    private DatagramSocket mSock;
    /**
     * Request ids go into the first two header bytes, low byte first, and a write acknowledgement
     * echoes DEVCONFIG_ID_WRITE.
     */
    private short DEVCONFIG_ID_WRITE = 0x0101;
    private short DEVCONFIG_ID_READ = 0x0102;
    private short DEVCONFIG_ID_ERR = (short)0x8101;

    /**
     * An 18-byte read request in which only the first two bytes are set; the rest stay zero.
     */
    byte[] command = new byte[18];

    ///////////////////////// Thread control flag //////////////////////////////////
    private boolean readrun = false;
    /**
     * readrun keeps the request loop alive and writerun the write loop; the receiver clears both
     * on a reply or on a socket error.
     */
    private boolean writerun = false;
    /**
     * Set only by updateConfig; saveConfig refuses to pack anything until it is true.
     */
    private boolean readok = false;
    /**
     * Cleared only by destroy, which ends the request loop and the receiver.
     */
    private boolean run = true;

    InetAddress deviceAddr;
    /**
     * A single 1024-byte packet is reused by every receive, which is large enough for the 405-byte
     * config reply.
     */
    private DatagramPacket receivePacket;

    ///////////////////////// method  ////////////////////////////////////////////////////////////
    private boolean updateConfig(byte[] data, int offset)
    {
        // Unpacks the record from index 0 of data using the offsets listed at the fields, then
        // marks the config as read so that saveConfig will accept it.
        id = JCType.byte2short(data, 0);
        lens = JCType.byte2short(data, 2);
        dev_ver = JCType.byte2short(data, 4);

        wifi_ssid_lens = data[6];
        wifi_pwd_lens = data[7];
        System.arraycopy(data, 8, wifi_ssid, 0, 64);
        System.arraycopy(data, 72, wifi_pwd, 0, 64);

        dhcp = data[8+64*2];
        ip = JCType.byte2int(data, 9+64*2);
        gw = JCType.byte2int(data, 13+64*2);
        mask = JCType.byte2int(data, 17+64*2);
        dns = JCType.byte2int(data, 21+64*2);

        name_lens = data[25+64*2];
        System.arraycopy(data, 26+64*2, name, 0, 32);
        System.arraycopy(data, 58+64*2, cid, 0, 16);
        pwd_lens = data[74+64*2];
        System.arraycopy(data, 75+64*2, pwd, 0, 32);

        srvip = JCType.byte2int(data, 107+64*2);
        srvport = JCType.byte2short(data, 111+64*2);
        System.arraycopy(data, 113+64*2, utc_name, 0, 16);

        System.arraycopy(data, 133+64*2, wifi_bssid, 0, 6);
        // 118 bytes starting at 267 end at 384, just before the CRC at 385-386 (257+128). The
        // time-zone bytes at 257-260 are not read back.
        System.arraycopy(data, 139+64*2, rev, 0, 118);

        crc16 = JCType.byte2short(data, 257+64*2);

        readok = true;
        return true;
    }

    public int modifyConfig(String strcid,String usrpwd,byte[] ssid ,String wifipwd,byte[] bssid)
    {
        // Returns 0 for a null argument, a strcid that is not 16 characters, an empty ssid or an
        // empty Wi-Fi password. Returns -2 when the user password is under 8 characters: "abc123"
        // gives -2, even with an empty Wi-Fi password, because that check comes later. Returns 1
        // once the fields are replaced.
        int result = 0;
        if(strcid == null || ssid == null || usrpwd == null
                ||wifipwd == null)
            return result;
        if(strcid.length() != 16 || ssid.length < 1)
            return result;
        if(usrpwd.length()<8)
        {
            return -2;
        }
        if(wifipwd.length()<1)
            return result;

        // Lengths are stored as bytes. The copies below need ssid and the Wi-Fi password within 64
        // bytes, the user password within 32 and bssid at least 6 bytes, or arraycopy throws.
        wifi_pwd_lens = (byte)wifipwd.length();
        wifi_ssid_lens = (byte)ssid.length;
        pwd_lens = (byte)usrpwd.length();
        // Zeroing first keeps the tail of a longer earlier value out of each padded field.
        Arrays.fill(pwd, (byte) 0);
        Arrays.fill(wifi_ssid, (byte) 0);
        Arrays.fill(wifi_pwd, (byte) 0);
        System.arraycopy(ssid, 0, wifi_ssid, 0, wifi_ssid_lens);
        System.arraycopy(wifipwd.getBytes(), 0, wifi_pwd, 0, wifi_pwd_lens);
        System.arraycopy(usrpwd.getBytes(), 0, pwd, 0, pwd_lens);
        System.arraycopy(bssid, 0, wifi_bssid, 0, 6);
        result = 1;
        return  result;
    }
    private boolean saveConfig(byte[] data, int offset)
    {
        // Fields such as id, lens, name and rev come only from a record read off the device, so
        // until one arrives data is left untouched.
        if(!readok)
            return false;
        JCType.short2byte(id, data, 0);
        JCType.short2byte(lens, data, 2);
        JCType.short2byte(dev_ver, data,  4);

        data[6] = wifi_ssid_lens;
        data[7] = wifi_pwd_lens;
        System.arraycopy(wifi_ssid, 0, data, 8, 64);
        System.arraycopy(wifi_pwd, 0, data, 72, 64);

        data[8+64*2] = dhcp;
        JCType.int2byte(ip, data, 9+64*2);
        JCType.int2byte(gw, data, 13+64*2);
        JCType.int2byte(mask, data, 17+64*2);
        JCType.int2byte(dns, data, 21+64*2);

        data[25+64*2] = name_lens;
        System.arraycopy(name, 0, data, 26+64*2, 32);
        System.arraycopy(cid, 0, data, 58+64*2, 16);
        data[74+64*2] = pwd_lens;
        System.arraycopy(pwd, 0, data, 75+64*2, 32);

        JCType.int2byte(srvip, data, 107+64*2);
        JCType.short2byte(srvport, data, 111+64*2);
        // Only the first three bytes of utc_name are overwritten; the rest keep what the device
        // sent.
        utc_name[0] = 'G';  utc_name[1] = 'M'; utc_name[2] = 'T';
        System.arraycopy(utc_name, 0, data, 113+64*2, 16);
        TimeZone mTimeZone = TimeZone.getDefault();
        // Raw offset from UTC in milliseconds, without daylight saving. For example UTC+8 gives
        // 28800000, written at 257-260 between utc_name and wifi_bssid.
        JCType.int2byte( mTimeZone.getRawOffset(), data, 129+64*2);
        System.arraycopy(wifi_bssid, 0, data, 133+64*2, 6);
        System.arraycopy(rev, 0, data, 139+64*2, 118);

        // The CRC covers the first 385 bytes and is stored in the last two.
        crc16 = Utils.crc16(data, 0, 257+64*2);
        JCType.short2byte(crc16, data, 257+64*2);
        return true;
    }

    public DeviceConfig(final Handler handle)
    {
        // The socket binds to any free local port, and the device replies to that port, which is
        // why the sender and the receiver share mSock.
        mHandle = handle;

        try {
            deviceAddr = InetAddress.getByName(deviceIp);
            receivePacket = new DatagramPacket(new byte[1024], 1024);
        } catch (UnknownHostException e) {
        }
        try {
            mSock = new DatagramSocket();
            mSock.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public int setConfig()
    {
        // Repeats the write every 500 ms until writerun is cleared. Only the getConfig receiver
        // (on an acknowledgement or an error) or destroy clears it, so getConfig must already be
        // running and must have filled the record.
        configMode = 2;
        writerun = true;
        Thread wrtThread = new Thread()
        {
            @Override
            public void run() {
                // 387 bytes: 385 bytes of fields plus the two-byte CRC.
                byte[] cdata = new byte[257+64*2+2];
                saveConfig(cdata, 0);
                // The 18-byte header plus the record makes 405 bytes, the exact length the
                // receiver treats as a config reply.
                byte[] buffer = new byte[257+64*2+2+18];

                System.arraycopy(cdata, 0, buffer, 18, cdata.length);

                buffer[0] = (byte) (DEVCONFIG_ID_WRITE&0xFF);
                buffer[1] = (byte) ((DEVCONFIG_ID_WRITE>>8)&0xFF);

                DatagramPacket udpPacket = new DatagramPacket(buffer, buffer.length, deviceAddr, 8008);

                while(writerun)
                {
                    try {
                        mSock.send(udpPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The packet is rebuilt after a failed send and the loop keeps retrying.
                        udpPacket = new DatagramPacket(buffer, buffer.length, deviceAddr, 8008);
                    }
                    try{Thread.sleep(500);}catch(Exception ex){}
                }
            }
        };
        wrtThread.start();
        return 0;
    }

    public void destroy()
    {
        // Closing the socket makes the blocked receive call throw, and the cleared flags then end
        // the loops.
        mSock.close();
        run = false;
        readrun = false;
        writerun = false;
    }

    public int getConfig()
    {
        // Each call starts a fresh sender and receiver on the shared socket.
        configMode = 1;
        Thread sendThread = new Thread ()
        {
            @Override
            public void run() {
                try {
                    // The 300 ms wait, plus 500 ms before each send, puts the first request about
                    // 800 ms after the call.
                    Thread.sleep(300);
                } catch (Exception exce) {
                }

                command[0] = (byte) (DEVCONFIG_ID_READ & 0xFF);
                command[1] = (byte) ((DEVCONFIG_ID_READ >> 8) & 0xFF);

                DatagramPacket udpPacket = new DatagramPacket(command, command.length, deviceAddr, 8008);

                // The loop ends when the receiver gets a full config or a write acknowledgement,
                // or when destroy runs.
                readrun = true;
                while (readrun && run) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception exce) {
                    }

                    try {
                        mSock.send(udpPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        udpPacket = new DatagramPacket(command, command.length, deviceAddr, 8008);
                    }
                }
            }
        };
        sendThread.start();

        Thread recvThread = new Thread()
        {
            @Override
            public void run() {
                while(run){
                    try {
                        mSock.receive(receivePacket);
                        // Datagrams from any host other than deviceAddr are dropped.
                        if(deviceAddr != null && !deviceAddr.equals(receivePacket.getAddress()))
                            continue;
                        byte[] recvdata = receivePacket.getData();

                        // 405 bytes means an 18-byte header plus a 387-byte record; the header is
                        // skipped, and the request loop is stopped before unpacking.
                        if(receivePacket.getLength() == (257+64*2+2+18))
                        {
                            byte[] cdata = new byte[257+64*2+2];
                            System.arraycopy(recvdata, 18, cdata, 0, cdata.length);
                            readrun = false;
                            if(updateConfig(cdata, 0))
                            {
                                mHandle.sendEmptyMessage(MSG_GET_CONFIG);
                            }
                        }
                        else if(receivePacket.getLength() == 18)
                        {
                            // An 18-byte reply is a bare header, and only the write id counts. It
                            // posts MSG_SET_CONFIG and ends both send loops.
                            short id = JCType.byte2short(recvdata, 0);
                            if(id == DEVCONFIG_ID_WRITE)
                            {
                                mHandle.sendEmptyMessage(MSG_SET_CONFIG);
                                readrun = false;
                                writerun = false;
                            }
                        }
                    } catch (IOException e) {
                        // After destroy, run is false, so the loop exits after this handler. Any
                        // other receive error also stops both send loops, but the receiver keeps
                        // listening while run is true.
                        if(readrun)
                            mHandle.sendEmptyMessage(MSG_GET_CONFIG_EXIT);
                        readrun = false;
                        writerun = false;
                    }
                }
            }
        };
        recvThread.start();

        return 0;
    }

}
