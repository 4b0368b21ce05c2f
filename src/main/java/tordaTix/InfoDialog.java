package tordaTix;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Modal message with a title, shown by the constructor
 */
public class InfoDialog {
	InfoDialog(Frame owner, String title, String message) {
		JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
