/*
 * Sends a single GET or POST through a new commons-httpclient client on each call and returns the
 * response body as a string. Each request takes the same path: a blank charset defaults to UTF-8,
 * HTTP/1.1 and the connect and read timeouts are set, the request runs with the default retry
 * handler, any status other than 200 is rejected, and the body is read fully by
 * IOHelper.writeToBytes and decoded. Failures come back as BusinessException messages naming the
 * URL. Finally blocks close the streams and release the method's connection, and the shorter
 * overloads fix the charset to UTF-8.
 */
package com.zenvoria.frame.http;

import com.zenvoria.frame.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * HTTP连接
 * 
 */
public class HttpHelper {
	private static int BYTE_SIZE = 1024;

	/**
	 * 根据URL参数获取服务响应返回的字符串（UTF-8）
	 * 
	 * @param getURL
	 * @param timeout
	 * @return
	 * @throws BusinessException
	 */
	public static String getMsg(String getURL, int timeout)
			throws BusinessException {
		// Delegates with UTF-8; the three-argument version also falls back to UTF-8 when it gets a
		// blank charset.
		return getMsg(getURL, timeout, "UTF-8");
	}

	/**
	 * 根据URL参数获取各服务响应返回的字符串
	 * 
	 * @param getURL
	 * @param timeout
	 * @param charset
	 * @return
	 * @throws BusinessException
	 */
	public static String getMsg(String getURL, int timeout, String charset)
			throws BusinessException {
		// These are declared outside the try so the finally block can close the body stream and
		// release the connection on every exit path.
		InputStream is = null;
		GetMethod method = null;
		boolean flag = false;

		// 2. 默认编码是UTF-8
		if (charset == null || "".equals(charset.trim())) {
			// A whitespace-only charset counts as blank because of the trim, so " " also gives
			// UTF-8.
			charset = "UTF-8";
		}
		try {
			// 1. 打开传输通道
			HttpClient httpClient = new HttpClient();
			// 1.1设置版本
			httpClient.getParams().setVersion(HttpVersion.HTTP_1_1);
			// 1.2设置时间
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout*1000);
			// The timeout is in seconds and is converted to milliseconds: for timeout 5, both the
			// connect and the socket-read limits become 5000 ms.
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout*1000);

			// 4.2 创建GET方法的实例
			method = new GetMethod(getURL);

			// 4.3 使用系统提供的默认的恢复策略
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
					new DefaultHttpMethodRetryHandler());

			// 4.4 执行getMethod
			int statusCode = httpClient.executeMethod(method);

			// 4.5 验证状态
			if (statusCode != HttpStatus.SC_OK) {
				// Every non-200 code, including other 2xx codes such as 204, is reported with its
				// code; the Throwable handler below rethrows this exception unchanged.
				throw new BusinessException("网络HTTP响应错误! (URL地址:" + getURL
						+ ");HTTP响应码:【" + statusCode + "】");
			}

			// 5.1 从GET方法读取返回的HTTP响应
			is = method.getResponseBodyAsStream();

			// 5.2 读取输入流
			byte[] rcvBuf = IOHelper.writeToBytes(is);

			// The whole body is buffered before decoding, so the stream is fully consumed before
			// the finally block releases the connection.
			return new String(rcvBuf, charset);

		} catch (SocketTimeoutException se) {
			// This catch sits ahead of the broad handler so that read timeouts get their own
			// message.
			throw new BusinessException("服务超时! (URL地址:" + getURL + ")");
		} catch (ConnectException ce) {
			throw new BusinessException("网络连接失败! (URL地址:" + getURL + ")");
		} catch (Throwable e) {
			e.printStackTrace();
			// A BusinessException raised inside the try, from the status check or from a read
			// wrapped by IOHelper, passes through unchanged instead of being wrapped a second
			// time.
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			}
			throw new BusinessException("服务调用失败! (URL地址:" + getURL + ");错误原因:【"
					+ e.toString() + "】");
		} finally {
			if (flag && is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// Close failures are swallowed so they cannot replace the returned value or the
			// exception already in flight.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (method != null) {
				// This runs last, after the body stream is closed, and hands the connection back
				// to the client's connection manager.
				method.releaseConnection();
			}
		}
	}

	/**
	 * post请求
	 * 
	 * @param SendURL
	 * @param msg
	 *            待发送的消息
	 * @param timeout
	 *            超时定义（秒）
	 * @param charset
	 * @return
	 * @throws BusinessException
	 */
	public static String postMsg(String SendURL, String msg, int timeout,
			String charset) throws BusinessException {
		InputStream is = null;
		InputStream inputStream = null;
		PostMethod postMethod = null;

		// 参数不存在时，设置默认
		if (charset == null || "".equals(charset.trim())) {
			charset = "UTF-8";
		}

		try {
			// 1. 打开传输通道
			HttpClient httpClient = new HttpClient();
			// 1.1设置版本
			httpClient.getParams().setVersion(HttpVersion.HTTP_1_1);
			// 1.2设置时间
			httpClient.getHttpConnectionManager().getParams()
					.setConnectionTimeout(timeout * 1000);
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(
					timeout * 1000);

			// 4.2 创建POST方法的实例
			postMethod = new PostMethod(SendURL);
			postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
					new DefaultHttpMethodRetryHandler());

			// 5. 将待发送的消息进行编码
			byte[] sendtmp = msg.getBytes(charset);

			inputStream = new ByteArrayInputStream(sendtmp);

			// The encoded bytes are sent as they are, and no URL encoding is applied here even
			// though the content type below declares form encoding.
			postMethod.setRequestBody(inputStream);
			// 需要告诉服务器，传的消息的类型
			postMethod.addRequestHeader("Content-Type",
					"application/x-www-form-urlencoded");

			// 6.1 执行PostMethod
			int statusCode = httpClient.executeMethod(postMethod);
			// 6.2 验证statusCode
			if (statusCode != HttpStatus.SC_OK) {
				throw new BusinessException("网络HTTP响应错误! (URL地址:" + SendURL
						+ ");HTTP响应码:【" + statusCode + "】");
			}

			// 7.1 从Post方法读取返回的Http响应
			is = postMethod.getResponseBodyAsStream();

			// 7.2 读取输入流
			byte[] rcvBuf = IOHelper.writeToBytes(is);

			return new String(rcvBuf, charset);
		} catch (SocketTimeoutException se) {
			throw new BusinessException("服务超时! (URL地址:" + SendURL + ")");
		} catch (ConnectException ce) {
			throw new BusinessException("网络连接失败! (URL地址:" + SendURL + ")");
		} catch (Exception e) {
			// This handler catches Exception rather than Throwable and prints no stack trace, so
			// an Error thrown during the call propagates unwrapped.
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			}
			throw new BusinessException("服务调用失败! (URL地址:" + SendURL + ");错误原因:【"
					+ e.toString() + "】");
		} finally {
			// Closing a ByteArrayInputStream has no effect, so where this close falls relative to
			// releaseConnection does not change the outcome.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (postMethod != null) {
				postMethod.releaseConnection();
			}
		}
	}

	/**
	 * post请求（with UTF8）
	 * 
	 * @param SendURL
	 * @param msg
	 * @param timeout
	 * @return
	 * @throws BusinessException
	 */
	public static String postMsg(String SendURL, String msg, int timeout)
			throws BusinessException {
		return postMsg(SendURL, msg, timeout, "UTF-8");
	}

}
