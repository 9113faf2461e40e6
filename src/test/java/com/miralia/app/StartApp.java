/*
 * Runs the app from a chosen entry activity for a chosen time, with native graphics and a fixed
 * Hebrew, Israel, 360 by 640 dp screen, saving each screen reached; it asserts nothing.
 */
package com.miralia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app from SplashActivity under Robolectric against the stub server,
 * printing each screen it reaches and saving a PNG of each under target/screens/.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtests.quiet=false
 * (-Dstart.activity=SignInActivity_ starts from the web sign-in launcher entry instead).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "iw-rIL-w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver().screenshots(new File("target/screens"));
        // start.activity names a class in com.miralia.app, so an unknown name makes Class.forName
        // throw; start.seconds defaults to 5 and must parse as a double.
        String entry = System.getProperty("start.activity", "SplashActivity");
        driver.launch(new android.content.Intent(driver.app(), Class.forName("com.miralia.app." + entry)));
        driver.run(Double.parseDouble(System.getProperty("start.seconds", "5")));
    }
}
