// Stand-in for xUtils 2's HttpException (com.lidroid.xutils.exception): an IO error or a non-2xx
// response.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	/**
	 * Message only here; xUtils 2's HttpException also carries an exception code.
	 */
	public HttpException(String msg) {
		super(msg);
	}
}
