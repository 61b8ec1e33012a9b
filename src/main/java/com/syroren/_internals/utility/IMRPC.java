/*
 * Sends a protobuf request to a regional proxy service and decodes its reply, with subclasses
 * supplying the function name, the request fields and the outcome handlers. Subclasses must extend
 * this class directly with concrete type arguments, because reflection reads argument 0 as the
 * request class and argument 2 as the response class. getRequestBytes creates a builder, stamps
 * the shared fields, lets the subclass fill the rest, logs the request and records the start time.
 * handleResponse parses the reply, checks its code, calls the success or error handler and reports
 * the round trip. So getRequestBytes has to run before handleResponse for the timing to mean
 * anything.
 */
package com.syroren._internals.utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.MessageLite;
import com.syroren.Error;
import com.syroren.ErrorEnum;
import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.shared.StringChain;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Proxy转发服务
 */
public abstract class IMRPC<Request, RequestBuilder, Response> implements Channel.RPC {
	@Override
	public String serviceName() {
		// Requires HMRContext.region to be set; with area "cn" this gives "svc_cn_cim_proxy".
		return String.format(Locale.US, "svc_%s_cim_proxy", HMRContext.region.area);
	}

	private static final String FunctionNamePrefix = "cim.proto.ProxyService";

	@Override
	public String getFunctionName() {
		// For example, a hummer function "Foo" yields "cim.proto.ProxyService.Foo".
		return FunctionNamePrefix + "." + this.getHummerFunction();
	}

	public abstract String getHummerFunction();

	@Override
	public String protoType() {
		return "yy-rp-pb";
	}



	/**
	 * One flow per instance, so the request and every log line of this call share one logId.
	 */
	private Trace.Flow flow = new Trace.Flow();

	public long getLogId() {
		return flow.logId;
	}

	@Override
	public byte[] getRequestBytes() throws Throwable {

		// Throws ClassCastException unless the generic superclass is parameterized, which holds
		// only for a direct parameterized subclass.
		Type type = ((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		Class clazz = (Class) type;

		// Class.getMethod throws NoSuchMethodException when the method is absent, and that
		// exception propagates out of this method.
		Method newBuilder = clazz.getMethod("newBuilder");
		RequestBuilder builder = (RequestBuilder) newBuilder.invoke(null);
		if (builder == null){
			Log.e("IMRPC", Trace.method("getRequestBytes")
					.info("RequestBuilder", null)

			);
		}
		assert builder != null;

		Method setLogId = builder.getClass().getMethod("setLogId", long.class);
		if (setLogId == null){
			Log.e("IMRPC", Trace.method("getRequestBytes")
					.info("Method setLogId", null)

			);
		}
		assert setLogId != null;
		setLogId.invoke(builder, getLogId());

		Method setAppId = builder.getClass().getMethod("setAppId", long.class);
		if (setAppId == null){
			Log.e("IMRPC", Trace.method("getRequestBytes")
					.info("Method setAppId", null)

			);
		}
		assert setAppId != null;
		setAppId.invoke(builder, HMRContext.getAppId());

		// not every request builder has a setSelfUid method
		try {
			Method setSelfUid = builder.getClass().getMethod("setSelfUid", long.class);
			setSelfUid.invoke(builder, HMR.getMe());
		} catch (NoSuchMethodException ignore) { }


		// invoke all needed fields before build the request
		Method build = builder.getClass().getMethod("build");

		// Runs after the common fields are set, so the subclass may overwrite logId, appId or
		// selfUid before build is invoked.
		buildHummerRequest(builder);

		MessageLite request = (MessageLite) build.invoke(builder);

		String description = describeHummerRequest((Request) request);

		Log.i("IMRPC", flow.method(this.getHummerFunction()).msg("-> {" + description) + "}");

		// Taken just before the bytes leave, so the round trip in handleResponse covers only the
		// network and server time.
		startTs = System.currentTimeMillis();

		return request.toByteArray();
	}

	/**
	 * Fill the PB request builder.
	 *
	 * @param builder PB Builder to be filled
	 * @throws Throwable exception
	 */
	public abstract void buildHummerRequest(@NonNull RequestBuilder builder)
	throws Throwable;

	public String describeHummerRequest(Request req) {
		return req.toString();
	}

	@Override
	public void handleError(@NonNull Error err) {
		// Transport failure path: the handler gets a null response and no statistics are reported.
		Log.e("IMRPC", err, flow.method(this.getHummerFunction())
				.msg("<- Failed {" + new StringChain().add("logId", getLogId()).toString() + "}"));

		// error
		handleHummerError(null, err);
	}

	@Override
	public void handleResponse(@NonNull byte[] responseBytes) throws Throwable {
		// Index 2 is the Response type argument, whose class must offer a static newBuilder.
		Type type = ((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[2];
		Class clazz = (Class) type;
		if (clazz == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("错误的HummerRPC继承实现: ", null)

			);
		}

		assert clazz != null;
		Method newBuilder = clazz.getMethod("newBuilder");
		if (newBuilder == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("Method newBuilder: ", null)

			);
		}

		assert newBuilder != null;
		Object builder = newBuilder.invoke(null);
		if (builder == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("Object builder: ", null)

			);
		}


		assert builder != null;
		Method mergeFrom = builder.getClass().getMethod("mergeFrom", byte[].class);
		if (mergeFrom == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("Method mergeFrom: ", null)

			);
		}

		Method build = builder.getClass().getMethod("build");
		if (build == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("Method build: ", null)

			);
		}

		assert mergeFrom != null;
		// Malformed bytes make this invoke throw InvocationTargetException, which leaves
		// handleResponse before any handler runs.
		mergeFrom.invoke(builder, responseBytes);
		assert build != null;
		Response response = (Response) build.invoke(builder);
		// The response type must expose getCode and getMsg, which drive the success and failure
		// split below.
		Method getCode = response.getClass().getMethod("getCode");
		Method getMsg = response.getClass().getMethod("getMsg");

		if (getCode == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("Method getCode: ", "null")

			);
		}
		if (getMsg == null){
			Log.e("IMRPC", Trace.method("handleResponse")
					.info("Method getMsg: ", "null")

			);
		}


		assert getCode != null;
		Integer code = (Integer) getCode.invoke(response);
		assert getMsg != null;
		String msg = (String) getMsg.invoke(response);

		long rtt = System.currentTimeMillis() - startTs;

		if (code == ErrorEnum.OK.getCode()) {
			// success
			String description = describeHummerResponse(response);

			Log.i("IMRPC", flow.method(this.getHummerFunction()).msg("<- Succeed {" + description) + "}");

			handleHummerSuccess(response);
		} else {
			// Failed calls are reported with a round trip of 0 rather than the measured time.
			rtt = 0;

			Error error = Error.ofError(code, msg);

			Log.e("IMRPC", error, flow.method(this.getHummerFunction()).msg("<- Failed {" + new StringChain()
					.add("logId", getLogId())
					.add("response", describeHummerResponse(response))
					.toString() + "}"));

			// error
			handleHummerError(response, error);
		}

		// Reached after either handler, but if handleHummerSuccess throws, this report is skipped.
		StatisticsReporter.batchReportReturnCode(getHummerFunction(), rtt, code);
	}

	private long startTs;

	public abstract void handleHummerSuccess(@NonNull Response response)
	throws Throwable;


	public abstract void handleHummerError(@Nullable Response response, @NonNull Error error);

	public String describeHummerResponse(@NonNull Response res) {
		return res.toString();
	}
}
