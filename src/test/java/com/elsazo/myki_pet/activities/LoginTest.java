package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.allterco.tcpp.TCAndPPActivity;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.TestSupport;
import com.elsazo.myki_pet.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void goodCredentialsPassConsentAndOpenTabsForFirstWatch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_profile_name)).setText("demo");
        ((EditText) main.findViewById(R.id.et_password)).setText("demo1234");
        main.findViewById(R.id.btn_enter_profile).performClick();

        ShadowActivity shadow = shadowOf(main);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(666, consent.requestCode);
        shadow.getNextStartedActivity();
        TCAndPPActivity screen = Robolectric.buildActivity(TCAndPPActivity.class, consent.intent).setup().get();
        screen.findViewById(TCAndPPActivity.ID_AGREE).performClick();
        shadow.receiveResult(consent.intent, shadowOf(screen).getResultCode(), null);

        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent tabs = shadow.getNextStartedActivity();
        assertEquals(BaseTabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals("100000000000001", Utils.getWatchId());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(Utils.getAllWatches());
        assertEquals(2, Utils.getAllWatches().size());
    }
}
