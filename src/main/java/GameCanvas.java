/*
 * Shows a startup menu over a centred image and turns the choice into a call on the game object.
 * The first paint clears the screen, builds the menu and starts a thread running run; each loop
 * computes a frame time, hands any queued key action to the menu and then waits until paint has
 * run. The key handlers only record input: in menu state they queue an action code that the loop
 * consumes, otherwise they set flags in keyStates. When the menu reports it is finished, the loop
 * starts the game or a track, or exits, and then ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private HSpeed game;
    public float deltaTime = 0.0f;
    private int state = 0;
    private boolean repaintPending = false;
    /**
     * Held-key flags: 0 up, 1 down, 2 left, 3 right, 4 key 1, 5 key 7.
     */
    private boolean[] keyStates = new boolean[6];
    public int screenWidth = 176;
    public int screenHeight = 208;
    private long lastTime = 0;
    private int frameDelta = 0;
    /**
     * Menu command waiting for the loop: 1 up, 2 down, 3 select, 0 none; a second press before the
     * next frame overwrites the first.
     */
    private int pendingAction = 0;
    private Carousel menu = null;
    private int mode = 0;

    public GameCanvas(HSpeed game, int mode) {
        this.mode = mode;
        this.game = game;
        this.setFullScreenMode(true);
    }

    public final void dispose() {
        // Requires that a menu exists, since menu.dispose is called without a null check.
        keyStates = null;
        menu.dispose();
        menu = null;
    }

    public final void keyPressed(int keycode) {
        int key;
        // raw device codes -5, -6 and -7 are passed through without game action mapping
        if (keycode == Canvas.KEY_STAR || keycode == Canvas.KEY_POUND || keycode == -6 || keycode == -7 || keycode == -5 || keycode == Canvas.KEY_NUM1 || keycode == Canvas.KEY_NUM7) {
            key = keycode;
        } else {
            key = getGameAction(keycode);
        }
        // In menu state, up, down and select become queued menu actions; up and down otherwise set
        // held-key flags.
        switch (key) {
            case Canvas.DOWN:
                if (state == 1) {
                    pendingAction = 2;
                } else {
                    keyStates[1] = true;
                }
                break;

            case KEY_STAR:
                break;

            case -7:
            case Canvas.RIGHT:
                if (state == 2) {
                    keyStates[3] = true;
                }
                break;

            case Canvas.UP:
                if (state == 1) {
                    pendingAction = 1;
                } else {
                    keyStates[0] = true;
                }
                break;

            case -6:
            case Canvas.LEFT:
                if (state == 2) {
                    keyStates[2] = true;
                }
                break;

            case -5:
                if (state == 1) {
                    pendingAction = 3;
                }
                break;

            case KEY_NUM1:
                if (state == 2) {
                    keyStates[4] = true;
                }
                break;

            case KEY_NUM7:
                if (state == 2) {
                    keyStates[5] = true;
                }
                break;

            // In state 2 this releases all four direction flags at once; in menu state it selects,
            // like -5.
            case KEY_POUND:
                if (state == 2) {
                    keyStates[0] = false;
                    keyStates[1] = false;
                    keyStates[2] = false;
                    keyStates[3] = false;
                } else if (state == 1) {
                    pendingAction = 3;
                }
                break;
        }
    }

    /**
     * Clears direction flags in any state; keys that have no flag are ignored on release.
     */
    public final void keyReleased(int keycode) {
        int key;
        if (keycode == Canvas.KEY_STAR || keycode == Canvas.KEY_POUND || keycode == -6 || keycode == -7 || keycode == -5 || keycode == Canvas.KEY_NUM1 || keycode == Canvas.KEY_NUM7) {
            key = keycode;
        } else {
            key = getGameAction(keycode);
        }
        switch (key) {
            case Canvas.DOWN:
                keyStates[1] = false;
                break;

            case -7:
            case Canvas.RIGHT:
                keyStates[3] = false;
                break;

            case Canvas.UP:
                keyStates[0] = false;
                break;

            case -6:
            case Canvas.LEFT:
                keyStates[2] = false;
                break;
        }
    }

    private void openMenu() {
        // Toggles between the initial state and the menu state; mode picks which list of options
        // the menu shows.
        if (state == 0) {
            if (mode == 0) {
                menu = new Carousel(new String[]{"Music OFF", "Music ON"}, 2, 0, screenWidth, screenHeight);
            } else {
                menu = new Carousel(new String[]{"Low", "Middle", "High", "SuperLight", "MotionBlur", "Exit"}, 6, 2, screenWidth, screenHeight);
            }
            state = 1;
        } else if (state == 1) {
            menu = null;
            // Only a hint to the VM to reclaim the discarded menu.
            System.gc();
            state = 0;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        if (state == 0) {
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Because state is 1 from here on, this branch and the thread start run only on the
            // first paint.
            openMenu();
            state = 1;
            new Thread(this).start();
        } else if (state == 1) {
            // Re-read on every frame so the layout follows the canvas size once full-screen mode
            // is in effect.
            screenWidth = getWidth();
            screenHeight = getHeight();
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(game.image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            menu.paint(graphics, deltaTime, screenWidth, screenHeight);

        }
        // Clearing the flag and notifying releases the loop in run that is waiting for this paint
        // to finish.
        repaintPending = false;
        notifyAll();
    }

    public final void run() {
        lastTime = System.currentTimeMillis();
        while (true) {
            frameDelta = (int) (System.currentTimeMillis() - lastTime);
            lastTime = System.currentTimeMillis();
            // Frame time in milliseconds times 0.001375; a 40 ms frame gives 0.055.
            deltaTime = frameDelta * 0.001375f;
            if (state == 1) {
                if (pendingAction != 0) {
                    menu.onKey(pendingAction);
                    pendingAction = 0;
                }
                if (menu.finished) {
                    if (mode == 0) {
                        game.startGame(menu.chosenIndex);
                    } else {
                        // In the option list, indices 0 to 4 start a track and index 5 exits.
                        if (menu.chosenIndex < 5) {
                            game.startTrack(menu.chosenIndex);
                        } else if (menu.chosenIndex == 5) {
                            game.exitApp();
                        }
                    }
                    // The choice is handed on and this canvas is not shown again, so its loop ends.
                    return;
                }
            }
            // The flag and wait pace the loop to one iteration per completed paint; both sides
            // lock this canvas, and an interrupted wait is logged and waiting resumes.
            synchronized (this) {
                repaintPending = true;
                repaint();
                while (repaintPending == true) {
                    try {
                        wait();
                    } catch (Exception x) {
                        System.out.println("MainLoop: " + x);
                    }
                }
            }
        }
    }
}
