// Backend stand-in: serves Backend over HTTP and speaks the socket.io 0.9 events of the app's SocketClient.
package stubserver;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.messages.AuthorizeMessage;
import com.corundumstudio.socketio.messages.PacketsMessage;
import com.corundumstudio.socketio.messages.WebSocketPacketMessage;
import com.corundumstudio.socketio.parser.Packet;
import com.corundumstudio.socketio.parser.PacketType;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StubServer {
	public final Backend mBackend = new Backend(this);
	private final String mHost;
	private final int mPort;
	private final int mSocketPort;
	private HttpServer mHttp;
	private SocketIOServer mIo;
	// socket session -> user, once the session sent a good "auth"
	private final Map<UUID, String> mSessions = new HashMap<>();
	// user -> ack id -> {event, payload}: pushes that carry an "ack" field stay here until the app acks them
	private final Map<String, Map<String, Object[]>> mOutbox = new HashMap<>();
	private long mNextAck = 1;

	private StubServer(String strHost, int iPort, int iSocketPort) {
		mHost = strHost;
		mPort = iPort;
		mSocketPort = iSocketPort;
	}

	public static StubServer Start(String strHost, int iPort, int iSocketPort) throws IOException {
		StubServer server = new StubServer(strHost, iPort, iSocketPort);
		server.mHttp = HttpServer.create(new InetSocketAddress(strHost, iPort), 0);
		server.mHttp.createContext("/", new Http(server.mBackend));
		server.mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver-http");
			t.setDaemon(true);
			return t;
		}));
		server.mHttp.start();

		Configuration conf = new Configuration();
		conf.setHostname(strHost);
		conf.setPort(iSocketPort);
		conf.setAckMode(AckMode.MANUAL);
		conf.setTransports(Transport.WEBSOCKET, Transport.XHRPOLLING);
		conf.getSocketConfig().setReuseAddress(true);
		server.mIo = new SocketIOServer(conf);
		server.mIo.setPipelineFactory(new SocketIOChannelInitializer() {
			@Override
			protected void initChannel(Channel ch) throws Exception {
				super.initChannel(ch);
				// netty-socketio closes the connection after every HTTP reply yet says keep-alive;
				// the app's client would send its next request down the closed connection.
				ch.pipeline().addAfter(HTTP_ENCODER, "connection-close", new ChannelOutboundHandlerAdapter() {
					@Override
					public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
						if (msg instanceof HttpResponse && ((HttpResponse) msg).getStatus().code() != 101)
							((HttpResponse) msg).headers().set("Connection", "close");
						ctx.write(msg, promise);
					}
				});
				// whether the client has sent a packet other than a heartbeat since the transport's "connect"
				final boolean[] heard = { false };
				ch.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
					@Override
					public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
						if (msg instanceof PacketsMessage && !((PacketsMessage) msg).getContent().toString(StandardCharsets.UTF_8).startsWith("2::"))
							heard[0] = true;
						ctx.fireChannelRead(msg);
					}
				});
				ch.pipeline().addLast(new ChannelOutboundHandlerAdapter() {
					@Override
					public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
						// netty-socketio writes the handshake reply before it records the session, so a client
						// quick to open its transport was refused: the reply waits until the task has ended.
						if (msg instanceof AuthorizeMessage) {
							ctx.executor().execute(() -> ctx.writeAndFlush(msg, promise));
							return;
						}
						// the app's client drops a "connect" that comes in one read with the websocket
						// handshake, and then waits for ever (sending only heartbeats): it is sent again
						// until the client speaks.
						if (msg instanceof WebSocketPacketMessage && ((WebSocketPacketMessage) msg).getPacket().getType() == PacketType.CONNECT) {
							heard[0] = false;
							RepeatConnect(ctx, ((WebSocketPacketMessage) msg).getSessionId(), 10);
						}
						ctx.write(msg, promise);
					}

					private void RepeatConnect(ChannelHandlerContext ctx, UUID session, int iTimes) {
						ctx.executor().schedule(() -> {
							if (heard[0] || !ctx.channel().isActive() || iTimes == 0)
								return;
							ctx.writeAndFlush(new WebSocketPacketMessage(session, new Packet(PacketType.CONNECT)));
							RepeatConnect(ctx, session, iTimes - 1);
						}, 1, TimeUnit.SECONDS);
					}
				});
			}
		});
		server.Listen();
		server.mIo.start();
		return server;
	}

	public void Stop() {
		mHttp.stop(0);
		mIo.stop();
	}

	public String ServiceAddress() {
		return "http://" + mHost + ":" + mPort;
	}

	public String SocketAddress() {
		return "http://" + mHost + ":" + mSocketPort;
	}

	private void Listen() {
		mIo.addEventListener("auth", Object.class, (client, data, ack) -> {
			synchronized (mBackend) {
				String strToken = String.valueOf(data);
				String strUser = mBackend.TokenUser(strToken);
				if (strUser == null) {
					ack.sendAckData(Code(20001));
					return;
				}
				if (mBackend.MustUpgrade(strToken)) {
					ack.sendAckData(Code(601));
					return;
				}
				boolean bWasOnline = IsOnline(strUser);
				String strOld = mSessions.put(client.getSessionId(), strUser);
				if (strOld != null && !strOld.equals(strUser) && !IsOnline(strOld))
					mBackend.TellFriendsOnline(strOld, 0);
				ack.sendAckData(Code(0));
				client.sendEvent("time", Backend.Obj("time", System.currentTimeMillis()));
				client.sendEvent("friends", mBackend.Friends(strUser));
				client.sendEvent("friends-online", mBackend.FriendsOnline(strUser));
				client.sendEvent("activities", mBackend.Activities(strUser));
				Map<String, Object[]> box = mOutbox.get(strUser);
				if (box != null)
					for (Object[] push : box.values())
						client.sendEvent((String) push[0], push[1]);
				if (!bWasOnline)
					mBackend.TellFriendsOnline(strUser, 1);
			}
		});
		mIo.addDisconnectListener(client -> {
			synchronized (mBackend) {
				String strUser = mSessions.remove(client.getSessionId());
				if (strUser != null && !IsOnline(strUser))
					mBackend.TellFriendsOnline(strUser, 0);
			}
		});
		mIo.addEventListener("locs", Object.class, (client, data, ack) -> {
			synchronized (mBackend) {
				String strUser = mSessions.get(client.getSessionId());
				if (strUser != null)
					mBackend.RelayLocs(strUser, data instanceof List ? (List<?>) data : Collections.emptyList());
				ack.sendAckData(Code(strUser == null ? 404 : 0));
			}
		});
		mIo.addEventListener("chat", Map.class, (client, data, ack) -> {
			synchronized (mBackend) {
				String strUser = mSessions.get(client.getSessionId());
				ack.sendAckData(Code(strUser == null ? 404 : mBackend.Chat(strUser, data)));
			}
		});
		mIo.addEventListener("items-del", Object.class, (client, data, ack) -> {
			synchronized (mBackend) {
				String strUser = mSessions.get(client.getSessionId());
				if (strUser != null)
					mBackend.DeleteItems(strUser);
				ack.sendAckData(Code(strUser == null ? 404 : 0));
			}
		});
		mIo.addEventListener("ack", Object.class, (client, data, ack) -> {
			synchronized (mBackend) {
				Map<String, Object[]> box = mOutbox.get(mSessions.get(client.getSessionId()));
				if (box != null)
					box.remove(String.valueOf(data));
			}
		});
	}

	private static Map<String, Object> Code(int iCode) {
		return Collections.<String, Object>singletonMap("errorCode", iCode);
	}

	/** Whether a session of the user has authenticated. */
	public boolean IsOnline(String strUser) {
		synchronized (mBackend) {
			return mSessions.containsValue(strUser);
		}
	}

	/** Closes every session of a user, as a lost connection or a server restart would. */
	public void Drop(String strUser) {
		List<SocketIOClient> clients = new ArrayList<>();
		synchronized (mBackend) {
			for (Map.Entry<UUID, String> e : mSessions.entrySet())
				if (e.getValue().equals(strUser) && mIo.getClient(e.getKey()) != null)
					clients.add(mIo.getClient(e.getKey()));
		}
		for (SocketIOClient client : clients)
			client.disconnect();
	}

	/** Sends an event to every session of a user; bKeep adds an "ack" field and keeps it for redelivery until acked. */
	void Push(String strUser, String strEvent, Map<String, Object> payload, boolean bKeep) {
		if (bKeep) {
			String strAck = Long.toString(mNextAck++);
			payload.put("ack", strAck);
			mOutbox.computeIfAbsent(strUser, k -> new LinkedHashMap<>()).put(strAck, new Object[] { strEvent, payload });
		}
		for (Map.Entry<UUID, String> e : mSessions.entrySet()) {
			SocketIOClient client = e.getValue().equals(strUser) ? mIo.getClient(e.getKey()) : null;
			if (client != null)
				client.sendEvent(strEvent, payload);
		}
	}
}
