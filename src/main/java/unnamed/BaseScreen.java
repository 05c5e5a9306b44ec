/*
 * Base screen whose paint, key and redraw hooks do nothing; its constructor prints free heap
 * memory, and all instances share one static Graphics field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {

    public static Graphics graphics;

    public BaseScreen() {
        System.out.println("Xclass konstruktor: " + Runtime.getRuntime().freeMemory());
    }

    public void paint() {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void redraw() {
    }

}
