/*
 * Runs the main window of a PNG-to-ICO front end: the user collects PNG files in a table, picks an
 * output path and a color depth, and Create passes them to an external converter program. open
 * must build the widgets before loadSettings, because loading sizes and places the existing shell,
 * and the call then blocks in the event loop until the shell is disposed. Window bounds and the
 * last browsed folder live in the shared appSettings, which is read at start and written on close
 * to appsettings.ini, relative to the working directory. The full path in column 2 of each row is
 * the only thing Create reads back from the table.
 */
package com.meldanex.mypng2ico;

import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Class for the main window of the application
 */
public class MainWindow {
  private MenuItem exitMenuItem;
  private Menu fileMenu;
  private MenuItem fileMenuItem;
  private MenuItem aboutMenuItem;
  private MenuItem helpHelpMenuItem;
  private Menu helpMenu;
  private MenuItem helpMenuItem;
  private Menu menuBar;
  private Label colorsLabel;
  private Button colors256Button;
  private Button colors16Button;
  private Button colors2Button;
  private Composite colorsComposite;
  private Button removeAllImagesButton;
  private Label statusLabel;
  private Button createIcoButton;
  /**
   * Holds top, left, width, height and currentDir; loaded at start, changed by both file dialogs,
   * and written out on close.
   */
  private Properties appSettings = new Properties();
  /**
   * Working directory at load time; the default folder for the file dialogs and the base of the
   * converter path.
   */
  private String appDir;
  private String appName = "MyPng2Ico";
  /**
   * Passed to the about dialog for its version line.
   */
  private static String version = "1.3.1";
  private TableColumn fullPathTableColumn;
  private TableColumn filenameTableColumn;
  private TableColumn imageTableColumn;
  private Table imagesTable;
  private Composite toolbarComposite;
  private Composite icoComposite;
  private Button removeButton;
  private Button addButton;
  private Button icoFilenameButton;
  private Text icoFilenameText;

  protected Shell shell;

  /**
   * Launch the application.
   * 
   * @param args
   */
  public static void main(String [] args) {
    try {
      MainWindow window = new MainWindow();
      window.open();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Open the window.
   * 
   * @throws IOException
   * @throws FileNotFoundException
   */
  public void open() throws FileNotFoundException, IOException {
    Display display = Display.getDefault();
    // createContents must come first, because loadSettings sizes and places the shell it creates.
    createContents();
    // load settings for persistent window size/location
    loadSettings("appsettings.ini");
    shell.open();
    shell.layout();
    // Blocks until shell_shellClosed disposes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /**
   * Create contents of the window.
   */
  protected void createContents() {
    shell = new Shell();
    shell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        shell_shellClosed(e);
      }
    });
    shell.setImage(SWTResourceManager.getImage(MainWindow.class, "/MyPng2Ico16x16.gif"));
    GridLayout gridLayout = new GridLayout();
    shell.setLayout(gridLayout);
    // Provisional size; loadSettings replaces it with the saved or default size before the shell
    // opens.
    shell.setSize(640, 480);
    shell.setText("MyPng2Ico");

    toolbarComposite = new Composite(shell, SWT.NONE);
    toolbarComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    GridLayout toolbarLayout = new GridLayout();
    // Four columns: the three buttons and the color radio group.
    toolbarLayout.numColumns = 4;
    toolbarComposite.setLayout(toolbarLayout);

    addButton = new Button(toolbarComposite, SWT.NONE);
    addButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        addButton_widgetSelected(e);
      }
    });
    // Width hint 113 with height SWT.DEFAULT, so the height comes from the button's preferred
    // size.
    addButton.setLayoutData(new GridData(113, SWT.DEFAULT));
    addButton.setText("Add Images...");

    removeButton = new Button(toolbarComposite, SWT.NONE);
    removeButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        removeButton_widgetSelected(e);
      }
    });
    removeButton.setText("Remove Selected");

    removeAllImagesButton = new Button(toolbarComposite, SWT.NONE);
    removeAllImagesButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
    removeAllImagesButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        removeAllImagesButton_widgetSelected(e);
      }
    });
    removeAllImagesButton.setText("Remove All");

    colorsComposite = new Composite(toolbarComposite, SWT.NONE);
    colorsComposite.setLayoutData(new GridData(GridData.END, GridData.FILL, true, true));
    GridLayout colorsLayout = new GridLayout();
    colorsLayout.numColumns = 4;
    colorsComposite.setLayout(colorsLayout);

    colorsLabel = new Label(colorsComposite, SWT.NONE);
    colorsLabel.setText("Colors");

    colors2Button = new Button(colorsComposite, SWT.RADIO);
    colors2Button.setText("2");

    colors16Button = new Button(colorsComposite, SWT.RADIO);
    colors16Button.setText("16");

    colors256Button = new Button(colorsComposite, SWT.RADIO);
    // 256 is the default, and it adds no color flag to the converter command.
    colors256Button.setSelection(true);
    colors256Button.setText("256");

    // MULTI lets Remove Selected take several rows in one call.
    imagesTable = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    imagesTable.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        imagesTable_widgetSelected(e);
      }
    });
    imagesTable.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent e) {
        imagesTable_controlResized(e);
      }
    });
    imagesTable.setLinesVisible(true);
    imagesTable.setHeaderVisible(true);
    imagesTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    // Column order is a contract: the image goes in 0, the file name in 1 and the full path in 2,
    // which createIcoButton_widgetSelected reads back.
    imageTableColumn = new TableColumn(imagesTable, SWT.NONE);
    imageTableColumn.setWidth(64);
    imageTableColumn.setText("Image");

    filenameTableColumn = new TableColumn(imagesTable, SWT.NONE);
    filenameTableColumn.setWidth(124);
    filenameTableColumn.setText("Filename");

    fullPathTableColumn = new TableColumn(imagesTable, SWT.NONE);
    // Starting width only; imagesTable_controlResized recomputes it on every resize.
    fullPathTableColumn.setWidth(429);
    fullPathTableColumn.setText("Full Path");

    icoComposite = new Composite(shell, SWT.NONE);
    icoComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    GridLayout icoLayout = new GridLayout();
    icoLayout.numColumns = 3;
    icoComposite.setLayout(icoLayout);

    icoFilenameButton = new Button(icoComposite, SWT.NONE);
    icoFilenameButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        icoFilenameButton_widgetSelected(e);
      }
    });
    icoFilenameButton.setText(".ICO Filename...");

    icoFilenameText = new Text(icoComposite, SWT.BORDER);
    icoFilenameText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

    createIcoButton = new Button(icoComposite, SWT.NONE);
    createIcoButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        createIcoButton_widgetSelected(e);
      }
    });
    createIcoButton.setText("Create");

    statusLabel = new Label(shell, SWT.BORDER);
    statusLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

    menuBar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(menuBar);

    fileMenuItem = new MenuItem(menuBar, SWT.CASCADE);
    fileMenuItem.setText("&File");

    fileMenu = new Menu(fileMenuItem);
    fileMenuItem.setMenu(fileMenu);

    exitMenuItem = new MenuItem(fileMenu, SWT.NONE);
    exitMenuItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        exitMenuItem_widgetSelected(e);
      }
    });
    exitMenuItem.setText("E&xit");

    helpMenuItem = new MenuItem(menuBar, SWT.CASCADE);
    helpMenuItem.setAccelerator(SWT.F1);
    helpMenuItem.setText("&Help");

    helpMenu = new Menu(helpMenuItem);
    helpMenuItem.setMenu(helpMenu);

    helpHelpMenuItem = new MenuItem(helpMenu, SWT.NONE);
    helpHelpMenuItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        helpHelpMenuItem_widgetSelected(e);
      }
    });
    helpHelpMenuItem.setText("&Help");

    aboutMenuItem = new MenuItem(helpMenu, SWT.NONE);
    aboutMenuItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        aboutMenuItem_widgetSelected(e);
      }
    });
    aboutMenuItem.setText("&About");
  }

  protected void shell_shellClosed(ShellEvent e) {
    // save settings for persistent window size/location
    try {
      // Saved before dispose, because saveSettings reads the shell's location and size; a failed
      // save is ignored and the shell is still disposed, which ends the loop in open.
      saveSettings("appsettings.ini");
    } catch (Exception ex) {
    } finally {
      shell.dispose();
    }
  }

  // persistent window size/location code
  private void loadSettings(String filename) throws FileNotFoundException, IOException {
    // application directory
    appDir = System.getProperty("user.dir");

    // load settings into appSettings structure; on the first run there is no file yet, and the
    // defaults below apply
    if (new File(filename).exists()) {
      try (FileInputStream in = new FileInputStream(filename)) {
        appSettings.load(in);
      }
    }

    // default window size
    int width = Integer.parseInt(appSettings.getProperty("width", "640"));
    // A stored value that is not an integer makes parseInt throw, and the exception leaves open
    // before the window is shown, to be printed by main.
    int height = Integer.parseInt(appSettings.getProperty("height", "480"));

    Rectangle screenBounds = shell.getDisplay().getBounds();

    // default window position
    int defaultTop = (screenBounds.height - height) / 2;
    // Centers the window on the display when no position is stored. Example: a 1920x1080 display
    // and a 640x480 window give top (1080-480)/2 = 300 and left (1920-640)/2 = 640.
    int defaultLeft = (screenBounds.width - width) / 2;
    int top = Integer.parseInt(appSettings.getProperty("top", String.valueOf(defaultTop)));
    int left = Integer.parseInt(appSettings.getProperty("left", String.valueOf(defaultLeft)));

    // set window size/location
    shell.setSize(width, height);
    shell.setLocation(left, top);

    // Copies the bounds as the shell reports them back into appSettings, so the settings match the
    // shell even before the first save.
    saveShellBounds();
  }

  // persistent window size/location code
  private void saveSettings(String filename) throws FileNotFoundException, IOException {
    // Overwrites whatever loadSettings or saveShellBounds recorded with the bounds at close time.
    appSettings.setProperty("top", String.valueOf(shell.getLocation().y));
    appSettings.setProperty("left", String.valueOf(shell.getLocation().x));
    appSettings.setProperty("width", String.valueOf(shell.getSize().x));
    appSettings.setProperty("height", String.valueOf(shell.getSize().y));

    // save settings
    try (FileOutputStream out = new FileOutputStream(filename)) {
      // store writes every key in appSettings, currentDir included, and the output stream replaces
      // the previous file contents.
      appSettings.store(out, "");
    }
  }

  protected void addButton_widgetSelected(SelectionEvent e) {
    try {
      FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
      dialog.setFilterNames(new String [] {"PNG Files", "All Files (*.*)"});
      dialog.setFilterExtensions(new String [] {"*.png", "*.*"});
      // Starts in the last folder picked in either dialog, or in the working directory when none
      // has been picked yet.
      dialog.setFilterPath(appSettings.getProperty("currentDir", appDir));
      // open returns null on cancel, which leaves the table, the status and the settings
      // unchanged.
      String response = dialog.open();
      if (response != null) {
        appSettings.setProperty("currentDir", dialog.getFilterPath());
        TableItem ti = null;
        String fullPath = null;
        // getFileNames holds bare names only; all of them share the folder returned by
        // getFilterPath.
        for (String filename : dialog.getFileNames()) {
          ti = new TableItem(imagesTable, SWT.NONE);
          // Joined with the platform's separator, as the converter path in
          // createIcoButton_widgetSelected.
          fullPath = dialog.getFilterPath() + File.separator + filename;            
          // Each preview is a 48x48 scaled copy made on the shell's display, whatever the source
          // size.
          Image img = new Image(shell.getDisplay(),
                                SWTResourceManager.getImage(fullPath).getImageData().scaledTo(48, 48));
          ti.setImage(img);
          // the scaled copy is the row's own, and goes with it
          ti.addDisposeListener(event -> img.dispose());
          ti.setText(1, filename);
          ti.setText(2, fullPath);
        }
        // Any exception in this handler is caught and dropped, so the status text is then left as
        // it was.
        statusLabel.setText("Ready");
      }
    } catch (Exception ex) {
    }
  }

  protected void imagesTable_controlResized(ControlEvent e) {
    try {
      int w = imagesTable.getSize().x;
      // Gives the full path column whatever width the other two leave, less 5 pixels. Example: a
      // 640-pixel table with columns of 64 and 124 leaves 640 - 193 = 447.
      w -= imageTableColumn.getWidth() + filenameTableColumn.getWidth() + 5;
      fullPathTableColumn.setWidth(w);
    } catch (Exception ex) {
    }
  }

  protected void icoFilenameButton_widgetSelected(SelectionEvent e) {
    try {
      FileDialog dialog = new FileDialog(shell, SWT.OPEN);
      dialog.setFilterNames(new String [] {"ICO Files", "All Files (*.*)" });
      dialog.setFilterExtensions(new String [] {"*.ico", "*.*"});
      dialog.setFilterPath(appSettings.getProperty("currentDir", appDir));
      String filename = dialog.open();
      if (filename != null) {
        appSettings.setProperty("currentDir", dialog.getFilterPath());
        // The chosen path only fills the text field; the converter receives whatever the field
        // holds at Create time, including hand edits.
        this.icoFilenameText.setText(filename);
      }
      // Set on cancel too, unlike in addButton_widgetSelected.
      statusLabel.setText("Ready");
    } catch (Exception ex) {
    }
  }

  protected void createIcoButton_widgetSelected(SelectionEvent e) {
    try {
      // build command arguments, one element each, so that paths with spaces stay whole
      List<String> cmd = new ArrayList<String>();
      // The converter is looked up under lib in the working directory recorded at load time.
      cmd.add(appDir + File.separator + "lib" + File.separator + "png2ico.exe");
      cmd.add(this.icoFilenameText.getText());
      // Example: with 16 selected and two rows, the array is the converter path, the .ico name,
      // --colors, 16, then both full paths in table order.
      if (this.colors2Button.getSelection()) {
        Collections.addAll(cmd, "--colors", "2");
      } else if (this.colors16Button.getSelection()) {
        Collections.addAll(cmd, "--colors", "16");
      }
      for (TableItem ti : this.imagesTable.getItems()) {
        cmd.add(ti.getText(2)); // full path column
      }
      // convert images
      executeSystemCommand(cmd.toArray(new String [0]));
      statusLabel.setText("Ready");
    } catch (Exception ex) {
      // A non-zero exit arrives here as the message Error; any other failure shows its own
      // exception message.
      statusLabel.setText(ex.getMessage());
    }
  }

  /**
   * Reads standard output to the end before waitFor, so the child is not left waiting on a full
   * output pipe. Lines are joined with no separator, standard error is not read, the three pipes
   * are closed after the exit, and a non-zero exit code throws.
   */
  public static String executeSystemCommand(String [] cmd) throws Exception {
    Process p = Runtime.getRuntime().exec(cmd);

    BufferedReader stdInput = new BufferedReader(
      new InputStreamReader(p.getInputStream()));

    StringBuilder sb = new StringBuilder();
    String s;
    // readLine returns null only once the child closes its standard output.
    while ((s = stdInput.readLine()) != null) {
      sb.append(s);
    }
    
    int exitCode = p.waitFor();
    stdInput.close();
    p.getErrorStream().close();
    p.getOutputStream().close();
    if (exitCode != 0) throw new Exception("Error");
    
    return sb.toString();
  }

  protected void removeAllImagesButton_widgetSelected(SelectionEvent e) {
    try {
      this.imagesTable.removeAll();
      statusLabel.setText("Ready");
    } catch (Exception ex) {
    }
  }

  protected void imagesTable_widgetSelected(SelectionEvent e) {
  }

  protected void removeButton_widgetSelected(SelectionEvent e) {
    try {
      // getSelectionIndices lists every selected row, so one call removes them all; with no
      // selection nothing is removed.
      this.imagesTable.remove(this.imagesTable.getSelectionIndices());
      statusLabel.setText("Ready");
    } catch (Exception ex) {
    }
  }

  // Copies the current shell bounds into the settings
  private void saveShellBounds() {
    Rectangle bounds = shell.getBounds();

    appSettings.setProperty("top", String.valueOf(bounds.y));
    appSettings.setProperty("left", String.valueOf(bounds.x));
    appSettings.setProperty("width", String.valueOf(bounds.width));
    appSettings.setProperty("height", String.valueOf(bounds.height));
  }

  protected void helpHelpMenuItem_widgetSelected(SelectionEvent e) {
    // Opens the page with the platform's default handler for the link.
    Program.launch("https://www.vendor.example/mypng2ico");    
  }

  protected void aboutMenuItem_widgetSelected(SelectionEvent e) {
    AboutDialog dlg = new AboutDialog(shell, SWT.APPLICATION_MODAL);
    // Set before open, because AboutDialog reads the version while building its widgets.
    dlg.setVersion(version);
    // Blocks until the about box closes, since the dialog runs its own event loop.
    dlg.open();
  }

  protected void exitMenuItem_widgetSelected(SelectionEvent e) {
    // close fires the Close event, so shell_shellClosed saves the settings here too.
    shell.close();
  }
}
