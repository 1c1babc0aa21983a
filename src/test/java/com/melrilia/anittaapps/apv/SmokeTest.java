package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        assertEquals("Audio Player", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(3, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio592135_track_files).length);
    }
}
