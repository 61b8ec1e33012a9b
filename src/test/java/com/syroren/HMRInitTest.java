/*
 * Registers an app service before the first init and checks the state init leaves: log files,
 * default channel, module services and the app service's calls. It then calls init again with
 * another app id, version and listener. Finally it checks that the channel, the events and the app
 * service's calls are those of the first init.
 */
package com.syroren;

import android.support.annotation.NonNull;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.channel.ServiceChannel;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.user.UserService;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.PrefStorage;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Init sets up the logger, the default channel and the services; a second init changes
 * nothing; an app's own service whose dependencies no module registered still loads and opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HMRInitTest {
    /**
     * A bare interface, used only as the key under which the app service is registered.
     */
    interface AppService {
    }

    static final class AppServiceImpl implements AppService, ServiceProvider.Service {
        /**
         * CopyOnWriteArrayList lets calls be added from another thread while the test reads the
         * list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * All three kinds of dependency name JDK interfaces that no module registers.
         */
        @Override public Class[] staticDependencies() { return new Class[] {Comparable.class}; }
        @Override public Class[] inherentDynamicDependencies() { return new Class[] {Cloneable.class}; }
        @Override public Class[] plantingDynamicDependencies() { return new Class[] {Iterable.class}; }
        @Override public void initService() { calls.add("init"); }
        @Override public void openService(@NonNull RichCompletion completion) {
            calls.add("open");
            // Reports success at once, so opening the service never waits.
            CompletionUtils.dispatchSuccess(completion);
        }
        @Override public void closeService() { }
        @Override public void deInitService() { }
    }

    @Test
    public void init() throws Exception {
        AppServiceImpl own = new AppServiceImpl();
        ServiceProvider.register(AppService.class, own);
        TestApp.init();
        // After init only initService has run; openService has not.
        assertEquals(Arrays.asList("init"), own.calls);
        File files = TestApp.context.getFilesDir();

        // The logger writes the library's lines to HMR.log in the app's files folder.
        assertTrue(new String(Files.readAllBytes(new File(files, "HMR.log").toPath()), StandardCharsets.UTF_8)
                .contains("appVersion: 1.0"));
        // The default channel, and the services of the module loader.
        assertTrue(HMR.getService(Channel.class) instanceof ServiceChannel);
        // UserService, PrefStorage and MQService are expected without the test registering them.
        assertNotNull(HMR.getService(UserService.class));
        assertNotNull(HMR.getService(PrefStorage.class));
        assertNotNull(HMR.getService(MQService.class));
        // The channel's init started the SDK with the app id; the SDK logs through the "Service" logger.
        assertTrue(new String(Files.readAllBytes(new File(files, "Service.log").toPath()), StandardCharsets.UTF_8)
                .contains("init appId " + TestApp.APP_ID));

        // A second init keeps the first listener and channel.
        Channel channel = HMR.getService(Channel.class);
        final List<String> second = new ArrayList<>();
        // The second init's listener records every callback, so any event routed to it would show
        // in second.
        HMR.init(TestApp.context, 2, "2.0", new HMR.HummerEventListener() {
            @Override
            public void onHummerStateChanged(HMR.State fromState, HMR.State toState, String reason) {
                second.add(fromState + "->" + toState);
            }

            @Override
            public void onHummerKicked(int reason, String message) {
                second.add("kicked");
            }

            @Override
            public void onHummerPreviousTokenExpired() {
                second.add("expired");
            }
        });
        assertEquals(channel, HMR.getService(Channel.class));
        assertNotNull(TestApp.login(41, "cn", "token-41").succeeded);
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Connected"), TestApp.events);
        // second stays empty while the login's events reach the first listener.
        assertTrue(second.isEmpty());
        // By the end, after the login, openService has run once too.
        assertEquals(Arrays.asList("init", "open"), own.calls);
    }
}
