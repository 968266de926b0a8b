package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 1, the start: BaseNavActivity loads the params and card images, then routes.
 */
public class StartTest extends AppTest {

    /** Also the README's start command: prints the screen the launcher leads a new user to. */
    @Test
    public void newUserGoesToRegistration() {
        BaseNavActivity start = Robolectric.buildActivity(BaseNavActivity.class).setup().get();
        Intent next = waitForStarted(start);
        assertEquals(RegistrationPagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", new DBHelper(context).getParam("code_length"));
        waitFor(() -> context.getFileStreamPath("427831.png").length() > 0);

        Activity screen = show(RegistrationPagesActivity.class, next);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n"
                + texts(screen.getWindow().getDecorView()));
    }
}
