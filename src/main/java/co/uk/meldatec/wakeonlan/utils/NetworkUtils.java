package co.uk.meldatec.wakeonlan.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils
{
    private static final Pattern ipv4Pattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * Looks up the MAC address associated with an IP address
     * @param ipAddress Ip address
     * @return Mac address
     */
    public static String lookupMacAddress(String ipAddress)
    {
        String macAddress = null;
        if (ipAddress != null)
        {
            BufferedReader br = null;
            try
            {
                // Each row of /proc/net/arp splits into IP address, HW type, flags and HW address,
                // so index 0 is the IP and index 3 is the MAC.
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = br.readLine()) != null)
                {
                    String[] splitted = line.split(" +");
                    if (splitted.length >= 4)
                    {
                        String mac = splitted[3];
                        if (ipAddress.equals(splitted[0]))
                        {
                            macAddress = mac;
                            // A row for the IP whose address column is not in xx:xx:xx:xx:xx:xx
                            // form ends the search with "".
                            if (mac.matches("..:..:..:..:..:.."))
                            {
                                break;
                            }
                            else
                            {
                                macAddress = "";
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A null IP, an IP with no row and a read error all return "".
        if (macAddress == null)
        {
            macAddress = "";
        }

        return macAddress;
    }

    /**
     * Runs a shell command and returns the output
     *
     * @param command command to run
     * @param asRoot  whether to start a root shell first
     * @return string output of the command
     */
    public static String runCommand(String command, boolean asRoot)
    {
        Process process;

        // Get process
        if (asRoot)
        {
            try
            {
                // The command is fed to su's stdin and followed by "exit", so the root shell ends
                // once the command finishes and the reads below reach end of stream.
                process = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                os.writeBytes(command + "\n");
                os.writeBytes("exit\n");
                os.flush();
            }
            catch (IOException e)
            {
                // If su cannot be started, the command runs without root instead.
                try
                {
                    process = Runtime.getRuntime().exec(command);
                }
                catch (IOException ex)
                {
                    Log.e("Network", "Error while pinging", ex);
                    return "";
                }
            }
        }
        else
        {
            try
            {
                process = Runtime.getRuntime().exec(command);
            }
            catch (IOException e)
            {
                Log.e("Network", "Error while pinging", e);
                return "";
            }
        }

        String output = "";
        BufferedReader reader;

        try
        {
            // Get standard output
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Output the result from the ping commands
            String line;
            // All of stdout is read before stderr. The result is stdout, then stderr, then "Exit
            // Code: N". N is missing if the wait is interrupted.
            while ((line = reader.readLine()) != null)
            {
                output += line + "\n";
            }
            reader.close();

            // Get error output
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // Output the result from the ping commands
            while ((line = reader.readLine()) != null)
            {
                output += line + "\n";
            }

            reader.close();

            // Get Exit Value
            try
            {
                output += "Exit Code: " + process.waitFor();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException e)
        {
            Log.e("Network", "Error while pinging", e);
            return "";
        }

        return output;
    }

    /**
     * The 'enhanced' host status check. Can ping, wait for the ping to return data, and then check ports
     *
     * @param context     context from main activity
     * @param host        host to check
     * @param port        a known working port number if possible
     * @param checkPort   a single port to check, if greater than 0
     * @param networkSSID the wifi network the host belongs to
     * @return open port number. Returns -1 if nothing found, -2 if on the wrong wifi network, or 0 if the host
     *         answered a ping.
     */
    public static int checkHostStatus(Context context, String host, int port, int checkPort, String networkSSID)
    {
        return checkHostStatusWithPingCount(context, host, port, checkPort, 1, networkSSID);
    }

    /**
     * The 'enhanced' host status check. Can ping, wait for the ping to return data, and then check ports
     *
     * @param context     context from main activity
     * @param host        host to check
     * @param port        a known working port number if possible
     * @param checkPort   a single port to check, if greater than 0
     * @param pingCount   the amount of pings to do
     * @param networkSSID the wifi network the host belongs to
     * @return open port number. Returns -1 if nothing found, -2 if on the wrong wifi network, or 0 if the host
     *          answered a ping.
     */
    public static int checkHostStatusWithPingCount(Context context, String host, int port, int checkPort, int pingCount, String networkSSID)
    {
        try
        {
            // An absent pref_auto_ping or a value of "0" turns checking off, reported as -1.
            if (!AppPreferences.hasPref(context, "pref_auto_ping")
                    || AppPreferences.getString(context, "pref_auto_ping").equalsIgnoreCase("0"))
            {
                // Auto ping is off
                return -1;
            }

            // Check if we are on the wrong wifi...
            try
            {
                WifiManager wiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wiInf = wiMan.getConnectionInfo();
                // getSSID() wraps the name in quotes, and these are stripped before comparing.
                String thisSSID = wiInf.getSSID().replace("\"", "");

                // -2 is returned only when a network name is stored (not "" or "N/A"), it differs
                // from the current one, and the host is a site-local address such as 192.168.x.x.
                // Any failure here falls through to a normal check.
                if (!networkSSID.equalsIgnoreCase("")
                        && !networkSSID.equalsIgnoreCase("N/A")
                        && !thisSSID.equalsIgnoreCase(networkSSID))
                {
                    if (Inet4Address.getByName(host).isSiteLocalAddress())
                    {
                        // Looks like we may be on the wrong network
                        // We would be checking a private address from the wrong wifi.
                        return -2;
                    }
                }
            }
            catch (Exception e)
            {
                // This is testing if we are on the wrong wifi network.
                // If anything has gone wrong, assume we are on the right one...
            }

            int openPort = -1;

            // A positive checkPort means one connect attempt and nothing else. The timeout is 150
            // ms for site-local hosts and 1000 ms otherwise.
            if (checkPort > 0)
            {
                int timeout=1000;
                try
                {
                    if (Inet4Address.getByName(host).isSiteLocalAddress())
                    {
                        timeout = 150;
                    }
                }
                catch (UnknownHostException ex)
                {
                    // Do nothing
                }

                openPort = (isPortOpen(host, checkPort, timeout));
                Log.i("StatusCheck", "Checking " + host + ". " + (openPort >= 0 ? "Online" : "Offline"));
                return openPort;
            }

            // With ping enabled, port 0 skips this first scan and goes straight to ping.
            if (port != 0 || !AppPreferences.getBoolean(context, "pref_auto_ping_enabled"))
            {
                openPort = findOpenPort(context, host, port);
            }

            if (!AppPreferences.getBoolean(context, "pref_auto_ping_enabled") && openPort == -1)
            {
                Log.i("StatusCheck", "Checking " + host + ". " + (openPort >= 0 ? "Online" : "Offline"));
            }

            if (AppPreferences.getBoolean(context, "pref_auto_ping_enabled") && (openPort == -1 || openPort == 0))
            {
                // -W 2 limits the wait for each reply and -w 2 the whole run to two seconds. -n
                // skips name lookups, and a pingCount of -1 becomes a single ping.
                String exec = "ping -W 2 -w 2 -n -c " + (pingCount == -1 ? "1" : String.valueOf(pingCount)) + " " + host;
                boolean asRoot = (AppPreferences.hasPref(context, "pref_auto_ping_root") && AppPreferences.getBoolean(context, "pref_auto_ping_root"));
                String pingResult = runCommand(exec, asRoot);
                // When ping reports "permission denied", root is switched off so later checks run
                // unprivileged.
                if (pingResult.toLowerCase().contains("permission denied"))
                {
                    AppPreferences.saveBoolean(context, "pref_auto_ping_root", false);
                }

                boolean pingOK = true;
                if (pingResult.contains("0 received") || pingResult.contains("100% packet loss"))
                {
                    pingOK = false;
                }

                boolean hostOK = true;
                // The host counts as answering if a reply line names it or the command's exit code
                // was 0.
                if (!pingResult.contains("bytes from " + host) && !pingResult.endsWith("Exit Code: 0"))
                {
                    hostOK = false;
                }

                // 0 means the host answered a ping. Otherwise the port scan below decides.
                openPort = (pingOK && hostOK) ? 0 : -1;

                if (openPort != 0)
                {
                    openPort = findOpenPort(context, host, port);

                    if (openPort != -1)
                    {
                        return openPort;
                    }
                }

                Log.i("StatusCheck", "Checking " + host + ". " + (openPort >= 0 ? "Online" : "Offline"));
            }

            return openPort;
        }
        catch (Exception ex)
        {
            // Always return not found if an error occurs
            return -1;
        }
    }

    /**
     * This method will attempt to connect to a variety of commonly found open ports on a device
     *
     * @param context used for settings and messages
     * @param host    the host name to check
     * @param port    a known good port, if we have one
     * @return the open port number if one is found, and -1 otherwise
     */
    public static int findOpenPort(Context context, String host, int port)
    {
        // Find open port
        int openPort = -1;

        // make sure a port list is set
        String ports = AppPreferences.getString(context, "pref_auto_ping_ports");
        // With a blank port list nothing is tried, not even the known port, and -1 is returned.
        if (ports != null && ports.trim().length() > 0)
        {
            ArrayList<String> portList = new ArrayList<>();
            ArrayList<String> tempPortList = new ArrayList<>();

            // Split ports by comma
            Collections.addAll(portList, ports.split(","));
            for (String s : portList)
            {
                tempPortList.add(s.trim());
            }
            portList = (ArrayList<String>) tempPortList.clone();

            // The known port is tried first, so leave it out of the list
            if (port != -1 && portList.contains(String.valueOf(port)))
            {
                portList.remove(String.valueOf(port));
            }

            // Put lower timeout value for local addresses (it's a bit hacky)
            int timeout = 1000;
            try
            {
                if (Inet4Address.getByName(host).isSiteLocalAddress())
                {
                    if (AppPreferences.getBoolean(context, "pref_auto_ping_enabled"))
                    {
                        timeout = 200;
                    }
                    else
                    {
                        timeout = 400;
                    }
                }
            }
            catch (UnknownHostException ex)
            {
                // Do nothing
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Checking " + host + ". Ports: ");

            // Try detected port
            try
            {
                if (port != -1)
                {
                    // Look for a default port as this may still be open and the first check is much quicker

                    Socket passed = new Socket();
                    passed.connect(new InetSocketAddress(host, port), timeout);
                    passed.close();
                    // Connection succeeded
                    openPort = port;
                    sb.append(port).append(" is open!");
                    Log.i("StatusCheck", sb.toString());
                    return openPort;
                }
            }
            catch (NumberFormatException nfe)
            {
                Log.e("Network", "Invalid port number: " + port);
            }
            catch (Exception ex)
            {
                sb.append(port).append(", ");
            }

            // Try other ports
            for (String portNumber : portList)
            {
                try
                {
                    Socket passed = new Socket();
                    passed.connect(new InetSocketAddress(host, Integer.parseInt(portNumber.trim())), timeout);
                    passed.close();
                    // Connection succeeded
                    openPort = Integer.parseInt(portNumber.trim());
                    sb.append(" closed.").append(portNumber).append(" is open!");
                    Log.i("StatusCheck", sb.toString());
                    return openPort;
                }
                catch (NumberFormatException nfe)
                {
                    Log.e("Network", "Invalid port number: " + portNumber);
                }
                catch (Exception ex)
                {
                    sb.append(portNumber).append(",");
                }
            }
        }

        return openPort;
    }

    /**
     * Checks if a host is listening on a specific port
     *
     * @param host    host to check
     * @param port    port to check for a response
     * @param timeout connection timeout in milliseconds
     * @return the port if it is open, and -1 otherwise
     */
    public static int isPortOpen(String host, int port, int timeout)
    {
        // try to connect within the timeout
        try
        {
            Socket passed = new Socket();
            passed.connect(new InetSocketAddress(host, port), timeout);
            passed.close();
            // Connection succeeded
            return port;
        }
        catch (Exception ex)
        {
            // Connection failed (no need to record an error)
            return -1;
        }
    }

    /**
     * Gets the local IP address of this phone
     *
     * @param useIPv4 true to return an IPv4 address, false to return an IPv6 address
     * @return this phone's ip address
     */
    public static String getLocalIpAddress(boolean useIPv4)
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    // Returns the first non-loopback address of the requested family, in interface
                    // enumeration order, or "" if none is found.
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        // Anything the IPv4 pattern rejects counts as IPv6.
                        boolean isIPv4 = isIpAddress(sAddr);
                        if (useIPv4)
                        {
                            if (isIPv4)
                            {
                                return sAddr;
                            }
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                int delim = sAddr.indexOf('%'); // drop ipv6 zone suffix
                                // For example "FE80::1%WLAN0" becomes "FE80::1". The string was
                                // upper-cased above.
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("Network", "Error getting ip address", ex);
        }

        return "";
    }

    /**
     * Gets the network broadcast address. Used to send Magic Packet.
     *
     * @return network broadcast address
     */
    public static String getBroadcastAddress()
    {
        try
        {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements())
            {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                if (networkInterface.isLoopback())
                {
                    continue;    // Don't want to broadcast to the loopback interface
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                {
                    // IPv6 addresses have no broadcast address, so this returns the first IPv4
                    // broadcast on a non-loopback interface. Returns "" if there is none.
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast == null)
                    {
                        continue;
                    }
                    return broadcast.getHostAddress();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Network", "Error getting broadcast address", e);
        }
        return "";
    }

    /**
     * Sends a magic packet to wake up a single machine
     *
     * @param mac          mac address to send magic packet to
     * @param ip           ip address to send packet to
     * @param backupIP     backup ip address to send the packet to
     * @param port         WOL port number
     * @param secureOnHex  SecureOn password for this machine (format: 00:00:00:00:00:00 or 00:00:00:00 or 000000000000)
     * @param repeatNumber the number of times to send the magic packet
     * @throws IOException
     */
    public static void sendWolPacket(String mac, String ip, String backupIP, int port, String secureOnHex, int repeatNumber) throws IOException
    {
        // Get MAC Parts
        String[] macParts = parseMacAddress(mac);

        // Get SecureOn Parts
        String[] secureOnParts = null;
        if (secureOnHex != null && secureOnHex.length() > 0)
        {
            secureOnParts = parseSecureOnPassword(secureOnHex);
        }

        // Prepare the MAC address bytes
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++)
        {
            macBytes[i] = (byte) Integer.parseInt(macParts[i], 16);
        }

        byte[] bytes;
        // Only a 4- or 6-byte SecureOn password is appended, giving 106 or 108 bytes. Other
        // lengths send the plain 102-byte packet.
        if (secureOnHex != null && secureOnParts != null && (secureOnParts.length == 4 || secureOnParts.length == 6))
        {
            // Add SECUREON if set
            bytes = new byte[102 + secureOnParts.length];
        }
        else
        {
            // The Magic Packet is 102 bytes long
            bytes = new byte[102];
        }

        // First 6 bytes are 0xFF
        for (int i = 0; i < 6; i++)
        {
            bytes[i] = (byte) 0xff;
        }

        // repeat the MAC into the magic packet
        for (int i = 6; i < 102; i += macBytes.length)
        {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

        if (secureOnParts != null)
        {
            byte[] secureOnBytes = new byte[secureOnParts.length];
            for (int i = 0; i < secureOnParts.length; i++)
            {
                secureOnBytes[i] = (byte) Integer.parseInt(secureOnParts[i], 16);
            }

            int j = 0;
            for (int i = 102; i < bytes.length; i++)
            {
                // append the SecureOn password after the magic packet
                if (j < secureOnBytes.length)
                {
                    bytes[i] = secureOnBytes[j];
                    j++;
                }
            }
        }

        // Each round sends to ip first, and failures there propagate. The send to backupIP is then
        // attempted, and its failures are only logged. A repeatNumber of 0 or less sends nothing.
        for (int i = 0; i < repeatNumber; i++)
        {
            InetAddress broadcastAddress = InetAddress.getByName(ip);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcastAddress, port);
            DatagramSocket socket = new DatagramSocket();
            try
            {
                socket.send(packet);
            }
            finally
            {
                socket.close();
            }

            // Try second address
            try
            {
                broadcastAddress = InetAddress.getByName(backupIP);
                packet = new DatagramPacket(bytes, bytes.length, broadcastAddress, port);
                socket = new DatagramSocket();
                socket.send(packet);
                socket.close();
            }
            catch (Exception e)
            {
                socket.close();
                Log.e("Network", "Error sending packet to IP address", e);
            }
        }
    }

    /**
     * Sends a packet to wake an individual device
     *
     * @param context       activity that called this method
     * @param name          device name
     * @param mac           mac address to send to
     * @param ip            ip address to send packet to
     * @param alternativeIP alternative ip address to send the packet to
     * @param port          WOL port number
     * @param secureOn      SecureOn password for this device
     * @return message for the user
     */
    public static String wakeDevice(final Context context, final String name, String mac, String ip, String alternativeIP,
                                    int port, String secureOn)
    {
        try
        {
            // packet_count is seeded to 3 by AppPreferences.initDefaults.
            sendWolPacket(mac, ip, alternativeIP, port, secureOn, AppPreferences.getInt(context, "packet_count"));

            // Toasts are posted to the main looper so this method can run on a background thread,
            // as the socket work requires.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, String.format(context.getString(R.string.device_woken), name), Toast.LENGTH_SHORT).show();
                }
            });

            return String.format(context.getString(R.string.device_woken), name);
        }
        catch (final SocketException e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (e.getMessage().contains("ENETUNREACH"))
                    {
                        Toast.makeText(context, context.getString(R.string.send_failed_no_network), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.send_failed) + ":\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            return context.getString(R.string.send_failed) + ":\n" + e.getMessage();
        }
        catch (final IllegalArgumentException e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, context.getString(R.string.send_failed) + ":\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            return context.getString(R.string.send_failed) + ":\n" + e.getMessage();
        }
        catch (Exception ex)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, context.getString(R.string.send_failed), Toast.LENGTH_LONG).show();
                }
            });

            Log.e("", "Sending failed", ex);
            return context.getString(R.string.send_failed);
        }
    }

    /**
     * Parses a MAC address string into an array
     *
     * @param mac a MAC address. Can be in the format: 00:00:00:00:00:00 or 00;00;00;00;00;00 or 000000000000 or a string with the MAC address somewhere inside it.
     * @return the MAC address parts; throws IllegalArgumentException if no valid MAC is found
     */
    public static String[] parseMacAddress(String mac)
    {
        if (mac == null)
        {
            throw new IllegalArgumentException("MAC Address is empty");
        }

        // Check if ";" has been used instead as the separator
        mac = mac.replace(";", ":");

        // Add in separator characters if needed
        if (mac.matches("([a-zA-Z0-9]){12}"))
        {
            // Inserts a colon before every second character after the first pair, so
            // "001122AABBCC" becomes "00:11:22:AA:BB:CC". Non-hex letters pass this test but fail
            // the hex search below.
            String tempMac = "";
            for (int i = 0; i < mac.length(); i++)
            {
                if (i > 1 && i % 2 == 0)
                {
                    tempMac += ":";
                }
                tempMac += mac.charAt(i);
            }

            mac = tempMac;
        }

        // Regex for finding MAC address in a block of text
        Matcher m = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})").matcher(mac);
        // Takes the first MAC in the text, allowing ':' or '-' separators. Splitting it gives
        // exactly six parts.
        if (m.find())
        {
            return m.group().split("(:|\\-)");
        }
        else
        {
            throw new IllegalArgumentException("Invalid MAC address");
        }
    }

    /**
     * Parse a SecureOn Password string into an array of 2 character parts
     *
     * @param secureOn either a 4 or 6 byte character string (e.g. 00:00:00:00:00:00 or 00;00;00;00 or 000000000000 or a string with the password somewhere inside it)
     * @return an array containing the secureOn password parts
     */
    public static String[] parseSecureOnPassword(String secureOn)
    {
        if (secureOn == null)
        {
            throw new IllegalArgumentException("MAC Address is empty");
        }

        // Check if ";" has been used instead as the separator
        secureOn = secureOn.replace(";", ":");

        // Add in separator characters if needed
        if (secureOn.matches("([a-zA-Z0-9]){12}"))
        {
            // Only a 12-character bare string gets separators, so a 4-byte password must already
            // contain them, e.g. "AA:BB:CC:DD".
            String tempSecureOn = "";
            for (int i = 0; i < secureOn.length(); i++)
            {
                if (i > 1 && i % 2 == 0)
                {
                    tempSecureOn += ":";
                }
                tempSecureOn += secureOn.charAt(i);
            }

            secureOn = tempSecureOn;
        }

        // Regex for finding a SecureOn password in a block of text
        Matcher m = Pattern.compile((secureOn.length() == 17) ? "((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})" : "((([0-9a-fA-F]){2}[-:]){3}([0-9a-fA-F]){2})").matcher(secureOn);
        if (m.find())
        {
            return m.group().split("(:|\\-)");
        }
        else
        {
            throw new IllegalArgumentException("Invalid SecureOn password");
        }
    }

    /**
     * Test whether a string is in ipv4 format
     *
     * @param str string to test
     * @return true if the string was ipv4 formatted, and false otherwise
     */
    public static boolean isIpAddress(String str)
    {
        return ipv4Pattern.matcher(str).matches();
    }
}
