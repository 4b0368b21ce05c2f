/* Stand-in for the outside GIF encoder, which no registry serves: writes the image as GIF through the JDK's ImageIO. */
package tordaTix.JPM.Encoders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class GifEncoder {
	Image image;
	OutputStream out;

	public GifEncoder(Image image, OutputStream out) {
		this.image = image;
		this.out = out;
	}

	public void encode() throws IOException {
		BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(image, 0, 0, null);
		if (!ImageIO.write(b, "gif", out))
			throw new IOException("No GIF writer");
	}
}
