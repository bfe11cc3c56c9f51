package com.dalrovo.android.justinstalled;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A test on a new device (Start.newDevice) before and after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

    static final long DAY = 24L * 3600 * 1000;
    static final long NOW = System.currentTimeMillis();

    Context context;

    @Before
    @After
    public void newDevice() throws Exception {
        Start.newDevice();
        context = RuntimeEnvironment.getApplication();
    }
}
