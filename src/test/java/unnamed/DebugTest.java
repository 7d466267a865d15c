package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import websurf.mobile.sony.k700.GameEngine;

public class DebugTest {
	static void shot(String name) throws Exception {
		java.lang.reflect.Field f = Phone.class.getDeclaredField("display");
		f.setAccessible(true);
		org.microemu.app.ui.noui.NoUiDisplayComponent d = (org.microemu.app.ui.noui.NoUiDisplayComponent) f.get(null);
		BufferedImage img = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) d.getDisplayImage()).getImage();
		BufferedImage big = new BufferedImage(352, 440, BufferedImage.TYPE_INT_RGB);
		big.getGraphics().drawImage(img, 0, 0, 352, 440, null);
		ImageIO.write(big, "png", new File("/tmp/" + name + ".png"));
	}

	@Test
	public void shots() throws Exception {
		MazeGameCanvas game = Phone.start();
		shot("menu");
		Phone.tap(Phone.FIRE);
		Phone.playing(game);
		shot("level0");
		Phone.hold(Phone.RIGHT, "zone A", () -> game.dialogBox != null);
		Thread.sleep(1500);
		shot("hintA");
		Phone.waitFor("dialog closed", () -> game.dialogBox == null);
		Phone.hold(Phone.RIGHT, "zone C", () -> game.dialogBox != null);
		Phone.waitFor("dialog closed", () -> game.dialogBox == null);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("board", () -> GameEngine.gameState == 3);
		Thread.sleep(300);
		shot("board");
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.FIRE);
		Thread.sleep(300);
		shot("board2");
		Phone.tap(Phone.SOFT_LEFT);
	}
}
