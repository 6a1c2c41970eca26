/*
 * Decrypts a chosen file into a sibling file whose name drops a trailing .cif. The button added in
 * start opens a file chooser, asks for a password of at least six characters, confirms any
 * overwrite, and hands the work to a CipherThread. That thread shows a progress dialog and reads a
 * 64-byte salt and a four-byte ASCII iteration count from the head of the input. It derives an AES
 * key and IV from the password and streams the remaining bytes through AES-CBC with PKCS7 padding.
 * The applet's volatile cancelOperation flag is shared between the dialog's close handler and the
 * worker's read loop, and a cancelled or failed run deletes the output file.
 */
package br.rnp.sasn.crypt.applet;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DecryptApplet extends JApplet {
	
	private static final long serialVersionUID = 6512932703493946220L;
	/**
	 * Set only by the overwrite prompt, where it records whether the chosen output path differs
	 * from the input file.
	 */
	private boolean canOverwrite = false;
	/**
	 * Written on the event thread when the progress dialog closes and read by the worker thread
	 * between chunks, hence volatile; every CipherThread.run resets it to false before it begins.
	 */
	private volatile boolean cancelOperation = false;
	/**
	 * Holds the last text typed in the prompt, which is empty when the dialog is cancelled; each
	 * thread receives its own char array built from it.
	 */
	private String password;
	private JButton decipherButton;
	
	@Override
	public void init() {
		super.init();
		
		try {
			// A failure to apply the platform look and feel is only printed, and the applet keeps
			// its default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e2) {
			e2.printStackTrace();
		} catch (IllegalAccessException e3) {
			e3.printStackTrace();
		} catch (UnsupportedLookAndFeelException e4) {
			e4.printStackTrace();
		}
	}
	
	@Override
	public void start() {
		super.start();
		// Each call of start builds a new button and adds it to the content pane.
		runDecipher();
	}

	public boolean canOverwrite() {
		return canOverwrite;
	}
	public void setCanOverwrite(boolean canOverwrite) {
		this.canOverwrite = canOverwrite;
	}
	public boolean isCancelOperation() {
		return cancelOperation;
	}
	public void setCancelOperation(boolean cancelOperation) {
		this.cancelOperation = cancelOperation;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void runDecipher() {
		decipherButton = new JButton();
		decipherButton.setText("Decifrar");
		decipherButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		decipherButton.setBounds(0, 0, 78, 23);
		
		Font font = new Font("Dialog", Font.PLAIN, 13);
		// setSize replaces the width and height just given to setBounds; the content pane's layout
		// manager sets the final size when it lays out the button.
		decipherButton.setSize(10, 15);
		decipherButton.setFont(font);
		
		decipherButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser filechooser = new JFileChooser();
				int chooserOption = filechooser.showOpenDialog(null);
				if (chooserOption == JFileChooser.APPROVE_OPTION){
					File inFile = filechooser.getSelectedFile();
					// Only a trailing .cif is removed, so doc.pdf.cif becomes doc.pdf, while a
					// file named doc.pdf keeps its name and the output path equals the input path.
					File outFile = new File(inFile.getAbsolutePath().replaceAll("\\.cif$", ""));
					System.out.println("infile:"+inFile.getAbsolutePath());
					System.out.println("outfile:"+outFile.getAbsolutePath());
					JLabel label;
					int passwordOption;
					JPasswordField jpf;
					// The prompt repeats until OK is pressed with six or more characters; Cancel
					// or closing the dialog also leaves the loop, and the test below separates the
					// two cases.
					while (true) {
						label = new JLabel(
								"Insira uma senha de 6 ou mais caracteres para a decifragem do arquivo.\n Esta senha deve ser apenas de conhecimento do usuario");
						jpf = new JPasswordField();
						Object[] passwordForm = { label, jpf };
						passwordOption = JOptionPane.showConfirmDialog(null,
								passwordForm, "Inserir senha de decifragem",
								JOptionPane.OK_CANCEL_OPTION);
						password = new String(jpf.getPassword());
						if ((password.length() >= 6 && passwordOption == JOptionPane.OK_OPTION)
								|| passwordOption != JOptionPane.OK_OPTION) {
							break;
						}
						JOptionPane.showMessageDialog(null,
								"A senha deve possuir 6 ou mais caracteres.");
					}
					if (passwordOption == JOptionPane.OK_OPTION && password.length() >= 6) {
						// An existing output, including the input itself when the name had no .cif
						// suffix, needs confirmation; No or closing the prompt returns without
						// decrypting.
						if (outFile.exists()) {
							int overwriteOption = JOptionPane.showConfirmDialog(
									null,
									"Existe um arquivo com o mesmo nome do arquivo cifrado neste local. Deseja sobreescreve-lo?\n (Se o arquivo não for sobreescrito essa operação será cancelada)",
									"Confirmar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
							if (overwriteOption == JOptionPane.YES_OPTION) {
								// FileOutputStream truncates its file when opened, so the
								// same-path case is refused even after Yes, and the input is not
								// destroyed before it is read.
								canOverwrite = !outFile.equals(inFile.getAbsoluteFile());
								if (canOverwrite) {
									CipherThread ct = new CipherThread(password.toCharArray(),inFile, outFile);
									ct.start();
								}
							}
							return ;
						}
						// When no file exists at the output path, decryption starts without
						// asking.
						CipherThread ct = new CipherThread(password.toCharArray(), inFile,
								outFile);
						ct.start();
					}
				}
			}
		});
		getContentPane().add(decipherButton);
	}

	/**
	 * Worker that performs one decryption per instance; it owns its progress dialog and a per-run
	 * failure flag, while cancellation goes through the applet's shared flag.
	 */
	public class CipherThread extends Thread {
		private char[] password;
		private File inFile, outFile;
		/**
		 * Set by cancelCipherEvent when reading, parsing or the cipher fails; finalizeEvent uses
		 * it to delete the output and to report the failure.
		 */
		private boolean stopCipherEvent;
		private JProgressBar progressBar;
		private JDialog progressDialog;

		public CipherThread() {
		}
		
		public CipherThread(char[] password, File inFile, File outFile) {
			// addProvider returns without adding anything when a provider with the same name is
			// already installed, so repeated threads register BouncyCastle only once.
			Security.addProvider(new BouncyCastleProvider());
			stopCipherEvent = false;
			this.password = password;
			this.inFile = inFile;
			this.outFile = outFile;
		}
		
		/**
		 * Método que roda a thread.
		 */
		@Override
		public void run() {
			// Clears a cancel left over from an earlier run, because this flag belongs to the
			// applet rather than to the thread.
			cancelOperation = false;
			progressBar = new JProgressBar();
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
			progressBar.setStringPainted(true);
			progressBar.setVisible(true);
			progressDialog = new JDialog();
			progressDialog.add("Center", progressBar);
			progressDialog.add("North", new JLabel("Status da cifragem do arquivo "+inFile.getName()));
			// Only the close event acts: it sets the flag that the read loop in processFile checks
			// before each chunk.
			progressDialog.addWindowListener(new WindowListener() {
				@Override
				public void windowClosing(WindowEvent e) {
					cancelOperation = true;
				}
				@Override
				public void windowActivated(WindowEvent e) {}
				@Override
				public void windowClosed(WindowEvent e) {}
				@Override
				public void windowDeactivated(WindowEvent e) {}
				@Override
				public void windowDeiconified(WindowEvent e) {}
				@Override
				public void windowIconified(WindowEvent e) {}
				@Override
				public void windowOpened(WindowEvent e) {}
			});
			progressDialog.setSize(350, 75);
			progressDialog.setVisible(true);
			// Runs on this worker thread, so the button's handler has already returned while the
			// file is processed.
			decrypt();
		}
		
		/**
		 * Método de busca pelo boolean stopCipherEvent.
		 * @return o valor de stopCipherEvent
		 */
		public boolean isCipherEventCanceled() {
			return stopCipherEvent;
		}
		
		/**
		 * Método que marca o boolean stopCipherEvent como true.
		 */
		public void cancelCipherEvent() {
			stopCipherEvent = true;
		}
		
		/**
		 * Método que gera o Salt.
		 * @return salt gerado
		 */
		public byte[] generateSalt() {
			byte[] salt = new byte[64];
			try {
				SecureRandom saltGen = SecureRandom.getInstance("SHA1PRNG");
				saltGen.nextBytes(salt);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				System.exit(0);
			}
			return salt;
		}
		
		/**
		 * Método que deriva uma semente
		 * @param password A senha usada para a operação.
		 * @param salt O Salt 
		 * @param iteration
		 * @return keyParms
		 */
		public CipherParameters generateSimetricKey(char[] password, byte[] salt, int iteration) {
			// PKCS12 derivation over SHA-256: the password is converted by PKCS12PasswordToBytes,
			// mixed with the salt for the given iteration count, and
			// generateDerivedParameters(256, 128) yields a 256-bit AES key plus a 128-bit IV for
			// CBC. Equal password, salt and count give equal key and IV, which is how decrypt
			// reproduces the parameters used by encrypt.
			PBEParametersGenerator keyGenerator = new PKCS12ParametersGenerator(
					new SHA256Digest());
			keyGenerator.init(PKCS12ParametersGenerator
					.PKCS12PasswordToBytes(password), salt, iteration);
			CipherParameters keyParams = keyGenerator.generateDerivedParameters(
					256, 128);
			return keyParams;
		}
		
		/**
		 * Método que decifra arquivos usando o Algoritmo AES-256-CBC.
 		* @param cipher A cifra inicializada com o algoritmo 
 		* e a semente derivada.
		* @param fileIn O arquivo de entrada (cifrado).
		* @param fileOut O arquivo de saida (texto claro).
		*/
		public void processFile(PaddedBufferedBlockCipher cipher,
				FileInputStream fileIn, FileOutputStream fileOut) {
			
			try {
				byte[] inBuf = new byte[8 * 1024];
				byte[] outBuf = new byte[8 * 1024];
				int noBytesRead = 0, noBytesProcessed = 0;
				long totalNumberTilNow = 0;

				// The loop stops at end of input or once the dialog is closed. When decrypting,
				// the padded cipher holds back the last block until doFinal so it can strip the
				// padding, which is why a chunk can yield fewer bytes than were read.
				while ((noBytesRead = fileIn.read(inBuf)) >= 0 && !cancelOperation) {
					noBytesProcessed = cipher.processBytes(inBuf, 0, noBytesRead, outBuf, 0);
					fileOut.write(outBuf, 0, noBytesProcessed);
					totalNumberTilNow = totalNumberTilNow + noBytesProcessed;
					// Progress compares bytes written with the whole input size, including the
					// 68-byte header; for example, 4096 bytes written from an 8260-byte file gives
					// round(49.59) = 50.
					progressBar.setValue((int) Math.round(((double) totalNumberTilNow / inFile.length()) * 100));
				}
				// This also runs after a cancel, on the partial data; a wrong password or damaged
				// data usually shows up here as an InvalidCipherTextException from the padding
				// check.
				noBytesProcessed = cipher.doFinal(outBuf, 0);
				totalNumberTilNow = totalNumberTilNow + noBytesProcessed;
				fileOut.write(outBuf, 0, noBytesProcessed);
				fileOut.flush();
				progressBar.setValue((int) Math.round(((double) totalNumberTilNow / inFile.length()) * 100));
			} catch (DataLengthException e) {
				e.printStackTrace();
				cancelCipherEvent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				cancelCipherEvent();
			} catch (InvalidCipherTextException e) {
				e.printStackTrace();
				cancelCipherEvent();
			} catch (IOException e) {
				e.printStackTrace();
				cancelCipherEvent();
			} finally {
				// Both streams are closed and the dialog is torn down here, whether the loop
				// finished, was cancelled or failed.
				finalizeEvent(fileIn, fileOut);
			}

		}
		
		/**
		 * Método que finaliza o evento de cifragem.
		 * @param inputStream O inputStream do arquivo.
		 * @param outputStream O outputStream do arquivo.
		 */
		public void finalizeEvent(InputStream inputStream, OutputStream outputStream) {
			try{
				if(inputStream != null)
					inputStream.close();
				if(outputStream != null)
					outputStream.close();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				// The output is deleted on a user cancel or on failure; a null outputStream means
				// the output file was never opened here.
				if((cancelOperation || isCipherEventCanceled()) && outputStream != null)
					outFile.delete();
				inputStream = null;
				outputStream = null;
				progressBar.setValue(0);
				progressDialog.dispose();
				progressBar = null;
				progressDialog = null;
				Toolkit.getDefaultToolkit().beep();
				// The error dialog appears only for failures, so a user cancel ends with just the
				// beep.
				if(isCipherEventCanceled() && !cancelOperation)
					JOptionPane.showMessageDialog(null, "Não foi possível decifrar o arquivo "+inFile.getName()+".");
			}
			
		}
		
		/**
		* Método chamado quando o usuario deseja decifrar um arquivo. 
		* Ao ser chamado inicializa uma cifra com o algoritmo AES-256-CBC, e chama o método processFile que 
		* decifra o arquivo.
		*/
		public void decrypt() {
			FileInputStream cipheredFile = null;
			FileOutputStream decipheredFile = null;
			try {
				// Arquivo
				cipheredFile = new FileInputStream(inFile);
				decipheredFile = new FileOutputStream(outFile);
				byte[] salt = new byte[64];
				byte[] iterationInByte = new byte[4];
				// The header layout is the one encrypt writes: 64 salt bytes, then four ASCII
				// digits of the iteration count, such as "1000", which parseInt turns into 1000.
				// The cipher then sees only the bytes after these 68.
				cipheredFile.read(salt);
				cipheredFile.read(iterationInByte);
				// Key
				CipherParameters keyParams = generateSimetricKey(password,
						salt, Integer.parseInt(new String(iterationInByte)));

				// Decryption
				PaddedBufferedBlockCipher decryptionCipher = new PaddedBufferedBlockCipher(
						new CBCBlockCipher(new AESEngine()),
						new PKCS7Padding());

				// Initialize decryption
				decryptionCipher.init(false, keyParams);
				// processFile closes both streams in its own finally block, so they are not closed
				// here on the normal path.
				processFile(decryptionCipher, cipheredFile,
						decipheredFile);
			} catch (IOException | NumberFormatException e) {
				// A missing file, an unreadable header or a non-numeric count fails before
				// processFile is reached, so the failure is flagged and finalized here.
				e.printStackTrace();
				cancelCipherEvent();
				finalizeEvent(cipheredFile, decipheredFile);
			}
		}
		
		/**
		* Método chamado quando o usuario deseja cifrar um arquivo. 
		* Ao ser chamado inicializa uma cifra com o algoritmo AES-256-CBC, e chama o método processFile que 
		* cifra o arquivo.
		*/
		public void encrypt() {
			// Writes the header that decrypt expects, the salt followed by "1000" as text, and
			// then the ciphertext. Exceptions caught in this method are only printed; processFile
			// finalizes by itself once it is reached.
			try {
				// Arquivos
				FileInputStream plainFile = new FileInputStream(inFile);
				FileOutputStream cipheredFile = new FileOutputStream(outFile);
				byte[] salt = generateSalt();
				byte[] iterationInByte = "1000".getBytes();

				// Key
				CipherParameters keyParams = generateSimetricKey(password,
						salt, Integer.parseInt(new String(iterationInByte)));

				// Encryption
				PaddedBufferedBlockCipher encryptionCipher = new PaddedBufferedBlockCipher(
						new CBCBlockCipher(new AESEngine()),
						new PKCS7Padding());

				// Initialize encryption
				encryptionCipher.init(true, keyParams);

				// Escrevendo Salt e iterações no início do arquivo cifrado
				cipheredFile.write(salt);
				cipheredFile.write(iterationInByte);
				processFile(encryptionCipher, plainFile,
						cipheredFile);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
