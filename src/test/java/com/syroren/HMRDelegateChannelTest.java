/*
 * Registers a ServiceChannel in DelegateMode as the Channel before TestApp.init. It then checks
 * that the same object is still the service after init and that a login reports the two state
 * changes.
 */
package com.syroren;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.channel.ServiceChannel;
import com.syroren._internals.utility.ServiceProvider;
import com.yy.platform.baseservice.YYServiceCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** An app's own DelegateMode channel, registered before init, is kept and logs in without a bind. */
@RunWith(RobolectricTestRunner.class)
public class HMRDelegateChannelTest {
    @Test
    public void delegateChannel() {
        ServiceChannel own = new ServiceChannel(new ServiceChannel.DelegateMode());
        ServiceProvider.register(Channel.class, own);

        TestApp.init();
        // assertSame needs the very instance registered, not an equal one.
        assertSame(own, HMR.getService(Channel.class));

        assertNotNull(TestApp.login(61, "cn", "token-61").succeeded);
        // The listener saw only these two changes, in this order.
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Connected"), TestApp.events);
        assertEquals(0, YYServiceCore.getInstance().getChannelStatus()); // no bind of its own
    }
}
