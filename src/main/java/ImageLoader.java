import javax.microedition.lcdui.Image;

public class ImageLoader {
	/**
	 * Loads /img/NAME.png; names from data files are padded 32-byte fields, so the padding is
	 * trimmed. Returns null when the image can't be read.
	 */
	public Image load(String name) {
		try {
			return Image.createImage("/img/" + name.trim() + ".png");
		} catch (Exception e) {
			return null;
		}
	}
}
