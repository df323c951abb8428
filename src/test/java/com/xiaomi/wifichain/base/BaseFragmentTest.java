/*
 * Checks BaseFragment's activation tracking inside TerminalActivity, where RecordingFragment logs
 * each "activate" and "deactivate". The test drives hide and show transactions and the activity's
 * pause and resume, and expects every change to reach a child fragment as well. It ends by
 * checking that BACK is offered to the fragment before the activity may finish.
 */
package com.xiaomi.wifichain.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import androidx.test.core.app.ApplicationProvider;

import com.xiaomi.wifichain.module.terminal.TerminalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    @Test
    public void activationFollowsShowHideResumePauseAndReachesChildren() {
        // The extra makes TerminalActivity host RecordingFragment, which is then found under its
        // class name as tag.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TerminalActivity.class)
                .putExtra("fragmentClass", RecordingFragment.class);
        ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        RecordingFragment parent = (RecordingFragment) fm.findFragmentByTag(RecordingFragment.class.getName());
        // setup() resumes the activity, so the parent has activated exactly once.
        assertEquals(Collections.singletonList("activate"), parent.events);
        assertTrue(parent.isVisibleToUser());

        RecordingFragment child = new RecordingFragment();
        // commitNow adds the child synchronously, and the child activates at once because its
        // parent is visible.
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();
        assertEquals(Collections.singletonList("activate"), child.events);
        // Both logs are cleared, so the later assertions count only events from here on.
        parent.events.clear();
        child.events.clear();

        // Hiding the parent deactivates both fragments.
        fm.beginTransaction().hide(parent).commitNow();
        assertEquals(Collections.singletonList("deactivate"), parent.events);
        assertEquals(Collections.singletonList("deactivate"), child.events);
        assertFalse(parent.isVisibleToUser());

        fm.beginTransaction().show(parent).commitNow();
        assertEquals(Arrays.asList("deactivate", "activate"), parent.events);
        assertEquals(Arrays.asList("deactivate", "activate"), child.events);

        // Pausing adds a third event, "deactivate". Resuming adds a fourth, "activate", and a
        // total of exactly 4 shows nothing was logged twice.
        controller.pause();
        assertEquals("deactivate", parent.events.get(2));
        assertEquals("deactivate", child.events.get(2));
        controller.resume();
        assertEquals(4, parent.events.size());
        assertEquals("activate", parent.events.get(3));
        assertEquals("activate", child.events.get(3));

        // Back goes to the fragment first; the screen stays while the fragment handles it.
        parent.handlesBack = true;
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        parent.handlesBack = false;
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
