package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.When;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // VellevoApplication is not in the build yet
public class LoginRulesTest {

    @Test
    public void emailRuleRefusesIncompleteAddresses() {
        assertTrue(When.isEmail("ann.lee+fr@mail.example"));
        assertFalse(When.isEmail(""));
        assertFalse(When.isEmail("ann.lee@mail"));
        assertFalse(When.isEmail("ann lee@mail.example"));
    }

    @Test
    public void storedEmailIsReadDecoded() {
        Login login = new Login();
        login.setEmail("ann.lee%2Bfr%40mail.example");
        assertEquals("ann.lee+fr@mail.example", login.getEmail());
        assertEquals("", new Login().getEmail());
    }
}
