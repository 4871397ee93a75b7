package com.miveto.momo.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM核心处理类
 */
public class IMCore {
	private static final String TAG = IMCore.class.getSimpleName();
	private static final int IM_COMMAND		= 1; // 接受到IM服务器命令
	private static final int IM_MSG_FAILED	= 2; // 发送消息失败
	private static final int KEEP_ALIVE_INTERVAL = 30000; // IM心跳包发送间隔
	
	private static IMCore instance = null;
	private Context context;
	/** IMServer 主机地址 */
	private String host;
	/** IMServer 端口号*/
	private int port;
	/** 成员UID */
	public String imUid;
	/** 成员IM Access Token */
	private String accessToken;
	/** 消息流水号 */
	private AtomicInteger reqid = new AtomicInteger();
	/** 未被接收者确认的消息ID列表(消息流水号) */
	private List<Long> unCheckIdList;
	private IMRequestThread requestThread = null;
	private IMRequestHandler requestHandler = null;
	private Timer heartTimer = null;
	private IMMessageListener imListener = null; // 消息监听
	
	/**
	 * 构造函数
	 */
	private IMCore() {
		
	}
	
	/**
	 * 获取IMCore 实例
	 * @return IMCore单例
	 */
	public static IMCore getInstance() {
		if (instance == null) {
			instance = new IMCore();
		}
		return instance;
	}
	
	/**
	 * 设置消息监听者
	 * @param listener 监听者
	 */
	public void setIMMessageListener(IMMessageListener listener) {
		this.imListener = listener;
	}
	
	/**
	 * IMCore 初始化
	 * @param host IM服务器地址
	 * @param port IM服务器端口
	 * @param uid IM所有者用户ID
	 * @param accessToken IM所有者的AccessToken
	 * @param context 上下文
	 */
	public void init(String host, int port, String uid, String accessToken, 
			Context context) {
		this.host = host;
		this.port = port;
		this.imUid = uid;
		this.accessToken = accessToken;
		this.context = context;
		
		unCheckIdList = Collections.synchronizedList(new ArrayList<Long>());
		requestThread = new IMRequestThread();
		requestThread.start();
		
		requestHandler = new IMRequestHandler();
		
		// 请求全部未读消息，然后连接在線
		getAllNewMsgThenOnline();
	}
	
	/**
	 * 拉全部未读消息，并连线上线
	 */
	private void getAllNewMsgThenOnline() {
		SharedPreferencesUtil share = SharedPreferencesUtil.
				getInstance(context);
		String serverUrl = share.getIMUrl();
		String api = serverUrl + "get_all_my_new_msg";
		
		IMRequestParams params = new IMRequestParams();
		params.addBaseBodyParameter(context, imUid, accessToken);
		
		HttpUtils client = new HttpUtils();
		client.send(HttpRequest.HttpMethod.POST, api, params, new RequestCallBack<
				String>() {
					
			@Override
			public void onFailure(HttpException error, String msg) {
				// 无论是否拉到消息都需要进行上线行为
				online();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				LogUtil.d(TAG, "一次性拉取新消息请求返回" + info.result);
				
				try {
					JSONObject json = new JSONObject(info.result);
					int status = json.getInt("status"); // 状态
					
					if (status == 1) {
						JSONObject data = json.optJSONObject("data");
						
						JSONArray results = data.getJSONArray("results");
						List<IMMessage> imMessages = new ArrayList<IMMessage>();
						
						for (int i = 0, len = results.length(); i < len; i++) {
							JSONObject item = results.getJSONObject(i);
							IMMessage imMessage = IMMessage.parse(item);
							
							imMessages.add(imMessage);
						}

						if (imListener != null) {
							imListener.onBatchMessage(imMessages);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// 无论是否拉到消息都需要进行上线行为
				online();
			}
		});
	}
	
	/**
	 * IM用戶上线行为
	 */
	private void online() {
		// 请求连接
		login();
		
		// 循环定时发送心跳，用以保持在線
		heartTimer = new Timer();
		heartTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				sendHeart();
			}
		}, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);
	}
	
	/**
	 * IMCore 停止运行
	 */
	public void stop() {
		// 正常情况下，应该发送退出行为到IM服务器
		if (requestThread != null) {
			logout();

			Handler closeHandler = new Handler();
			closeHandler.postDelayed(new Runnable() {

				public void run() {
					requestThread.isStop = true;
					if (requestThread.socket != null) {
						requestThread.socket.close();
					}
					requestThread = null;
				}
			}, 50);
		}
		
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}
		
		requestHandler = null;
	}
	
	/**
	 * 发送煮连接命令给IM服务器
	 */
	public void login() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			public void run() {
				try {
					IMRequestObject request = new IMRequestObject(context);
					request.put("uid", imUid);
					request.put("access_token", accessToken);
					request.put("reqid", reqid.incrementAndGet());
					request.put("ackid", 0);
					request.put("command", IMCommand.COMMAND_REQUEST_LOGIN);
					requestThread.asyncSend(request.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		timer.schedule(task, 500);
	}
	
	/**
	 * 發送断开连接命令给IM服务器
	 */
	public void logout() {
		try {
			IMRequestObject request = new IMRequestObject(context);
			request.put("uid", imUid);
			request.put("access_token", accessToken);
			request.put("reqid", reqid.incrementAndGet());
			request.put("ackid", 0);
			request.put("command", IMCommand.COMMAND_REQUEST_LOGOUT);
			requestThread.asyncSend(request.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送心跳到IM服务器，定时循环发送，用以保证持续在线
	 */
	public void sendHeart() {
		try {
			IMRequestObject request = new IMRequestObject(context);
			request.put("uid", imUid);
			request.put("access_token", accessToken);
			request.put("reqid", reqid.incrementAndGet());
			request.put("ackid", 0);
			request.put("command", IMCommand.COMMAND_REQUEST_HEART);
			requestThread.send(request.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送消息到IM服务器
	 * @param content 消息内容
	 * @param toUid 目标用户UID
	 * @param id 消息流水号
	 * @param type 消息类型，参考{@link com.miveto.momo.im.IMMessage}
	 */
	public void sendMessage(String content, String toUid, int id, int type) {
		try {
			IMRequestObject request = new IMRequestObject(context);
			request.put("uid", imUid);
			request.put("access_token", accessToken);
			request.put("reqid", id);
			request.put("ackid", 0);
			request.put("command", IMCommand.COMMAND_REQUEST_SEND);
			request.put("recv_id", toUid);
			request.put("content", content);
			request.put("type", type);
			
			requestThread.asyncSend(request.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (id > 0) {
			final long sendId = id; // 局部变量一定要先定义好，在匿名内部类之前，否则无法使用
			final Handler handler = requestHandler; // stop()之后仍要报告发送失败
			unCheckIdList.add(sendId);
			
			// 开启定时器
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// 6秒钟之内都未得到接受方确认这视为发送失败
					if (unCheckIdList.contains(sendId)) {
						Message msg = handler.obtainMessage();
						msg.what = IM_MSG_FAILED;
						msg.obj = sendId;
						msg.sendToTarget();
					}
				}
			}, 6000);
		}
	}
	
	/**
	 * 发送缺认信息到IM服务器
	 * @param command 对应到IM服务器的操作命令，一般是
	 * 			IMCommand.COMMAND_RESPONSE_SEND
	 * @param ackId 被确认的消息流水号
	 */
	public void ack(int command, long ackId) {
		try {
			IMRequestObject request = new IMRequestObject(context);
			request.put("uid", imUid);
			request.put("access_token", accessToken);
			request.put("reqid", reqid.incrementAndGet());
			request.put("ackid", ackId);
			request.put("command", command);
			requestThread.asyncSend(request.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * IM 消息监听器接口定义
	 */
	public interface IMMessageListener {
		/**
		 * 当从IM 服务器那边收到新消息时触发 
		 * @param message 人发送过来的新消息
		 */
		void onNewMessage(IMMessage message);
		
		/**
		 * 当收到批量新消息时触发
		 * @param messages IM消息列表
		 */
		void onBatchMessage(List<IMMessage> messages);
		
		/**
		 * @param id 已经发送的消息流水号
		 */
		void onMessageSent(long id);
		
		/**
		 * @param id 发送失败的消息流水号
		 */
		void onMessageFailed(long id);
	}
	
	/**
	 * IM Socket处理线程
	 */
	private class IMRequestThread extends Thread {
		private volatile InetAddress inet;
		private DatagramSocket socket;
		private volatile boolean isStop = false;

		public IMRequestThread() {
			try {
				socket = new DatagramSocket();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			super.run();
			try {
				inet = InetAddress.getByName(host); // 主机解析是网络操作，放在本线程而不在主线程
				byte[] buffer = new byte[8 * 1024];
				DatagramPacket packet;
				String json;

				while (!isStop) {
					try {
						packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						json = new String(packet.getData(), 0,
								packet.getLength(), "UTF-8");

						Message msg = requestHandler.obtainMessage();
						msg.what = IM_COMMAND;
						msg.obj = json;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void send(String json) {
			try {
				byte[] buffer = json.getBytes("UTF-8");
				DatagramPacket packet = new DatagramPacket(buffer,
						buffer.length, inet, port);
				socket.send(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void asyncSend(final String json) {
			new Thread() {
				public void run() {
					super.run();
					try {
						byte[] buffer = json.getBytes("UTF-8");
						DatagramPacket packet = new DatagramPacket(buffer,
								buffer.length, inet, port);
						socket.send(packet);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * IM UI更新Handler
	 */
	@SuppressLint("HandlerLeak")
	private class IMRequestHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case IM_MSG_FAILED:
						final long sendId = (Long) msg.obj;
						
						if (imListener != null) {
							imListener.onMessageFailed(sendId);
						}
					break;
				case IM_COMMAND:
					String json = (String) msg.obj;
					try {
						JSONObject data = new JSONObject(json);
						
						int errno = data.getInt("errno");
						if (errno != 0) { // 有操作错误包括Access Token 有问题等
							switch (errno) {
								case 4:
									IMCore.getInstance().login();
									break;
							}
						}
						
						int command = data.getInt("command");
						IMMessage message;
						long ackid;
			
						switch (command) {
							case IMCommand.COMMAND_RESPONSE_SEND: // IM服务器告诉你消息发送结果
								ackid = data.getLong("ackid");
								if (ackid > 0) {
									if (unCheckIdList.contains(ackid)) {
										unCheckIdList.remove(ackid);
									}
									if (imListener != null) {
										imListener.onMessageSent(ackid);
									}
								}
								break;
							case IMCommand.COMMAND_REQUEST_SEND: // 收到可能来自其他用户的新消息
								message = IMMessage.parse(data);
								ackid = message.getReqid(); 
								
								// 发送确认消息过去
								IMCore.getInstance().ack(
										IMCommand.COMMAND_RESPONSE_SEND, ackid);
								
								if (imListener != null) {
									imListener.onNewMessage(message);
								}
								break;
						}
			
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}
}
