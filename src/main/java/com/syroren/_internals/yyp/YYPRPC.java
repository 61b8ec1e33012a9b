/*
 * Base for RPC calls exchanged as packed Marshallable objects over a Channel: a subclass supplies
 * the request object, the service name and what to do with a successful response. getRequestBytes
 * packs the request and records the send time. handleResponse must follow on the same instance: it
 * unpacks the reply into the subclass's Response type, reads its status code, routes to
 * handleSuccess or handleError, then reports function name, round trip time and code.
 */
package com.syroren._internals.yyp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.ErrorEnum;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.shared.StringChain;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Receiver;
import com.syroren._internals.yyp.packet.Sender;
import com.syroren._internals.yyp.packet.Uint32;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Locale;

public abstract class YYPRPC<Response extends Marshallable> implements Channel.RPC {
    private static final String TAG = "YYPRPC";
    private long startTs;

    public abstract Marshallable requestObj();

    public abstract void handleSuccess(@NonNull Response response) throws Throwable;

    public abstract String getServiceName();

    @Override
    public String protoType() {
        return null;
    }

    /**
     * 序列化请求数据
     */
    @Override
    public byte[] getRequestBytes() {
        Sender sender = new Sender(requestObj());
        sender.endPack();
        startTs = System.currentTimeMillis();

        // requestObj is called a second time here, so the logged object is a separate call from
        // the one packed above.
        Log.i(TAG, flow.method(getFunctionName()).msg("-> {" + requestObj().toString() + "}"));
        return sender.getBytes();
    }

    @Override
    public void handleResponse(@NonNull byte[] responseBytes) throws Throwable {

        // Response comes from the direct superclass's type argument, so a subclass must extend
        // YYPRPC with a concrete type, such as YYPRPC<LoginRes>, and that type needs a no-argument
        // constructor.
        Class<?> responseClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

        Response res = (Response) responseClass.newInstance();
        Receiver receiver = new Receiver(responseBytes);
        receiver.unmarshallWrap2(res);

        Field resCodeField;
        try {
            resCodeField = res.getClass().getDeclaredField("res");
        } catch (Exception e) {
            // 部分响应的状态码字段名为 rescode
            resCodeField = res.getClass().getDeclaredField("rescode");
        }

        if (resCodeField == null) {
            Log.e(TAG, Trace.method("handleResponse").msg("resCodeField is <null>"));
        }

        int resCode = ((Uint32) resCodeField.get(res)).intValue();

        Log.i(TAG, Trace.method("YYPRPC.handleResponse")
                .info("code", resCode)
                .info("resCls", res.getClass().getSimpleName())
        );

        // Measured from startTs, which only getRequestBytes sets.
        long rtt = System.currentTimeMillis() - startTs;

        if (resCode == ErrorEnum.OK.getCode()) {
            handleSuccess(res);
            Log.i(TAG, flow.method(getFunctionName()).msg("<- Succeed {" + res.toString() + "}"));

        } else {
            Field msgField = null;
            try {
                msgField = res.getClass().getDeclaredField("msg");
            } catch (NoSuchFieldException ignore) { }
            // Used when the response has no msg field or it holds null.
            String msg = "service error";
            if (msgField != null) {
                msg = msgField.get(res) == null ? msg : (String) msgField.get(res);
            }
            com.syroren.Error error = com.syroren.Error.ofError(resCode, msg);
            handleError(res, error);
            Log.e(TAG, error, flow.method(getFunctionName()).msg("<- Failed {" + new StringChain().add("logId", flow.logId).add("response", res.toString()).add("msg", msg).toString() + "}"));
        }
        // Reached after either branch, but an exception from handleSuccess or handleError skips
        // the report.
        StatisticsReporter.batchReportReturnCode(getFunctionName(), rtt, resCode);
    }

    @Override
    public String serviceName() {
        // A service name of chat gives svc_chat; Locale.US keeps the formatting independent of the
        // device locale.
        return String.format(Locale.US, "svc_%s", getServiceName());
    }

    public void handleError(@Nullable Response res, @NonNull com.syroren.Error error) {
        // Drops the response and delegates to the one-argument handleError; subclasses override
        // this to inspect res.
        handleError(error);
    }

    // region - private
    private Trace.Flow flow = new Trace.Flow();
    // endregion
}
