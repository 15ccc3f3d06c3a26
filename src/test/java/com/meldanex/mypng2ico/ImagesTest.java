/*
 * Tests the images table, the .ICO name field and Create by driving MainWindow through GuiTest,
 * while main runs on the test thread and each lambda runs on the driver thread. images makes two
 * PNGs in a fresh folder and writes currentDir so the native dialogs open there. addAll then adds
 * both files through the dialog. The tests check the rows, the status line and the stored
 * currentDir. Create is checked by parsing the written .ico's directory with entries, so the real
 * output of lib/png2ico.exe is verified.
 */
package com.meldanex.mypng2ico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The images table with its buttons, the .ICO name and Create, which runs lib/png2ico.exe. */
public class ImagesTest extends GuiTest {

  /** A folder with a.png (32x32) and c.png (16x16), where the dialogs open. */
  static Path images(String name) throws Exception {
    // The named subfolder under a fresh temp folder lets a test choose a path with a space in it,
    // as "with space" does.
    Path dir = Files.createDirectories(Files.createTempDirectory("images").resolve(name));
    png(dir, "a.png", 32);
    png(dir, "c.png", 16);
    // "/." names the same folder in a form that the dialog does not hand back
    Files.write(settings, ("currentDir=" + dir + "/.").getBytes());
    return dir;
  }

  static Table addAll(Shell shell) throws Exception {
    Table table = find(shell, Table.class, null);
    int rows = ui(table::getItemCount);
    select(find(shell, Button.class, "Add Images..."));
    inDialog("ctrl+a Return");
    // Ctrl+A selects both files, and they are appended after the rows already there, a.png then
    // c.png, so the wait is for exactly two more rows.
    waitFor(() -> table.getItemCount() == rows + 2);
    return table;
  }

  @Test
  public void addImagesAddsARowAPictureAndKeepsTheFolder() throws Throwable {
    Path dir = images("add");
    mainWindow(null, shell -> {
      Table table = find(shell, Table.class, null);
      select(find(shell, Button.class, "Add Images..."));
      inDialog("Return"); // the first file
      waitFor(() -> table.getItemCount() == 1);
      // Column 1 holds the bare file name and column 2 holds the full path; column 0 holds the
      // picture.
      assertEquals("a.png " + dir.resolve("a.png"), ui(() -> table.getItem(0).getText(1) + " " + table.getItem(0).getText(2)));
      assertEquals(48, (int) ui(() -> table.getItem(0).getImage().getBounds().width));
      assertEquals("Ready", status(shell));
      addAll(shell);
      assertEquals(dir.resolve("c.png").toString(), ui(() -> table.getItem(2).getText(2)));
      select(find(shell, Button.class, "Add Images..."));
      inDialog("Escape");
      // Escape ends the handler without adding rows, so handled must return before the count can
      // show that the table kept its 3 rows.
      handled();
      assertEquals(3, (int) ui(table::getItemCount));
      // Closing lets main return so run can finish, and the settings are written on close, which
      // is what the last check reads.
      display.asyncExec(shell::close);
    });
    // The stored folder has no trailing "/.", so it came from the dialog and not from the settings
    // written by images.
    assertEquals(dir.toString(), storedSettings().getProperty("currentDir"));
  }

  @Test
  public void removeSelectedTakesOnlyTheSelectedRows() throws Throwable {
    Path dir = images("remove");
    mainWindow(null, shell -> {
      Table table = addAll(shell);
      addAll(shell);
      // Create with an empty name leaves "Error" in the status line, so the check below shows that
      // Remove Selected resets it to "Ready" even with no rows selected.
      select(find(shell, Button.class, "Create")); // no .ico name: "Error"
      Button remove = find(shell, Button.class, "Remove Selected");
      select(remove);
      assertEquals(4, (int) ui(table::getItemCount));
      assertEquals("Ready", status(shell));
      ui(() -> { table.setSelection(new int [] {0, 3}); return null; });
      select(remove);
      // Rows are a, c, a, c; removing 0 and 3 leaves rows c then a, which the next check reads.
      assertEquals(2, (int) ui(table::getItemCount));
      assertEquals(dir.resolve("c.png") + " " + dir.resolve("a.png"),
          ui(() -> table.getItem(0).getText(2) + " " + table.getItem(1).getText(2)));
    });
  }

  @Test
  public void removeAllEmptiesTheTable() throws Throwable {
    images("all");
    mainWindow(null, shell -> {
      Table table = addAll(shell);
      select(find(shell, Button.class, "Create")); // no .ico name: "Error"
      select(find(shell, Button.class, "Remove All"));
      assertEquals(0, (int) ui(table::getItemCount));
      assertEquals("Ready", status(shell));
    });
  }

  @Test
  public void fullPathColumnTakesTheWidthLeft() throws Throwable {
    mainWindow("", shell -> {
      Table table = find(shell, Table.class, null);
      ui(() -> { shell.setSize(900, 600); return null; });
      // The new column widths may arrive after setSize, so the test polls for them rather than
      // reading them once.
      waitFor(() -> {
        TableColumn [] columns = table.getColumns();
        return table.getSize().x > 800
            && columns[2].getWidth() == table.getSize().x - columns[0].getWidth() - columns[1].getWidth() - 5;
      });
    });
  }

  @Test
  public void icoFilenameGoesIntoTheFieldAndKeepsTheFolder() throws Throwable {
    Path dir = Files.createTempDirectory("ico");
    Files.createFile(dir.resolve("out.ico"));
    mainWindow("currentDir=" + dir + "/.", shell -> {
      select(find(shell, Button.class, ".ICO Filename..."));
      inDialog("Return");
      Text field = find(shell, Text.class, null);
      waitFor(() -> field.getText().equals(dir.resolve("out.ico").toString()));
      assertEquals("Ready", status(shell));
      display.asyncExec(shell::close);
    });
    assertEquals(dir.toString(), storedSettings().getProperty("currentDir"));
  }

  /** Each entry of the .ico's directory: width x height, bits per pixel. */
  static String entries(Path ico) throws Exception {
    // ICONDIR layout: the image count is the little-endian short at offset 4. Each 16-byte entry
    // starts at 6 and holds width, height and, at offset 6, bits per pixel. With two images the
    // loop reads at 6 and 22 and stops at 38.
    ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(ico)).order(ByteOrder.LITTLE_ENDIAN);
    String entries = "";
    for (int at = 6; at < 6 + 16 * data.getShort(4); at += 16) {
      entries += data.get(at) + "x" + data.get(at + 1) + "," + data.getShort(at + 6) + " ";
    }
    return entries;
  }

  @Test
  public void createWritesAnEntryARowAtTheChosenColours() throws Throwable {
    Path dir = images("with space"); // each path stays one argument
    mainWindow(null, shell -> {
      addAll(shell);
      Text field = find(shell, Text.class, null);
      for (String colors : new String [] {"256", "16", "2"}) {
        Button button = find(shell, Button.class, colors);
        // A real click, because notifying the radio button's listeners would not change which
        // button is selected.
        click(button);
        waitFor(button::getSelection);
        Path ico = dir.resolve(colors + ".ico");
        ui(() -> { field.setText(ico.toString()); return null; });
        select(find(shell, Button.class, "Create"));
        // select returns once the handler has started. The ui call in status then runs only after
        // the handler ends, so Create's result is already in the status line.
        assertEquals("Ready", status(shell));
        // 256 colours need 8 bits per pixel, 16 need 4 and 2 need 1.
        int bits = colors.equals("256") ? 8 : colors.equals("16") ? 4 : 1;
        // The folder contains both images, so each .ico must hold the 32x32 and the 16x16 entry,
        // in that order.
        assertEquals("32x32," + bits + " 16x16," + bits + " ", entries(ico));
      }
      ui(() -> { field.setText(""); return null; });
      select(find(shell, Button.class, "Create"));
      assertEquals("Error", status(shell));
    });
  }

  @Test
  public void executeSystemCommandReturnsTheOutputAndThrowsOnAFailure() throws Exception {
    // printf prints "one", a newline, "two" and a newline, so the result shows that the output
    // lines are joined with their line breaks dropped.
    assertEquals("onetwo", MainWindow.executeSystemCommand(new String [] {"printf", "one\ntwo\n"}));
    try {
      // false exits with a non-zero status, which must surface as an exception whose message is
      // "Error".
      MainWindow.executeSystemCommand(new String [] {"false"});
      fail();
    } catch (Exception e) {
      assertEquals("Error", e.getMessage());
    }
  }
}
