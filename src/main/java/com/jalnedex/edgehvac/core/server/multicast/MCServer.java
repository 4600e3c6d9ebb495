package com.jalnedex.edgehvac.core.server.multicast;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

import lombok.Data;

/**
 * 多播Server
 */
@Data
public class MCServer {
	private static final String ADDRESS = "224.8.6.1";
	private static final int PORT = 9000;
	// 构建一个多播组对象
	private static final InetSocketAddress groupAddress = new InetSocketAddress(ADDRESS, PORT);
	/**
	 * Static, so every MCServer shares it; while it is null, received datagrams are read and
	 * thrown away.
	 */
	private static MCRecMsgInterface mcRecMsgInterface = null;

	public MCServer setMcRecMsgInterface(MCRecMsgInterface mcRecMsgInterface) {
		MCServer.mcRecMsgInterface = mcRecMsgInterface;
		return this;
	}

	/**
	 * 打开
	 */
	public void open() {
		try {
			// 组播数据收发
			onMulticastSendReceive();
		} catch (Exception e) {
			// Only submitting the task can fail here; errors inside the receive loop are logged by
			// the task itself.
			XLog.e("MCServer open failure, exception->", e);
		}
	}

	/**
	 * 发送数据
	 *
	 * @param info 要发送的信息
	 */
	public void sendData(String info) {
		if (info == null)
			return;
		// Each call runs on its own pool task with a fresh socket bound to port 9000, so
		// concurrent sends share no state and a failed send is only logged.
		BlockedThreadPool.getBlockedThreadPool().submit(() -> {
			MulticastSocket multicastSocket = null;
			try {
				InetAddress group = InetAddress.getByName(ADDRESS);
				multicastSocket = new MulticastSocket(PORT);
				// A time-to-live of 1 keeps the datagram on the local network segment.
				multicastSocket.setTimeToLive(1); // 设置存活时间
				multicastSocket.joinGroup(group);
				// 发送数据
				byte[] data = info.getBytes(StandardCharsets.UTF_8);
				multicastSocket.send(new DatagramPacket(data, data.length, group, PORT));
			} catch (Exception e) {
				XLog.e("MCServer send data failure, exception->", e);
			} finally {
				// 关闭socket
				if (multicastSocket != null)
					multicastSocket.close();
			}
		});
	}

	/**
	 * 组播数据收发
	 */
	private void onMulticastSendReceive() {
		BlockedThreadPool.getBlockedThreadPool().submit(() -> {
			MulticastSocket multicastSocket = null;
			try {
				InetAddress group = InetAddress.getByName(ADDRESS);
				multicastSocket = new MulticastSocket(PORT);
				multicastSocket.joinGroup(group);
				// 接收数据
				byte[] receivePacket = new byte[1024];

				// One packet and its 1024-byte buffer are reused for every receive, and datagrams
				// longer than the buffer are truncated.
				final DatagramPacket datagramPacket = new DatagramPacket(receivePacket, receivePacket.length, group, PORT);

				final boolean flag = true;
				// flag is always true, so the loop ends only when receive or sleep throws; the
				// catch then logs the error and the finally block closes the socket.
				while (flag) {
					multicastSocket.receive(datagramPacket);
					final String message = new String(receivePacket, 0, datagramPacket.getLength());
					// No sender port is passed on; the listener gets an empty string in its place.
					if (mcRecMsgInterface != null)
						mcRecMsgInterface.onRecMessage(datagramPacket.getAddress().getHostAddress(), "", message);

					// Each delivered datagram is followed by a one-second pause before the next
					// receive, so further datagrams wait in the socket until then.
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				XLog.e("MCServer rec data failure, exception->", e);
			} finally {
				if (multicastSocket != null)
					multicastSocket.close();
			}
		});
	}

	public void close() {
	}
}
