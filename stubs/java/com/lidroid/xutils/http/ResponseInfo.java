// Stand-in for xUtils 2's ResponseInfo (com.lidroid.xutils.http): the response body.
package com.lidroid.xutils.http;

/**
 * Only the body here; xUtils 2's ResponseInfo also gives the status code and headers.
 */
public class ResponseInfo<T> {
	public T result;
}
