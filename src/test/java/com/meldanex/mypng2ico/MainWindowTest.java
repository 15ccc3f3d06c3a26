package com.meldanex.mypng2ico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The main window, its menus, the About dialog and the settings kept in appsettings.ini. */
public class MainWindowTest extends GuiTest {

  /**
   * menu and item are zero-based positions: 0,0 is used as Exit, 1,0 as the web page and 1,1 as
   * About.
   */
  static MenuItem menuItem(Shell shell, int menu, int item) {
    return ui(() -> shell.getMenuBar().getItem(menu).getMenu().getItem(item));
  }

  /**
   * A key that is missing shows as "null", so a missing bound makes the comparison fail.
   */
  static String bounds(Properties settings) {
    return settings.getProperty("left") + " " + settings.getProperty("top") + " " + settings.getProperty("width")
        + " " + settings.getProperty("height");
  }

  @Test
  public void mainWindowOpensWithItsControlsCentredAt640x480() throws Throwable {
    // GuiTest's class hooks put the file back after the class has run.
    Files.delete(settings); // the first run, with no appsettings.ini yet
    mainWindow(null, shell -> {
      assertNotNull(ui(shell::getImage));
      for (String text : "Add Images...|Remove Selected|Remove All|2|16|.ICO Filename...|Create".split("\\|")) {
        assertNotNull(text, find(shell, Button.class, text));
      }
      assertTrue(ui(find(shell, Button.class, "256")::getSelection));
      assertNotNull(find(shell, Label.class, "Colors"));
      assertNotNull(find(shell, Text.class, null));
      Table table = find(shell, Table.class, null);
      assertEquals("Image Filename Full Path",
          ui(() -> table.getColumn(0).getText() + " " + table.getColumn(1).getText() + " " + table.getColumn(2).getText()));
      // Nothing has happened yet, so the status line is empty rather than "Ready".
      assertEquals("", status(shell));
      Rectangle screen = ui(display::getBounds);
      // With a 1920x1080 screen the expected bounds are x = (1920-640)/2 = 640 and y =
      // (1080-480)/2 = 300.
      assertEquals(new Rectangle((screen.width - 640) / 2, (screen.height - 480) / 2, 640, 480), ui(shell::getBounds));
    });
  }

  @Test
  public void closingStoresTheSettingsAndTheNextStartUsesThem() throws Throwable {
    // No dialog is used, so currentDir must come back exactly as it was read.
    mainWindow("currentDir=/kept", shell -> {
      ui(() -> { shell.setBounds(40, 30, 700, 500); return null; });
      display.asyncExec(shell::close);
    });
    assertEquals("40 30 700 500", bounds(storedSettings()));
    assertEquals("/kept", storedSettings().getProperty("currentDir"));
    // A second start must open at the bounds stored by the first.
    mainWindow(null, shell -> assertEquals(new Rectangle(40, 30, 700, 500), ui(shell::getBounds)));
  }

  @Test
  public void exitStoresTheSettings() throws Throwable {
    mainWindow("", shell -> {
      ui(() -> { shell.setBounds(20, 10, 600, 400); return null; });
      select(menuItem(shell, 0, 0));
    });
    assertEquals("20 10 600 400", bounds(storedSettings()));
  }

  @Test
  public void aboutShowsTheVersionCentredOnTheWindowUntilOk() throws Throwable {
    mainWindow("", shell -> {
      select(menuItem(shell, 1, 1));
      // The About dialog is the main shell's first child shell.
      Shell about = ui(() -> shell.getShells()[0]);
      assertNotNull(find(about, Label.class, "Version 1.3.1"));
      assertTrue((ui(about::getStyle) & SWT.APPLICATION_MODAL) != 0);
      Rectangle parent = ui(shell::getBounds);
      Rectangle dialog = ui(about::getBounds);
      // With the parent at x 100 and 640 wide and the dialog 300 wide, the dialog must sit at 100
      // + 170 = 270.
      assertEquals(parent.x + (parent.width - dialog.width) / 2, dialog.x);
      assertEquals(parent.y + (parent.height - dialog.height) / 2, dialog.y);
      select(find(about, Button.class, "OK"));
      waitFor(about::isDisposed);
    });
  }

  @Test
  public void helpAndTheAboutLinkOpenTheWebPageInTheDefaultBrowser() throws Throwable {
    // The tests' own default browser for https, under XDG_DATA_HOME (pom.xml): it logs each address.
    Path xdg = Paths.get(System.getenv("XDG_DATA_HOME"));
    Path log = xdg.resolve("browser.log");
    Files.createDirectories(xdg.resolve("applications"));
    // sh -c puts the address that %u supplies into $0, so each opened page adds one line to the
    // log.
    Files.write(xdg.resolve("applications/browser.desktop"), ("[Desktop Entry]\nType=Application\nName=Browser\n"
        + "Exec=sh -c 'echo $0 >> " + log + "' %u\nMimeType=x-scheme-handler/https;\n").getBytes());
    Files.write(xdg.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/https=browser.desktop\n".getBytes());
    // The log starts empty, so the first wait sees exactly one address and the second sees exactly
    // two.
    Files.write(log, new byte [0]);
    String page = "https://www.vendor.example/mypng2ico\n";
    mainWindow("", shell -> {
      select(menuItem(shell, 1, 0));
      waitFor(() -> exec("cat", log.toString()).equals(page));
      select(menuItem(shell, 1, 1));
      select(find(ui(() -> shell.getShells()[0]), Link.class, null));
      waitFor(() -> exec("cat", log.toString()).equals(page + page));
    });
  }

  @Test
  public void aboutDialogOnItsOwnShowsAnEmptyVersionUntilOk() throws Throwable {
    // AboutDialog's own main opens the dialog with no main window behind it.
    run(() -> AboutDialog.main(new String [0]), () -> {
      Shell about = shell(""); // the dialog has no title
      Shell parent = (Shell) ui(about::getParent);
      // The dialog gets a parent shell of its own, which carries a title and an image and is never
      // shown.
      assertEquals("TextEncoder", ui(parent::getText));
      assertNotNull(ui(parent::getImage));
      assertFalse(ui(parent::isVisible));
      // Started alone, the dialog shows "Version " with nothing after it.
      assertNotNull(find(about, Label.class, "Version "));
      select(find(about, Button.class, "OK"));
      waitFor(about::isDisposed);
    });
  }
}
