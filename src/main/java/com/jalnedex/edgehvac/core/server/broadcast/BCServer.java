/*
 * Broadcasts UDP datagrams to the limited broadcast address and listens on a port for incoming
 * datagrams, passing each one to a listener. Both jobs run as tasks submitted to
 * BlockedThreadPool, so open and sendData return at once. The listener field is static, so a
 * listener set on any instance is used by every receive loop.
 */
package com.jalnedex.edgehvac.core.server.broadcast;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.server.multicast.MCRecMsgInterface;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class BCServer {
    private static MCRecMsgInterface mcRecMsgInterface;
    /**
     * Local port bound by the receive loop. Set it with setRport before open, because the socket
     * is bound once inside the task.
     */
    private int rport = 25880;

    public BCServer(){

    }

    public BCServer setRport(int rport){
        this.rport = rport;
        return this;
    }

    public BCServer setMcRecMsgInterface(MCRecMsgInterface mcRecMsgInterface){
        BCServer.mcRecMsgInterface = mcRecMsgInterface;
        return this;
    }

    public void open(){
        onBroadcastReceive();
    }

    public void sendData(int port, byte[] info){
        if (info == null) return;
        // Each call opens and closes its own socket on a pool task; failures are logged, not
        // thrown.
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            DatagramSocket socket = null;
            try {
                InetAddress serverAddress = InetAddress.getByName("255.255.255.255");
                socket = new DatagramSocket();
                socket.send(new DatagramPacket(info,info.length,serverAddress,port));
                socket.setBroadcast(true);
            }catch (Exception e){
                XLog.e("BCServer send data failure, exception->", e);
            }finally {
                if (socket != null) socket.close();
            }
        });
    }

    public void onBroadcastReceive(){
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            try {
                DatagramSocket recvSocket = new DatagramSocket(rport);
                // Runs until the process ends; a failed receive is logged and the loop carries on.
                while (true){
                    try {
                        // A fresh buffer per datagram; bytes past 1024 are cut off, and copyOf
                        // trims the payload to the received length, so a 40-byte packet gives a
                        // 40-byte array.
                        byte[] buffer= new byte[1024];
                        DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
                        recvSocket.receive(recvPacket);
                        // Read once into a local so that a concurrent setMcRecMsgInterface cannot
                        // change it between the null check and the call.
                        MCRecMsgInterface listener = mcRecMsgInterface;
                        if (listener != null){
                            // The sender is passed as "host:port", with an empty string as the
                            // second argument.
                            listener.onRecMessage(recvPacket.getAddress().getHostAddress() + ":" + recvPacket.getPort(), "", Arrays.copyOf(buffer, recvPacket.getLength()));
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        XLog.e("BCServer rec data failure, exception->", e);
                    }
                }
            } catch (Exception e) {
                XLog.e("BCServer datagramSocket init failure, exception->", e);
            }
        });
    }

    public void close(){

    }
}
