/*
 * With nothing installed in the Robolectric application, PsPushUserData's getValue for SID_LUSS
 * and CONF_USSUSERNAME must return null, as must getPridValues and getLridValues, with no
 * exception.
 */
package com.lenovo.lsf.payment.util;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PsPushUserDataTest {

    /** Without the push-settings app installed there are no values, and no realm ids either. */
    @Test
    public void noSettingsAppMeansNoRealmIds() {
        Context c = RuntimeEnvironment.getApplication();
        assertNull(PsPushUserData.getValue(c, PsPushUserData.SID_LUSS, PsPushUserData.CONF_USSUSERNAME));
        assertNull(PsPushUserData.getPridValues(c));
        assertNull(PsPushUserData.getLridValues(c));
    }
}
