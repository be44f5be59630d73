/*
 * Checks that a boot-completed broadcast starts HService only when the boot-start preference is
 * on. It sends the broadcast twice through the Robolectric application and reads the
 * started-service queue after each send.
 */
package com.garvodor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garvodor.service.HService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import unnamed.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class BootJobsTest {

    @Test
    public void bootStartsTheServiceOnlyWhileStartOnBootIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        PrefsStore.getInstance(app).setBootStartEnabled(false);
        // Empties services started earlier, so the null check below sees only this broadcast.
        shadow.clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers broadcasts on the main looper, which holds them until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.peekNextStartedService());

        PrefsStore.getInstance(app).setBootStartEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent off the queue; if the second broadcast started nothing, this is null
        // and the next line fails.
        Intent started = shadow.getNextStartedService();
        assertEquals(HService.class.getName(), started.getComponent().getClassName());
    }
}
