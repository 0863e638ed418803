/*
 * Runs a daemon thread on a UDP socket. For each packet whose text equals MulticastSender.SCAN, it
 * sends this server's licence and host name back to the sender. startMonitors binds the socket and
 * starts the thread. shutdown closes the socket, which ends the receive loop.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.tools.MulticastSender;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers other servers' scans on the licence scan port of the runtime settings with this
 * server's licence and machine name.
 */
class LicenseMonitorThread extends Thread {

    private final DatagramSocket socket;
    private final byte[] answer;

    LicenseMonitorThread(DatagramSocket socket, String license) throws IOException {
        super("LicenseMonitor");
        setDaemon(true);
        this.socket = socket;
        // The answer is built once: the licence, a newline, then the host name. The host lookup
        // can throw UnknownHostException, which startMonitors logs.
        answer = (license + "\n" + InetAddress.getLocalHost().getHostName()).getBytes(StandardCharsets.UTF_8);
    }

    /** Starts a monitor for the licence on the address given (any address when empty). */
    static LicenseMonitorThread[] startMonitors(String license, String address) {
        try {
            int port = ServiceFactory.getRuntimeService().getLicenseScanPort();
            // An empty address binds every local interface; a null address throws
            // NullPointerException, which is not caught here.
            InetSocketAddress bind = address.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
            LicenseMonitorThread monitor = new LicenseMonitorThread(new DatagramSocket(bind), license);
            monitor.start();
            return new LicenseMonitorThread[] {monitor};
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error(e);
            return new LicenseMonitorThread[0];
        }
    }

    public void run() {
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            DatagramPacket scan = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(scan);
                // Only an exact match gets an answer, which goes to the packet's source address
                // and port. Packets longer than the 256-byte buffer are cut short.
                if (MulticastSender.SCAN.equals(new String(buf, 0, scan.getLength(), StandardCharsets.UTF_8))) {
                    socket.send(new DatagramPacket(answer, answer.length, scan.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by shutdown, or one packet lost
            }
        }
    }

    void shutdown() {
        socket.close();
    }
}
