import javax.microedition.midlet.MIDlet;

public class FantasySky extends MIDlet {
    public static final long buildNumber = 23701641L;
    public static FantasySky instance;
    public static GameScreen controller;

    /**
     * The constructor sets the static instance and controller, so startApp can call controller.
     */
    public FantasySky() {
        instance = this;
        controller = new GameScreen();
    }

    @Override
    public final void startApp() {
        controller.showCanvas();
    }

    @Override
    public final void pauseApp() {
        controller.requestDisplay();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        controller.shutdown();
        // After shutdown returns, notifyDestroyed tells the platform the MIDlet has finished, so
        // no lifecycle calls should follow.
        notifyDestroyed();
    }

}
