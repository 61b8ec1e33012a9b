/*
 * Runs the message queue for one session. openService creates a running token, listens to channel
 * state, reports the user's region if one is set, starts every source, begins a pulse that repeats
 * each minute, and fetches the queue count in the background. If that count is above 1, each
 * source gets extra copies for queue indexes 1 up to count-1. Sources push messages back through
 * dispatch, which gives each one to every registered parser. Source changes and channel events run
 * on HMRContext.work, and closeService stops the sources and clears the token, which also ends the
 * pulse chain.
 */
package com.syroren._internals.mq;

import android.support.annotation.NonNull;

import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.proto.Im;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.user.UserService;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.Objects;
import com.syroren._internals.utility.PrefStorage;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.RichCompletionArg;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren.model.completion.OnFailure;
import com.syroren.model.completion.OnSuccess;
import com.syroren.model.completion.OnSuccessArg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MQServiceImpl implements MQService
    , MQService.MessagesDispatcher
    , ServiceProvider.Service
{

    @Override
    public Class[] staticDependencies() {
        return new Class[] { Channel.class };
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[] { UserService.class, PrefStorage.class };
    }

    /**
     * initService and deInitService do nothing, and all setup and teardown happens in openService
     * and closeService.
     */
    @Override
    public void initService() {

    }

    @Override
    public void deInitService() {

    }

    /**
     * A non-null runningToken means the service is open. A repeat call only logs a warning and
     * answers success, since the service stays open.
     */
    @Override
    public void openService(@NonNull RichCompletion completion) {
        if (runningToken != null) {
            Log.w(TAG, Trace.method("openService").msg("在服务已运行状态下调用了openService方法"));
            CompletionUtils.dispatchSuccess(completion);
            return;
        }

        // Each open gets a new random token, so a pulse chain left over from an earlier open sees
        // a mismatch and stops.
        runningToken = UUID.randomUUID().toString();
        // The listener is installed and isConnected is set to true before the sources start, so
        // the first pulse reaches them.
        prepareChannel();
        if (HMRContext.region != null) {
            HMRContext.work.async(new Runnable() {
                @Override
                public void run() {
                    reportUserRegion();
                }
            });
        }
        // Starting the sources before the queue count arrives means that the queue copies are
        // added later, from the RPC callback.
        startSource();
        getQueueConfig();
        // Success is sent at once, without waiting for the region report or the queue-count RPC.
        CompletionUtils.dispatchSuccess(completion);

    }

    /**
     * Fetches the group queue count. For example, a result of 3 makes each current source add
     * copies for indexes 1 and 2. A failure sets the count to null, so later addSource calls add
     * no copies.
     */
    private void getQueueConfig() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                HMR.getService(Channel.class).run(new RPCGetQueueConfig(new RichCompletionArg<Integer>()
                        .onSuccess(new OnSuccessArg<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                queueCount = result;
                                if (queueCount != null && queueCount > 1 ){
                                    // 如果当前用户的群消息队列数大于1
                                    for (Source source:sources
                                         ) {
                                        addQueueSource(source);
                                    }
                                }
                            }
                        })
                        .onFailure(new OnFailure() {
                    @Override
                    public void onFailure(com.syroren.Error error) {
                        queueCount = null;// 默认没有队列
                    }
                })));
            }
        });
    }

    /**
     * On failure this calls itself again after 5 minutes (300000 ms), and keeps doing so until a
     * call succeeds. The retry does not check runningToken.
     */
    private void reportUserRegion() {
        Log.i(TAG, Trace.method("reportUserRegion").msg("start"));
        HMR.getService(Channel.class).run(new RPCReportUserRegion(new RichCompletion()
                .onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                Log.i(TAG, Trace.method("reportUserRegion").msg("success")
                        .info("user", HMR.getMe())
                        .info("region", HMRContext.region == null ? null : HMRContext.region.area));
            }
        }).onFailure(new OnFailure() {
            @Override
            public void onFailure(com.syroren.Error error) {
                Log.e(TAG, Trace.method("reportUserRegion").msg("failed")
                        .info("user", HMR.getMe())
                        .info("region", HMRContext.region == null ? null : HMRContext.region.area)
                        .info("error", error));
                HMRContext.work.asyncAfter(5 * 60 * 1000, new Runnable() {
                    @Override
                    public void run() {
                        reportUserRegion();
                    }
                });
            }
        })));
    }

    /**
     * Each source is given this instance as its dispatcher, and then the pulse chain is scheduled.
     */
    private void startSource() {
        for (Source s : sources) {
            s.start(this);
        }
        scheduleTimerPulse();
    }

    @Override
    public void closeService() {
        // A second close only logs a warning, so stop is never called twice for one start.
        if (runningToken == null) {
            Log.w(TAG, Trace.method("closeService").msg("在服务已关闭状态下调用了closeService方法"));
            return;
        }
        // The sources are stopped but stay in the set, so the next openService starts them again.
        for (Source s : sources) {
            s.stop();
        }
        teardownChannel();
        // Clearing the token makes isRunning false and ends the pulse chain at its next run.
        runningToken = null;
    }

    public FetchStrategy getFetchStrategy() {
        return mFetchStrategy;
    }

    public void setFetchStrategy(FetchStrategy fetchStrategy) {
        mFetchStrategy = fetchStrategy;
    }
    /**
     * Starts as Continuously. Nothing in this class reads the value apart from the getter.
     */
    private FetchStrategy mFetchStrategy = FetchStrategy.Continuously;

    /**
     * Needs queueCount to be non-null and above 1. Only mq.Source instances with Private or Shared
     * mode give copies, and doAddSource skips any copy equal to one already held.
     */
    private void addQueueSource(Source source) {

        for (int i=1;i<queueCount;i++){
            if(source instanceof com.syroren._internals.mq.Source){
                Source queueSource = assembleSource(source, i);
                if(queueSource!=null){
                    doAddSource(queueSource);
                }
            }
        }
    }

    /**
     * The add runs on the worker, so it does not happen before this method returns. If the queue
     * count is already known, the queue copies are added together with the source.
     */
    @Override
    public void addSource(final Source source) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                doAddSource(source);
                if (queueCount != null && queueCount > 1 ){
                    // 如果当前用户的群消息队列数大于1
                    addQueueSource(source);
                }

            }
        });
    }

    private void doAddSource(Source source) {
        Log.i(TAG, Trace.method("addSource").info("source", source));
        // Duplicates are found with Source.equals, so a source equal to one already held is
        // neither added nor started again.
        if (sources.contains(source)) {
            Log.i(TAG, Trace.method("addSource").info("Duplicate source", source));
            return;
        }
        sources.add(source);
        // Records the current number of sources under the NotResetIsDraining frequency code.
        StatisticsReporter.Frequencies.put(StatisticsReporter.Codes.NotResetIsDraining, sources.size());
        // A source added while the service is closed waits and is started by the next openService.
        if (isRunning()) {
            source.start(this);
        }
    }

    /**
     * Mirrors addSource. It removes the source and then rebuilds each queue copy so that equals
     * can find the stored copy and remove it.
     */
    @Override
    public void removeSource(final Source source) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                doRemoveSource(source);
                if (queueCount != null && queueCount > 1 ){
                    // 如果当前用户的群消息队列数大于1
                    for (int i=1;i<queueCount;i++){
                        if(source instanceof com.syroren._internals.mq.Source){
                            Source queueSource = assembleSource(source, i);
                            if(queueSource!=null){
                                doRemoveSource(queueSource);
                            }
                        }
                    }
                }
            }
        });
    }

    private void doRemoveSource(Source source) {
        Log.i(TAG, Trace.method("removeSource").info("source", source));
        // The stored instance that equals the argument is used, so stop reaches the object that
        // was actually started. If none matches, the argument itself gets stop while the service
        // is running, and the remove does nothing.
        source = getSource(source);
        if (isRunning()) {
            source.stop();
        }
        sources.remove(source);
    }

    /**
     * Copies the mode with queue index i. Topic, strategy and pulling period are kept, and so are
     * group id and area for Shared. Any other mode gives null.
     */
    private Source assembleSource(Source source ,int i) {
        Source queueSource = null;
        if(((com.syroren._internals.mq.Source)source).getMode() instanceof  com.syroren._internals.mq.Source.Private){
            com.syroren._internals.mq.Source.Private mode = (com.syroren._internals.mq.Source.Private)(((com.syroren._internals.mq.Source)source).getMode());
            queueSource = new com.syroren._internals.mq.Source(
                    new com.syroren._internals.mq.Source.Private(i, mode.getTopic(), mode.getStrategy(), mode.getPullingPeriod())
            );
        }else if(((com.syroren._internals.mq.Source)source).getMode() instanceof com.syroren._internals.mq.Source.Shared){
            com.syroren._internals.mq.Source.Shared mode = (com.syroren._internals.mq.Source.Shared)(((com.syroren._internals.mq.Source)source).getMode());
            queueSource = new com.syroren._internals.mq.Source(
                    new com.syroren._internals.mq.Source.Shared(i, mode.getGroupId() ,mode.getTopic(), mode.getArea(), mode.getStrategy(), mode.getPullingPeriod())
            );
        }
        return queueSource;
    }

    @Override
    public void pullManually() {
        // The manual pull runs on the worker, and every source gets onManualPullingRequest there.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("pullManually"));
                notifyPullManually();
            }
        });
    }

    /**
     * Runs on the thread of whichever source calls it, and passes each message in list order to
     * every parser.
     */
    @Override
    public void dispatch(List<Im.Msg> messages, com.syroren._internals.mq.Source fromSource) {
        for (Im.Msg msg: messages) {
            parseMsg(msg, fromSource);
        }
    }

    private Source getSource(Source source) {
        for (Source s : sources)
            if (s.equals(source))
                return s;
        return source;
    }

    private void prepareChannel() {
        // An existing listener means prepareChannel already ran without a teardown, so it logs an
        // error and keeps the old listener.
        if (channelStateListener != null) {
            Log.e("MQServiceImpl", Trace.method("prepareChannel").info("channelStateListener exception", null));
            return;
        }
        isConnected = true;
        channelStateListener = new Channel.StateChangedListener() {

            @Override
            public void onChannelConnecting() {
            }

            @Override
            public void onChannelConnected() {
            }

            // The channel callbacks move to the worker, so isConnected changes in order with
            // pulses and source changes. A bind marks the channel connected and tells every source
            // that the network is back.
            @Override
            public void onChannelBinded() {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, Trace.method("onChannelBinded"));
                        isConnected = true;
                        notifyNetworkReconnected();
                    }
                });
            }

            @Override
            public void onChannelDisconnected() {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, Trace.method("onChannelDisconnected"));
                        // A disconnect only clears the flag, which stops pulses from reaching
                        // sources until the next bind.
                        isConnected = false;
                    }
                });
            }

        };
        HMR.getService(Channel.class).addStateListener(channelStateListener);
    }

    private void teardownChannel() {
        // The listener is removed before the field is cleared, so the same instance that was added
        // is removed.
        HMR.getService(Channel.class).removeStateListener(channelStateListener);
        channelStateListener = null;
        isConnected = false;
    }

    /**
     * Pulses fire every 60 s. The chain ends when the token changes; a pulse that comes while the
     * channel is down reaches no source but still schedules the next one.
     */
    private void scheduleTimerPulse() {

        // The token is captured at scheduling time. For example, after open (token A), close and
        // reopen (token B) before the next pulse, the old chain sees A not equal to B and exits
        // while the new chain runs.
        final String token = runningToken;
        final int periodMillis = 60 * 1000;
        final Runnable inspector = new Runnable() {
            @Override
            public void run() {
                if (!Objects.equals(token, runningToken)) { return; }

                if (isConnected) {
                    for (Source s : sources) {
                        s.onTimerPulse(MQServiceImpl.this);
                    }
                }
                // The runnable schedules itself again after each run, so the 60 s gap is counted
                // from the end of each run.
                HMRContext.work.asyncAfter(periodMillis, this);

            }
        };

        HMRContext.work.asyncAfter(periodMillis, inspector);

    }

    private boolean isRunning() {
        return runningToken != null;
    }

    private void notifyNetworkReconnected() {
        for (Source s : sources) {
            s.onNetworkReconnected(MQServiceImpl.this);
        }
    }

    private void notifyPullManually() {
        for (Source s : sources) {
            s.onManualPullingRequest(MQServiceImpl.this);
        }
    }

    /**
     * Null while closed and a UUID string while open. It acts as both the running flag and the
     * identity of the pulse chain.
     */
    private String runningToken;
    private boolean isConnected;
    /**
     * A copy-on-write set lets the loops over sources run while other code adds or removes
     * sources, and it also keeps out entries that are equal.
     */
    private final CopyOnWriteArraySet<Source> sources = new CopyOnWriteArraySet<Source>();
    /**
     * Null means the count is unknown or the fetch failed, and any value above 1 triggers queue
     * copies.
     */
    private Integer                        queueCount; // 当前群消息队列

    private Channel.StateChangedListener channelStateListener;

    private static final String TAG = "MQService";

    /**
     * The parser list is an ArrayList with no duplicate check, so a parser registered twice parses
     * each message twice.
     */
    @Override
    public void registerMsgParser(MsgParser parser) {
        mMsgParsers.add(parser);
    }

    @Override
    public void unRegisterMsgParser(MsgParser parser) {
        mMsgParsers.remove(parser);
    }

    private void parseMsg(Im.Msg msg, com.syroren._internals.mq.Source fromSoure) {
        for(MsgParser parser : mMsgParsers) {
            // The try block covers each parser separately, so one parser that throws does not stop
            // the others from seeing the message.
            try {
                parser.parse(msg, fromSoure);
            } catch (final Exception e) {
                Log.e(TAG, Trace.method("parseMsg").msg("Parsing failed")
                        .info("msg", msg)
                        .info("exception", e));
            }
        }
    }

    private final List<MsgParser> mMsgParsers = new ArrayList<>();
}
