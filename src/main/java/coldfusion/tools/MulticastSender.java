/*
 * Finds other servers on the network by multicasting a fixed scan message and collecting the UDP
 * replies. findServers sends one datagram to the given address on the configured scan port, then
 * receives replies until the overall timeout runs out. Each reply is read as a licence line and a
 * machine name, and the machines are grouped by licence in SnifferResults. MachineInfo compares by
 * name, so repeated replies from one machine count once per licence.
 */
package coldfusion.tools;

import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Scans for other servers: sends a scan to the licence scan port of the runtime settings and
 * gathers the answers, each a licence and a machine name, until the timeout.
 */
public class MulticastSender {

    public static final String SCAN = "CFSCAN";

    public static SnifferResults findServers(String address, int timeout, byte ttl) throws IOException {
        int port = ServiceFactory.getRuntimeService().getLicenseScanPort();
        SnifferResults results = new SnifferResults();
        try (MulticastSocket socket = new MulticastSocket()) {
            // ttl limits how many router hops the scan can travel.
            socket.setTimeToLive(ttl);
            byte[] scan = SCAN.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(scan, scan.length, InetAddress.getByName(address), port));
            // timeout is in milliseconds and limits the whole collection, not each receive.
            long end = System.currentTimeMillis() + timeout;
            // A reply longer than 1024 bytes is cut to the buffer. The buffer is reused, so each
            // reply is decoded before the next receive.
            byte[] buf = new byte[1024];
            // Each wait uses only the time left: with timeout 2000 and a reply after 1500 ms, the
            // next receive waits about 500 ms. left is always positive inside the loop, which
            // matters because a socket timeout of 0 would wait forever. A timeout of 0 or less
            // sends the scan and collects nothing.
            for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // The split limit of 2 keeps any further newlines inside the machine name, and a
                // reply without a newline is ignored.
                String[] parts = new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8).split("\n", 2);
                if (parts.length == 2) {
                    results.add(parts[0], new MachineInfo(parts[1]));
                }
            }
        }
        return results;
    }

    /** The machines that answered, by licence. */
    public static class SnifferResults {

        private final Map<String, HashSet> machines = new HashMap<String, HashSet>();

        void add(String license, MachineInfo machine) {
            HashSet set = machines.get(license);
            // A licence's set is created when its first machine arrives.
            if (set == null) {
                set = new HashSet();
                machines.put(license, set);
            }
            set.add(machine);
        }

        public Iterator keys() {
            return machines.keySet().iterator();
        }

        public HashSet getMachinesForLicense(String license) {
            // Returns null for a licence that no machine answered for.
            return machines.get(license);
        }
    }

    public static class MachineInfo {

        private final String machineName;

        public MachineInfo(String machineName) {
            this.machineName = machineName;
        }

        public String getMachineName() {
            return machineName;
        }

        public boolean equals(Object o) {
            // Equal names mean equal machines, in line with hashCode, so a HashSet keeps one entry
            // per name.
            return o instanceof MachineInfo && ((MachineInfo) o).machineName.equals(machineName);
        }

        public int hashCode() {
            return machineName.hashCode();
        }
    }
}
