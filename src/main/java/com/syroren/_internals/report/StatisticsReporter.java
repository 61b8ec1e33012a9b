/*
 * Builds event payloads for message-sync errors and for peer-to-peer message send and receive
 * events, then passes them to HiidoReporter. The coded error path sends fields through
 * HiidoReporter.report under the act "cim2". That path filters by code name and can thin reports
 * with a per-code frequency. The send and receive paths pass string maps to
 * HiidoReporter.reportAct under their own acts. Device name, SDK version, app id and network state
 * are added to each payload here.
 */
package com.syroren._internals.report;

import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.report.statis.InternetUtils;
import com.syroren._internals.report.statis.ReportMessage;
import com.syroren._internals.utility.HMRContext;

import java.util.HashMap;
import java.util.Map;

public final class StatisticsReporter {
    private static final String TAG = "StatisticsReporter";
    private static final String act = "cim2";

    /**
     * Only these three codes have names, and report(int, Fields) drops every other code.
     */
    private static Map<Integer, String> codeNames = new HashMap<Integer, String>() {
        {
            put(Codes.ExceptionalDispatch, "ExceptionalDispatch");
            put(Codes.NotResetIsDraining, "NotResetIsDraining");
            put(Codes.ImpossibleScene, "ImpossibleScene");
        }
    };

    public static final class Codes {
        public static final Integer PullMsgNull = 1;
        public static final Integer LocalMaxRemote = 2;
        public static final Integer ContinuePullErr = 3;
        public static final Integer ParseMsgErr = 4;
        public static final Integer ExceptionalDispatch = 5;
        public static final Integer NotResetIsDraining = 6;
        public static final Integer ImpossibleScene = 7;
        public static final Integer UndefinedError = 999;
    }

    public static final class ReliableType {
        public static final Integer DoNotReport = -1;
        public static final Integer UnReliable = 0;
        public static final Integer Reliable = 1;
    }

    /**
     * Per-code sampling rate for report(int, Fields). A value N above zero sends only every Nth
     * call for that code; a missing or non-positive value sends every call.
     */
    public static SparseIntArray Frequencies = new SparseIntArray();

    /**
     * Counts calls since the last sent report for each sampled code. It is reset to 0 each time
     * one is sent.
     */
    private static SparseIntArray RequestedCounts = new SparseIntArray();

    /**
     * The sequence ids are boxed Longs, so an unset id reaches the payload as the text "null"
     * rather than being left out.
     */
    public static class Fields {
        public Long localSeqId;
        public Long remoteSeqId;
        public Long maxSeqId;
        public int errCode;
        public String errInfo;
        public Long mLogId;

        public Fields(int code) {
            errCode = code;
        }

        public Fields() {
        }

        public void setLocalSeqId(Long localSeqId) {
            this.localSeqId = localSeqId;
        }

        public void setRemoteSeqId(Long remoteSeqId) {
            this.remoteSeqId = remoteSeqId;
        }

        public void setMaxSeqId(Long maxSeqId) {
            this.maxSeqId = maxSeqId;
        }

        public void setErrInfo(String errInfo) {
            this.errInfo = errInfo;
        }
    }

    /**
     * With Frequencies set to 3 for a code, calls one and two store counts 1 and 2 and return.
     * Call three reaches 3, resets the count to 0 and reports. A null fields argument throws once
     * the code passes these checks.
     */
    public static void report(final int errCode, final Fields fields) {
        // Update report count
        final String codeName = codeNames.get(errCode);
        if (codeName == null) {
          return;
        }

        int frequency = Frequencies.get(errCode, 0);
        boolean customizedFrequency = frequency > 0;

        if (customizedFrequency) {
            boolean shouldReport = false;
            int count = RequestedCounts.get(errCode, 0);

            if (++count >= frequency) {
                shouldReport = true;
                count = 0;
            }
            RequestedCounts.put(errCode, count);
            if (!shouldReport) {
                return;
            }
        }

        // Do report
        Log.w("MessageService", Trace.method("reportException")
                .info("type", codeName)
                .info("fields", fields.toString())
        );

        Map<String, HiidoReporter.Field> fieldsMap = new HashMap<String, HiidoReporter.Field>() {{
                    put("errCode", HiidoReporter.Field.from(errCode));

                    put("errType", HiidoReporter.Field.from(codeName));
                    put("appId", HiidoReporter.Field.from(HMRContext.getAppId()));
                    put("sys", HiidoReporter.Field.from(2L));
                    put("operateSystem", HiidoReporter.Field.from(Build.VERSION.RELEASE));
                    put("phoneModel", HiidoReporter.Field.from(getDeviceName()));
                    put("sdkver", HiidoReporter.Field.from(HMR.getVersion()));
                    put("logId", HiidoReporter.Field.from(fields.mLogId));
                    put("localSeqId", HiidoReporter.Field.from(fields.localSeqId));
                    put("maxSeqId", HiidoReporter.Field.from(fields.maxSeqId));
                    put("remoteSeqId", HiidoReporter.Field.from(fields.remoteSeqId));
                    put("errInfo", HiidoReporter.Field.from(fields.errInfo));
                }};

        // The uid is added only when a current user is known; otherwise the key is absent.
        Long me = HMR.getMe();
        if (me != null) {
            fieldsMap.put("uid", HiidoReporter.Field.from(me));
        }
        HiidoReporter.report(act, fieldsMap);
    }

    /**
     * Unlike report(int, Fields), this sends every call, with no name lookup or sampling, and
     * takes the code from fields.errCode.
     */
    public static void report(final Fields fields) {
        Map<String, HiidoReporter.Field> fieldsMap = new HashMap<String, HiidoReporter.Field>() {
            {
                put("appId", HiidoReporter.Field.from(HMRContext.appId));
                put("sys", HiidoReporter.Field.from(2L));
            }
        };

        Long me = HMR.getMe();
        if (me != null) {
            fieldsMap.put("uid", HiidoReporter.Field.from(me));
        }

        fieldsMap.put("localSeqId", HiidoReporter.Field.from(fields.localSeqId));
        fieldsMap.put("maxSeqId", HiidoReporter.Field.from(fields.maxSeqId));
        fieldsMap.put("remoteSeqId", HiidoReporter.Field.from(fields.remoteSeqId));

        fieldsMap.put("errCode", HiidoReporter.Field.from(fields.errCode));
        fieldsMap.put("errInfo", HiidoReporter.Field.from(fields.errInfo));

        // Codes 1 to 4 index the array at code minus 1, so 3 gives "ContinuePullErr". Code 999
        // gets "UndefinedError", and any other code is sent with no errType.
        if (fields.errCode == Codes.UndefinedError) {
            fieldsMap.put("errType", HiidoReporter.Field.from("UndefinedError"));
        } else if (fields.errCode >= Codes.PullMsgNull && fields.errCode <= Codes.ParseMsgErr) {
            String[] types = { "PullMsgNull", "LocalMaxRemote", "ContinuePullErr", "ParseMsgErr" };
            fieldsMap.put("errType", HiidoReporter.Field.from(types[fields.errCode - 1]));

        }

        HiidoReporter.report(act, fieldsMap);
    }

    // IMReport
    public static void report2SendMsg(final ReportMessage msg) {
        try {
            if (TextUtils.isEmpty(msg.getUuid()) || TextUtils.isEmpty(msg.getOffline()) || TextUtils.isEmpty(msg.getTimestamp())) {
                Log.i(TAG, Trace.method("report2SendMsg")
                        .msg("something is null")
                        .info("uuid", msg.getUuid()).info("timestamp", msg.getTimestamp())
                        .info("offline", msg.getOffline())
                );
                return;
            }
            Map<String, String> fieldsMap = new HashMap<>(16);
            fieldsMap.put("appId", HiidoReporter.Field.from(HMRContext.appId).toString());
            fieldsMap.put("sUid", HiidoReporter.Field.from(msg.getFromUid()).toString());
            fieldsMap.put("sdkVersion", HiidoReporter.Field.from(HMR.getVersion()).toString());
            fieldsMap.put("sNet", HiidoReporter.Field.from(InternetUtils.getNetworkState()).toString());
            fieldsMap.put("sRegion", HiidoReporter.Field.from(HMRContext.region.area).toString());
            fieldsMap.put("sModel", HiidoReporter.Field.from(getDeviceName()).toString());
            fieldsMap.put("rUid", HiidoReporter.Field.from(msg.getToUid()).toString());
            fieldsMap.put("msgUuid", HiidoReporter.Field.from(msg.getUuid()).toString());
            fieldsMap.put("offline", HiidoReporter.Field.from("yes".equals(msg.getOffline()) ? "1" : "0").toString());

            HiidoReporter.reportAct("hmrp2psendmsg", null, null, fieldsMap);
        } catch (Exception ex) {
            Log.e(TAG, "report error " + ex.toString());
        }
    }

    /**
     * Reports delivery delay as the aligned server time minus the message timestamp: a timestamp
     * of 1000 with a server time of 1250 gives 250. A timestamp that is not a number throws in
     * parseLong, is caught below, and nothing is sent.
     */
    public static void report2RecvMsg(final ReportMessage msg) {
        try {
            if (TextUtils.isEmpty(msg.getUuid()) || TextUtils.isEmpty(msg.getOffline()) || TextUtils.isEmpty(msg.getTimestamp())) {
                Log.i(TAG, Trace.method("report2RecvMsg")
                        .msg("something is null")
                        .info("uuid", msg.getUuid()).info("timestamp", msg.getTimestamp())
                        .info("offline", msg.getOffline())
                );
                return;
            }
            long startTs = Long.parseLong(msg.getTimestamp());
            long endTs = HMR.getService(Channel.class).getAlignmentServerTs();

            // A zero on either side is only logged; the delay is still computed and reported.
            if (endTs == 0 || startTs == 0) {
                Log.i(TAG, Trace.method("report2RecvMsg").msg("endTs is error")
                        .info("uuid", msg.getUuid())
                        .info("timestamp", startTs)
                        .info("endTs", endTs)
                );
            }

            long rtt = endTs - startTs;

            // rtt --> report return time
            StatisticsReporter.batchReportReturnCode("P2PMessageDelay", rtt, 0);

            if (rtt <= 0) {
                Log.i(TAG, Trace.method("report2RecvMsg").info("report timestamp exception", msg.getUuid()).info("rtt", rtt));
                // The clamped value is used only for msgCost, so that payload never carries a
                // negative delay.
                rtt = 0;
            }

            Log.d(TAG, Trace.method("reportMessageRTT").info("uuid", msg.getUuid())
                    .info("start timestamp", msg.getTimestamp()).info("end timestamp", endTs)
                    .info("rtt", rtt));

            // report rtt time and relevant information
            Map<String, String> fieldsMap = new HashMap<>();
            fieldsMap.put("appId", HiidoReporter.Field.from(HMRContext.appId).toString());
            fieldsMap.put("rUid", HiidoReporter.Field.from(msg.getToUid()).toString());
            fieldsMap.put("sUid", HiidoReporter.Field.from(msg.getFromUid()).toString());
            fieldsMap.put("sdkVersion", HiidoReporter.Field.from(HMR.getVersion()).toString());
            fieldsMap.put("rNet", HiidoReporter.Field.from(InternetUtils.getNetworkState()).toString());
            fieldsMap.put("rRegion", HiidoReporter.Field.from(HMRContext.region.area).toString());
            fieldsMap.put("rModel", HiidoReporter.Field.from(getDeviceName()).toString());
            fieldsMap.put("msgUuid", HiidoReporter.Field.from(msg.getUuid()).toString());
            fieldsMap.put("offline", HiidoReporter.Field.from("yes".equals(msg.getOffline()) ? "1" : "0").toString());
            fieldsMap.put("msgCost", HiidoReporter.Field.from(rtt).toString());
            HiidoReporter.reportAct("hmrp2precvmsg", null, null, fieldsMap);

        } catch (Exception ex) {
            Log.e(TAG, "report2RecvMsg error " + ex.toString());
        }
    }

    /**
     * @param funcName The function name
     * @param timeConsumption The time duration
     * @param code The result
     *
     */
    public static void batchReportReturnCode(String funcName, long timeConsumption, int code) {
        HiidoReporter.batchReportReturnCode(funcName, timeConsumption, code);
    }

    /**
     * The prefix check is case-sensitive. Manufacturer "acme" with model "acme x1" gives "Acme
     * X1"; with model "X1" the manufacturer is capitalized and the model is added unchanged.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizedPhrase(model);
        }

        return capitalizedPhrase(manufacturer) + " " + model;
    }

    /**
     * A letter is upper-cased only at the start or after whitespace, and next stays true across
     * non-letters. So "acme x1" gives "Acme X1", while "1st" gives "1St". Null or empty input is
     * returned as is.
     */
    private static String capitalizedPhrase(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        StringBuilder phrase = new StringBuilder();
        boolean next = true;
        for (char c : s.toCharArray()) {
            if ((next && Character.isLetter(c)) || Character.isWhitespace(c)) {
                c = Character.toUpperCase(c);
                next = Character.isWhitespace(c);
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
