package com.miveto.momo.im;

/**
 * IM 操作命令定义
 */
public class IMCommand {
	/**
	 * 请求心跳
	 */
	public static final int COMMAND_REQUEST_HEART	= 1;
	/**
	 * 请求登录
	 */
	public static final int COMMAND_REQUEST_LOGIN 	= 2;
	/**
	 * 请求发送消息
	 */
	public static final int COMMAND_REQUEST_SEND 	= 3;
	/**
	 * 请求退出登录
	 */
	public static final int COMMAND_REQUEST_LOGOUT	= 4;
	
	/**
	 * IMServer 应答心跳
	 */
	public static final int COMMAND_RESPONSE_HEART 	= 101;
	/**
	 * IMServer 应答登录
	 */
	public static final int COMMAND_RESPONSE_LOGIN	= 102;
	/**
	 * IMServer 应答发送消息
	 */
	public static final int COMMAND_RESPONSE_SEND	= 103;
	/**
	 * IMServer 应答退出登录
	 */
	public static final int COMMAND_RESPONSE_LOGOUT = 104;
}
