/*
 * Stand-in for the app's IM server, part of the backend's working replacement (loopback only),
 * used for runs and tests: JSON datagrams over UDP as the app's IMCore speaks them. Commands 1
 * heart, 2 login, 3 send, 4 logout, 103 ack; every answer carries errno (4 = bad access token,
 * log in again) and command. Messages for users who are not online wait for get_all_my_new_msg.
 */
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class ImServer {
	private final StubServer s; // the lock for all state
	private final DatagramSocket socket;
	private final Map<String, SocketAddress> online = new HashMap<String, SocketAddress>(); // IM uid -> address
	private final Map<String, List<JSONObject>> queued = new HashMap<String, List<JSONObject>>();
	private final Map<Long, JSONObject> pending = new LinkedHashMap<Long, JSONObject>(); // sent, not acked yet
	private final Timer timer = new Timer(true);
	private long nextId = 1;

	ImServer(StubServer s, int port) throws IOException {
		this.s = s;
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		new Thread(this::loop, "im-udp").start();
		// 6 秒未被接收方确认的消息转入离线队列
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				requeue();
			}
		}, 2000, 2000);
	}

	int getPort() {
		return socket.getLocalPort();
	}

	void stop() {
		timer.cancel();
		socket.close();
	}

	private void loop() {
		byte[] buf = new byte[8 * 1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle(new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)), p.getSocketAddress());
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** The IM access token is ChatIMUtil.createIMPasw(uid) = MD5("psw" + IM uid) of a known user. */
	boolean valid(String imUid, String accessToken) {
		synchronized (s) {
			return imUid.matches("momo_u\\d{1,9}") && s.users.containsKey(Integer.parseInt(imUid.substring(6)))
					&& StubServer.md5("psw" + imUid).equalsIgnoreCase(accessToken);
		}
	}

	private void handle(JSONObject req, SocketAddress from) throws Exception {
		synchronized (s) {
			String uid = req.optString("uid");
			int command = req.optInt("command");
			JSONObject r = new JSONObject().put("errno", 0).put("command", command < 100 ? command + 100 : command).put("ackid", 0);
			if (!valid(uid, req.optString("access_token"))) {
				send(r.put("errno", 4), from);
				return;
			}
			switch (command) {
			case 4:
				online.remove(uid);
				break;
			case 103: // 接收方确认，不回复
				JSONObject m = pending.get(req.optLong("ackid"));
				if (m != null && m.optString("recv_id").equals(uid))
					pending.remove(req.optLong("ackid"));
				return;
			default:
				online.put(uid, from);
				if (command == 3) {
					send(r.put("ackid", req.optLong("reqid")), from);
					deliver(uid, req.optString("recv_id"), req.optString("content"), req.optInt("type", 1));
					return;
				}
			}
			send(r, from);
		}
	}

	void deliver(String sendId, String recvId, String content, int type) {
		try {
			synchronized (s) {
				JSONObject m = new JSONObject().put("reqid", nextId++).put("send_id", sendId).put("recv_id", recvId)
						.put("content", content).put("type", type).put("time", System.currentTimeMillis() / 1000);
				SocketAddress to = online.get(recvId);
				if (to == null) {
					queue(m);
					return;
				}
				send(new JSONObject(m.toString()).put("errno", 0).put("command", 3), to);
				pending.put(m.getLong("reqid"), m.put("_sent", System.currentTimeMillis()));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void queue(JSONObject m) {
		List<JSONObject> l = queued.get(m.optString("recv_id"));
		if (l == null)
			queued.put(m.optString("recv_id"), l = new ArrayList<JSONObject>());
		l.add(m);
	}

	private void requeue() {
		synchronized (s) {
			long old = System.currentTimeMillis() - 6000;
			for (Iterator<JSONObject> it = pending.values().iterator(); it.hasNext();) {
				JSONObject m = it.next();
				if (m.optLong("_sent") < old) {
					it.remove();
					m.remove("_sent");
					online.remove(m.optString("recv_id"));
					queue(m);
				}
			}
		}
	}

	List<JSONObject> takeQueued(String imUid) {
		synchronized (s) {
			List<JSONObject> l = queued.remove(imUid);
			return l == null ? new ArrayList<JSONObject>() : l;
		}
	}

	boolean isOnline(String imUid) {
		synchronized (s) {
			return online.containsKey(imUid);
		}
	}

	private void send(JSONObject r, SocketAddress to) throws IOException {
		byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}
}
