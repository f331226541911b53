package harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (README): runs the app from its launcher with the server stand-in, then the
 * steps given in -Dstart.steps (separated by ';') or in the file -Dstart.file (one a line),
 * printing each screen's texts and writing a PNG of the last one to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        AppDriver.startServer();
        driver.say("Server stand-in running on localhost.");
        if (!driver.launch()) {
            return;
        }
        driver.printScreen();
        String steps = System.getProperty("start.steps", "");
        String file = System.getProperty("start.file", "");
        if (!file.isEmpty()) {
            steps = steps + ";" + String.join(";", Files.readAllLines(Paths.get(file)));
        }
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                driver.step(step);
                driver.printScreen();
            }
        }
        driver.shot("");
    }
}
