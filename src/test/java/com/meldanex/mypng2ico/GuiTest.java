package com.meldanex.mypng2ico;

import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs a program's main on the test thread, SWT's UI thread, while a driver thread works its
 * controls as a user would. The tracked appsettings.ini is put back afterwards.
 */
public abstract class GuiTest {
  static final Display display = Display.getDefault();
  static final Path settings = Paths.get("appsettings.ini");
  private static byte [] trackedSettings;
  private static int handlers;

  interface Driver {
    void run() throws Exception;
  }

  interface WindowDriver {
    void run(Shell shell) throws Exception;
  }

  @BeforeClass
  public static void keepSettings() throws Exception {
    trackedSettings = Files.readAllBytes(settings);
  }

  @AfterClass
  public static void restoreSettings() throws Exception {
    Files.write(settings, trackedSettings);
  }

  static void run(Runnable main, Driver driver) throws Throwable {
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    Thread thread = new Thread(() -> {
      try {
        driver.run();
      } catch (Throwable e) {
        failure.set(e);
        String dialog = fileDialog();
        if (dialog != null) exec("xdotool", "windowfocus", "--sync", dialog, "key", "Escape");
      } finally {
        display.asyncExec(() -> {
          for (Shell shell : display.getShells()) shell.dispose();
        });
      }
    });
    thread.start();
    main.run();
    while (thread.isAlive()) {
      while (display.readAndDispatch());
      thread.join(20);
    }
    while (display.readAndDispatch());
    if (failure.get() != null) throw failure.get();
  }

  /** Writes appsettings.ini (unless null), then drives the window that MainWindow.main opens. */
  static void mainWindow(String storedSettings, WindowDriver driver) throws Throwable {
    if (storedSettings != null) Files.write(settings, storedSettings.getBytes());
    run(() -> MainWindow.main(new String [0]), () -> driver.run(shell("MyPng2Ico")));
  }

  @SuppressWarnings("unchecked")
  static <T> T ui(Callable<T> call) {
    Object [] result = new Object [1];
    display.syncExec(() -> {
      try {
        result[0] = call.call();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    return (T) result[0];
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; !ui(condition::getAsBoolean); Thread.sleep(50)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  /** The visible shell with that title. */
  static Shell shell(String title) throws InterruptedException {
    Shell [] found = new Shell [1];
    waitFor(() -> {
      for (Shell shell : display.getShells()) {
        if (shell.isVisible() && shell.getText().equals(title)) found[0] = shell;
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** The first control of that type under parent whose getText is text (any, for null). */
  static <W extends Control> W find(Composite parent, Class<W> type, String text) {
    return ui(() -> {
      for (Control control : parent.getChildren()) {
        if (type.isInstance(control)
            && (text == null || text.equals(control.getClass().getMethod("getText").invoke(control)))) {
          return type.cast(control);
        }
        W found = control instanceof Composite ? find((Composite) control, type, text) : null;
        if (found != null) return found;
      }
      return null;
    });
  }

  /** The status line, the last control of the shell. */
  static String status(Shell shell) {
    return ui(() -> ((Label) shell.getChildren()[3]).getText());
  }

  /**
   * Fires the widget's own selection listeners, as a click or a menu choice does; returns once the
   * handler has ended or waits in a dialog of its own. From a timer, as an asyncExec that waits in
   * a dialog would stop SWT from running the driver's next calls.
   */
  static void select(Widget widget) throws InterruptedException {
    boolean [] started = new boolean [1];
    display.asyncExec(() -> display.timerExec(0, () -> {
      started[0] = true;
      handlers++;
      try {
        widget.notifyListeners(SWT.Selection, new Event());
      } finally {
        handlers--;
      }
    }));
    waitFor(() -> started[0]);
  }

  /** Waits until every handler that select started has ended. */
  static void handled() throws InterruptedException {
    waitFor(() -> handlers == 0);
  }

  /** A real mouse click in the middle of the control. */
  static void click(Control control) {
    Point at = ui(() -> control.toDisplay(control.getSize().x / 2, control.getSize().y / 2));
    exec("xdotool", "mousemove", "--sync", "" + at.x, "" + at.y, "click", "1");
  }

  /**
   * Waits for the native file dialog, gives it the keyboard as a window manager would, and presses
   * the keys (xdotool's names) there.
   */
  static void inDialog(String keys) throws Exception {
    String dialog;
    for (long end = System.currentTimeMillis() + 20000; (dialog = fileDialog()) == null; Thread.sleep(50)) {
      assertTrue("no dialog", System.currentTimeMillis() < end);
    }
    exec(("xdotool windowfocus --sync " + dialog + " key " + keys).split(" "));
  }

  /** The file dialog: the visible window of the program that has no title. */
  private static String fileDialog() {
    for (String window : exec("xdotool", "search", "--onlyvisible", "--class", "SWT").split("\n")) {
      if (!window.isEmpty() && exec("xdotool", "getwindowname", window).trim().isEmpty()) return window;
    }
    return null;
  }

  static String exec(String... command) {
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      assertTrue(output, process.waitFor() == 0 || command[0].equals("xdotool"));
      return output;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** A PNG of size x size pixels in dir, in more than 256 colours. */
  static void png(Path dir, String name, int size) {
    exec("convert", "-size", size + "x" + size, "xc:", "-fx", "rand()", "-depth", "8", dir.resolve(name).toString());
  }

  static Properties storedSettings() throws Exception {
    Properties properties = new Properties();
    try (Reader in = Files.newBufferedReader(settings)) {
      properties.load(in);
    }
    return properties;
  }
}
