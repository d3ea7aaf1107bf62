import org.junit.Test;

/** Jobs 1 and 2: the phone starts the MIDlet, the splash shows both pictures, then "Sounds On?". */
public class LaunchTest {
    @Test
    public void splashLeadsToSoundPrompt() throws Exception {
        Phone.start();
        Phone.waitScene(1, 2);
        Phone.waitFor("GameScreen", "splashFrame", 1, 3);
        Phone.waitScene(6, 3);
    }
}
