/*
 * Drives the encrypt and decrypt applets end to end through real Swing dialogs and checks the
 * files they leave on disk. Each test builds input in a temporary folder, then uses click,
 * password and press to play the user, and finish to wait for the background cipher thread. The
 * find helper polls every showing window, so each step waits until the dialog it needs appears and
 * fails after 30 seconds. Steps must follow the order the applet shows its dialogs: file chooser,
 * password, then any warning or prompt.
 */
package br.rnp.sasn.crypt.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Predicate;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts each applet as its host does (init, start), clicks its button and
 * answers its dialogs as a user does. Needs a display (xvfb-run).
 */
public class AppletsTest {

	/**
	 * Ten characters, so it passes the six-character minimum that the first test checks.
	 */
	private static final String PASSWORD = "segredo123";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptAsksAgainForShortPasswordThenWritesSaltIterationsAndCipherText() throws Exception {
		byte[] plain = randomBytes(3000);
		File in = write("doc.txt", plain);
		click(new EncryptApplet(), in);
		// Five characters, one short of the minimum, so the applet shows the warning and then asks
		// for the password again.
		password("abc12");
		press(find(JOptionPane.class, p -> "A senha deve possuir 6 ou mais caracteres.".equals(p.getMessage())),
				"OptionPane.okButtonText");
		password(PASSWORD);
		finish();

		byte[] cif = Files.readAllBytes(new File(in.getPath() + ".cif").toPath());
		// Expects 64 header bytes, 4 iteration digits, then ciphertext padded to whole 16-byte
		// blocks; for 3000 bytes that is 3000/16=187, plus 1 is 188, times 16 is 3008, for 3076 in
		// all.
		assertEquals(64 + 4 + (plain.length / 16 + 1) * 16, cif.length);
		assertEquals("1000", new String(cif, 64, 4, "US-ASCII"));
		assertFalse(Arrays.equals(plain, Arrays.copyOfRange(cif, 68, 68 + plain.length)));
	}

	@Test
	public void decryptGivesBackThePlainFile() throws Exception {
		byte[] plain = randomBytes(50000);
		File in = encrypted("relatorio.cifrado", plain, PASSWORD);
		run(new DecryptApplet(), new File(in.getPath() + ".cif"), PASSWORD);
		assertArrayEquals(plain, Files.readAllBytes(in.toPath()));
	}

	@Test
	public void closingTheProgressWindowStopsAndDeletesTheOutput() throws Exception {
		File in = folder.newFile("big.bin");
		try (RandomAccessFile file = new RandomAccessFile(in, "rw")) {
			// A 512 MiB sparse file keeps the cipher thread busy long enough for the progress
			// window to be closed mid-run.
			file.setLength(512L << 20);
		}
		click(new EncryptApplet(), in);
		password(PASSWORD);
		Window progress = SwingUtilities.getWindowAncestor(find(JProgressBar.class, b -> true));
		// The event is sent on the event thread, as a click on the window's close box would be.
		SwingUtilities.invokeAndWait(() -> progress.dispatchEvent(new WindowEvent(progress, WindowEvent.WINDOW_CLOSING)));
		finish();
		assertFalse(new File(in.getPath() + ".cif").exists());
	}

	@Test
	public void answeringNoToOverwriteKeepsTheExistingFile() throws Exception {
		File in = write("doc.txt", randomBytes(100));
		File cif = write("doc.txt.cif", "antigo".getBytes());
		click(new EncryptApplet(), in);
		password(PASSWORD);
		// The .cif already exists, so the applet asks whether to overwrite it.
		press(find(JOptionPane.class, p -> p.getOptionType() == JOptionPane.YES_NO_OPTION), "OptionPane.noButtonText");
		finish();
		assertEquals("antigo", new String(Files.readAllBytes(cif.toPath())));

		// a file without ".cif" would be decrypted onto itself: Yes leaves it as it is
		click(new DecryptApplet(), in);
		password(PASSWORD);
		press(find(JOptionPane.class, p -> p.getOptionType() == JOptionPane.YES_NO_OPTION), "OptionPane.yesButtonText");
		finish();
		// randomBytes(100) gives the same bytes as the file's original content because the
		// generator is seeded with the length.
		assertArrayEquals(randomBytes(100), Files.readAllBytes(in.toPath()));
	}

	@Test
	public void failedDecryptionIsToldAndLeavesNoOutput() throws Exception {
		byte[] plain = randomBytes(5000);
		File in = encrypted("doc.txt", plain, PASSWORD);
		File other = write("outro.cif", "nao cifrado".getBytes());
		// Covers two cases: real ciphertext with the wrong password, and a file that was never
		// encrypted.
		for (File cif : new File[] { new File(in.getPath() + ".cif"), other }) {
			click(new DecryptApplet(), cif);
			password("outrasenha");
			press(find(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith("Não foi possível decifrar")),
					"OptionPane.okButtonText");
			finish();
		}
		assertFalse(in.exists());
		// Decrypting "outro.cif" would write "outro", with the ".cif" suffix removed.
		assertFalse(new File(folder.getRoot(), "outro").exists());
	}

	@Test
	public void twoOperationsAtOnceBothComplete() throws Exception {
		File big = folder.newFile("big.bin");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			file.setLength(128L << 20);
		}
		File small = write("doc.txt", randomBytes(100));
		twoAtOnce(new EncryptApplet(), big, small);
		// 128 MiB is a multiple of 16, so padding adds one full 16-byte block.
		assertEquals(64 + 4 + (128L << 20) + 16, new File(big.getPath() + ".cif").length());
		Files.delete(big.toPath());
		Files.delete(small.toPath());
		twoAtOnce(new DecryptApplet(), new File(big.getPath() + ".cif"), new File(small.getPath() + ".cif"));
		assertEquals(128L << 20, big.length());
	}

	/** Starts a second operation on the same applet while the first one runs. */
	private void twoAtOnce(JApplet applet, File first, File second) throws Exception {
		click(applet, first);
		password(PASSWORD);
		// The same applet is clicked again while its first thread is still running, with init and
		// start called again on it.
		click(applet, second);
		password(PASSWORD);
		finish();
	}

	/** Encrypts a new file with EncryptApplet and removes the plain file. */
	private File encrypted(String name, byte[] plain, String password) throws Exception {
		File in = write(name, plain);
		run(new EncryptApplet(), in, password);
		// Deleting the plain file leaves its path free, so a later decryption can recreate it
		// there for comparison.
		Files.delete(in.toPath());
		return in;
	}

	/** Clicks the applet's button, picks the file and gives the password. */
	private void run(JApplet applet, File file, String password) throws Exception {
		click(applet, file);
		password(password);
		finish();
	}

	private void click(JApplet applet, File file) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			applet.init();
			applet.start();
		});
		// Assumes the applet's button is the first child of its content pane.
		JButton button = (JButton) applet.getContentPane().getComponent(0);
		// invokeLater, not invokeAndWait, because the handler opens a modal file chooser and would
		// block this thread until it closed.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private void password(String password) throws Exception {
		JPasswordField field = find(JPasswordField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> field.setText(password));
		// The OK button is looked up inside the option pane that holds this password field.
		press((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, field), "OptionPane.okButtonText");
	}

	private void press(JOptionPane pane, String key) throws Exception {
		// Buttons are matched by their localized label for the pane's locale, not by position.
		String text = UIManager.getString(key, pane.getLocale());
		JButton button = first(pane, JButton.class, b -> text.equals(b.getText()));
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Lets the button's handler return, then waits for the thread it started. */
	private static void finish() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
		// Only threads alive at this snapshot are joined; a thread started later would not be
		// waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof EncryptApplet.CipherThread || thread instanceof DecryptApplet.CipherThread) {
				thread.join();
			}
		}
	}

	/** Waits for a showing component of the type in any open window. */
	private static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
		// Polls every 20 ms for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// A one-element array, because the lambda cannot assign a local variable.
			Object[] found = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					// Once a match is stored, the remaining windows are skipped.
					if (found[0] == null && window.isShowing()) {
						found[0] = first(window, type, test);
					}
				}
			});
			if (found[0] != null) {
				return type.cast(found[0]);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " appeared");
	}

	private static <T extends Component> T first(Component component, Class<T> type, Predicate<T> test) {
		// Depth-first: the component is tested before its children, so the first match in tree
		// order is returned.
		if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = first(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private File write(String name, byte[] content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		// The seed is the length, so equal lengths always give equal bytes and tests can
		// regenerate expected content.
		new Random(length).nextBytes(bytes);
		return bytes;
	}
}
