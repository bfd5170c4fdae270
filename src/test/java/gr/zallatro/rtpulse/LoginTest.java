package gr.zallatro.rtpulse;

import static org.junit.Assert.assertNotNull;

import gr.zallatro.rtpulse.gui.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void opensLoginForm() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(login.findViewById(R.id.emaltext));
        assertNotNull(login.findViewById(R.id.passwordText));
        assertNotNull(login.findViewById(R.id.loginButton));
    }
}
