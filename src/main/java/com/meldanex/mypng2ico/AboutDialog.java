/*
 * Shows a modal about box over a parent shell. open builds the widgets, centers the shell on its
 * parent and then runs its own event loop, so the call blocks until the shell is disposed. The
 * version text is read only once, while the widgets are built, so setVersion has to run before
 * open for the version to show. The OK button closes the shell, which ends that loop, and the link
 * opens a web page with the platform's default handler. Any exception during building or the loop
 * is printed and open returns.
 */
package com.meldanex.mypng2ico;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * About dialog of the application.
 */
public class AboutDialog extends Dialog {

	/**
	 * Empty until setVersion is called, so a dialog opened without it shows the bare word Version.
	 */
	private String version = "";
	private Shell dialogShell;
	private Composite clientArea;
	private Button btnOK;
	private Label lblAbout;
	private Label lblVersion;
	private Link lnkGoWeb;
	private Label lblSplash;

	/**
	 * Stand-alone launch with a throwaway parent shell; open blocks here until the dialog is
	 * closed.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			shell.setImage(SWTResourceManager.getImage("images/16x16.png"));
			shell.setText("TextEncoder");
			AboutDialog inst = new AboutDialog(shell, SWT.NULL);
			inst.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public AboutDialog(Shell parent, int style) {
		super(parent, style);
	}

	public void open() {
		try {
			Shell parent = getParent();

			// The modal flag comes from this shell style, whatever style was passed to the
			// constructor.
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.BORDER | SWT.APPLICATION_MODAL);

			dialogShell.setLayout(new GridLayout());

			clientArea = new Composite(dialogShell, SWT.NULL);
			GridLayout clientAreaLayout = new GridLayout();
			GridData clientAreaLData = new GridData();
			clientAreaLData.grabExcessHorizontalSpace = true;
			clientAreaLData.grabExcessVerticalSpace = true;
			clientAreaLData.horizontalAlignment = GridData.FILL;
			clientAreaLData.verticalAlignment = GridData.FILL;
			clientArea.setLayoutData(clientAreaLData);
			clientArea.setLayout(clientAreaLayout);
			clientArea.setSize(320, 240);
			{
				lblSplash = new Label(clientArea, SWT.BORDER | SWT.SHADOW_IN);
				lblSplash.setText("label1");
				GridData lblSplashLData = new GridData();
				lblSplashLData.horizontalAlignment = GridData.CENTER;
				lblSplashLData.grabExcessHorizontalSpace = true;
				lblSplash.setLayoutData(lblSplashLData);
				lblSplash.setImage(SWTResourceManager.getImage(AboutDialog.class, "/splash.png"));
			}
			{
				lblVersion = new Label(clientArea, SWT.NULL);
				GridData lblVersionLData = new GridData();
				lblVersionLData.grabExcessHorizontalSpace = true;
				lblVersionLData.horizontalAlignment = GridData.END;
				lblVersion.setLayoutData(lblVersionLData);
				// Read at build time, so a later setVersion call does not change the shown text.
				lblVersion.setText("Version " + version);
			}
			{
				lblAbout = new Label(clientArea, SWT.WRAP);
				GridData lblAboutLData = new GridData();
				lblAboutLData.grabExcessHorizontalSpace = true;
				lblAboutLData.grabExcessVerticalSpace = true;
				lblAboutLData.horizontalAlignment = GridData.FILL;
				lblAboutLData.verticalAlignment = GridData.BEGINNING;
				lblAbout.setLayoutData(lblAboutLData);
				lblAbout
						.setText("(c) Vendor Software 2006\n\nYou can support development of utilities like MyPng2Ico by making a small donation at:");
			}
			{
				lnkGoWeb = new Link(clientArea, SWT.NULL);
				GridData lnkGoWebLData = new GridData();
				lnkGoWebLData.grabExcessHorizontalSpace = true;
				lnkGoWebLData.grabExcessVerticalSpace = true;
				lnkGoWebLData.verticalAlignment = GridData.FILL;
				lnkGoWebLData.horizontalAlignment = GridData.CENTER;
				lnkGoWebLData.widthHint = 162;
				lnkGoWeb.setLayoutData(lnkGoWebLData);
				lnkGoWeb
						.setText("<a href=\"https://www.vendor.example/textencoder\">www.vendor.example</a>");

				lnkGoWeb.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						lnkGoWebWidgetSelected(evt);
					}
				});

			}
			{
				btnOK = new Button(clientArea, SWT.PUSH | SWT.CENTER);
				btnOK.setText("OK");
				GridData btnOKLData = new GridData();
				btnOKLData.horizontalAlignment = GridData.END;
				btnOKLData.widthHint = 72;
				btnOKLData.heightHint = 28;
				btnOK.setLayoutData(btnOKLData);

				btnOK.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						btnOKWidgetSelected(evt);
					}
				});

			}

			dialogShell.layout();
			dialogShell.pack();
			// Fixed size set after pack, so it replaces the packed size; the centering below reads
			// this size, so it must come after this call.
			dialogShell.setSize(333, 347);
			{
				// Place dialog in center of parent
				Rectangle parentBounds = dialogShell.getParent().getBounds();
				// Integer halves of the spare room. Example: a parent at y=100 with height 600 and
				// a dialog 347 high gives 100 + 253/2 = 100 + 126 = 226, and the same rule with x
				// and width gives the left edge.
				int top = parentBounds.y + (parentBounds.height - dialogShell.getBounds().height) / 2;
				int left = parentBounds.x + (parentBounds.width - dialogShell.getBounds().width) / 2;
				dialogShell.setLocation(left, top);
			}

			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// Own event loop: open returns only after btnOK or the window trim disposes the shell.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void lnkGoWebWidgetSelected(SelectionEvent evt) {
		Program.launch("https://www.vendor.example/mypng2ico");
	}

	private void btnOKWidgetSelected(SelectionEvent evt) {
		// Closing disposes the shell, which ends the loop in open.
		dialogShell.close();
	}

	public final String getVersion() {
		return this.version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

}
