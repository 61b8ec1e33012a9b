/*
 * Defines the message-queue service contract. Sources are added, started with a
 * MessagesDispatcher, and fed with timer pulses, reconnect notices and manual pull requests. Each
 * batch they dispatch is passed on to the registered MsgParsers. openService and closeService mark
 * the running period, and FetchStrategy is a value that callers can read and set.
 */
package com.syroren._internals.mq;

import android.support.annotation.NonNull;

import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.RichCompletion;

import java.util.List;

public interface MQService {

    void addSource(Source source);

    void removeSource(Source source);

    void pullManually();

    void registerMsgParser(MsgParser parser);

    void unRegisterMsgParser(MsgParser parser);

    void openService(@NonNull RichCompletion completion);

    void closeService();

    public static enum FetchStrategy {
        Continuously,
        SkipFetched,
        ReloadHistories,
        IgnoreBefore
    }

    public FetchStrategy getFetchStrategy();
    public void setFetchStrategy(FetchStrategy fetchStrategy);

    interface Source {

        void start(MessagesDispatcher dispatcher);
        void stop();

        void onTimerPulse(MessagesDispatcher dispatcher); // every minute
        void onNetworkReconnected(MessagesDispatcher dispatcher);
        void onManualPullingRequest(MessagesDispatcher dispatcher);

    }

    interface MsgParser {

        /**
         * The parser may throw, and the implementation logs the exception and carries on with the
         * remaining parsers.
         */
        void parse(Im.Msg msg, com.syroren._internals.mq.Source fromSoure) throws Exception;

    }

    interface MessagesDispatcher {

        /**
         * fromSource is the concrete mq.Source class, not the Source interface declared above.
         */
        void dispatch(List<Im.Msg> messages, com.syroren._internals.mq.Source fromSource);
    }

}
