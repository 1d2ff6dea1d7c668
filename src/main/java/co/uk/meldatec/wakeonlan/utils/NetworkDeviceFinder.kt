/*
 * Scans the local IPv4 subnets for hosts that answer and reports them through a
 * DeviceScanListener. startScan first builds an IP-to-MAC table from `ip neigh`, /proc/net/arp and
 * a native neighbour reader. It then starts a background thread that gives one AddressProbe per
 * host address to a 64-thread pool. Each probe that gets a reply works out a hostname and MAC,
 * adds a DeviceItem to the shared list and calls onDeviceFound from its worker thread. When the
 * pool ends, scanning is cleared and the final callback is posted on the UI thread, so context
 * must be an Activity.
 */
package co.uk.meldatec.wakeonlan.utils

import scan.DeviceItem
import scan.DeviceScanListener

import android.app.Activity
import android.content.Context
import android.os.ParcelFileDescriptor

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import netbios.NbtNameQuery
import netbios.NbtHostQuery

import t0.g_2

class NetworkDeviceFinder(private val context: Context, private val deviceFindListener: DeviceScanListener) {

    companion object {
        init {
            // Loads the native library once per process, before any call to nativeIPNeigh can be
            // made.
            System.loadLibrary("ipneigh")
        }

        /**
         * Runs on the thread made by startScan and blocks it until every probe ends or the wait
         * times out.
         */
        private fun runSubnetScan(deviceFinder: NetworkDeviceFinder) {
            val executorService = Executors.newFixedThreadPool(64)
            try {
                val enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces()
                while (enumNetworkInterfaces.hasMoreElements()) {
                    val networkInterface = enumNetworkInterfaces.nextElement()
                    val enumInetAddresses = networkInterface.inetAddresses
                    while (enumInetAddresses.hasMoreElements()) {
                        val inetAddress = enumInetAddresses.nextElement()
                        if (!inetAddress.isLoopbackAddress && (inetAddress is Inet4Address)) {
                            val s = inetAddress.getHostAddress()
                            val str = s.substring(0, s.lastIndexOf(".") + 1)
                            for (i in 0..254) {
                                // Each IPv4 interface that is not loopback queues 255 probes, all
                                // sharing the one macTable built before this thread started.
                                executorService.execute(co.uk.meldatec.wakeonlan.utils.AddressProbe(str + (i + 1), deviceFinder.macTable))
                            }
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
            // shutdown lets already queued probes finish but accepts no new ones, which
            // awaitTermination below depends on.
            executorService.shutdown()
            try {
                // true only if all probes ended within ten minutes; on false or interruption the
                // code falls through to the error path.
                val res = executorService.awaitTermination(10, TimeUnit.MINUTES)
                // Cleared before notifying, so a listener can call startScan again from its
                // callback.
                deviceFinder.scanning = false
                if (res) {
                    (deviceFinder.context as Activity).runOnUiThread { notifyFound(deviceFinder) }
                    return
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            deviceFinder.scanning = false
            (deviceFinder.context as Activity).runOnUiThread { notifyFailed(deviceFinder) }
        }

        private fun notifyFound(networkDeviceFinder: NetworkDeviceFinder) {
            // Passes the live synchronized list itself, which the next startScan clears.
            networkDeviceFinder.deviceFindListener.onScanFinished(networkDeviceFinder.devices)
        }

        private fun notifyFailed(networkDeviceFinder: NetworkDeviceFinder) {
            networkDeviceFinder.deviceFindListener.onScanError(2)
        }
    }

    external fun nativeIPNeigh(fileDescriptor: Int): Int

    /**
     * Milliseconds given to isReachable for each probe; startScan refuses to run when it is 0.
     */
    var timeout: Int = 500
        private set

    private var scanning = false
    /**
     * Synchronized because pool threads add to it concurrently while the UI thread may clear or
     * read it.
     */
    private val devices = Collections.synchronizedList(mutableListOf<DeviceItem>())
    private var macTable = HashMap<String, String>()

    /**
     * Gives `ip neigh` entries priority: ARP file lines only add IPs the neighbour table did not
     * already have.
     */
    private fun parseArpTable(): HashMap<String, String> {
        val macList = HashMap<String, String>()
        var line: String
        var splitLine: Array<String>

        macList.putAll(readNeighbourTable())

        // Fetch ARP table
        val arpLines = readArpFile()
        for (i in 0 until arpLines.count()) {
            line = arpLines[i]
            // /proc/net/arp columns are IP, HW type, flags, HW address, so index 3 is the MAC; the
            // header line fails the MAC pattern and is skipped.
            splitLine = line.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (splitLine.size >= 4) {
                val mac = splitLine[3]
                // Skips all-zero MACs, which the ARP table holds for entries not yet resolved.
                if (mac.matches("..:..:..:..:..:..".toRegex()) && splitLine[3] != "00:00:00:00:00:00" && !macList.containsKey(splitLine[0])) {
                    macList[splitLine[0]] = splitLine[3]
                }
            }
        }
        return macList
    }

    private fun readNeighbourTable(): HashMap<String, String> {
        val macList = HashMap<String, String>()
        try {
            val process = Runtime.getRuntime().exec("ip neigh show")
            // Waits for the command to exit before reading its output, so the map holds only what
            // the process printed in full.
            process.waitFor()
            process.exitValue()
            val ipNeighReader = BufferedReader(InputStreamReader(process.inputStream))
            var lineData: String
            var lineSpl: Array<String>
            var ipAddress: String
            var macAddress: String
            while (true) {
                lineData = ipNeighReader.readLine() ?: break
                lineSpl = lineData.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (lineSpl.size > 4) {
                    ipAddress = lineSpl[0]
                    macAddress = lineSpl[4]
                    macList[ipAddress] = macAddress
                }
            }
            ipNeighReader.close()
            process.destroy()
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
        return macList;
    }

    private fun readArpFile(): ArrayList<String> {
        val arpTable = ArrayList<String>()
        var reader: BufferedReader? = null
        val arpFile = File("/proc/net/arp")
        // An unreadable file gives an empty list rather than an exception.
        if (!arpFile.canRead()) {
            return arpTable
        }
        try {
            reader = BufferedReader(FileReader("/proc/net/arp"))
            while (true) {
                val tmpString = reader.readLine() ?: break
                arpTable.add(tmpString)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return arpTable
    }

    private val incompleteStatus = "INCOMPLETE"

    private val failedStatus = "FAILED"

    /**
     * Reads neighbour lines from a pipe filled by native code, dropping link-local, loopback,
     * FAILED and INCOMPLETE entries.
     */
    private fun readNativeNeighbours(): HashMap<String, String> {
        val map = HashMap<String, String>()
        try {
            val pfds: Array<ParcelFileDescriptor> = ParcelFileDescriptor.createPipe()
            val input = pfds[0]
            val output = pfds[1]
            val istream: InputStream = ParcelFileDescriptor.AutoCloseInputStream(input)

            // The native call writes the neighbour table into the write end of the pipe
            if (nativeIPNeigh(output.detachFd()) != 0) {
                istream.close()
                return map
            }
            val reader = BufferedReader(InputStreamReader(istream, StandardCharsets.UTF_8))
            var line: String

            while (true) {
                try {
                    line = reader.readLine() ?: break
                } catch (e: IOException) {
                    reader.close()
                    break
                }
                // Whitespace split with the same layout as ip neigh: IP first, MAC at index 4,
                // state as the last column.
                val columns = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (columns.size <= 4) {
                    continue
                }

                val ipAddress = columns[0]
                val inetAddr: InetAddress = try {
                    // getByName on a numeric address only parses it; lines whose first column is
                    // not an address are skipped.
                    InetAddress.getByName(ipAddress)
                } catch (unknownHostException: UnknownHostException) {
                    continue
                }

                if (inetAddr.isLinkLocalAddress || inetAddr.isLoopbackAddress) {
                    continue
                }

                val macAddress = columns[4]
                val status = columns[columns.size - 1]

                if (failedStatus == status) continue
                if (incompleteStatus == status) continue
                map[ipAddress] = macAddress
            }
            reader.close()
        } catch (ignored: Exception) {
        }
        return map
    }

    fun startScan() {
        // Ignores the call while a scan is running, so only one background scan thread exists at a
        // time.
        if (scanning) return
        devices.clear()

        if (timeout == 0) {
            deviceFindListener.onScanError(1)
            return
        }

        scanning = true
        deviceFindListener.onScanStarted()
        try {
            // Native entries are put last, so they overwrite ip neigh and ARP MACs for the same
            // IP.
            macTable = parseArpTable()
            macTable.putAll(readNativeNeighbours())
        } catch (e: Exception) { }

        Thread { runSubnetScan(deviceFinder = this) }.start()
    }

    /**
     * One probe per address: a reply within timeout makes a DeviceItem, and no reply or an
     * IOException produces nothing.
     */
    inner class AddressProbe(private val ipAddress: String, private val macList: HashMap<String, String>) : Runnable {
        override fun run() {
            try {
                val p = InetAddress.getByName(ipAddress)
                var hostname = ""
                var macAddress = ""

                val start = System.currentTimeMillis()
                if (p.isReachable(timeout)) {
                    // Calculate time
                    val time = System.currentTimeMillis() - start

                    // Get hostname of machine, dropping it when it is only the numeric address
                    hostname = p.getHostName()
                    if (hostname.replace(".", "").toLongOrNull() != null) hostname = ""

                    // Get MAC address of machine
                    try {
                        macAddress = macList[ipAddress].orEmpty()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Try and get hostname via NetBIOS if failed to resolve DNS name
                    if (hostname.isEmpty()) {
                        try {
                            // NetBIOS is only tried when DNS gave no name; index 0 is used as the
                            // name and index 3 as the MAC in dashed form.
                            val s = NbtNameQuery(500).query(p)
                            if(s.isNotEmpty()) {
                                val name = s[0] ?: ""
                                if(name.isNotEmpty() && name != "WORKGROUP") hostname = name
                                // A non-zero NetBIOS MAC overrides the one from the neighbour
                                // table.
                                if(s[3]?.replace("-", ":") != "00:00:00:00:00:00") macAddress = s[3]?.replace("-", ":") ?: ""
                            }
                        } catch(e: Exception) { }
                    }

                    // Try and get MAC address via NetBIOS address lookup
                    if (macAddress.isEmpty()) {
                        try {
                            // Used only when no MAC is known yet; the first non-zero result is
                            // formatted as upper-case hex pairs joined by colons.
                            for(address in g_2.i(ipAddress)) {
                                if(address.t().joinToString(":") { "%02x".format(it) } == "00:00:00:00:00:00") continue
                                macAddress = address.t().joinToString(":") { "%02x".format(it) }.uppercase(Locale.ROOT)
                                break
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // Normalizes any dashed MAC to colon form, whichever source supplied it.
                    macAddress = macAddress.replace("-", ":")

                    // Checked again because the NetBIOS name could also be a bare numeric address.
                    if (hostname.replace(".", "").toLongOrNull() != null) hostname = ""

                    // Try and resolve NetBIOS hostname if DNS resolution fails
                    if (hostname.isEmpty()) {
                        try {
                            val s = NbtHostQuery(500).query(p)
                            val name = s.firstOrNull() ?: ""
                            if(name.trim().isNotEmpty()) hostname = name
                        } catch (e: Exception) {
                        }
                    }

                    // Use IP address as host name if failed to resolve
                    if(hostname.isEmpty()) hostname = ipAddress

                    val deviceItem = DeviceItem(ipAddress, hostname, macAddress, time)

                    // Add device details to list
                    synchronized(NetworkDeviceFinder::class.java) {
                        devices.add(deviceItem)
                    }

                    // Notify listener
                    deviceFindListener.onDeviceFound(deviceItem)
                }
            } catch (e: IOException) {
            }
        }
    }
}
