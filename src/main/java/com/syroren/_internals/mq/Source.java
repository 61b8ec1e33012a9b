/*
 * Pulls one message queue from the server in pages, tracks the last sequence id received, and
 * hands new messages to a dispatcher. Source holds the run-time state: local seqId, last pull
 * time, and the draining and changed flags. It reacts to timer pulses, manual requests, reconnects
 * and pushes by calling drainMessagesIfNeeded on HMRContext.work. A Mode supplies everything
 * queue-specific: loading and storing the seqId, building the pull RPC, and listening for pushes.
 * start must come first, because until its seqId load finishes every drain request is ignored;
 * stop clears that state again, so a later start reloads it.
 */
package com.syroren._internals.mq;

import android.content.SharedPreferences;

import com.syroren.ErrorEnum;
import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.proto.Im;
import com.syroren._internals.proto.Push;
import com.syroren._internals.report.HiidoReporter;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.Objects;
import com.syroren._internals.utility.PrefStorage;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren.model.completion.OnFailure;
import com.syroren.model.completion.OnSuccessArg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Source implements MQService.Source {
    /**
     * Used by onTimerPulse: once this much time (less a 1/30 tolerance) has passed since
     * lastPullAt, a still-set isDraining flag is treated as stuck and cleared.
     */
    private final static long TimeoutDuration = 60000;          // 拉取超时时间（一分钟）
    /**
     * Also the fallback period that the Private and Shared constructors use when they are given a
     * period below 1 ms.
     */
    private final static long DEFAULT_PULLING_PERIOD = 900000; // 每隔15分钟拉取一次消息

    /**
     * Fixed at construction. It supplies all queue-specific behaviour and alone decides equals and
     * hashCode for this Source.
     */
    private final Mode mode;
    public Mode getMode() {
        return mode;
    }

    public Source(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void onTimerPulse(final MQService.MessagesDispatcher dispatcher) {
        // When the last completed pull is at least 58 000 ms old (60 000 minus 60 000/30), or none
        // has completed, a still-set isDraining is reported and cleared. That lets
        // drainMessagesIfNeeded start a drain again. lastPullAt is null before the first
        // successful response and after a reconnect, so any pulse in that window also clears the
        // flag.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                if (isOverdue(TimeoutDuration)) {
                    if (isDraining) {
                        StatisticsReporter.report(StatisticsReporter.Codes.NotResetIsDraining.intValue(), new StatisticsReporter.Fields() );
                    }
                    isDraining = false;
                }
                drainMessagesIfNeeded(dispatcher);
            }
        });
    }

    @Override
    public void onManualPullingRequest(final MQService.MessagesDispatcher dispatcher) {
        // Passes through the same gates as a timer pulse but without the stuck-flag reset. A
        // manual request made while a drain runs is therefore dropped.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                drainMessagesIfNeeded(dispatcher);
            }
        });
    }

    @Override
    public void onNetworkReconnected(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // Clearing lastPullAt makes isOverdue true, so a drain starts regardless of the
                // pulling period, provided seqId is loaded and no drain is active. That request is
                // also sent with isFirstDrain set.
                lastPullAt = null;
                drainMessagesIfNeeded(dispatcher);
            }
        });
    }

    @Override
    public void start(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                performStarting(dispatcher);
            }
        });
    }

    @Override
    public void stop() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                performStopping();
            }
        });
    }

    @Override
    public String toString() {
        return mode.sourceName();
    }

    /**
     * Sources are equal when their modes are, so MQServiceImpl finds a source again by an equal
     * instance: repeated adds, removals and the queue copies.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Source && mode.equals(((Source) o).mode));
    }

    @Override
    public int hashCode() {
        return mode.hashCode();
    }

    public void checkIntegrity(final Im.Msg message){
        // Runs on the report queue. With the same term as the stored baseline, a message's
        // integrity seq must be the stored one plus 1. Example: stored term 5 and integrity seq 4;
        // a term-5 message with integrity seq 6 triggers checkIntegrityRequest, one with 5 does
        // not, and a term-6 message never does. Either way the message then becomes the new
        // baseline.
        HiidoReporter.reportQueue.async(new Runnable() {
            @Override
            public void run() {
                // While checking is off nothing is touched, not even the baseline.
                if ( !mode.isCheckIntegrity()) {
                    return;
                }

                // Both stored values are null until updateParam has run once, so the first checked
                // message only records the baseline.
                if ( mode.getCheckTermId() != null
                        && mode.getCheckIntegritySeqId() != null &&
                        mode.getCheckTermId().compareTo(message.getTerm()) == 0
                        && mode.getCheckIntegritySeqId() + 1 != message.getIntegrityCheckSeq() ) {
                    // Without a region the request is skipped and only logged; the baseline still
                    // advances below.
                    if (HMRContext.region != null) {
                        mode.checkIntegrityRequest(message);
                    }else {
                        Log.w(mode.sourceName(),
                                Trace.method("checkIntegrity").msg("did not call checkIntegrityRequest，becz region is null"));
                    }
                }

                mode.updateParam(message);
            }
        });
    }

// Track local sequence id

    private Long seqId; // 本地存储的seqid
    /**
     * seqId is the local high-water mark: null until performStarting's load completes, and null
     * again after stop. A value equal to the current one returns at once, so nothing is logged or
     * persisted twice. With shouldPersistent, mode.storeSeqId runs before the in-memory value
     * changes; both modes write preferences and report the value to the server.
     */
    private void setSeqId(long seqId, boolean shouldPersistent) {
        if (this.seqId != null && this.seqId == seqId) return;
        Log.i(mode.sourceName(), Trace.method("setSeqId").msg("%d -> %d", this.seqId, seqId));
        if (shouldPersistent) {
            mode.storeSeqId(seqId);
        }
        this.seqId = seqId;
    }

// Track latest Pulling referenced to online seqId

    private Long lastPullAt;       // 最近一次拉取（无论是否有消息）的时间记录，用于控制拉取周期
    /**
     * Set just before a pull request goes out and cleared by that drain's completion, by stop, by
     * start, or by the stuck check in onTimerPulse.
     */
    private boolean isDraining;    // 拉取流程是否在进行中
    /**
     * Cleared when a drain begins. A push arriving during the drain sets it again, so the next
     * trigger drains even before the period is overdue.
     */
    private boolean sourceChanged; // 标记是否有新消息在排队，如有，在当前会话结束后会重新拉取

    // - 拉流重点场景分析（LastPullAt即上次拉取完成时刻，TimeoutDuration为流程限时，PullPeriod为拉取间隔）：
    //
    //   1. App启动：消息中心启动 -> LastPullAt为空 -> 下一个Timer会立刻拉取消息；
    //   2. 进入前台：
    //   【2.1】距离上次拉取完成，在（TimeoutDuration, PullPeriod)之间，不校验是否在拉取，直接重新拉取
    //   【2.2】距离上次拉取完成，在[0,TimeoutDuration]之间（很短），因可能已经启动了一轮拉取，所以不直接启动新的拉取
    //   【2.3】距离上次拉取完成，在(PullPeriod, ...]所有，直接启动新的拉取；
    //   3. 收到消息：SeqId + sourceChanged，判定最新消息体验很好的路径，跟2的区别在于，2是可能要一段时间最终会出结果的，3是结果很明确的，不允许丢失
    //   【3.1】本地SeqId = SourceSeqId，且接口提供了最新消息，直接回传消息和更新SeqId
    //   【3.2】本地SeqId = SourceSeqId，但接口未提供最新消息，且没有正在拉取的流程，应启动拉取流程
    //   【3.3】本地SeqId + 1 = SourceSeqId && 此时没有在拉取中，应启动拉取流程
    //   【3.4】本地SeqId < SourceSeqId 应启动拉取流程，并在拉取完毕后更新SeqId，结束之后，本地应 >= SourceSeqId
    //   【3.5】本地SeqId > SourceSeqId，此时说明本地数据要么有错，要么它不属于任意Source。如果能提起访问Source导致的，即为bug，需要fix
    //

    private boolean isOverdue(long period) {
        // Overdue when no pull has completed or the elapsed time reaches the period less 1/30 of
        // it. Example: the 900 000 ms default gives a tolerance of 30 000, so a pull is due after
        // 870 000 ms; 60 000 gives 58 000.
        long tolerance = period / 30;
        long now = System.currentTimeMillis();
        return lastPullAt == null || now - lastPullAt >= period - tolerance;
    }

    private void drainMessagesIfNeeded(final MQService.MessagesDispatcher dispatcher) {
        // A drain starts only when seqId is loaded, no drain is active, and either a push marked
        // the source changed or the pulling period is overdue. Example: seqId 10, not draining,
        // sourceChanged false, last pull 5 minutes ago with the default period: ignored.
        boolean shouldIgnore = seqId == null ||
                isDraining || (!sourceChanged && !isOverdue(mode.getPullingPeriod()));

        if (shouldIgnore) return;

        Log.i(mode.sourceName(), Trace.method("drainMessagesIfNeeded")
                .info("seqId", seqId).info("changed", sourceChanged).info("draining", isDraining).info("overdue", isOverdue(mode.getPullingPeriod())));

        // Pulling来回服务

        sourceChanged = false;
        // The flag must be set before the request goes out so that pulses and pushes arriving
        // meanwhile do not start a second chain. A null lastPullAt, meaning no completed pull
        // since start or reconnect, marks the request as a first drain.
        isDraining = true;
        drainMessages(dispatcher, seqId, lastPullAt == null, new Runnable() {
            @Override
            public void run() {
                isDraining = false;
            }
        });
    }

    /**
     * Runs one pull request from fromSeqId on the Channel service. Each successful page that has a
     * maxSeqId persists it as the new seqId. When hasMore is set, the next page is requested from
     * that maxSeqId with the same isFirstDrain and completion, so completion ends the whole chain.
     * A failure runs completion without touching lastPullAt, so the source stays overdue and the
     * next pulse retries.
     */
    private void drainMessages(final MQService.MessagesDispatcher dispatcher, final long fromSeqId, final boolean isFirstDrain, final Runnable completion) {
        Log.i(mode.sourceName(), Trace.method("drainMessages").info("fromSeqId", seqId).info("isFirstDrain", isFirstDrain));
        HMR.getService(Channel.class).run(mode.createPullingRequest(fromSeqId, isFirstDrain, new RichCompletionArg<RPCPullingResponse>().
                onSuccess(new OnSuccessArg<RPCPullingResponse>() {
                    @Override
                    public void onSuccess(RPCPullingResponse resp) {
                        // A response arriving after stop finds seqId null and is dropped without
                        // running completion; performStopping has already cleared isDraining.
                        if (seqId == null){
                            Log.i(mode.sourceName(), Trace.method("drainMessages").msg("seqId is null, return"));
                            return;
                        }
                        List<Im.Msg> validMsgs = new ArrayList<Im.Msg>();
                        // Messages at or below the local seqId are dropped. Example: local 10 and
                        // a page of 9, 10, 11, 12: only 11 and 12 are dispatched.
                        for (Im.Msg msg : resp.messages) {
                            if (msg.getSeqId() <= seqId) {
                                Log.i(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("BUGGY!! abandon message").info("lastPullAt -> ", lastPullAt).info("localSeqid", seqId).info("msgSeqid",msg.getSeqId()));
                            } else {
                                validMsgs.add(msg);
                            }
                        }
                        // A non-empty page with nothing new ends the drain at once. Completion
                        // runs synchronously here, and neither lastPullAt nor seqId moves.
                        if (resp.messages.size() > 0 && validMsgs.size() <= 0) {
                            Log.i(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("BUGGY!! abandon messages").info("lastPullAt -> ", lastPullAt).info("localSeqid", seqId).info("maxSeqid",resp.maxSeqId).info("msgSize",resp.messages.size()));
                            completion.run();
                            return;
                        }
                        if (validMsgs.size() > 0){
                            // A throwing dispatcher is logged and reported with its stack trace,
                            // but handling continues. seqId still advances past these messages, so
                            // they are not pulled again.
                            try {
                                dispatcher.dispatch(validMsgs, Source.this);
                            } catch (final Throwable t) {
                                Log.e(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("Exception while dispatching messages").info("exception", t.getLocalizedMessage()));
                                StatisticsReporter.report(StatisticsReporter.Codes.ExceptionalDispatch.intValue(), new StatisticsReporter.Fields() { {
                                    StringWriter sw = new StringWriter();
                                    t.printStackTrace(new PrintWriter(sw));
                                    errInfo = sw.toString();
                                }});
                            }
                        }
                        // Set for every accepted page, empty or not; this restarts the overdue
                        // clock used by isOverdue.
                        lastPullAt = System.currentTimeMillis();
                        Log.i(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("lastPullAt -> " + lastPullAt));

                        // maxSeqId is the only start point for the next page. Without it and
                        // without more pages, the drain ends with seqId unchanged. hasMore without
                        // maxSeqId leaves no start point, so the drain also ends and the case is
                        // reported.
                        if (resp.maxSeqId != null) {
                            setSeqId(resp.maxSeqId, true);
                            if (resp.hasMore) {
                                drainMessages(dispatcher, resp.maxSeqId, isFirstDrain, completion);
                            } else {
                                HMRContext.work.async(completion);
                            }
                        } else if (!resp.hasMore) {
                            HMRContext.work.async(completion);
                        } else {
                            Log.e(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("BUGGY!! 未知场景，hasMore为True, 但maxSeqId为null，无法确定下次拉取从哪开始"));
                            HMRContext.work.async(completion);
                            StatisticsReporter.report(StatisticsReporter.Codes.ImpossibleScene.intValue(), new StatisticsReporter.Fields() { { errInfo = String.format(Locale.US, "hasMore为True, 但maxSeqId为null，无法确定下次拉取从哪开始。fromSeqId: %d", fromSeqId); }});
                        }
                    }
                }).onFailure(new OnFailure() {
                    @Override
                    public void onFailure(com.syroren.Error err) {
                        HMRContext.work.async(completion);
                    }
                })));
    }

// State management

    private void performStarting(final MQService.MessagesDispatcher dispatcher) {
        // Resets the drain state, registers the push callback with the mode, then loads the seqId.
        // No drain can start until that load sets seqId.
        Log.i(mode.sourceName(), Trace.method("performStarting"));
        isDraining = false;
        lastPullAt = null;

        // Every push is handled on the work queue. A push without a message is only a change
        // signal: sourceChanged is set and a drain attempted, which bypasses the pulling period.
        mode.start(new Mode.NotifyHandler() {
            @Override
            public void onNotify(final long prevSeqId, final Im.Msg msg, final long seqId) {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        if (msg == null) {
                            sourceChanged = true;
                            drainMessagesIfNeeded(dispatcher);
                            return;
                        }

                        Log.i(mode.sourceName(), Trace.method("onNotify")
                                .info("prevSeqId", prevSeqId).info("seqId", seqId).info("draining", isDraining).info("localSeqId", Source.this.seqId));

                        // A push is ignored in four cases: seqId is unloaded; a drain is running
                        // and will fetch it; prevSeqId is 0; or prevSeqId is behind the local
                        // seqId, which means the message was already received.
                        if (Source.this.seqId == null || isDraining || prevSeqId == 0 || prevSeqId < Source.this.seqId) return;

                        // Example with local seqId 10: prevSeqId 10 and seqId 11 dispatches the
                        // single message and sets local to 11. prevSeqId 12 means messages up to
                        // 12 were missed, so a drain is started. prevSeqId 8 was already ignored
                        // above.
                        if (prevSeqId == Source.this.seqId) {
                            // 如果前一张序号跟Local一致，Accept
                            Log.i(mode.sourceName(), Trace.method("onNotify: Accept msg"));

                            List<Im.Msg> msgs = new ArrayList<Im.Msg>();
                            msgs.add(msg);
                            dispatcher.dispatch(msgs, Source.this);

                            // Accepting a pushed message counts as a pull, so the period clock
                            // restarts, and the new seqId is persisted.
                            lastPullAt = System.currentTimeMillis();
                            setSeqId(seqId, true);
                        } else {
                            // 如果前一张序号跟Local有隔阂，直接走拉取
                            Log.i(mode.sourceName(), Trace.method("onNotify: Pull missing msgs"));
                            sourceChanged = true;
                            drainMessagesIfNeeded(dispatcher);
                        }
                    }
                });
            }
        });
        // The strategy passed here comes from getStrategy: the mode's own, then the MQService-wide
        // one, then Continuously. loadSeqId may answer at once from preferences, or later after
        // server requests and their retries.
        mode.loadSeqId(getStrategy(mode), new RichCompletionArg<Long>().
            //如果加载到了SeqId 或者 服务器获取到了SeqId
            onSuccess(new OnSuccessArg<Long>() {
                @Override
                public void onSuccess(final Long loadedSeqId) {
                    if (loadedSeqId == null)
                    {
                        // A null value is logged, and below it counts as no seqId, as a failure
                        // does.
                        Log.e("Source", Trace.method("performStarting").msg("loadedSeqId is <null>"));

                    }

                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            // Persists the loaded value only when nothing is held in memory yet.
                            // After a stop, seqId is null again, so a restart persists as well.
                            // A null value starts from 0 and persists nothing.
                            setSeqId(loadedSeqId == null ? 0 : loadedSeqId, loadedSeqId != null && seqId == null);
                            drainMessagesIfNeeded(dispatcher);
                        }
                    });
                }
            }).
            //本地和服务器都没有获取到SeqId，从0开始拉取
            onFailure(new OnFailure() {
                @Override
                public void onFailure(com.syroren.Error err) {
                    // After every load attempt fails, pulling starts from 0 without persisting
                    // that 0. Pages pulled afterwards persist their maxSeqId as usual.
                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            setSeqId(0, false);
                            drainMessagesIfNeeded(dispatcher);
                        }
                    });
                }
            }));
    }

    private MQService.FetchStrategy getStrategy(Mode mode) {
        if (mode.getStrategy()!=null)
            return mode.getStrategy();

        //全局配置的生效次序高于默认，低于单独的配置
        if (HMR.getService(MQService.class).getFetchStrategy()!=null)
            return HMR.getService(MQService.class).getFetchStrategy();

        //若都没配置，默认Continuously
        return MQService.FetchStrategy.Continuously;
    }

    private void performStopping() {
        // Stops the mode's push handling and clears all state. With seqId null, every later drain
        // request and any pull response still in flight are ignored until the next start loads a
        // seqId.
        Log.i(mode.sourceName(), Trace.method("performStopping"));
        mode.stop();
        isDraining = false;
        lastPullAt = null;
        seqId = null;
    }

    /**
     * 消息来源的接口
     */
    public interface Mode {
        /**
         * Used as the log tag throughout and as Source.toString.
         */
        String sourceName();
        String topicName();
        MQService.FetchStrategy getStrategy();
        long getPullingPeriod();
        /**
         * Must finish the completion with a success, possibly null, or a failure. Source treats a
         * null value and a failure alike: it starts from 0 and persists nothing.
         */
        void loadSeqId(MQService.FetchStrategy strategy, RichCompletionArg<Long> completion);
        /**
         * Called from setSeqId whenever a new value must persist: pulled pages, accepted pushes
         * and a freshly loaded value.
         */
        void storeSeqId(long seqId);
        /**
         * Builds the pull RPC that drainMessages runs on the Channel service. The response's
         * messages, maxSeqId and hasMore drive the rest of the drain.
         */
        Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion);
        /**
         * Begins listening for pushes and reports them through the handler; stop undoes the
         * registration.
         */
        void start(NotifyHandler notifyHandler);
        void stop();
        String getArea();

        /**
         * Called by Source.checkIntegrity when an integrity seq gap is seen. The getters and
         * updateParam below hold the baseline that check compares against.
         */
        void checkIntegrityRequest(Im.Msg message);
        Long getCheckTermId();
        Integer getCheckIntegritySeqId();
        boolean isCheckIntegrity();
        void updateParam(Im.Msg message);
        interface NotifyHandler {
            /**
             * A null msg is a bare change signal. Otherwise prevSeqId and seqId let Source decide
             * whether msg directly follows its local seqId.
             */
            void onNotify(long prevSeqId, Im.Msg msg, long seqId);
        }
        void setCheckIntegrity(boolean isCheckIntegrity);
    }

    /**
     * Mode for a queue keyed by queue id and topic. Its pushes carry no message content, so every
     * change leads Source to pull.
     */
    public static class Private implements Mode {
        private final int queueId;
        private final String topic;
        private MQService.FetchStrategy strategy;
        private long pullingPeriod;
        private Channel.NotificationHandler changeHandler; //每个监听者关注的消息，即变化点，是不同的，所以需要自己存factory出来的对象
        private final static String StorageKeySeqIDPrefix = "local_sequence_id";
        private Long checkTermId;
        private Integer checkIntegritySeqId;
        /**
         * seqId of the last message passed to updateParam; sent as the lower end of the range in
         * checkIntegrityRequest.
         */
        private long checkLastSeqId;
        private boolean isCheckIntegrity = false;

        public Private(String topic) {
            this(topic, null);
        }

        public Private(String topic, MQService.FetchStrategy strategy) {
            this(0, topic, strategy, DEFAULT_PULLING_PERIOD);
        }

        public Private(String topic, MQService.FetchStrategy strategy, long pullingPeriod) {
            this(0, topic, strategy, pullingPeriod);
        }

        /**
         * A null topic becomes empty, and a period below 1 ms becomes DEFAULT_PULLING_PERIOD; for
         * example 0 or -5 both yield 900 000.
         */
        public Private(int queueId, String topic, MQService.FetchStrategy strategy, long pullingPeriod) {
            this.queueId = queueId;
            this.topic = topic == null ? "" : topic;
            this.strategy = strategy;
            this.pullingPeriod = pullingPeriod < 1 ? DEFAULT_PULLING_PERIOD : pullingPeriod;
        }


        @Override
        public Long getCheckTermId() {
            return checkTermId;
        }

        @Override
        public Integer getCheckIntegritySeqId() {
            return checkIntegritySeqId;
        }

        @Override
        public boolean isCheckIntegrity() {
            return isCheckIntegrity;
        }

        /**
         * Records term, integrity seq and seqId of the message as the baseline for the next
         * checkIntegrity call.
         */
        @Override
        public void updateParam(Im.Msg message) {
            checkTermId = message.getTerm();
            checkIntegritySeqId = message.getIntegrityCheckSeq();
            checkLastSeqId      = message.getSeqId();
        }

        /** 是否校验本消息列表完整性*/
        public void setCheckIntegrity(boolean isCheckIntegrity) {
            // Starts false. Source.checkIntegrity returns early while this is off.
            this.isCheckIntegrity = isCheckIntegrity;
        }

        /**
         * Sends the range from the last recorded seqId to this message's seqId. No completion
         * handler is passed, so the outcome is not observed here.
         */
        @Override
        public void checkIntegrityRequest(Im.Msg message){
            HMR.getService(Channel.class).run(new RPCCheckMsgIntegrity(
                    topic, checkLastSeqId, message.getSeqId(),
                    0, null));
        }

        @Override
        public MQService.FetchStrategy getStrategy() {
            return strategy;
        }

        @Override
        public long getPullingPeriod() {
            return pullingPeriod;
        }


        public int getQueueId() {
            return queueId;
        }
        public String getTopic() {
            return topic;
        }


        @Override
        public String sourceName() {
            return "PrivateSource(" + queueId + ", " + topic + ")";
        }

        @Override
        public String topicName() {
            return topic;
        }

        /**
         * Continuously reads the stored value, ReloadHistories starts at 0, and any other strategy
         * reads nothing locally. With no local value, IgnoreBefore asks RPCFetchPrivateMaxSeqId
         * and every other strategy asks RPCFetchPrivateSeqId.
         */
        @Override
        public void loadSeqId(final MQService.FetchStrategy strategy, final RichCompletionArg<Long> completion) {
            Long seqId = null;
            if (strategy == MQService.FetchStrategy.Continuously) {
                seqId = PrefStorage.storage().execute(new PrefStorage.Query<Long>() {
                    @Override
                    public Long run(SharedPreferences pref) {
                        if (pref == null) return null;
                        // -1 is the absent marker, so a stored -1 also reads as no value.
                        long seq = pref.getLong(prefKey(), -1);
                        if (seq == -1) return null;
                        return seq;
                    }
                });
            } else if (strategy == MQService.FetchStrategy.ReloadHistories) {
                seqId = new Long(0);
            }
            Log.i(sourceName(), Trace.method("loadSeqId").info("seqId", seqId));
            if (seqId == null) {
                //请求最大的seqid，已确定最新消息的位置
                if (strategy == MQService.FetchStrategy.IgnoreBefore){
                    fetchMaxSeqId(3, queueId, topic, completion);
                } else{
                    fetchSeqId(3, queueId, topic, completion);
                }

            } else {
                // 本地已有SeqId，则直接回调
                CompletionUtils.dispatchSuccess(completion, seqId);
            }
        }

        //请求最大的seqid，已确定最新消息的位置
        private void fetchMaxSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion){
            // At most three requests. Only a timeout or a null error retries, after 3 000 ms;
            // other errors fail at once. The call reached with 0 tries left fails with
            // OPERATION_TIMEOUT, so three timeouts cost three 3 000 ms delays before the
            // completion hears of it.
            Log.i(sourceName(), Trace.method("fetchMaxSeqId"));
            if (remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new com.syroren.Error(ErrorEnum.OPERATION_TIMEOUT, "Failed fetching seqId: " + topic));
                return;
            }

            HMR.getService(Channel.class).run(new RPCFetchPrivateMaxSeqId(queueId, topic, new RichCompletionArg<Long>().onSuccess(new OnSuccessArg<Long>() {
                @Override
                public void onSuccess(Long seqId) {
                    CompletionUtils.dispatchSuccess(completion, seqId);
                }
            }).onFailure(new OnFailure() {
                @Override
                public void onFailure(com.syroren.Error error) {
                    if (error == null
                            || error.code == ErrorEnum.OPERATION_TIMEOUT.getCode()) {
                        HMRContext.work.asyncAfter(3000, new Runnable() {
                            @Override
                            public void run() {
                                fetchMaxSeqId(remainTries - 1, queueId, topic, completion);
                            }
                        });
                    } else {
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }
            })));
        }

        private void fetchSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            // Same retry scheme as fetchMaxSeqId, applied to RPCFetchPrivateSeqId.
            Log.i(sourceName(), Trace.method("fetchSeqId"));
            // 计重试次数，即失败率和最多阻塞时长
            if (remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new com.syroren.Error(ErrorEnum.OPERATION_TIMEOUT, "Failed fetching seqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchPrivateSeqId(queueId, topic, new RichCompletionArg<Long>().onSuccess(new OnSuccessArg<Long>() {
                @Override
                public void onSuccess(Long seqId) {
                    CompletionUtils.dispatchSuccess(completion, seqId);
                }
            }).onFailure(new OnFailure() {
                @Override
                public void onFailure(com.syroren.Error error) {
                    if (error == null
                            || error.code == ErrorEnum.OPERATION_TIMEOUT.getCode()) {
                        HMRContext.work.asyncAfter(3000, new Runnable() {
                            @Override
                            public void run() {
                                fetchSeqId(remainTries - 1, queueId, topic, completion);
                            }
                        });
                    } else {
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }
            })));
        }

        @Override
        public void storeSeqId(final long seqId) {
            // Writes the value under prefKey, then reports it through RPCReportPrivateSeqId with
            // no completion handler.
            PrefStorage.storage().execute(new PrefStorage.Edit() {
                @Override
                public void run(SharedPreferences.Editor editor) {
                    editor.putLong(prefKey(), seqId);
                }
            });

            HMR.getService(Channel.class).run(new RPCReportPrivateSeqId(queueId, topic, seqId, null));
        }

        @Override
        public Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion) {
            return new RPCPullPrivateMessages(queueId, topic, isFirstDrain, seqId, 200, null, completion);
        }

        /************************************************
         *   由于存在多个Source监听相同的消息变化，应采用NotificationHandler为Member的对象来Receive点对点推荐数据
         ***********************************************/
        @Override
        public void start(final NotifyHandler notifyHandler) {
            // A fresh handler is created on each start and kept in changeHandler, so stop removes
            // exactly the one this instance registered.
            Log.i(sourceName(), Trace.method("start"));
            changeHandler = new Channel.NotificationHandler() {
                @Override
                public void onNotify(String serviceName, String functionName, final byte[] data) {
                    // Only the private push function passes; parsing and filtering are moved to
                    // the work queue.
                    final String wantedUri = "service_api_gateway/cim.proto.PushService.IMPushMsg";
                    String actualUri = serviceName + '/' + functionName;
                    if (!wantedUri.equals(actualUri)) return;

                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            handleNotify(data);
                        }
                    });
                }

                @Override
                public String toString() {
                    return sourceName();
                }

                // Any exception, from parsing or the checks after it, is logged and the push
                // dropped.
                private void handleNotify(byte[] data) {
                    try {
                        Push.IMPushMsgRequest change = Push.IMPushMsgRequest.newBuilder().mergeFrom(data).build();

                        // Environment is compared only when the push names one. Both sides format
                        // as type_name_area, the local side from HMRContext.region, including its
                        // area. A mismatch, or a missing local region, drops the push.
                        if (change.getEnvName() != null && !change.getEnvName().isEmpty()) {
                            if (HMRContext.region == null) {
                                Log.w(sourceName(), Trace.method("onNotify").msg("localEnv is null"));
                                return;
                            }
                            String localEnv = String.format(Locale.US, "%s_%s_%s", HMRContext.region.type, HMRContext.region.name, HMRContext.region.area);
                            String remoteEnv = String.format(Locale.US, "%s_%s_%s", change.getEnvType(), change.getEnvName(), HMRContext.Region.getArea(change.getRegion()));
                            if (!Objects.equals(remoteEnv, localEnv)) {
                                Log.i(sourceName(),
                                        Trace.method("onNotify").msg("Ignored becz of different env")
                                                .info("localEnv", localEnv).info("notifEnv", remoteEnv) );
                                return;
                            }
                        }

                        // Only pushes for this topic and queue id go on.
                        if (!Objects.equals(topic, change.getTopic()) || !Objects.equals(queueId, change.getQueueId())) return;

                        Log.i(sourceName(), Trace.method("onPrivateSourceChanged").info("topic", change.getTopic()).info("seqId", change.getSeqId()).info("queueId",change.getQueueId()));
                        // Forwards a bare change signal: prevSeqId 0 and no message. Source
                        // therefore never accepts pushed content from this mode and always pulls.
                        notifyHandler.onNotify(0, null, change.getSeqId());
                    } catch (Throwable t) {
                        Log.e(sourceName(), Trace.method("handleNotify").msg("Failed parsing IMPushMsgRequest").info("Exception", t));
                    }
                }
            };
            HMR.getService(Channel.class).addNotificationHandler(changeHandler);
        }

        @Override
        public void stop() {
            Log.i(sourceName(), Trace.method("stop"));
            HMR.getService(Channel.class).removeNotificationHandler(changeHandler);
        }

        @Override
        public String getArea() {
            return null;
        }

        /**
         * Queue id 0 and an empty topic add no suffix. Example: queueId 2 and topic chat give
         * local_sequence_id_2_chat; queueId 0 with an empty topic gives local_sequence_id alone.
         */
        private String prefKey() {
            String prefKey = StorageKeySeqIDPrefix;
            if (queueId > 0) {
                prefKey += "_" + queueId;
            }
            if (!topic.isEmpty()) {
                prefKey += "_" + topic;
            }
            return prefKey;
        }

        /**
         * Equality uses queueId and topic only. Modes that differ only in strategy or pulling
         * period are equal, and so are the Sources built on them.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Private aPrivate = (Private) o;

            if (queueId != aPrivate.queueId) return false;
            return topic != null ? topic.equals(aPrivate.topic) : aPrivate.topic == null;

        }

        @Override
        public int hashCode() {
            int result = queueId;
            result = 31 * result + (topic != null ? topic.hashCode() : 0);
            return result;
        }
    }

    /**
     * Mode for a group queue keyed by queue id, group id, topic and area. Unlike Private, it
     * forwards pushed messages with their sequence ids, and it subscribes to a groupcast channel
     * while started.
     */
    public static class Shared implements Mode {
        private final long groupId;
        private final String area;
        private final int queueId;
        private final String topic;
        private MQService.FetchStrategy strategy;
        private long pullingPeriod;
        private Channel.NotificationHandler sharedHandler;
        private final static String PrefKeySeqID = "_group_sys_seqid";
        private Long checkTermId;
        private Integer checkIntegritySeqId;
        private long checkLastSeqId;
        private boolean isCheckIntegrity = false;


        public Shared(long groupId, String topic, String area) {
            this(groupId, topic, area, null);
        }

        public Shared(long groupId, String topic, String area, MQService.FetchStrategy strategy) {
            this(0, groupId, topic, area, strategy, DEFAULT_PULLING_PERIOD);
        }

        /**
         * Same defaults as Private: a null topic becomes empty and a period below 1 ms becomes
         * DEFAULT_PULLING_PERIOD. area is kept as given, null included.
         */
        public Shared(int queueId, long groupId, String topic, String area, MQService.FetchStrategy strategy, long pullingPeriod) {
            this.queueId = queueId;
            this.groupId = groupId;
            this.topic = topic == null ? "" : topic;
            this.area = area;
            this.strategy = strategy;
            this.pullingPeriod = pullingPeriod < 1 ? DEFAULT_PULLING_PERIOD : pullingPeriod;
        }

        @Override
        public Long getCheckTermId() {
            return checkTermId;
        }

        @Override
        public Integer getCheckIntegritySeqId() {
            return checkIntegritySeqId;
        }

        @Override
        public boolean isCheckIntegrity() {
            return isCheckIntegrity;
        }

        @Override
        public void updateParam(Im.Msg message) {
            checkTermId = message.getTerm();
            checkIntegritySeqId = message.getIntegrityCheckSeq();
            checkLastSeqId = message.getSeqId();
        }

        /** 是否校验本消息列表完整性*/
        public void setCheckIntegrity(boolean isCheckIntegrity) {
            this.isCheckIntegrity = isCheckIntegrity;
        }

        /**
         * Same range request as Private, scoped additionally by group id and topic, with no
         * completion handler.
         */
        @Override
        public void checkIntegrityRequest(Im.Msg message) {
            HMR.getService(Channel.class).run(new RPCCheckGrpSysMsgIntegrity(
                    this.groupId,  this.topic, checkLastSeqId, message.getSeqId(),
                    0, null));
        }


        @Override
        public MQService.FetchStrategy getStrategy() {
            return strategy;
        }

        public int getQueueId() {
            return queueId;
        }

        public long getGroupId() {
            return groupId;
        }

        public String getTopic() {
            return topic;
        }

        @Override
        public String getArea() {
            return area;
        }

        @Override
        public long getPullingPeriod() {
            return pullingPeriod;
        }

        @Override
        public String sourceName() {
            return "SharedSource(" + queueId + ", " + groupId + ", " + topic + ")";
        }

        @Override
        public String topicName() {
            return topic;
        }

        /**
         * Same strategy handling as Private.loadSeqId, with the server requests also carrying
         * group id and area.
         */
        @Override
        public void loadSeqId(final MQService.FetchStrategy strategy,  final RichCompletionArg<Long> completion) {
            Long seqId = null;
            if (strategy == MQService.FetchStrategy.Continuously) {
                seqId = PrefStorage.storage().execute(new PrefStorage.Query<Long>() {
                    @Override
                    public Long run(SharedPreferences pref) {
                        if (pref == null) return null;
                        long seq = pref.getLong(prefKey(), -1);
                        if (seq == -1) return null;
                        return seq;
                    }
                });
            }  else if (strategy == MQService.FetchStrategy.ReloadHistories) {
                seqId = new Long(0);
            }

            Log.i(sourceName(), Trace.method("loadSeqId").info("seqId", seqId));

            if (seqId == null) {
                //请求最大的seqid，已确定最新消息的位置
                if (strategy == MQService.FetchStrategy.IgnoreBefore){
                    fetchMaxSeqId(3, queueId,  topic, completion);
                } else{
                    fetchSeqId(3, queueId, topic, completion);
                }
            } else {
                // 本地已有SeqId，则直接回调
                CompletionUtils.dispatchSuccess(completion, seqId);
            }
        }

        private void fetchSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            // Same retry scheme as Private.fetchSeqId: three attempts at most, 3 000 ms apart,
            // retrying only on a timeout or null error.
            Log.i(sourceName(), Trace.method("Shared fetchSeqId"));
            // 计重试次数，即失败率和最多阻塞时长
            if (remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new com.syroren.Error(ErrorEnum.OPERATION_TIMEOUT, "Shared Failed fetching seqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchSharedSeqId(queueId, topic, area, groupId, new RichCompletionArg<Long>().onSuccess(new OnSuccessArg<Long>() {
                @Override
                public void onSuccess(Long seqId) {
                    CompletionUtils.dispatchSuccess(completion, seqId);
                }
            }).onFailure(new OnFailure() {
                @Override
                public void onFailure(com.syroren.Error error) {
                    if (error == null
                            || error.code == ErrorEnum.OPERATION_TIMEOUT.getCode()) {
                        HMRContext.work.asyncAfter(3000, new Runnable() {
                            @Override
                            public void run() {
                                fetchSeqId(remainTries - 1, queueId, topic, completion);
                            }
                        });
                    } else {
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }
            })));
        }

        private void fetchMaxSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            Log.i(sourceName(), Trace.method("Shared fetchMaxSeqId"));
            // 计重试次数，即失败率和最多阻塞时长
            if (remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new com.syroren.Error(ErrorEnum.OPERATION_TIMEOUT, "Shared Failed fetching maxSeqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchSharedMaxSeqId(queueId, topic, groupId, area, new RichCompletionArg<Long>().onSuccess(new OnSuccessArg<Long>() {
                @Override
                public void onSuccess(Long seqId) {
                    CompletionUtils.dispatchSuccess(completion, seqId);
                }
            }).onFailure(new OnFailure() {
                @Override
                public void onFailure(com.syroren.Error error) {
                    if (error == null
                            || error.code == ErrorEnum.OPERATION_TIMEOUT.getCode()) {
                        HMRContext.work.asyncAfter(3000, new Runnable() {
                            @Override
                            public void run() {
                                fetchMaxSeqId(remainTries - 1, queueId, topic, completion);
                            }
                        });
                    } else {
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }
            })));
        }


        @Override
        public void storeSeqId(final long seqId) {
            // Writes preferences under the group key from prefKey, then reports the value through
            // RPCReportSharedSeqId with no completion handler.
            PrefStorage.storage().execute(new PrefStorage.Edit() {
                @Override
                public void run(SharedPreferences.Editor editor) {
                    editor.putLong(prefKey(), seqId);
                }
            });

            HMR.getService(Channel.class).run(new RPCReportSharedSeqId(queueId, topic, area, groupId, seqId, null));
        }

        @Override
        public Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion) {
            return new RPCPullSharedMessages(queueId, groupId, topic, area, seqId, 200, isFirstDrain, completion);
        }

        /************************************************
         *   由于存在多个Source监听相同的消息变化，应采用NotificationHandler为Member的对象来Receive点对点推荐数据
         ***********************************************/
        @Override
        public void start(final NotifyHandler notifyHandler) {
            // Registers the push handler and subscribes to the group channel. stop reverses both,
            // using the same group name from getGroup.
            Log.i(sourceName(), Trace.method("start"));
            sharedHandler = new Channel.NotificationHandler() {
                @Override
                public void onNotify(String serviceName, String functionName, final byte[] data) {
                    final String wantedUri = "service_api_gateway/cim.proto.PushService.IMPushGroupSysMsg";
                    String actualUri = serviceName + '/' + functionName;
                    if (!wantedUri.equals(actualUri)) return;

                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            handleNotify(data);
                        }
                    });
                }

                @Override
                public String toString() {
                    return sourceName();
                }

                // Unlike Private, a parse failure returns before any field is read, and the checks
                // after it run outside the try block.
                private void handleNotify(byte[] data) {
                    Push.IMPushGroupSysMsgRequest change;
                    try {
                        change = Push.IMPushGroupSysMsgRequest.newBuilder().mergeFrom(data).build();
                    } catch (Throwable t) {
                        Log.e(sourceName(), Trace.method("handleNotify").msg("Failed parsing IMPushGroupSysMsgRequest").info("Exception", t));
                        return;
                    }

                    if (change.getEnvName() != null && !change.getEnvName().isEmpty()) {
                        if (HMRContext.region == null) {
                            Log.w(sourceName(), Trace.method("onNotify").msg("localEnv is null"));
                            return;
                        }
                        // The local side uses this mode's own area rather than the region's area.
                        String localEnv = String.format(Locale.US, "%s_%s_%s", HMRContext.region.type, HMRContext.region.name, area);
                        String remoteEnv = String.format(Locale.US, "%s_%s_%s", change.getEnvType(), change.getEnvName(), HMRContext.Region.getArea(change.getRegion()));
                        if (!Objects.equals(remoteEnv, localEnv)) {
                            Log.i(sourceName(),
                                    Trace.method("onNotify").msg("Ignored becz of different env")
                                            .info("localEnv", localEnv).info("notifyEnv", remoteEnv) );
                            return;
                        }
                    }

                    // Only pushes for this topic, group id and queue id go on.
                    if (!Objects.equals(topic, change.getTopic())
                            || !Objects.equals(groupId, change.getGroupId())
                            || !Objects.equals(queueId, change.getQueueId())){
                        return;
                    }

                    Log.i(sourceName(), Trace.method("onSharedSourceChanged").info("topic", change.getTopic())
                            .info("groupId", change.getGroupId()).info("seqId", change.getSeqId()).info("queueId",change.getQueueId()) );
                    // Forwards prevSeqId and the message, so Source can accept a message that
                    // directly follows its local seqId without a pull.
                    notifyHandler.onNotify(change.getPrevSeqId(), change.getMsg(), change.getSeqId());
                }
            };
            HMR.getService(Channel.class).addNotificationHandler(sharedHandler);
            HMR.getService(Channel.class).subscribeGroupcast(getGroup(), null);
        }

        @Override
        public void stop() {
            Log.i(sourceName(), Trace.method("stop"));
            HMR.getService(Channel.class).removeNotificationHandler(sharedHandler);
            HMR.getService(Channel.class).unSubscribeGroupcast(getGroup(), null);
        }

        private String getGroup() {
            // The group name combines app id, topic and group id. Both subscribe and unsubscribe
            // use it, so they address the same channel.
            return String.format(Locale.US, "hummer:%d:%s:%d", HMRContext.getAppId(), topic, groupId);
        }


        private String prefKey() {
            // Example: groupId 7, topic sys and queueId 3 give 3_7_sys_group_sys_seqid; groupId 7
            // with an empty topic and queueId 0 gives 7_group_sys_seqid.
            String prefKey;
            if (topic.isEmpty()) {
                prefKey = groupId + PrefKeySeqID;
            } else {
                prefKey = groupId + "_" + topic + PrefKeySeqID;
            }
            if (queueId > 0) {
                prefKey = queueId + "_" + prefKey;
            }
            return prefKey;
        }


        /**
         * Equality uses queueId, groupId, topic and area; strategy and pulling period are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Shared shared = (Shared) o;

            if (queueId != shared.queueId) return false;
            if (groupId != shared.groupId) return false;
            if (topic != null ? !topic.equals(shared.topic) : shared.topic != null) return false;
            return area != null ? area.equals(shared.area) : shared.area == null;

        }

        @Override
        public int hashCode() {
            int result = queueId;
            // Folds the 64-bit groupId into an int by xoring its high and low halves.
            result = 31 * result + (int) (groupId ^ (groupId >>> 32));
            result = 31 * result + (topic != null ? topic.hashCode() : 0);
            result = 31 * result + (area != null ? area.hashCode() : 0);
            return result;
        }
    }
}
