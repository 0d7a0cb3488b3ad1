package com.quatatec.screensync.KeepAlive;

import static org.junit.Assert.assertNotNull;

import com.quatatec.screensync.demo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The keep-alive music: Robolectric's MediaPlayer.create returns null for a sound it knows nothing of. */
@RunWith(Host.Runner.class)
public class KeepAliveMusicServiceTest {
    @Test
    public void aPlayerThatCannotBeCreatedLeavesTheServiceRunning() {
        ServiceController<KeepAliveMusicService> service = Robolectric.buildService(KeepAliveMusicService.class);
        assertNotNull(service.create().startCommand(0, 1).get());
        service.destroy();
    }
}
