import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private static GameCanvas controller;
    public static int startCount= 0;
    
    
    // The first start launches the game thread; later starts resume the controller.
    public void startApp() {
    	// startCount is public and static, so any code that resets it to zero makes the next start
    	// launch another thread.
    	if (startCount == 0) {
    		new GameCanvas(this,0,0).startThread();
    		startCount++;
    	}
        else
        	resumeController();
    }    
    public void pauseApp() {
    }
  
    public void destroyApp(boolean unconditional) {
    	GameCanvas.destroy();
    }
    
    public void createController() {
        controller = new GameCanvas(this, Display.getDisplay(this));
    }

    public void resumeController() {
        // controller is set only by createController, so a resume before that call throws
        // NullPointerException.
        controller.resumeGame();
    }

    public void initController() {
                    createController();
    }

    public void resumeApp() {
                    resumeController();
    }




}
