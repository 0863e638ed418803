/*
 * Exposes a remote object that passes Flex messages on to the event gateway adapter, but only
 * after the adapter approves the calling client's host.
 */
package coldfusion.eventgateway.flex.rmi;

import coldfusion.flex.CFEventGatewayAdapter;

import flex.messaging.messages.AsyncMessage;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

public class CFToFlexProxyServer extends UnicastRemoteObject implements CFToFlexProxy {
    private CFEventGatewayAdapter adapter;

    public CFToFlexProxyServer(CFEventGatewayAdapter adapter) throws RemoteException {

        this.adapter = adapter;
    }

    /**
     * Returns true for every accepted send. A refused host throws before the adapter's send runs,
     * so no message goes out.
     */
    public boolean sendToFlexAdapter(AsyncMessage flexMessage) throws RemoteException {

        checkPermissions();

        adapter.send(flexMessage);
        return true;
    }

        /**
         * getClientHost throws ServerNotActiveException when the thread is not serving a remote
         * call, so direct local calls are denied too.
         */
        private void checkPermissions() throws RemoteException {
        try {
            String host = getClientHost();
            if( !adapter.verifyHost(host) )
                throw new RemoteException("Permission denied");
        } catch (ServerNotActiveException e) {
            // Not called from a remote client
            throw new RemoteException("Permission denied");
        }
    }
}
